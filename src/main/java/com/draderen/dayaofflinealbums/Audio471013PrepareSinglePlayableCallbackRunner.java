/*
 * Holds the answer used when the read returned tags; showLoadResult runs it on the UI thread. It
 * closes progress dialog 3, drops the loader, fills the screen's fields, builds infoText, and sets
 * the ready flag before showDialog(2), so that onCreateDialog will build dialog 2.
 */
package com.draderen.dayaofflinealbums;

/**
 * Fills the activity's track fields from the item and optional TrackInfo, then shows them in dialog 2.
 */
final class Audio471013PrepareSinglePlayableCallbackRunner 
	implements DialogCallback
{
	private final Audio471013 activity;
	private final AudioItem item;
	
	Audio471013PrepareSinglePlayableCallbackRunner(final Audio471013 audio, final AudioItem thisItem)
	{
		activity = audio;
	    item = thisItem;
	}
	
	@Override
    public void onTrackInfo(final TrackInfo ti)
    {
		activity.removeDialog(3);

        activity.prepareSinglePlayable();
		
		activity.album_title = item.albumTitle;
		// A null TrackInfo blanks album artist, art URI and duration to empty strings, not null.
		if (ti != null)
		{
		    activity.album_artist = ti.albumArtist;
		    activity.album_art_uri = ti.albumArtUri;
		    activity.track_duration = ti.trackDuration;
        }
        else
        {
            activity.album_artist = "";
		    activity.album_art_uri = "";
		    activity.track_duration = "";
        }				
		// Track artist is always blank, and the title is taken from the item rather than from the
		// tags.
		activity.track_artist = "";
		activity.track_title = item.title;				
		// Track info is applied before enableSinglePlayable here.
		activity.setTrackInfo();
				
		activity.playlistPreparing = true;
		activity.enableSinglePlayable();
		// Dialog 2 is removed when dismissed, so each call builds it from the infoText just set.
		activity.showDialog(2);
    }
}
