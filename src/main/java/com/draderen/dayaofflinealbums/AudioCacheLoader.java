/*
 * Runs on the IntentService worker thread, one request at a time: it finds the cache map
 * registered under the requested file name, creating and registering an empty one if needed, fills
 * it from the private file, and reports the outcome through a local broadcast.
 */
package com.draderen.dayaofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app's private file FILENAME into the map registered under that name, creating and
 * registering one when none is. The MERGE_AND_DELETE flag is handed back with the result.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.example.dayaofflinealbums.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.example.dayaofflinealbums.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_LOADED = "com.example.dayaofflinealbums.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.example.dayaofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.example.dayaofflinealbums.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Registering before the read lets other code find this map by name while it is still
		// being filled, and the map stays registered even if the read then fails.
		if (map == null) {
			map = new AudioCacheMap(null);
			AudioCacheService.registerCacheMap(fileName, map);
		}
		String action;
		try {
			// read only adds or replaces entries, so items already held by a registered map
			// survive the load.
			map.read(this, fileName);
			action = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			action = BROADCAST_ERROR;
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
