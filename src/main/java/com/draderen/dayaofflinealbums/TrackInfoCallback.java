package com.draderen.dayaofflinealbums;

final class TrackInfoCallback implements DialogCallback {

    final Audio472461 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is closed before dialog 2 opens. A null info gives empty strings rather than nulls,
     * and comment is always emptied.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        // Set the values for the other metadata (or empty them if unavailable).
        audio.clearTrackFields();
        audio.trackName = item.title;
        if (info != null) {
            audio.artist = info.artist;
            audio.album = info.album;
            audio.year = info.year;
        }
        else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        audio.comment = "";
        // Save the path of the file containing this track.
        audio.path = item.path;
        audio.updateTrackView();
        // Mark the metadata as loaded.
        audio.infoLoaded = true;
        // Runs after infoLoaded is set, so it sees the metadata as loaded.
        audio.refreshOptions();
        // Show the track info dialog.
        audio.showDialog(2);
    }
}
