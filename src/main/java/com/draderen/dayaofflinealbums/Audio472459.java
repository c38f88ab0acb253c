/*
 * Connects AlbumActivity to the 472459 playlist manager through getActionPrefix and the
 * current-playlist calls. Its info fields match those of 472457: title, artist, album, genre,
 * comment and path, which setTrackInfo composes into infoText. handleLoadResult builds the three
 * answers for each result. Dialog 2 is built only once trackInfoLoaded is true, so an answer has
 * to set it after setTrackInfo and before showDialog(2).
 */
package com.draderen.dayaofflinealbums;

import android.content.Intent;

/**
 * Album screen 472459.
 */
public class Audio472459 extends AlbumActivity
{
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	/**
	 * Returned by isInfoReady to gate dialog 2.
	 */
	boolean trackInfoLoaded;
	String errorMessage;

	public Audio472459()
	{
		super("472459", Audio472459_PlaylistManager.getActionPrefix());
	}

	@Override
	Intent createLoadIntent(final String filename)
	{
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist)
	{
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.LoadCallback createLoadCallback(final AudioItem item)
	{
		return new Audio472459LoadResultCallback(this, item);
	}

	@Override
	boolean isInfoReady()
	{
		return trackInfoLoaded;
	}

	void handleLoadResult(final AudioItem item, final LoadResult result)
	{
		// Each result gets new answers bound to the item that was read.
		showLoadResult(result, new Audio472459TrackInfoErrorRunnable(this),
			new Audio472459TrackInfoRunnable(this, item), new Audio472459TrackInfoCallback(this, item));
	}

	/** Drops the finished track-info request. */
	void stopProgressUpdates()
	{
		trackLoader = null;
	}

	/** Composes dialog 2's text from the track fields. */
	void setTrackInfo()
	{
		infoText = describe(R.string.label_title, trackTitle, R.string.label_artist, trackArtist,
			R.string.label_album, trackAlbum, R.string.label_genre, trackGenre,
			R.string.label_comment, trackComment, R.string.label_path, trackPath);
	}

	/** Refreshes the track rows. */
	void refreshViews()
	{
		refreshTracks();
	}
}
