package com.privilia.emily;

import android.widget.Toast;

final class Audio371603$19 implements Runnable {
	final Audio371603 outer;

	Audio371603$19(Audio371603 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The length argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
