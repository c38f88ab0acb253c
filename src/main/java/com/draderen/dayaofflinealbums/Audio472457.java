/*
 * Connects AlbumActivity to the 472457 playlist manager through getPrefix and the loaded-playlist
 * calls. Answers chosen in handleInfoResult fill title, artist, album, genre, comment and path,
 * and updateInfoViews composes these into infoText, with no length line. Unlike the other screens,
 * the answers call resetInfoDialog to remove dialog 2 themselves before showing it, on top of the
 * removal on dismissal.
 */
package com.draderen.dayaofflinealbums;

import android.content.Intent;

/**
 * Album screen 472457.
 */
public class Audio472457 extends AlbumActivity
{
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	/**
	 * Read by isInfoReady; nothing here sets it back to false.
	 */
	boolean infoLoaded;
	String errorMessage;

	public Audio472457()
	{
		super("472457", Audio472457_PlaylistManager.getPrefix());
	}

	@Override
	Intent createLoadIntent(final String filename)
	{
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472457_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist)
	{
		Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackLoader.LoadCallback createLoadCallback(final AudioItem item)
	{
		return new Audio472457LoadResultCallback(this, item);
	}

	@Override
	boolean isInfoReady()
	{
		return infoLoaded;
	}

	void handleInfoResult(final AudioItem item, final LoadResult result)
	{
		// New answers are built per result, each holding the item that was read.
		showLoadResult(result, new Audio472457TrackInfoErrorRunnable(this),
			new Audio472457TrackInfoRunnable(this, item), new Audio472457TrackInfoCallback(this, item));
	}

	/** Drops the finished track-info request. */
	void stopInfoRequest()
	{
		trackLoader = null;
	}

	/** Composes dialog 2's text from the info fields. */
	void updateInfoViews()
	{
		infoText = describe(R.string.label_title, infoTitle, R.string.label_artist, infoArtist,
			R.string.label_album, infoAlbum, R.string.label_genre, infoGenre,
			R.string.label_comment, infoComment, R.string.label_path, infoPath);
	}

	/** Removes dialog 2 so that it is built again. */
	void resetInfoDialog()
	{
		removeDialog(2);
	}
}
