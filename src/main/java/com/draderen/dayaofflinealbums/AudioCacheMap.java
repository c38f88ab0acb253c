/*
 * Holds one CacheItem per source uri in a ConcurrentHashMap and stores them in a simple binary
 * format. Setters create an item on first use through item(), while getters hand back a fresh
 * empty item for unknown uris without storing it, so lookups never grow the map. merge adopts
 * another map's items and schedules deletion of files it replaces; write and read are synchronized
 * with each other but not with the setters.
 */
package com.draderen.dayaofflinealbums;

import android.content.Context;
import android.net.Uri;

import com.draderen.dayaofflinealbums.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by uri. The map is changed on the main thread and written or read by the saver,
 * loader and updater services on their worker threads.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String fromUri, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Called from setStatus on the caller's thread, after the item has been updated.
	 */
	AudioCacheControl.StatusListener statusListener;
	DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Get-or-create: an unknown uri gets an empty item stored under it, so the first setter call
	 * for a uri creates the entry.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	private static boolean hasFile(CacheItem item) {
		// A file counts only when flag is set and the path is non-empty; a default item, with flag
		// false and path "", is never cached.
		return (item.flag && item.path.length() > 0);
	}

	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null ? item : CacheItem.empty());
	}

	public boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	public boolean isCached(String fromUri) {
		return hasFile(getItem(fromUri));
	}

	public String getFilePath(String fromUri) {
		return getItem(fromUri).path;
	}

	public CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	public void setPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	public void setFlag(String fromUri, boolean flag) {
		item(fromUri).flag = flag;
	}

	public void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	public void setStatus(String fromUri, CacheStatus status) {
		item(fromUri).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, status);
		}
	}

	public String getDirectory() {
		return new File(AlbumsApplication.getContext().getExternalFilesDir(null), "cache").getAbsolutePath();
	}

	/**
	 * A new file name in the cache folder, with the extension of the uri's last segment.
	 */
	public String createTempPath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		String extension = "";
		// For a last segment "song.mp3" the extension is ".mp3"; for "a.b.ogg" lastIndexOf keeps
		// only ".ogg"; with no dot, or no path segment at all, the file gets no extension.
		if (name != null && name.lastIndexOf('.') >= 0) {
			extension = name.substring(name.lastIndexOf('.'));
		}
		return new File(getDirectory(), UUID.randomUUID().toString() + extension).getAbsolutePath();
	}

	/**
	 * Takes the other map's items. Where both hold a different file for one uri, this map's file
	 * is dropped: it is deleted and the result goes to the delete callback.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String fromUri = entry.getKey();
			CacheItem mine = items.get(fromUri);
			// Example: both maps hold uri u with flag set, this one at /x/1.mp3 and the other at
			// /x/2.mp3; /x/1.mp3 is deleted and the other item replaces ours. With the same path,
			// or either side lacking a file, the item is just replaced.
			if (mine != null && hasFile(mine) && hasFile(entry.getValue())
				&& !mine.path.equals(entry.getValue().path)) {
				// The listener runs later on the UI thread, so it reports these captured values
				// rather than whatever the map holds by then.
				final String droppedPath = mine.path;
				new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
					@Override
					public void onResult(boolean result) {
						if (deleteCallback != null) {
							deleteCallback.onDeleteResult(fromUri, droppedPath, result);
						}
					}
				}).execute(droppedPath);
			}
			// Items are taken by reference, so both maps share the same CacheItem objects
			// afterwards.
			items.put(fromUri, entry.getValue());
		}
	}

	/**
	 * Writes the items to the app's private file of that name.
	 */
	public synchronized void write(Context context, String fileName) throws IOException {
		// The copy fixes the entry count, so the count written first matches the entries that
		// follow even if the map changes during the write.
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
			context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeBoolean(item.flag);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the items of the app's private file of that name into this map; a missing file throws
	 * FileNotFoundException.
	 */
	public synchronized void read(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			// An unknown status name makes valueOf throw IllegalArgumentException rather than
			// IOException.
			for (int count = in.readInt(); count > 0; count--) {
				String fromUri = in.readUTF();
				CacheItem item = CacheItem.empty();
				item.path = in.readUTF();
				item.status = CacheStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.flag = in.readBoolean();
				items.put(fromUri, item);
			}
		} finally {
			in.close();
		}
	}
}
