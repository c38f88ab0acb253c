/*
 * Loads, expands and saves Playlist objects on the IntentService worker thread, one queued intent
 * at a time. A cancel intent is caught earlier, in onStartCommand, where it sets flags that the
 * worker checks. Results go out as local broadcasts. The current status is kept in a field and
 * also written to SharedPreferences, so the static status helpers can read it from other
 * components. The static currentPlaylist links the steps: a load, or setCurrentPlaylist, must come
 * before an expand or save, because those two act on whatever it holds.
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

/**
 * Asynchronously loads or saves Playlist objects.
 */
public class Audio471013_PlaylistManager extends IntentService {
	
	// Intent actions:
	public  static final String ACTION_LOAD   = "com.example.dayaofflinealbums.Audio471013.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE   = "com.example.dayaofflinealbums.Audio471013.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.example.dayaofflinealbums.Audio471013.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.example.dayaofflinealbums.Audio471013.PlaylistManager.action.CANCEL";
	
	// Broadcast intent:
	public  static final String BROADCAST_PLAYLIST_LOADED    = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED 	 = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED 	 = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public  static final String BROADCAST_ERROR 		 		 = 
		getActionPrefix() + "broadcast.ERROR";
	
	// Intent extras:
	public  static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.example.dayaofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public  static final String EXTRA_STATUS = 
		"com.example.dayaofflinealbums.PlaylistManager.extra.STATUS";
	public  static final String EXTRA_PLAYLIST_ID = 
		"com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
	public  static final String EXTRA_FILENAME = 
		"com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME";
	public  static final String EXTRA_FILES_RES_ID = 
		"com.example.dayaofflinealbums.PlaylistManager.extra.FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID = 
		"com.example.dayaofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.example.dayaofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.example.dayaofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.example.dayaofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread assigns these fields, while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel intent and checked after a load ends and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance: a later instance can expand or save a playlist
	 * that an earlier one loaded.
	 */
	private static Playlist currentPlaylist;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.example.dayaofflinealbums.Audio471013.PlaylistManager.";
	}
	
	/**
	 * Reads the name that setStatus last stored and returns UNKNOWN when nothing is stored.
	 * valueOf throws IllegalArgumentException if the stored text is not a LoadStatus name.
	 */
	static LoadStatus getStatus(final ContextWrapper contextWrapper)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.
			getSharedPreferences("com.example.dayaofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
		    status = LoadStatus.valueOf(sp.
			    getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
	    return (getStatus(contextWrapper) == LoadStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
	    final LoadStatus status = getStatus(contextWrapper);
	    return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
	    final LoadStatus status = getStatus(contextWrapper);
	    return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = 
					LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to run. Otherwise, a pending or running loader is marked
	 * CANCELLED and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != LoadStatus.SAVING) && loader != null &&
				(loader.isRunning() || loader.isPending()))
		{
			loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    
	    if (intent == null) return;
	    
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the read, so isLoadingOrExpanding reports true while it
			// runs.
			setStatus(LoadStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
			
			// A missing or empty filename ends as ERROR_LOADING with an error broadcast.
			if (filename != null && !"".equals(filename))
			{
			    final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
			    
			    // Cancellation is tested before the result. A null result from loadPlaylist leads
			    // to PLAYLIST_NOT_LOADED, carrying the status that loadPlaylist left behind, for
			    // example STALE or NOT_FOUND.
			    if (cancelled)
			    {
			        setStatus(LoadStatus.CANCELLED_LOADING);
			        broadcastError(filename, null);
			    }
			    else if ((loader != null && loader.isCancelled()) ||
			                (expander != null && expander.isCancelled()))
			    {
			        setStatus(LoadStatus.CANCELLED_LOADING);
			        broadcastError(filename, null);
			    }			
			    else if (pl != null)
			    {
				    if (pl != null)
				    {
				        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new one.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
				}
				else
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(LoadStatus.EXPANDING);
			
			final Playlist pl = currentPlaylist;
			if (pl != null)
			{
			    final String original = pl.id;
    			// Callers must supply all four array resource ids. A missing one defaults to 0,
    			// which names no resource.
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Needs both the flag and a non-empty filename. A null filename passes this test,
    			// but savePlaylist then ends with ERROR_SAVING.
    			boolean saveAfterExpanding = (!"".equals(filename) &&
    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                              
    			Playlist expanded = null;
    			if (cancelled)
    			{
    				setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // Note that filename is null here.
    				broadcastError(null, pl.id);
    				return;
    			}			
    			else if (pl != null)
    			{
    				final Resources res = this.getResources();
    				if (res != null)
    				{
    					// The expander starts from the current playlist's id and name and copies
    					// its other fields below. expand takes the four parallel arrays read from
    					// resources.
    					expander = new Playlist.PlaylistExpander(pl.id, pl.name);
    					if (expander != null)
    					{
    						final String[] files = 
    							res.getStringArray(filesResId);
    						final String[] titles =
								res.getStringArray(titlesResId);
    						final String[] descriptions =
								res.getStringArray(descriptionsResId);
    						final String[] trackTypeStrings =
								res.getStringArray(trackTypesResId);
    						expander.author = pl.author;
    						expander.artUri = pl.artUri;
    						expander.album = pl.album;
    						expander.description = pl.description;
    						expanded = expander
                                .expand(files, titles, descriptions, trackTypeStrings).build();
    					}
    				}
    			}
			
    			// A cancellation during expansion reports the id of the playlist as it was before
    			// expansion.
    			if (expander != null && expander.isCancelled())
    			{
    			    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // Note that now filename is also null.
    			    broadcastError(null, original);    
    			}		
    			else
    			{
    				if (expanded != null)
    				{
    					setStatus(LoadStatus.EXPANDED);
    					// AudioService gets the playlist as it was before expansion.
    					// currentPlaylist is then replaced by the expanded one, whose id is
    					// broadcast.
    					AudioService.onPlaylistExpanded(pl);
    					if (expanded != null)
    					{
    						// Broadcast the fact that current playlist has expanded.
    						final Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = expanded;
    						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
    						broadcastManager.sendBroadcast(broadcastIntent);
    					}
    					
    					// The save runs on the same worker thread, so its SAVED or ERROR_SAVING
    					// status follows EXPANDED.
    					if (saveAfterExpanding)
    					{
    						savePlaylist(expanded, filename);
    					}
    				}
    				else
    				{
    					setStatus(LoadStatus.ERROR_EXPANDING);
    					// Note that filename is null here. 
    					broadcastError(null, original);
    				}
    			}
			}
			else
			{
			    setStatus(LoadStatus.ERROR_EXPANDING);
                // Note that passing in either null parameter is legitimate. 
                broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds. A null playlist or filename ends with
			// ERROR_SAVING.
			setStatus(LoadStatus.SAVING);
			savePlaylist(currentPlaylist, 
				intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null)
	    {
	        final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			if (loader != null) 
    			{
    				loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
    			}
    			if (expander != null) 
    			{
    			    expander.cancel();
    			}
    			stopSelf();
    		}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio471013_PlaylistManager.class);
            
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
	    return currentPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that later expand and save intents work on.
	 */
	static void setCurrentPlaylist(final Playlist pl)
	{
	    currentPlaylist = pl;
	}

    /**
     * Returns null whenever no playlist is accepted, and the status tells why. A cancelled or
     * failed read leaves LOADING. Example: with a max age of 86,400,000 ms and a file saved two
     * days earlier, the age is 172,800,000 ms, which is too old, so the status becomes STALE. A
     * timestamp in the future gives a negative age and also counts as stale.
     */
    private Playlist loadPlaylist(final String filename, 
			final long maxAgeMillisecs) 
	{
    	Playlist pl = null;
    	loader = new Playlist.PlaylistFile();
		if (loader != null)
		{		    
			try {
				// The time is taken before the read, so the age is measured from when the read
				// started.
				final long millisecs = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long millisecsAge = millisecs - loader.timestamp;
                    if (maxAgeMillisecs <= 0L)
                    {
                        pl = loader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);	    
                    }
					else if (millisecsAge < 0L || millisecsAge > maxAgeMillisecs)
					{
						setStatus(LoadStatus.STALE);
					}
					else 
					{
						pl = loader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);	    
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
	    }
	    return pl;
    }
	
	private void savePlaylist(final Playlist pl, final String filename)
	{
	    if (pl != null && filename != null && !"".equals(filename))
	    {
			setStatus(LoadStatus.SAVING);            
			// The loader is replaced by one wrapping the playlist. While the status is SAVING,
			// onDestroy leaves it alone.
			loader = new Playlist.PlaylistFile(pl);
			if (loader != null)
			{
			    try {	
			        loader.write(this, filename);
					setStatus(LoadStatus.SAVED);            
					// Broadcast the fact that the playlist has been saved.
					final Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);			
				}
				catch (IOException ioe) 
				{
					ioe.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}	    	
	    }
	    else
	    {
	        setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);        
	    }	    
	}
	
    /**
     * Carries the current status name so receivers can tell which stage failed. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, 
			final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made from another component right
	 * afterwards sees the new value.
	 */
	private void setStatus(final LoadStatus status)
	{
		this.status = status;
		final SharedPreferences sp = 
				getSharedPreferences("com.example.dayaofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();			
			}
		}
	}
	

}
