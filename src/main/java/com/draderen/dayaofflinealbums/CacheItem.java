/*
 * A new item starts READY with an empty path, progress 0 and flag false, which AudioCacheMap
 * treats as not cached.
 */
package com.draderen.dayaofflinealbums;

/**
 * One cached uri: its file's path, download status and progress; flag is set while the file is on
 * the device.
 */
public class CacheItem
{
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public CacheStatus status = CacheStatus.READY;
	public int progress;
	public boolean flag;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
