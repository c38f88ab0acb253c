/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus string-array resources and can
 * then save it, and SAVE writes the current playlist to a file. Each step records a LoadStatus
 * both in a field and in private shared preferences, so the static helpers can report progress to
 * other components without a reference to the service. Results go out as local broadcasts named
 * from getActionPrefix(), and the loaded or expanded playlist is kept in a static field. CANCEL is
 * caught in onStartCommand before it is queued, and it raises flags that the worker checks after
 * each stage.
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

public class Audio472459_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and read through the static accessors. It is replaced only after a
     * successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader; // For loading the playlist file.
    private volatile Playlist.PlaylistExpander expander; // For expanding the playlist.
    /**
     * Set to true by a CANCEL intent and never reset in this class, so any intent this instance
     * handles afterwards also sees it.
     */
    private volatile boolean cancelled;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose age extra is 0, which loadPlaylist treats as no limit. Without
     * that extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(context, Audio472459_PlaylistManager.class);
        intent.setAction("com.example.dayaofflinealbums.Audio472459.PlaylistManager.action.LOAD");
        intent.putExtra(
                "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.example.dayaofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No age limit
        return intent;
    }

    /**
     * Returns a Playlist only when the file reads without failure, is not empty and is young
     * enough; otherwise it returns null. Example: a maxAgeMillis of 86400000 with a file stamped
     * 90000000 ms ago gives STALE. A timestamp later than the current time gives a negative age,
     * which is also STALE. A failed or empty read sets no status here, so LOADING remains.
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillis) {
        Playlist playlist = null;
        // Load the playlist if the file exists and is usable.
        if ((loader = new Playlist.PlaylistFile()) != null) { // Set 'loader' to a new file handler.
            try {
                // Taken before reading, so the time spent reading does not count toward the file's
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.read(this, path);
                if (!loader.hasFailed() && !loader.isEmpty()) {
                    final long timeElapsedMillis = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis <= 0
                            || (timeElapsedMillis >= 0 && timeElapsedMillis <= maxAgeMillis)) {
                        // Return the loaded data converted to a new 'Playlist' object.
                        playlist = loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // Notifies the audio service before onHandleIntent stores the result as
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else setStatus(LoadStatus.STALE); // Return null if the playlist is too old.
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is told apart from other read errors because this subclass of
                // IOException is caught first.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can ask.
     * It returns UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus getStatus(final ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Read the status stored in the shared preferences, if any.
        final SharedPreferences sp = context.getSharedPreferences(
                "com.example.dayaofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Action strings for both incoming intents and outgoing broadcasts are this prefix plus a
     * suffix such as action.LOAD or broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "com.example.dayaofflinealbums.Audio472459.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On failure the error broadcast carries FILENAME only when one was given. Errors from this
     * method never carry PLAYLIST_ID.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or a null or empty filename is reported at once, without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Replaces loader, so onDestroy sees a save in progress and skips cancelling it while
            // the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(LoadStatus.SAVED);
                // Broadcast an intent to notify the caller that this playlist has been saved.
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the field and the shared preferences using commit, which blocks until the value is
     * stored. A getStatus call made right afterwards therefore matches the last step.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(
                "com.example.dayaofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status current at send time, so callers set the error status
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.example.dayaofflinealbums.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra(
                "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra(
                "com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent); // Send the intent.
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted value, so a status left by an earlier run stays until the
     * next setStatus call.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * broadcastManager must exist before any intent is handled. onCreate runs before
     * onStartCommand and onHandleIntent, so it is set here.
     */
    @Override
    public void onCreate() {
        super.onCreate(); // Call the super's method first.
        // Get an object for broadcasting local intents.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks the loader cancelled unless a save is underway, which lets a write finish. It also
     * cancels the expander if it is running or pending.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader, if active, unless the playlist is being saved.
        if (status != LoadStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        // Cancel the expander, if running.
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Called on the worker thread once for each queued intent; intents are handled one at a time,
     * in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handle any intents received to load the playlist.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Get the information in this intent.
                setStatus(LoadStatus.LOADING);
                // Without the extra, the age limit defaults to one day (86400000 ms).
                // createLoadIntent always passes 0, meaning no limit.
                final String filename = intent.getStringExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // Return unless a valid path was given in this intent for the playlist file.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    // Load the playlist.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                // Checked after loading. A CANCEL flag, a failed read or a cancelled expander all
                // end as CANCELLED_LOADING, even when a playlist was returned.
                if (cancelled || (loader != null && loader.hasFailed()) ||
                        (expander != null && expander.isCancelled())) { // Cancel if aborted
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist == null) {
                    // Broadcast an intent to notify the caller that the playlist was not loaded.
                    final Intent broadcast = new Intent();
                    // Sent for stale, missing, empty or unreadable files. Its STATUS extra holds
                    // whatever loadPlaylist left, such as STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING for an empty file.
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.example.dayaofflinealbums.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra(
                            "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
                    // Send the local broadcast.
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    if (playlist != null) {
                        // Broadcast an intent to notify the caller that the playlist was loaded.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is stored only here and after an expansion, so EXPAND
                        // always works on the last playlist that loaded or expanded successfully.
                        currentPlaylist = playlist; // Save this object as the current playlist.
                        broadcast.putExtra(
                                "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra(
                                "com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        // Send the local broadcast.
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // Handle any intents received to expand the current playlist.
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Copied to a local so that a concurrent setCurrentPlaylist cannot change the
                // source during the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else playlistId = sourcePlaylist.id;
                // Get the resource ids used for expanding and whether the result is to be saved.
                final int playlistFilesResId = intent.getIntExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                final int playlistTitlesResId = intent.getIntExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int playlistDescriptionsResId = intent.getIntExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME");
                // Only an empty string turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Checked before any resource is read, so a CANCEL received earlier also stops a
                // queued expansion.
                if (cancelled) { // Cancelled?
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) { // Get the application's resources.
                        // Get an object to track the expansion of this playlist.
                        if ((expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)) != null) {
                            // Get the information from the resources passed in this intent.
                            final String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                            final String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                            final String[] playlistDescriptions =
                                                resources.getStringArray(playlistDescriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander takes the id and name from the source at construction
                            // and these four fields here; the resource arrays supply the rest.
                            expander.author = sourcePlaylist.author;
                            expander.album = sourcePlaylist.album;
                            expander.artUri = sourcePlaylist.artUri;
                            expander.description = sourcePlaylist.description;
                            // Expand the playlist and build the expanded playlist.
                            playlist = expander.expand(playlistFiles, playlistTitles,
                                    playlistDescriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expansion wins over a built result, and that result
                // is then dropped.
                if (expander != null && expander.isCancelled()) { // Cancelled?
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // Broadcast an intent to notify the caller of this event.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist; // Save this object as the current playlist.
                        broadcast.putExtra(
                                "com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        // Send the local broadcast.
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only after a successful expansion. The save sends its own PLAYLIST_SAVED
                // broadcast or an error broadcast.
                if (saveAfterExpanding) savePlaylist(playlist, filename); // Save the playlist.
            }
            // Handle any intents received to save the playlist.
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // The status is SAVING first, then savePlaylist sets SAVED or ERROR_SAVING. With
                // no current playlist, it reports ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename); // Save the playlist.
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so CANCEL takes
     * effect while a long task is still on the worker. The CANCEL intent is still passed to super
     * and queued, and onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping leads to onDestroy, which applies the same cancellation to the loader
                // and expander again.
                stopSelf(); // Stop this intent service.
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
