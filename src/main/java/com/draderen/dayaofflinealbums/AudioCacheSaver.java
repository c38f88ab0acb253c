/*
 * Writes a registered cache map to disk on the IntentService worker thread and announces the
 * outcome with a local broadcast carrying the file name.
 */
package com.draderen.dayaofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME to the app's private file of that name. It is started
 * as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.example.dayaofflinealbums.extra.FILENAME";
	private static final String BROADCAST_SAVED = "com.example.dayaofflinealbums.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.example.dayaofflinealbums.AudioCacheSaver.broadcast.ERROR";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The notification uses channel id "audio_cache" and only a system sync icon; it stays
		// while the service runs its queued requests.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// ERROR is the default, so an unregistered name and a failed write both end in the ERROR
		// broadcast; SAVED is set only after write returns.
		String action = BROADCAST_ERROR;
		if (map != null) {
			try {
				map.write(this, fileName);
				action = BROADCAST_SAVED;
			} catch (IOException e) {
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
