/*
 * Connects AlbumActivity to the 472452 playlist manager and holds the fields shown in dialog 2. A
 * finished read returns through Audio472452PreparePlaylistCallbackRunner into preparePlaylist,
 * which lets showLoadResult choose among an error answer, a no-tags answer and a tag answer. Each
 * successful answer fills the fields, builds infoText with setTrackInfo and sets
 * playlistPreparing, which is the flag isInfoReady reports to onCreateDialog.
 */
package com.draderen.dayaofflinealbums;

import android.content.Intent;

/**
 * Album screen 472452.
 */
public class Audio472452 extends AlbumActivity
{
	String album_title, album_artist, album_art_uri, track_artist, track_title, track_duration;
	/**
	 * Stays true after the first successful answer.
	 */
	boolean playlistPreparing;
	/**
	 * Only the load callback's error path writes it.
	 */
	String lastErrorMessage;

	public Audio472452()
	{
		super("472452", Audio472452_PlaylistManager.getActionPrefix());
	}

	@Override
	Intent createLoadIntent(final String filename)
	{
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist)
	{
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.LoadCallback createLoadCallback(final AudioItem item)
	{
		return new Audio472452PreparePlaylistCallbackRunner(this, item);
	}

	@Override
	boolean isInfoReady()
	{
		return playlistPreparing;
	}

	void preparePlaylist(final AudioItem item, final LoadResult lr)
	{
		// Fresh answers are built per result, each bound to the track that was read.
		showLoadResult(lr, new Audio472452UnknownSongNameRunnable(this),
			new Audio472452PrepareSinglePlayableRunnable(this, item),
			new Audio472452PrepareSinglePlayableCallbackRunner(this, item));
	}

	/** Drops the finished track-info request. */
	void prepareSinglePlayable()
	{
		trackLoader = null;
	}

	/** Composes dialog 2's text from the track fields. */
	void setTrackInfo()
	{
		infoText = describe(R.string.label_title, track_title, R.string.label_artist, track_artist,
			R.string.label_album, album_title, R.string.label_album_artist, album_artist,
			R.string.label_duration, track_duration, R.string.label_album_art, album_art_uri);
	}

	/** Refreshes the track rows. */
	void enableSinglePlayable()
	{
		refreshTracks();
	}
}
