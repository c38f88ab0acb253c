/*
 * Holds the answer used when a 472455 read succeeded without TrackInfo. It leaves the same state
 * as the tag answer, but with blank text fields, so dialog 2 lists only the path and the length; a
 * length of 0 still prints.
 */
package com.draderen.dayaofflinealbums;

/**
 * Xuat thong tin BÀI HÁT.
 */
final class Audio472455TrackInfoRunnable implements Runnable {
	final Audio472455 audio;
    final AudioItem item;
    
    Audio472455TrackInfoRunnable(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Opens dialog 2 with only the item's path and length; all text fields are blank.
        audio.removeDialog(3);
        audio.resetInfoRequest();
        // Controls are updated here, before the info fields change, unlike the callback in
        // Audio472455TrackInfoCallback.
        audio.updateControls();
        audio.infoPath = item.path;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoLength = item.length;
        audio.applyTrackInfo();
        // Must precede showDialog(2), since onCreateDialog checks it.
        audio.infoChanged = true;
        audio.showDialog(2);
    }
    
}
