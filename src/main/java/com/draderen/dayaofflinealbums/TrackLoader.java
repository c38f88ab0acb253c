/*
 * Reads one track's tags off the calling thread and reports them through a LoadCallback. start
 * spawns a thread that runs run, which opens the source as a file or a URL, checks for audio,
 * builds a TrackInfo through readTags and hands it over in a LoadResult. cancel only sets a flag
 * that run checks once the tags and art are read. The retriever is released in the finally block
 * whichever way run returns.
 */
package com.draderen.dayaofflinealbums;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads one track's tags on a background thread. The source is the track's cached file when it
 * is on the device, else its URL. Errors go to onError with code -1 (unreadable source), -3 (no
 * usable audio) or -2 (cancelled); after -1 and -3 a failed LoadResult follows, after -2 nothing.
 */
final class TrackLoader implements Runnable
{
	interface LoadCallback
	{
		void onLoaded(LoadResult result);
		void onError(String message, int code);
	}

	private final File cacheDir;
	private final AudioItem item;
	private final String source;
	private final LoadCallback callback;
	/**
	 * Written by cancel on the caller's thread and read by run on the loader thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;

	TrackLoader(final Context context, final AudioItem item, final String source,
			final LoadCallback callback)
	{
		// Only the cache folder is kept from the context, for saveArt.
		cacheDir = context.getCacheDir();
		this.item = item;
		this.source = source;
		this.callback = callback;
	}

	void start()
	{
		new Thread(this, "TrackLoader").start();
	}

	void cancel()
	{
		cancelled = true;
	}

	@Override
	public void run()
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			final File file = new File(source);
			// 0 for a URL: no such file on the device.
			item.length = file.length();
			try
			{
				// A path that exists is read directly; anything else goes through the overload
				// that takes request headers, here an empty map, which accepts a URL.
				if (file.exists())
					retriever.setDataSource(source);
				else
					retriever.setDataSource(source, new HashMap<String, String>());
			}
			catch (final RuntimeException e)
			{
				fail("Unable to read " + source + ": " + e.getMessage(), -1);
				return;
			}
			// Anything but exactly "yes", null included, counts as no audio.
			if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)))
			{
				fail("No audio in " + source, -3);
				return;
			}
			final TrackInfo info = readTags(retriever);
			// A cancel that arrives after this check no longer stops onLoaded.
			if (cancelled)
			{
				callback.onError("Cancelled reading " + source, -2);
				return;
			}
			// info is null here when readTags found nothing; the second argument is still false,
			// unlike in fail.
			callback.onLoaded(new LoadResult(info, false));
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (final IOException e)
			{
				// Nothing is left to free.
			}
		}
	}

	/**
	 * onError always comes before the failed LoadResult, so a listener sees the code first.
	 */
	private void fail(final String message, final int code)
	{
		callback.onError(message, code);
		callback.onLoaded(new LoadResult(null, true));
	}

	/**
	 * Null when the source has no tags and no embedded picture.
	 */
	private TrackInfo readTags(final MediaMetadataRetriever retriever)
	{
		final TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.albumArtist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.albumArtUri = saveArt(retriever.getEmbeddedPicture());
		// Joining the fields tests them all at once: the length is above zero when any tag or the
		// art URI is set. Duration is left out, so a file with only a duration still gives null.
		final boolean tagged = (info.title + info.artist + info.album + info.albumArtist
				+ info.genre + info.year + info.albumArtUri).length() > 0;
		final String duration = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (duration.length() > 0)
			info.trackDuration = DateUtils.formatElapsedTime(Long.parseLong(duration) / DateUtils.SECOND_IN_MILLIS);
		return (tagged ? info : null);
	}

	private static String tag(final MediaMetadataRetriever retriever, final int key)
	{
		final String value = retriever.extractMetadata(key);
		return (value != null ? value : "");
	}

	/**
	 * Writes the picture to the cache folder, one file per source; "" when there is none or it
	 * cannot be written.
	 */
	private String saveArt(final byte[] picture)
	{
		if (picture == null)
			return "";
		// The name depends only on the source string, so reading the same source again overwrites
		// its earlier picture file.
		final File art = new File(cacheDir, "art_" + Integer.toHexString(source.hashCode()));
		try (FileOutputStream out = new FileOutputStream(art))
		{
			out.write(picture);
			return Uri.fromFile(art).toString();
		}
		catch (final IOException e)
		{
			// A failed write leaves the art URI blank, so readTags judges the track from its text
			// tags alone.
			return "";
		}
	}
}
