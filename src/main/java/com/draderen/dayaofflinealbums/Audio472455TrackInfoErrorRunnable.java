/*
 * Holds the failure answer for album 472455: it removes progress dialog 3 and toasts a fixed
 * message, leaving the loader field and the info fields as they were.
 */
package com.draderen.dayaofflinealbums;

import android.widget.Toast;

/**
 * Báo lỗi khi không lấy được thông tin bài hát.
 */
final class Audio472455TrackInfoErrorRunnable implements Runnable {
	final Audio472455 audio;
    
    Audio472455TrackInfoErrorRunnable(Audio472455 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // audio serves as the Context for the toast.
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
    
}
