/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, for use when
 * fetching track details fails.
 */
package com.draderen.dayaofflinealbums;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio472461 audio;

    TrackInfoErrorRunnable(final Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
