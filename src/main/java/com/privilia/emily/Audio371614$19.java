package com.privilia.emily;

import android.widget.Toast;

final class Audio371614$19 implements Runnable {
	final Audio371614 outer;

	Audio371614$19(Audio371614 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The length argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
