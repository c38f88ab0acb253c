/*
 * Holds the answer used when the read succeeded but returned no TrackInfo; it runs on the UI
 * thread. Unlike the tag variant, it redraws the rows before the fields are filled, but it still
 * composes infoText before setting the flag.
 */
package com.draderen.dayaofflinealbums;

/**
 * Same as the TrackInfo variant, without it. Only album and track title come from the item, and
 * the other fields are blanked.
 */
final class Audio471013PrepareSinglePlayableRunnable implements Runnable
{
	private final Audio471013 activity;
	private final AudioItem item;
	
	Audio471013PrepareSinglePlayableRunnable(final Audio471013 audio, final AudioItem thisItem)
	{
		activity = audio;
	    item = thisItem;
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		activity.prepareSinglePlayable();
		activity.enableSinglePlayable();
		
		activity.album_title = item.albumTitle;
		activity.album_artist = "";
		activity.album_art_uri = "";
		activity.track_artist = "";
		activity.track_title = item.title;
		activity.track_duration = "";
		activity.setTrackInfo();				
				
		// Must be true before showDialog(2), or onCreateDialog falls back to the default handler.
		activity.playlistPreparing = true;
		activity.showDialog(2);
	}
}
