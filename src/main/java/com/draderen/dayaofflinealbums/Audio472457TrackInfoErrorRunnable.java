/*
 * Holds the failure answer for album 472457; it leaves trackLoader set and does not change the
 * info fields.
 */
package com.draderen.dayaofflinealbums;

import android.widget.Toast;

final class Audio472457TrackInfoErrorRunnable implements Runnable {

	final Audio472457 audio;

	Audio472457TrackInfoErrorRunnable( Audio472457 audio ) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes the progress dialog and shows only a message; no info dialog opens.
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
