/*
 * Runs as the failure branch of a track-info request on an Audio472459 screen, closing dialog 3
 * and showing a long toast; the owner's track fields and trackInfoLoaded are left unchanged.
 */
package com.draderen.dayaofflinealbums;

import android.widget.Toast;

// Dismisses the progress dialog and reports that
// the track info could not be retrieved
final class Audio472459TrackInfoErrorRunnable implements Runnable {
    final Audio472459 owner;

    Audio472459TrackInfoErrorRunnable(Audio472459 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Unlike the other callbacks, this stops no progress updates and shows no track dialog.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
