/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a LoadStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static readStatus helpers without binding to the service. The playlist that was loaded or
 * expanded is kept in a static field shared across service instances. An expand request takes it
 * as its base and a save request writes it out. Cancel intents are handled in onStartCommand on
 * the main thread, which sets a flag and signals the active reader or expander; onHandleIntent
 * checks those signals after each long step.
 */
package com.draderen.dayaofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix returns it
	 * with a trailing dot.
	 */
	private static final String PACKAGE_PREFIX = 
			"com.example.dayaofflinealbums.Audio472461.PlaylistManager";
	
	/**
	 * This preferences file holds only the STATUS key, which writeStatus writes and readStatus
	 * reads.
	 */
	private static final String SHARED_PREF_NAME = "com.example.dayaofflinealbums.Audio472461.PlaylistManager";

	public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

	/**
	 * These extra keys are private, so intents that carry them are built inside this class;
	 * createLoadIntent sets two of them.
	 */
	private static final String EXTRA_FILENAME = "com.example.dayaofflinealbums.PlaylistManager" + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.example.dayaofflinealbums.PlaylistManager" + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.dayaofflinealbums.PlaylistManager" + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dayaofflinealbums.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dayaofflinealbums.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dayaofflinealbums.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dayaofflinealbums.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.example.dayaofflinealbums.PlaylistManager" + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.dayaofflinealbums.PlaylistManager" + ".extra.STATUS";
	private static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * This field is static, so the playlist survives when the service stops after its queue
	 * empties. Static callers read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Once a cancel intent sets this flag, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio472461_PlaylistManager() {
		super(Audio472461_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0. Without this extra, onHandleIntent uses one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read finished without cancel or failure and the file is
	 * fresh enough. Otherwise it returns null and leaves a status explaining why. Example: with
	 * maxAgeMillis 86,400,000 and a file timestamp two days old, ageMillis is 172,800,000, so the
	 * status becomes STALE and the result is null. A timestamp in the future gives a negative age,
	 * which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not count
				// toward the file's age.
				long timeNow = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled or failed read writes no status here, so the status stays at the
				// LOADING value the caller set.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = timeNow - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						writeStatus(LoadStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						writeStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				writeStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
	 * for a stored string that names no constant.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			status = LoadStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
	 * error broadcast. An IOException from the write ends the same way, because saved stays false.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					saved = true;
					writeStatus(LoadStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			writeStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first so that broadcastError can send the newest status. commit writes
	 * synchronously, so pollers see the new value as soon as this returns.
	 */
	private void writeStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field. The filename and playlist id extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last value written, even after
	 * the service instance that wrote it is gone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING
				|| status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING
				|| status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the writer is left to finish. Otherwise an active read or
		// write is flagged as cancelled.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action, sets a starting status, runs the job and broadcasts the result.
	 * Cancel intents reach this method too, but they do nothing here.
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default when the extra is missing.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					writeStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load using three signals: the instance
					// flag, the reader's own state and the expander's state.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						writeStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers that
								// call getCurrentPlaylist see the new one.
								setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result without cancellation means the file was stale, missing
							// or unreadable. The status extra lets receivers tell which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(LoadStatus.EXPANDING);
				Playlist createdPlaylist = null;
				// Expansion needs a current playlist from an earlier load or expand. Without one
				// it fails with no filename or id.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					writeStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = basePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set, but savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts returns here without building
					// anything.
					if (cancelled) {
						writeStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = 
									new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
								// The expander is constructed with only an id and a name, so the
								// rest of the metadata is copied from the base playlist.
								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.album = basePlaylist.album;
								expander.artUri = basePlaylist.artUri;
								createdPlaylist = 
										expander.expand(files, titles, descriptions, trackTypesStrings)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						writeStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (createdPlaylist != null) {
							writeStatus(LoadStatus.EXPANDED);
							// AudioService receives the base playlist, while the created playlist
							// becomes current just below.
							AudioService.onPlaylistExpanded(basePlaylist);
							if (createdPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(createdPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, createdPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(createdPlaylist, filename);
							}
						} else {
							writeStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// ACTION_SAVE writes whatever playlist is current at the moment this intent is
				// handled.
				writeStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel can reach a job
	 * already running on the worker. The super call still queues the cancel intent, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
