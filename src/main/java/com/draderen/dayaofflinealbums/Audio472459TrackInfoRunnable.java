/*
 * Handles an item whose track info is absent on an Audio472459 screen: after closing dialog 3 and
 * stopping progress updates, it fills the owner's track fields from the item alone and opens
 * dialog 2.
 */
package com.draderen.dayaofflinealbums;

// Dismisses the progress dialog and shows the
// track dialog for an item without any track info
final class Audio472459TrackInfoRunnable implements Runnable {
    final Audio472459 owner;
    final AudioItem item;

    Audio472459TrackInfoRunnable(final Audio472459 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopProgressUpdates();
        // Here refreshViews runs before the fields change, unlike the track-info callback, where
        // it follows them.
        owner.refreshViews();

        // Only the title and path come from the item. All other metadata is blank, yet
        // trackInfoLoaded still becomes true.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.setTrackInfo();

        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
