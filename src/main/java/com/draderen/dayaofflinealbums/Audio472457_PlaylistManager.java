/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. LOAD reads a file into the static
 * loaded playlist, but only if the file is not too old. EXPAND builds a fuller playlist from four
 * string-array resources and can then save it. SAVE writes the current playlist back to a file.
 * Every step goes through setStatus, which stores the status in shared preferences so the static
 * is* helpers can read it. CANCEL is handled on the main thread in onStartCommand and sets
 * volatile flags that the worker checks.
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

public class Audio472457_PlaylistManager extends IntentService
{
    // PlaylistManager extras
    static final String EXTRA_FILENAME = "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dayaofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // PlaylistManager broadcasts
    static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ERROR = getPrefix() + "broadcast.ERROR";

    // PlaylistManager broadcast extras
    static final String EXTRA_STATUS = "com.example.dayaofflinealbums.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID";

    private static final String LOAD = getPrefix() + "action.LOAD";
    private static final String EXPAND = getPrefix() + "action.EXPAND";
    private static final String SAVE = getPrefix() + "action.SAVE";
    private static final String CANCEL = getPrefix() + "action.CANCEL";

    /**
     * One day. It applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String PREFS_NAME = "com.example.dayaofflinealbums.Audio472457.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // The currently loaded playlist (if any)
    private static Playlist loadedPlaylist = null;
    
    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent or broadcastError.
     */
    private LocalBroadcastManager broadcastManager;

