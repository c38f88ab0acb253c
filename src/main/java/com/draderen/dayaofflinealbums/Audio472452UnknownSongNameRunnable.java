/*
 * Removes dialog 3 from the Audio472452 activity it holds, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.draderen.dayaofflinealbums;

import android.widget.Toast;

final class Audio472452UnknownSongNameRunnable implements Runnable
{
	private final Audio472452 activity;

	Audio472452UnknownSongNameRunnable(final Audio472452 audio)
	{
		activity = audio;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, 
			R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
