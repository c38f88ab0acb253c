/*
 * Records a finished download in a cache file from the worker thread: it picks the registered map
 * for the file name or reads one from disk, marks the key's item, writes the whole map back, and
 * replies with a local broadcast.
 */
package com.draderen.dayaofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.dayaofflinealbums.CacheItem.CacheStatus;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the map read from the file) and saves that file. The result carries the
 * request's extras back. It is started as a foreground service, so it shows a notification while
 * it runs.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.dayaofflinealbums.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.example.dayaofflinealbums.extra.KEY";
	private static final String EXTRA_PATH = "com.example.dayaofflinealbums.extra.PATH";
	private static final String BROADCAST_SAVED = "com.example.dayaofflinealbums.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.example.dayaofflinealbums.AudioCacheUpdater.broadcast.ERROR";
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String action = BROADCAST_ERROR;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				// A map read here is never registered, so it is dropped after the write; a missing
				// or unreadable file ends in ERROR without marking anything.
				map = new AudioCacheMap(null);
				map.read(this, fileName);
			}
			// Path and flag are set before the status, so a status listener already sees an item
			// that isCached reports as cached.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setFlag(key, true);
			map.setStatus(key, CacheStatus.DOWNLOADED);
			map.write(this, fileName);
			action = BROADCAST_SAVED;
		} catch (IOException e) {
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets a receiver match the reply to its request by file name,
		// key and path.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
