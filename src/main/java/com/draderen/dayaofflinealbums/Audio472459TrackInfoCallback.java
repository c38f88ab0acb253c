/*
 * Completes a track-info request for one item on an Audio472459 screen by copying the item's title
 * and path plus the tags, or blanks, into the owner's track fields, then calling setTrackInfo,
 * refreshViews and showDialog(2) in that order.
 */
package com.draderen.dayaofflinealbums;

// Receives the track info for an item;
// dismisses the progress dialog and shows the track dialog
final class Audio472459TrackInfoCallback implements DialogCallback {
    final Audio472459 owner;
    final AudioItem item;

    Audio472459TrackInfoCallback(final Audio472459 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopProgressUpdates();
        owner.trackTitle = item.title;

        // Without track info the fields are set to empty strings, so values from a previous track
        // never show.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }

        // The comment is always blanked, whatever trackInfo holds.
        owner.trackComment = "";
        owner.trackPath = item.path;
        // setTrackInfo runs only after all six fields are assigned, so it sees this track's values
        // and none left from an earlier track.
        owner.setTrackInfo();

        // Set before refreshViews, and dialog 2 is shown last, after every field is filled.
        owner.trackInfoLoaded = true;
        owner.refreshViews();
        owner.showDialog(2);
    }
}
