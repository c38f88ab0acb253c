package com.draderen.dayaofflinealbums;

/**
 * Fallback that keeps only the name and path and sets every other field to "".
 */
final class TrackInfoRunnable implements Runnable {

    final Audio472461 audio;
    final AudioItem item;

    TrackInfoRunnable(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackFields();
        // Save the track's name and path, with no other metadata.
        audio.trackName = item.title;
        audio.artist = audio.album = audio.year = audio.comment = "";
        audio.path = item.path;
        audio.updateTrackView();
        // Mark the metadata as loaded.
        audio.infoLoaded = true;
        // As in TrackInfoCallback, runs after infoLoaded is set, so it sees the metadata as loaded.
        audio.refreshOptions();
        // Show the track info dialog.
        audio.showDialog(2);
    }
}
