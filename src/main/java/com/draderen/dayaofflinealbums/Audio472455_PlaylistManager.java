/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, choosing the job from the intent action. Each step records a LoadStatus both
 * in memory and in private SharedPreferences, so other components can poll progress through the
 * static readStatus helpers without binding to the service. Results go out as local broadcasts
 * that carry the filename, playlist id or status. The playlist produced by LOAD or EXPAND, or
 * passed to setLoadedPlaylist, is kept in a static field, and later EXPAND and SAVE intents work
 * on it. A CANCEL intent is intercepted on the main thread in onStartCommand and flags the running
 * loader or expander.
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

public class Audio472455_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getLoadedPlaylist; EXPAND and SAVE read it rather than taking a playlist in the intent.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch loader and
	 * expander while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status that setStatus also persists; broadcasts read this copy for
	 * their STATUS extra.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * The shown code only sets this to true, so after a CANCEL this instance reports later LOAD
	 * results as cancelled and stops EXPAND early.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;


	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}


	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check; the one-day default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent( Context context, String filename ) {

		Intent intent =
			new Intent(
				getPrefix() +
					"action.LOAD",
				null,
				context,
				Audio472455_PlaylistManager.class
			);
		intent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;

	}


	/**
	 * Returns null on every failure path. NOT_FOUND, STALE and ERROR_LOADING are recorded, but a
	 * cancelled or failed read returns without a new status, leaving LOADING. Example: with maxAge
	 * 86,400,000 and a file timestamp 90,000,000 ms old, age exceeds maxAge and the result is
	 * STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist( String filename, long maxAge ) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if ( loader != null ) {

			try {

				// The time is sampled before the read, so the time spent reading is not counted
				// toward the file's age.
				long now = System.currentTimeMillis();

				loader.read( this, filename );

				if ( loader.isCancelled() || loader.hasFailed() ) {
					return playlist;
				}
				
				long age = now - loader.timestamp;

				if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
					setStatus( LoadStatus.STALE );
					return playlist;
				}

				playlist = loader.toPlaylist( this );
				setStatus( LoadStatus.FRESH );

				// AudioService hears about the playlist here, before onHandleIntent sets
				// loadedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded( playlist );

			} catch ( FileNotFoundException fnfe ) {
				setStatus( LoadStatus.NOT_FOUND );

			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus( LoadStatus.ERROR_LOADING );
			}

		}

		return playlist;

	}


	/**
	 * Reads the same preferences file and key that setStatus writes. LoadStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static LoadStatus readStatus( ContextWrapper context ) {

		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences preferences =
			context.getSharedPreferences( "com.example.dayaofflinealbums.Audio472455.PlaylistManager", Context.MODE_PRIVATE );

		if ( preferences != null && preferences.contains( "STATUS" ) ) {
			status = LoadStatus.valueOf( preferences.getString( "STATUS", LoadStatus.UNKNOWN.name() ) );
		}

		return status;

	}


	public static String getPrefix() {
		return "com.example.dayaofflinealbums.Audio472455.PlaylistManager.";
	}


	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist;
	}


	/**
	 * Success returns early after broadcasting PLAYLIST_SAVED. A null playlist, null or empty
	 * filename, or IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {

		if ( playlist != null && filename != null && ! "".equals( filename ) ) {

			setStatus( LoadStatus.SAVING );

			loader = new Playlist.PlaylistFile( playlist );

			if ( loader == null ) {
				return;
			}

			try {

				loader.write( this, filename );

				setStatus( LoadStatus.SAVED );

				Intent intent = new Intent();
				intent.setAction( getPrefix() + "broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename );
				broadcastManager.sendBroadcast( intent );
				return;

			} catch ( IOException ioe ) {
				ioe.printStackTrace();
			}

		}

		setStatus( LoadStatus.ERROR_SAVING );
		broadcastError( filename, null );

	}


	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus( LoadStatus status ) {

		this.status = status;

		SharedPreferences preferences =
			getSharedPreferences( "com.example.dayaofflinealbums.Audio472455.PlaylistManager", Context.MODE_PRIVATE );

		if ( preferences != null ) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if ( preferencesEditor != null ) {
				preferencesEditor.putString( "STATUS", status.name() );
				preferencesEditor.commit();
			}
		}

	}


	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError( String filename, String id ) {

		Intent intent = new Intent();
		intent.setAction( getPrefix() + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			intent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename );
		}
		if ( id != null ) {
			intent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID", id );
		}
		broadcastManager.sendBroadcast( intent );

	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	static boolean isExpanding( ContextWrapper context ) {
		return readStatus( context ) == LoadStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding( ContextWrapper context ) {

		LoadStatus status = readStatus( context );
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING ;

	}


	static boolean isSavingOrExpanding( ContextWrapper context ) {

		LoadStatus status = readStatus( context );
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING ;

	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}


	@Override
	public void onDestroy() {

		// While SAVING, the loader is left alone so a write in progress is not interrupted;
		// otherwise only its cancelReason is set and the read is expected to notice it.
		if ( status != LoadStatus.SAVING && loader != null ) {
			if ( loader.isRunning() || loader.isPending() ) {
				loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}

		if ( expander != null ) {
			if ( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}

		super.onDestroy();

	}


	@Override
	protected void onHandleIntent( Intent intent ) {

		if ( intent != null ) {

			String action = intent.getAction();

			if ( ( getPrefix() + "action.LOAD" ).equals( action ) ) {

				// Status goes to LOADING before the filename is checked, so an empty filename
				// moves from LOADING straight to ERROR_LOADING.
				setStatus( LoadStatus.LOADING );

				String filename =
					intent.getStringExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME" );
				long maxAge =
					intent.getLongExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

				if ( filename != null && ! "".equals( filename ) ) {

					Playlist playlist = loadPlaylist( filename, maxAge );

					// Cancellation is checked after loading, so a cancel takes priority over
					// whatever playlist or status the load produced.
					if ( cancelled ||
						( loader != null && loader.isCancelled() ) ||
						( expander != null && expander.isCancelled() ) ) {

						setStatus( LoadStatus.CANCELLED_LOADING );
						broadcastError( filename, null );

					} else {

						if ( playlist != null ) {
							if ( playlist != null ) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction( getPrefix() + "broadcast.PLAYLIST_LOADED" );
								loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// The static field is set before sending, so receivers calling
								// getLoadedPlaylist get the new playlist.
								loadedPlaylist = playlist;
								loadedIntent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename );
								loadedIntent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
								broadcastManager.sendBroadcast( loadedIntent );
							}
						} else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( getPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
							loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Here status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
							// when the read was cancelled or failed without an exception.
							loadedIntent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.STATUS", status.name() );
							loadedIntent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename );
							broadcastManager.sendBroadcast( loadedIntent );
						}

					}

				} else {

					setStatus( LoadStatus.ERROR_LOADING );
					broadcastError( filename, null );

				}

			} else if ( ( getPrefix() + "action.EXPAND" ).equals( action ) ) {

				setStatus( LoadStatus.EXPANDING );

				// The original is kept separately because playlist is replaced by the expanded
				// result, while AudioService and error broadcasts use the original.
				Playlist original = loadedPlaylist;
				Playlist playlist = original;
				String playlistId = null;

				if ( playlist != null ) {

					playlistId = playlist.id;

					int filesResId =
						intent.getIntExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId =
						intent.getIntExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId =
						intent.getIntExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId =
						intent.getIntExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename =
						intent.getStringExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME" );
					// "".equals(null) is false, so a missing filename still allows saving;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding =
						! "".equals( filename ) &&
						intent.getBooleanExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					if ( cancelled ) {

						playlist = null;

						setStatus( LoadStatus.CANCELLED_EXPANDING );
						broadcastError( null, original.id );
						return;

					} else if ( original != null ) {

						Resources resources = getResources();

						if ( resources != null ) {

							expander =
								new Playlist.PlaylistExpander( original.id, original.name );

							if ( expander != null ) {

								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );

								// Metadata is copied from the loaded playlist so the expanded
								// playlist keeps its description, album, author and art.
								expander.description = original.description;
								expander.album = original.album;
								expander.author = original.author;
								expander.artUri = original.artUri;

								// All four resource arrays are passed together, so the intent
								// needs all four resource ids.
								playlist =
									expander
										.expand( files, titles, descriptions, trackTypes )
										.build();

							} else {
								playlist = null;
							}

						} else {
							playlist = null;
						}

					} else {
						playlist = null;
					}

					// An expander cancelled during expand wins over any result it built.
					if ( ( expander != null && expander.isCancelled() ) ) {
						setStatus( LoadStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if ( playlist != null ) {
						setStatus( LoadStatus.EXPANDED );
						// AudioService receives the original, pre-expansion playlist, while the
						// broadcast and loadedPlaylist get the expanded one.
						AudioService.onPlaylistExpanded( original );
						if ( playlist != null ) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( getPrefix() + "broadcast.PLAYLIST_EXPANDED" );
							loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							loadedPlaylist = playlist;
							loadedIntent.putExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							broadcastManager.sendBroadcast( loadedIntent );
						}
						// Saving happens on the same worker thread right after EXPANDED, moving
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist( playlist, filename );
						}
					} else {
						setStatus( LoadStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}

				} else {

					setStatus( LoadStatus.ERROR_EXPANDING );
					broadcastError( null, null );

				}

			} else if ( ( getPrefix() + "action.SAVE" ).equals( action ) ) {

				// Saves whatever loadedPlaylist holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus( LoadStatus.SAVING );
				savePlaylist(
					loadedPlaylist,
					intent.getStringExtra( "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME" )
				);

			} else if ( ( getPrefix() + "action.CANCEL" ).equals( action ) ) {

				// Нет нужды что-то делать c оповещениями, поскольку эффект
				// от отмены выразится в оповещении об ошибке.

			}

		}

	}


	/**
	 * This runs on the main thread before the intent is queued, so CANCEL can flag a job the
	 * worker is already running. The intent is still passed to the superclass and later reaches
	 * onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		if ( intent != null ) {
			String action = intent.getAction();
			if ( ( getPrefix() + "action.CANCEL" ).equals( action ) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats the cancellation for a
				// loader or expander that is still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );

	}

}
