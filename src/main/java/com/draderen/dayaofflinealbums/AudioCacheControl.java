/*
 * Lists what a bound screen can ask of the audio cache: downloads, cancels, deletions and lookups
 * take a source uri, while the progress, status and flag setters name their target by a fileName
 * parameter.
 */
package com.draderen.dayaofflinealbums;

import android.app.PendingIntent;

import com.draderen.dayaofflinealbums.CacheItem.CacheStatus;

/**
 * What a bound screen can ask of the offline audio cache.
 */
public interface AudioCacheControl
{
	/**
	 * Receives a file name together with the status it moved to.
	 */
	interface StatusListener
	{
		void onStatusChanged(String fileName, CacheStatus newStatus);
	}

	void setCurrentFile(String fileName);
	void mergeAndDeleteFile(String fileName);

	boolean download(String fromUri);
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String fromUri);
	boolean deleteCachedFile(String fromUri);

	CacheItem getItem(String fromUri);
	boolean containsItem(String fromUri);
	boolean isCached(String fromUri);
	String getFilePath(String fromUri);

	void setProgress(String fileName, int progress);
	void setItemStatus(String fileName, CacheStatus status);
	void setFlag(String fileName, boolean flag);
}
