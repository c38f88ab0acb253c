/*
 * Connects AlbumActivity to the 472455 playlist manager through getPrefix, getLoadedPlaylist and
 * setLoadedPlaylist. The answers chosen in handleLoadResult fill the info fields, and
 * applyTrackInfo turns them into infoText for dialog 2. This screen's text lists path and length;
 * infoLength is a long, so describe prints it even when it is 0.
 */
package com.draderen.dayaofflinealbums;

import android.content.Intent;

/**
 * Album screen 472455.
 */
public class Audio472455 extends AlbumActivity
{
	String infoPath, infoTitle, infoArtist, infoAlbum, infoComment;
	long infoLength;
	/**
	 * Ready flag for dialog 2; once set to true it is never reset here.
	 */
	boolean infoChanged;
	/**
	 * Only the load callback's error path writes it.
	 */
	String lastErrorMessage;

	public Audio472455()
	{
		super("472455", Audio472455_PlaylistManager.getPrefix());
	}

	@Override
	Intent createLoadIntent(final String filename)
	{
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472455_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist)
	{
		Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackLoader.LoadCallback createLoadCallback(final AudioItem item)
	{
		return new Audio472455LoadResultCallback(this, item);
	}

	@Override
	boolean isInfoReady()
	{
		return infoChanged;
	}

	void handleLoadResult(final AudioItem item, final LoadResult loadResult)
	{
		// Each result gets new answers that capture the item that was read.
		showLoadResult(loadResult, new Audio472455TrackInfoErrorRunnable(this),
			new Audio472455TrackInfoRunnable(this, item), new Audio472455TrackInfoCallback(this, item));
	}

	/** Drops the finished track-info request. */
	void resetInfoRequest()
	{
		trackLoader = null;
	}

	/** Composes dialog 2's text from the info fields. */
	void applyTrackInfo()
	{
		infoText = describe(R.string.label_title, infoTitle, R.string.label_artist, infoArtist,
			R.string.label_album, infoAlbum, R.string.label_comment, infoComment,
			R.string.label_path, infoPath, R.string.label_length, infoLength);
	}

	/** Refreshes the track rows. */
	void updateControls()
	{
		refreshTracks();
	}
}
