/*
 * Keeps one in-memory AudioCacheMap for the cache file named by currentFileName, starts
 * FileDownloader jobs for URIs, and updates that map from local broadcasts sent by the downloader,
 * saver, loader and updater services. Maps are passed to those services by file name through the
 * static registry: each map is registered before a saver or loader is started. activeCount and
 * downloadingFiles track downloads started here; each start puts the service in the foreground,
 * and when the count falls to zero any unsaved changes are saved and the service leaves the
 * foreground. savingFileName and loadingFileName each hold the job in flight, so duplicate
 * requests and stale results are dropped. broadcastManager is set in onCreate, so every broadcast
 * path depends on onCreate having run.
 */
package com.draderen.dayaofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.draderen.dayaofflinealbums.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Registry of maps keyed by cache file name, shared with the saver and loader services;
	 * created on first registration and never reset to null here.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Null or empty names are ignored. A null map removes the entry instead of storing it, because
	 * ConcurrentHashMap rejects null values; for example, registerCacheMap("x", null) drops "x".
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (AudioCacheService.cacheMaps == null) {
				AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (AudioCacheService.cacheMaps != null) {
				if (map != null) {
					AudioCacheService.cacheMaps.put(fileName, map);
				} else {
					AudioCacheService.cacheMaps.remove(fileName);
				}
			}
		}
	}
	/**
	 * Returns null both for an empty name and for a name that was never registered, so callers
	 * cannot tell the two apart.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Name of the private preferences file that holds the "notfound_" flags written by
	 * markNotFound.
	 */
	private static final String PREFS_CACHESERVICE = "AudioCacheService";

	/**
	 * Called after the local status broadcast on every status change of the current map; may be
	 * null.
	 */
	private AudioCacheControl.StatusListener listener;

	/**
	 * Empty until setCurrentFile runs, and setCurrentFile treats empty as "no file yet". It is
	 * also stamped on every download request, so downloader results can be matched to the map that
	 * was current at that time.
	 */
	private String currentFileName = "";
	/**
	 * A save is needed only when lastChangeTime is later than lastSavedTime. Both start at 0, so
	 * nothing counts as unsaved before the first status change, merge or load.
	 */
	private long lastChangeTime;
	private long lastSavedTime;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update replaces one notification rather than posting
	 * a new one. The "audio_cache" channel id must match the channel created in onCreate on API 26
	 * and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
						.setContentTitle(getString(R.string.status_downloading))
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setTicker("")
						.setOnlyAlertOnce(true)
						.setOngoing(true)
						.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads this service expects to end. It is raised in download() and lowered by
	 * the end handlers, which clamp it at 0 so extra end broadcasts cannot push it below zero.
	 */
	private int activeCount;

	/**
	 * Keys of downloads in flight. The set is set back to null whenever it empties, so every
	 * reader checks for null first.
	 */
	private Set<String> downloadingFiles;
	private void trackDownload(String key) {
		if (downloadingFiles == null) {
			downloadingFiles = new ArraySet<String>();
		}
		downloadingFiles.add(key);
	}
	/**
	 * False for a null key and whenever no download is tracked.
	 */
	final boolean isDownloading(String key) {
		return (downloadingFiles != null && key != null && downloadingFiles.contains(key));
	}

	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSavedTime);
	}
	/**
	 * Writes under currentFileName only, whatever file name a caller last passed to queueSave.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}
	/**
	 * Saves even when nothing changed. startSaver still drops an empty name and a repeat of the
	 * save already in flight.
	 */
	private void queueSave(String baseFileName) {
		startSaver(baseFileName, cacheMap);
	}
	/**
	 * Name to load once the current save ends. Empty means nothing is pending, and loadFile clears
	 * it when it starts that load.
	 */
	private String pendingFileName = "";

	/**
	 * Turns the map's delete results into a DELETED broadcast on success, or an ERROR broadcast
	 * carrying the path on failure.
	 */
	private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String fromUri, String path, boolean result) {
			if (result) {
				localBroadcastDeleted(fromUri, path);
			} else {
				localBroadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * This and the next two setters do nothing once onDestroy has cleared cacheMap.
	 */
	public final void setProgress(String fileName, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fileName, progress);
		}
	}
	public final void setItemStatus(String fileName, CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fileName, status);
		}
	}
	public final void setFlag(String fileName, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(fileName, flag);
		}
	}

	/**
	 * Every status change stamps lastChangeTime, which is what makes saveIfChanged and
	 * ONLY_IF_CHANGED saves write. The local broadcast is sent before the optional listener is
	 * called.
	 */
	private StatusListener statusBroadcaster = new StatusListener() {
		@Override
		public void onStatusChanged(String fileName, CacheStatus newStatus) {
			lastChangeTime = System.currentTimeMillis();

			localBroadcastStatusChanged(fileName, newStatus);

			if (listener != null) {
				listener.onStatusChanged(fileName, newStatus);
			}
		}
	};
	/**
	 * The status travels as the enum constant's name string, not as a serializable value.
	 */
	final void localBroadcastStatusChanged(String fileName, CacheStatus newStatus)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dayaofflinealbums.extra.STATUS", newStatus.name());
		intent.putExtra("com.example.dayaofflinealbums.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts without a status listener; onCreate or switchToFile attaches statusBroadcaster.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

	LocalBroadcastManager broadcastManager;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight; empty means none. A request for a different name replaces it,
	 * after which results for the earlier name no longer match and are ignored by
	 * AudioCacheSaverReceiver.
	 */
	private String savingFileName;
	/**
	 * Registers the map before starting the saver so that the saver can fetch it with
	 * getCacheMap(saveFileName). Because it uses startForegroundService, on API 26 and later the
	 * saver itself has to enter the foreground.
	 */
	private void startSaver(String saveFileName, AudioCacheMap map) {
		if (saveFileName != null && saveFileName.length() > 0
			&& map != null && !saveFileName.equals(savingFileName)) {
			Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCacheMap(saveFileName, map);
			cacheSaver.putExtra("com.example.dayaofflinealbums.extra.FILENAME", saveFileName);
			savingFileName = saveFileName;
			ContextCompat.startForegroundService(AudioCacheService.this, cacheSaver);
		}
	}
	final void localBroadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dayaofflinealbums.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	final void localBroadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dayaofflinealbums.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Generic error with an empty FILE extra and no ERROR_MESSAGE extra, used when there is no
	 * file to name.
	 */
	final void localBroadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dayaofflinealbums.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	final void localBroadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dayaofflinealbums.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.dayaofflinealbums.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Each outcome is acted on only when its file name equals savingFileName. It then clears that
	 * name so the same file can be saved again, and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.dayaofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.FILENAME");
				// Drops results for a save that has since been replaced, or that was not started
				// since onCreate.
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Only a successful save moves lastSavedTime. After a cancel or an error the
					// changes stay unsaved, so the next saveIfChanged tries again.
					lastSavedTime = System.currentTimeMillis();
					localBroadcastSaved(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.example.dayaofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					localBroadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.example.dayaofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					localBroadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}

	}

	/**
	 * Name of the load in flight; empty or null means none. A second request for the same name is
	 * dropped until the loader reports back.
	 */
	private String loadingFileName;
	/**
	 * Sends only the file name; unlike saving, nothing is registered here, and the loader is
	 * started with plain startService.
	 */
	final void loadFile(String loadFileName) {
		if (loadFileName != null && loadFileName.length() > 0
			&& !loadFileName.equals(loadingFileName)) {
			Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
			cacheLoader.putExtra("com.example.dayaofflinealbums.extra.FILENAME", loadFileName);
			loadingFileName = loadFileName;
			startService(cacheLoader);
			// the file is being loaded now, so it is no longer pending
			if (loadFileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}
	/**
	 * With no map registered under fileName, a fresh empty map is made current and registered, and
	 * the file is loaded; the previous map is dropped without merging. When LOADED arrives for the
	 * current file, the call is repeated and then picks up whatever map is registered by then.
	 * With a registered map, the callbacks are moved onto it, and when merge is true the old map
	 * is merged into it before it becomes current.
	 */
	private void switchToFile(String fileName, boolean merge) {
		// try switching to it right now
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.statusListener = statusBroadcaster;
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			map.deleteCallback = mapCallback;
			map.statusListener = statusBroadcaster;
			if (merge) {
				if (cacheMap != null && map != cacheMap) {
					map.merge(cacheMap);
				}
			}
			cacheMap = map;
		}
		currentFileName = fileName;
	}

	/**
	 * isInCache is true when the download was requested for the current cache file. In that case
	 * the key is handled even if the current map lacks it; otherwise only keys the map contains
	 * are handled. Each action is tested in its own if, and at most one matches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String shortFileName, key, toPath;
			String action = intent.getAction();
			String downloadingFileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.AUDIO_CACHE_FILENAME");
			boolean isInCache =
				(downloadingFileName != null && downloadingFileName.equals(currentFileName));

			if ("com.example.dayaofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				key = intent.getStringExtra("com.example.dayaofflinealbums.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isInCache || cacheMap.containsItem(key))) {
					toPath = intent.getStringExtra("com.example.dayaofflinealbums.extra.TO_PATH");
					cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
					// Keys reported as DOWNLOADING are tracked even when download() did not start
					// them. Their end then also lowers activeCount, which is why the count is
					// clamped at zero.
					trackDownload(key);
					// localBroadcastDownloading
					Intent localBroadcast = new Intent();
					localBroadcast.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.DOWNLOADING");
					localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					localBroadcast.putExtra("com.example.dayaofflinealbums.extra.FROM_URI", key);
					localBroadcast.putExtra("com.example.dayaofflinealbums.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(localBroadcast);
				}
			}

			if ("com.example.dayaofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				key = intent.getStringExtra("com.example.dayaofflinealbums.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isInCache || cacheMap.containsItem(key))) {
					String path = intent.getStringExtra("com.example.dayaofflinealbums.extra.TO_PATH");
					cacheMap.setFlag(key, true);
					cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
					if (intent.getBooleanExtra("com.example.dayaofflinealbums.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.example.dayaofflinealbums.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is skipped quietly and the download is
								// still recorded.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Read before the key is removed, because the removal below would make
					// isDownloading false.
					boolean markedDownloading = (isInCache || isDownloading(key));
					if (downloadingFiles != null) {
						downloadingFiles.remove(key);
						if (downloadingFiles.isEmpty()) {
							downloadingFiles = null;
						}
					}
					localBroadcastDownloaded(key, path);
					// Example: with two downloads active, the first DOWNLOADED lowers the count to
					// 1 and the notification stays. The second lowers it to 0, saves if anything
					// changed, and stopForeground(true) removes the notification.
					if (markedDownloading) {
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// The download was for another cache file, so AudioCacheUpdater writes the result
				// into that file. This also runs when the key was found in the current map above,
				// so both may be updated.
				if (!isInCache) {
					toPath = intent.getStringExtra("com.example.dayaofflinealbums.extra.TO_PATH");
					if (downloadingFileName == null || downloadingFileName.isEmpty()
						|| key == null || key.isEmpty() || toPath == null || toPath.isEmpty()) {
						// Nothing can be updated without the target file name, the key and the
						// destination path.
						return;
					}
					// the download belongs to another cache file, so update that file instead
					Intent updateDownloaded =
						new Intent("com.example.dayaofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) {
						// Copies the original extras, including AUTOPLAY, so the updater's SAVED
						// broadcast can trigger autoplay.
						updateDownloaded.putExtras(intent.getExtras());
					}
					updateDownloaded.putExtra("com.example.dayaofflinealbums.extra.AUDIO_CACHE_FILENAME", downloadingFileName);
					updateDownloaded.putExtra("com.example.dayaofflinealbums.extra.KEY", key);
					updateDownloaded.putExtra("com.example.dayaofflinealbums.extra.PATH", toPath);
					ContextCompat.startForegroundService(AudioCacheService.this, updateDownloaded);
				}
			}

			if ("com.example.dayaofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
				key = intent.getStringExtra("com.example.dayaofflinealbums.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isInCache || cacheMap.containsItem(key))) {
					long progress = intent.getLongExtra("com.example.dayaofflinealbums.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.example.dayaofflinealbums.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.example.dayaofflinealbums.extra.TO_PATH");
					// Keeps the text after the last '/', or after the last '\' if there is no '/'.
					// For example, "/music/a/song.mp3" becomes "song.mp3", and a path with neither
					// separator is shown whole.
					shortFileName = "";
					if (path != null) {
						shortFileName = path;
						int cut = path.lastIndexOf('/');
						if (cut < 0) {
							cut = path.lastIndexOf('\\');
						}
						if (cut >= 0) {
							shortFileName = path.substring(cut + 1);
						}
					}
					Notification notification = getNotificationBuilder()
						.setContentText(shortFileName)
						.setProgress((int)total, (int)progress, false)
						.build();
					// Posts with the same id that startForeground used, so it updates the
					// foreground notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// The CANCELLED and ERROR branches end a download the same way DOWNLOADED does, but
			// they send no DOWNLOADED broadcast.
			if ("com.example.dayaofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.example.dayaofflinealbums.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isInCache || cacheMap.containsItem(key))) {
					cacheMap.setStatus(key, CacheStatus.CANCELLED);
					boolean markedDownloading = (isInCache || isDownloading(key));
					if (downloadingFiles != null) {
						downloadingFiles.remove(key);
						if (downloadingFiles.isEmpty()) {
							downloadingFiles = null;
						}
					}
					if (markedDownloading) {
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// Forwards the downloader's message with the URI as FILE when there is one; otherwise
			// sends the generic error with an empty FILE.
			if ("com.example.dayaofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.example.dayaofflinealbums.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isInCache || cacheMap.containsItem(key))) {
					cacheMap.setStatus(key, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.example.dayaofflinealbums.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.dayaofflinealbums.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.example.dayaofflinealbums.extra.FILE", key);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						localBroadcastError();
					}
					boolean markedDownloading = (isInCache || isDownloading(key));
					if (downloadingFiles != null) {
						downloadingFiles.remove(key);
						if (downloadingFiles.isEmpty()) {
							downloadingFiles = null;
						}
					}
					if (markedDownloading) {
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles the updater's results for downloads that belonged to other cache files. activeCount
	 * is lowered only for keys this service tracked, so untracked keys cannot change the
	 * foreground state.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.dayaofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.dayaofflinealbums.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.dayaofflinealbums.extra.PATH");
					if (intent.getBooleanExtra("com.example.dayaofflinealbums.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.example.dayaofflinealbums.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// A DOWNLOADED broadcast goes out either way; the branch only decides whether
					// the bookkeeping for this download ends here.
					if (isDownloading(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						localBroadcastDownloaded(key, path);
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						localBroadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.example.dayaofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.dayaofflinealbums.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.dayaofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.dayaofflinealbums.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Sets up, in order, the broadcast manager, the low-importance notification channel (no badge,
	 * lights or vibration, hidden on the lock screen), the current map with its status listener,
	 * and one receiver for each helper service. Each receiver is registered only if it is not
	 * already set, and the save and load tracking names are reset when their receivers are
	 * registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
				new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// An unset map or the shared EMPTY map is replaced by a fresh one, so the status listener
		// below is never attached to the shared EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapCallback);
		}
		cacheMap.statusListener = statusBroadcaster;

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.example.dayaofflinealbums.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.dayaofflinealbums.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.dayaofflinealbums.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.dayaofflinealbums.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.dayaofflinealbums.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.example.dayaofflinealbums.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.dayaofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.dayaofflinealbums.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.example.dayaofflinealbums.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.dayaofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.dayaofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.dayaofflinealbums.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.example.dayaofflinealbums.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.dayaofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.dayaofflinealbums.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no broadcast arrives after cacheMap is cleared
		// below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is cleared, because startSaver needs the map.
		saveIfChanged();
		// The map can stay reachable through the static registry, so its callbacks are detached
		// and cannot reach this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Each action is tested separately. For SAVE_CACHE and LOAD_CACHE, an empty FILENAME falls
	 * back to currentFileName. ONLY_IF_CHANGED saves only when there are unsaved changes.
	 * START_NOT_STICKY keeps the system from restarting the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.example.dayaofflinealbums.AudioCache.action.SAVE_CACHE")) {
			String saveFileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.FILENAME");
			if ((saveFileName == null || saveFileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0) {
				saveFileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.dayaofflinealbums.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged) {
				if (hasUnsavedChanges()) {
					queueSave(saveFileName);
				}
			} else {
				queueSave(saveFileName);
			}
		}
		if (action.equals("com.example.dayaofflinealbums.AudioCache.action.LOAD_CACHE")) {
			String loadFileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.FILENAME");
			if ((loadFileName == null || loadFileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0) {
				loadFileName = currentFileName;
			}
			loadFile(loadFileName);
		}
		if (action.equals("com.example.dayaofflinealbums.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.example.dayaofflinealbums.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.dayaofflinealbums.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.dayaofflinealbums.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
				intent.getParcelableExtra("com.example.dayaofflinealbums.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		if (action.equals("com.example.dayaofflinealbums.AudioCache.action.DELETE")) {
			String deleteUri = intent.getStringExtra("com.example.dayaofflinealbums.extra.FROM_URI");
			deleteCachedFile(deleteUri);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Returns true at once for a key already being tracked, so it is not counted a second time.
	 * Otherwise activeCount is raised and the service goes to the foreground once the cache and
	 * network checks pass. Returns false when there is no map, the uri is empty or there is no
	 * connection.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Covers both a second request for the same URI and one the downloader reported before.
		if (isDownloading(fromUri)) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// The cached entry is reused only if its file is still on disk; a missing file falls
			// through to a new download.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String filePath = cacheMap.getFilePath(fromUri);
				if (new File(filePath).exists()) {
					cacheMap.setStatus(fromUri, CacheStatus.READY);
					Intent alreadyInCacheIntent = new Intent();
					alreadyInCacheIntent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyInCacheIntent.putExtra("com.example.dayaofflinealbums.extra.FROM_URI", fromUri);
					alreadyInCacheIntent.putExtra("com.example.dayaofflinealbums.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(alreadyInCacheIntent);
					return true;
				}
			}
			if (NetworkUtils.isConnected()) {
				final Notification notification =
					getNotificationBuilder().setContentText("").build();
				// Counted before startForeground. Each new download posts the notification again
				// with empty text, clearing the last progress file name.
				++activeCount;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
				// The result of mkdirs is ignored; a directory that already exists is fine.
				new File(cacheMap.getDirectory()).mkdirs(); // create cache directory
				String fullPath = cacheMap.createTempPath(fromUri);
				// The temp path is stored in the map first and TO_PATH is read back from the map,
				// so the downloader writes where the map says the file lives.
				cacheMap.setPath(fromUri, fullPath);
				Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloaderIntent.putExtra("com.example.dayaofflinealbums.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.example.dayaofflinealbums.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				downloaderIntent.putExtra("com.example.dayaofflinealbums.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.example.dayaofflinealbums.extra.AUTOPLAY", autoplay);
				// Lets FileDownloaderReceiver tell whether the result still belongs to the current
				// map after a file switch.
				downloaderIntent.putExtra("com.example.dayaofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloaderIntent.putExtra("com.example.dayaofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloaderIntent.putExtra("com.example.dayaofflinealbums.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloaderIntent.putExtra("com.example.dayaofflinealbums.extra.OVERWRITE", false);
				// An HTML response, such as an error page, is rejected rather than cached as
				// audio.
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.example.dayaofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				startService(downloaderIntent);

				trackDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain download: reuses a cached copy if present, no autoplay.
	 */
	public final boolean download(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a CANCELLED
	 * broadcast, and that handler is what lowers activeCount.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheStatus status = cacheMap.getStatus(fromUri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.example.dayaofflinealbums.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.example.dayaofflinealbums.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.example.dayaofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.example.dayaofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns false without a map, with an empty URI, without a network connection, or when the
	 * URI is not cached. Returns true for any cached URI, even one with an empty path. If the file
	 * is already gone, the item is reset at once to unflagged and READY with no broadcast; an
	 * existing file is deleted asynchronously, and the DELETED or ERROR broadcast follows later.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0
			&& NetworkUtils.isConnected()) {
			if (cacheMap.isCached(fromUri)) {
				final String filePath = cacheMap.getFilePath(fromUri);
				if (filePath != null && filePath.length() > 0) {
					File file = new File(filePath);
					if (file.exists()) {
						// The result may come after onDestroy has cleared cacheMap.
						final AudioCacheMap map = cacheMap;
						new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									map.setFlag(fromUri, false);
									map.setStatus(fromUri, CacheStatus.READY);
									localBroadcastDeleted(fromUri, filePath);
								} else {
									localBroadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						}).execute(filePath);
						return true;
					} else {
						cacheMap.setFlag(fromUri, false);
						cacheMap.setStatus(fromUri, CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Sent for successful deletes, both from deleteCachedFile and from the map's delete callback.
	 */
	final void localBroadcastDeleted(String fromUri, String path) {
		// localBroadcastDeleted
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.example.dayaofflinealbums.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.example.dayaofflinealbums.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(deletedIntent);
	}
	final void localBroadcastDownloaded(String fromUri, String path) {
		// localBroadcastDownloaded
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.example.dayaofflinealbums.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.example.dayaofflinealbums.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(downloadedIntent);
	}
	final void localBroadcastLoaded(String fileName) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.example.dayaofflinealbums.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.example.dayaofflinealbums.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * This and the next three lookups return neutral defaults (an empty item, false, false, "")
	 * once onDestroy has cleared cacheMap.
	 */
	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.containsItem(fromUri);
		}
		return false;
	}

	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	public final String getFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	/**
	 * fileName must not be null. Files marked not-found and the current file are skipped.
	 * Otherwise the loader is asked to load the file with MERGE_AND_DELETE, and
	 * AudioCacheLoaderReceiver does the merge when LOADED arrives.
	 */
	public final void mergeAndDeleteFile(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(AudioCacheService.PREFS_CACHESERVICE, Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound && !fileName.equals(currentFileName)) {
				Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
				cacheLoader.putExtra("com.example.dayaofflinealbums.extra.FILENAME", fileName);
				cacheLoader.putExtra("com.example.dayaofflinealbums.extra.MERGE_AND_DELETE", true);
				startService(cacheLoader);
			}
		}
	}

	/**
	 * Re-selecting the current file does nothing. When no file was chosen yet, the switch merges
	 * the current map into the target, so entries gathered before a file was picked are kept.
	 * Otherwise the old map stays registered under its own name and is saved, and the new file
	 * starts unmerged. With no map at all, it just switches.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchToFile(fileName, true);
					return;
				}
				// keep the current map registered and save it before switching
				AudioCacheService.registerCacheMap(currentFileName, cacheMap);
				queueSave(currentFileName);
			}
			switchToFile(fileName, false);
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Ignores results for loads that are not the current one. For MERGE_AND_DELETE results, a
	 * FILE_NOT_FOUND is recorded in preferences and an ERROR is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.dayaofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// The loaded map for the other file absorbs the current map and becomes
					// current under currentFileName. That file is then deleted and marked
					// not-found, and its registry entry is dropped, so its entries survive only in
					// the current file.
					if (intent.getBooleanExtra("com.example.dayaofflinealbums.extra.MERGE_AND_DELETE", false)) {
						AudioCacheMap map = null;
						boolean merged = false;
						if (fileName != null && fileName.length() > 0
							&& !fileName.equals(currentFileName)) {
							map = AudioCacheService.getCacheMap(fileName);
							if (map != null) {
								merged = true;
								// set current cache map
								map.deleteCallback = mapCallback;
								map.statusListener = statusBroadcaster;
								if (map != cacheMap && cacheMap != null) {
									map.merge(cacheMap);
								}
								cacheMap = map;
								// register the merged map under the current file name
								AudioCacheService.registerCacheMap(currentFileName, cacheMap);
								// delete file
								File deleteFile = getFileStreamPath(fileName);
								final String filePath = deleteFile.getAbsolutePath();
								if (deleteFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
										@Override
										public void onResult(boolean result) {
											// the result is not used
										}
									}).execute(filePath);
								}
								// never merge and delete this file again
								markNotFound(AudioCacheService.this, fileName);
								// remove static cache map
								if (fileName != null && fileName.length() > 0) {
									if (AudioCacheService.cacheMaps != null) {
										AudioCacheService.cacheMaps.remove(fileName);
									}
								}
							}
						}
						if (merged) {
							// Marks the merged result as unsaved, so the next saveIfChanged writes
							// it under the current file.
							lastChangeTime = System.currentTimeMillis();
							localBroadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						// The loader's result for the current file replaces the placeholder map
						// that switchToFile created, merging in anything recorded while the load
						// ran.
						switchToFile(fileName, true);
						// clear the pending file name if it is this one
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						localBroadcastLoaded(fileName);
						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) {
						// Another file's map is loaded and registered; its load has ended.
						loadingFileName = "";
					}
				}
			}
			else if ("com.example.dayaofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					localBroadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.example.dayaofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.FILENAME");
				if (intent.getBooleanExtra("com.example.dayaofflinealbums.extra.MERGE_AND_DELETE", false)) {
					// Once marked, mergeAndDeleteFile skips this file from then on.
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						localBroadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.example.dayaofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dayaofflinealbums.extra.FILENAME");
				if (!intent.getBooleanExtra("com.example.dayaofflinealbums.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						localBroadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Sets "notfound_" plus the file name to true; apply() writes to disk asynchronously. Null or
	 * empty names are ignored.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs =
				context.getSharedPreferences(AudioCacheService.PREFS_CACHESERVICE, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_" + fileName, true);
					prefsEditor.apply();
				}
			}
		}
	}
}
