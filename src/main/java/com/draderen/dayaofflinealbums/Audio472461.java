package com.draderen.dayaofflinealbums;

import android.content.Intent;

/**
 * Album screen 472461.
 */
public class Audio472461 extends AlbumActivity
{
	String trackName, artist, album, year, comment, path;
	boolean infoLoaded;
	String pendingName;

	public Audio472461()
	{
		super("472461", Audio472461_PlaylistManager.getPackagePrefix());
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

	static void handleLoadResult(final Audio472461 audio, final AudioItem item, final LoadResult result)
	{
		audio.showLoadResult(result, new TrackInfoErrorRunnable(audio), new TrackInfoRunnable(audio, item),
			new TrackInfoCallback(audio, item));
	}

	/** Clears the track fields and the flag. */
	static void clearTrackFields(final Audio472461 audio)
	{
		audio.trackName = audio.artist = audio.album = audio.year = audio.comment = audio.path = "";
		audio.infoLoaded = false;
	}

	/** Composes dialog 2's text from the track fields. */
	static void updateTrackView(final Audio472461 audio)
	{
		audio.infoText = audio.describe(R.string.label_title, audio.trackName, R.string.label_artist, audio.artist,
			R.string.label_album, audio.album, R.string.label_year, audio.year,
			R.string.label_comment, audio.comment, R.string.label_path, audio.path);
	}

	/** Invalidates the options menu. */
	static void refreshOptions(final Audio472461 audio)
	{
		audio.invalidateOptionsMenu();
	}
}
