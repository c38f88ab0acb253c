/*
 * Album screen tied to Audio472461_PlaylistManager: the constructor passes its id and the
 * manager's action prefix up to AlbumActivity, and the playlist and load-intent hooks all delegate
 * to that manager's static methods. A track load goes through createLoadCallback to
 * handleLoadResult, which hands showLoadResult three handlers built with this screen and, for two
 * of them, the item.
 */
package com.draderen.dayaofflinealbums;

import android.content.Intent;

/**
 * Album screen 472461.
 */
public class Audio472461 extends AlbumActivity
{
	String trackName, artist, album, year, comment, path;
	/**
	 * Returned by isInfoReady; clearTrackFields resets it to false.
	 */
	boolean infoLoaded;
	String errorMessage;

	public Audio472461()
	{
		super("472461", Audio472461_PlaylistManager.getActionPrefix());
	}

	@Override
	Intent createLoadIntent(final String filename)
	{
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist)
	{
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.LoadCallback createLoadCallback(final AudioItem item)
	{
		return new LoadResultCallback(this, item);
	}

	@Override
	boolean isInfoReady()
	{
		return infoLoaded;
	}

	void handleLoadResult(final AudioItem item, final LoadResult result)
	{
		showLoadResult(result, new TrackInfoErrorRunnable(this), new TrackInfoRunnable(this, item),
			new TrackInfoCallback(this, item));
	}

	/** Clears the track fields and the flag. */
	void clearTrackFields()
	{
		// The chained assignment sets all six fields to the same empty string, so none is left
		// null.
		trackName = artist = album = year = comment = path = "";
		infoLoaded = false;
	}

	/** Composes dialog 2's text from the track fields. */
	void updateTrackView()
	{
		infoText = describe(R.string.label_title, trackName, R.string.label_artist, artist,
			R.string.label_album, album, R.string.label_year, year,
			R.string.label_comment, comment, R.string.label_path, path);
	}

	/** Invalidates the options menu. */
	void refreshOptions()
	{
		invalidateOptionsMenu();
	}
}
