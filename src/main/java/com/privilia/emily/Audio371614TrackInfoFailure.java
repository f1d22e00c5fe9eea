/*
 * On the UI thread, after a stream info fetch that returned nothing: closes the progress dialog
 * and shows a long toast.
 */
package com.privilia.emily;

import android.widget.Toast;

final class Audio371614TrackInfoFailure implements Runnable {
	final Audio371614 outer;

	Audio371614TrackInfoFailure(Audio371614 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