    // Current status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // Other fields
    private volatile boolean cancelled;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker, and each must see the other's writes. A save replaces the
     * loader, so it holds the reader or writer of the latest file operation.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The intent names this class explicitly, so only this service receives it. It always sets a
     * max age, which means DEFAULT_MAX_AGE_MILLISECS never applies to intents built here.
     */
    static Intent createLoadIntent(final Context context, final String name)
    {
        // Request playlist be loaded from file
        final Intent intent = new Intent(LOAD, null, context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, name);

        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    ////////////////////////////////////////////////////////////////////////

    public Audio472457_PlaylistManager()
    {
        super(Audio472457_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If an unsaved playlist file is being read or written, attempt to cancel it
        if (status != LoadStatus.SAVING
        && loader != null
        && (loader.isReading() || loader.isWriting())) {
            // Only the reason is set here; the running read or write is expected to notice it. A
            // save in progress is excluded so that a SAVE write is not cut short when the service
            // is destroyed.
            loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }

        // If a playlist is being expanded, attempt to cancel it
        if (expander != null
        && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null) 
        {
            final String action = intent.getAction();

            if (LOAD.equals(action)) 
            {
                // Persisted before the read starts, so isLoadingOrExpanding reports true for its
                // whole duration.
                setStatus(LoadStatus.LOADING);

                // Load playlist from file and broadcast result
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day. A value of zero or less accepts a
                // playlist of any age, as checked in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) 
                {
                    // This local shadows the static field of the same name. That is why the static
                    // is assigned through the class name further down.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Any of three signals counts as cancellation: the CANCEL flag, a cancelled
                    // loader, or a cancelled expander. Each one sends ERROR with CANCELLED_LOADING
                    // instead of a loaded or not-loaded broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (loadedPlaylist != null) 
                        {
                            if (loadedPlaylist != null) 
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static field is replaced only on success, so a failed or
                                // stale load leaves the previous playlist in place for
                                // getLoadedPlaylist.
                                Audio472457_PlaylistManager.loadedPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else 
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries whatever loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING. This lets receivers tell the reasons
                            // apart.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else 
                    {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else 
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND.equals(action)) 
            {
                final String playlistId;
                Playlist expandedPlaylist = null;

                setStatus(LoadStatus.EXPANDING);
                // The static is read once into p, so a concurrent setLoadedPlaylist cannot swap
                // the playlist partway through the expansion.
                final Playlist p = loadedPlaylist;

                if (p != null) 
                {
                    playlistId = p.id;

                    // Each of these four extras defaults to 0 when absent. They are passed
                    // straight to getStringArray, so callers must supply valid string-array ids.
                    final int filesResId = intent.getIntExtra("com.example.dayaofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.dayaofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.dayaofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.dayaofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving whatever the flag says. A null filename
                    // with the flag set still reaches savePlaylist, which rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.example.dayaofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This catches a CANCEL that arrived before expansion started. Cancellation
                    // during expansion is caught by the isCancelled check below.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null) 
                    {
                        final Resources resources = getResources();

                        if (resources != null) 
                        {
                            // A new expander is made for every EXPAND, so onStartCommand and
                            // onDestroy cancel only the current one.
                            this.expander = new Playlist.PlaylistExpander(p.id, p.name);

                            if (this.expander != null) 
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes its metadata from the loaded playlist; only
                                // the track lists come from resources.
                                this.expander.album = p.album;
                                this.expander.author = p.author;
                                this.expander.description = p.description;
                                this.expander.artUri = p.artUri;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                            }
                        }
                    }

                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist == null) 
                    {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else 
                    {
                        setStatus(LoadStatus.EXPANDED);
                        // The service is told about the expansion using the playlist as it was
                        // before expansion, before the static field is replaced below.
                        AudioService.onPlaylistExpanded(p);

                        if (expandedPlaylist != null) 
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // From here on getLoadedPlaylist and SAVE use the expanded playlist.
                            loadedPlaylist = expandedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) 
                        {
                            // This runs after the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else 
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action)) 
            {
                setStatus(LoadStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded, the null playlist leads savePlaylist to report
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (CANCEL.equals(action)) 
            {
                /* NOTE: The cancel action is handled via onStartCommand. */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL.equals(action)) {
                // This runs on the main thread, so the flag and cancel requests reach a LOAD or
                // EXPAND already running on the worker. The flag is never reset, so every later
                // LOAD or EXPAND handled by this instance is treated as cancelled.
                cancelled = true;

                if (loader != null) {
                    // Set the cancellation reason (even if the loader isn't 
                    // presently in the middle of loading)
                    loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancel checks for a
                // loader or expander still working.
                stopSelf();
            }
        }

        // Make sure onHandleIntent is called (for cancel)
        return super.onStartCommand(intent, flags, startId);
    }

    ////////////////////////////////////////////////////////////////////////

    /** Reads the status last stored in shared preferences; it may
     *  differ from PlaylistManager's actual status field.
     */
    static LoadStatus readStatus(final ContextWrapper context)
    {
        // UNKNOWN is returned when nothing has been stored yet. The stored value is always a
        // LoadStatus name written by setStatus, which keeps valueOf from failing.
        LoadStatus status = LoadStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = LoadStatus.valueOf(preferences.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist p)
    {
        loadedPlaylist = p;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for them. The
     * current status is always included to give the reason.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        // A new loader is made for every load and assigned to the field at once, so CANCEL or
        // onDestroy can reach it during read.
        loader = new Playlist.PlaylistFile();

        if (loader != null) 
        {
            try 
            {
                final long loadingTimestampMills = System.currentTimeMillis();
                loader.read(this, filename);

                // If the read was cancelled or failed without an exception, the status stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) 
                {
                    // Age is the time from the file's timestamp to the start of the read. For
                    // example, with the one-day default of 86,400,000 ms, a file written
                    // 90,000,000 ms earlier is STALE. A timestamp in the future gives a negative
                    // age, which is also rejected.
                    final long playlistAgeMillis = loadingTimestampMills - loader.timestamp;

                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis > 0
                    && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) 
                    {
                        setStatus(LoadStatus.STALE);
                        return null;
                    }

                    playlist = loader.toPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // The audio service is told only after the status is FRESH, and before the
                    // LOAD branch broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);         
                }
            }
            catch (FileNotFoundException e) 
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get the separate NOT_FOUND status.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean playlistSaved = false;

        if (playlist != null 
        && filename != null 
        && !"".equals(filename)) 
        {
            setStatus(LoadStatus.SAVING);
            // The loader field is replaced with a writer, which is what CANCEL and onDestroy then
            // see.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) 
            {
                try 
                {
                    // SAVED and PLAYLIST_SAVED follow only a write that returns normally. An
                    // IOException leaves playlistSaved false, which sends ERROR with ERROR_SAVING
                    // below.
                    loader.write(this, filename);
                    playlistSaved = true;
                    setStatus(LoadStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }

        // One path covers a null playlist, a null or empty filename, and a failed write.
        if (!playlistSaved) 
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final LoadStatus newStatus)
    {
        // The field is set first so broadcastError, called right after, reports the new status.
        // commit writes synchronously, so readStatus sees the value once this returns.
        this.status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * This is called from static field initializers, so it must not depend on instance state.
     */
    public static String getPrefix()
    {
        return "com.example.dayaofflinealbums.Audio472457.PlaylistManager.";
    }
}
