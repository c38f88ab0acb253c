/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeping the
 * result in a static field and reporting each outcome by local broadcast. Each step records a
 * LoadStatus both in a volatile field and in private shared preferences, so other components can
 * poll it through readStatus and the is… helpers without binding. LOAD reads a file and rejects it
 * when it is older than a maximum age. EXPAND rebuilds the current playlist from four string-array
 * resources and can go on to save it, and SAVE writes the current playlist. A CANCEL intent is
 * caught in onStartCommand, ahead of the work queue, so it can flag the loader or expander that is
 * running. EXPAND and SAVE work on currentPlaylist, so a successful load or setCurrentPlaylist has
 * to happen first.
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

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Playlist loader.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Playlist expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Whether the service has been cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Current playlist status.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Khởi tạo dịch vụ với tên của luồng xử lý.
     */
    public Audio472452_PlaylistManager() {
        // The name passed to super becomes the name of the worker thread that runs onHandleIntent.
        super(Audio472452_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * The broadcast carries the current status field, so callers set the failure status first. The
     * filename and playlist id extras are added only when non-null, so receivers see a missing
     * extra instead of a null one.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.dayaofflinealbums.Audio472452.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Kiểm tra nếu danh sách đang được mở rộng.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the status from preferences rather than from a service instance, so it works from
        // any component even while no service is running.
        return readStatus(ctx) == LoadStatus.EXPANDING;
    }
    
    /**
     * Kiểm tra nếu danh sách đang được nạp hoặc mở rộng.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // LOADING and EXPANDING are the two states that count here. Any other state, UNKNOWN
        // included, returns false.
        final LoadStatus status = readStatus(ctx);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    
    /**
     * Kiểm tra nếu danh sách đang được lưu hoặc mở rộng.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final LoadStatus status = readStatus(ctx);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
    
    /**
     * Trả lại danh sách hiện hành.
     *
     * @return Danh sách hiện hành.
     */
    static Playlist getCurrentPlaylist() {
        // A plain static field shared by every caller in the process. The worker thread replaces
        // it after a successful load or expand.
        return currentPlaylist;
    }
    
    /**
     * Đặt danh sách hiện hành.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist directly and sends no broadcast. A later EXPAND or SAVE works on
        // whatever was stored here.
        currentPlaylist = playlist;
    }
    
    /**
     * Tạo một ý định cho dịch vụ load.
     *
     * @param ctx      Ngữ cảnh.
     * @param filename File list name.
     * @return A new loading intent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // An explicit component intent, so it always reaches this service.
        Intent intent = new Intent("com.example.dayaofflinealbums.Audio472452.PlaylistManager.action.LOAD", null, ctx,
                Audio472452_PlaylistManager.class);
        intent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
        // 0: no age limit.
        intent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Tiền tố tên của trình quản lý danh sách.
     */
    public static String getActionPrefix() {
        // The same prefix begins every action and broadcast name used below.
        return "com.example.dayaofflinealbums.Audio472452.PlaylistManager.";
    }
    
    /**
     * Doc trang thai hien tai cua trinh quan ly danh sach.
     *
     * @param ctx Ngữ cảnh
     * @return Trạng thái hiện tại
     */
    static LoadStatus readStatus(ContextWrapper ctx) {
        // Stays UNKNOWN when nothing has been stored yet, for example before the first intent has
        // been handled.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.example.dayaofflinealbums.Audio472452.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws for a name that matches no constant. setStatus only ever stores
            // status.name(), which keeps stored values valid.
            status = LoadStatus.valueOf(prefs.getString("STATUS",
                    LoadStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Lưu trữ trạng thái hiện tại của trình quản lý danh sách.
     *
     * @param status Trạng thái hiện tại.
     */
    private void setStatus(LoadStatus status) {
        // The field is set before the preference, so a broadcast sent right after this call
        // reports the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.example.dayaofflinealbums.Audio472452.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the stored status is on
                // disk before the next step runs.
                editor.commit();
            }
        }
    }
    
    
    /**
     * Khởi tạo trình gửi thông báo cục bộ.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every send in this class uses this manager, and the framework calls onCreate before any
        // intent reaches onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cleanup when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A loader that is busy reading or writing is flagged as cancelled, except while the
        // status is SAVING. An expander that is running or pending is cancelled.
        if (status != LoadStatus.SAVING && playlistLoader != null
                && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Xử lý một ý định cho hoạt động này.
     *
     * @param intent the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns without action on a null intent.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.example.dayaofflinealbums.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
                final String filename = intent.getStringExtra("com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing. createLoadIntent always sends 0,
                // which means no limit.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // loadPlaylist overwrites LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                
                // An empty or null name fails at once. With a null name, the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, because a CANCEL can arrive during the read. The
                    // expander check also reacts to an expander left over from an earlier EXPAND.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.example.dayaofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        loadIntent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
                        loadIntent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    } else {
                        // Failed to load. 
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.example.dayaofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why loading failed. For example, STALE
                        // means the file was read but was too old, and NOT_FOUND means the file
                        // does not exist.
                        loadIntent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.STATUS", status.name());
                        loadIntent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if ("com.example.dayaofflinealbums.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Truy cập vào danh sách hiện hành toàn cầu.
                Playlist playlist = null;
                // Takes a local snapshot, so later calls to setCurrentPlaylist do not affect this
                // run. The id is kept for the failure broadcasts.
                Playlist globalPlaylist = currentPlaylist;
                if (globalPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String globalPlaylistId = globalPlaylist.id;
                
                int playlistFilesResourceId = intent.getIntExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                int playlistTitlesResourceId = intent.getIntExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                int playlistDescriptionsResourceId = intent.getIntExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int playlistTrackTypesResourceId = intent.getIntExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFilename = intent
                        .getStringExtra("com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off here. A null filename passes this check,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFilename)
                        && intent.getBooleanExtra(
                        "com.example.dayaofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // A cancel that arrived before this point ends the run before any resources are
                // read.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, globalPlaylist.id);
                    return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The new expander gets the id and name, and the description, art, author
                        // and album are copied across, so the rebuilt playlist keeps the same
                        // metadata.
                        playlistExpander = new Playlist.PlaylistExpander(
                                globalPlaylist.id, globalPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(
                                    playlistFilesResourceId);
                            String[] titles = res.getStringArray(
                                    playlistTitlesResourceId);
                            String[] descriptions = res.getStringArray(
                                    playlistDescriptionsResourceId);
                            String[] trackTypes = res.getStringArray(
                                    playlistTrackTypesResourceId);
                            playlistExpander.description = globalPlaylist.description;
                            playlistExpander.artUri = globalPlaylist.artUri;
                            playlistExpander.author = globalPlaylist.author;
                            playlistExpander.album = globalPlaylist.album;
                            // The four arrays are passed side by side, and build() produces a new
                            // Playlist instead of changing globalPlaylist.
                            playlist = playlistExpander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before success, so a cancelled expansion is never
                // published even if it produced a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, globalPlaylistId);
                } else if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the snapshot taken before expansion, because
                    // currentPlaylist is replaced only after this call.
                    AudioService.onPlaylistExpanded(globalPlaylist);
                    // Notify listeners that the list was expanded.
                    Intent expandIntent = new Intent();
                    expandIntent.setAction("com.example.dayaofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandIntent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(expandIntent);
                    if (saveAfterExpanding) {
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored
                        // status no longer reads EXPANDED.
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    // Failed to expand. 
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, globalPlaylistId);
                }
            } else if ("com.example.dayaofflinealbums.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when this intent reaches the queue. A null
                // playlist ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra("com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.example.dayaofflinealbums.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
    
    /**
     * Called every time the service is started.
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every startService call before the intent is
        // queued, so this flag reaches work already running on the worker thread. stopSelf then
        // ends the service, which leads to the cleanup in onDestroy.
        if (intent != null && "com.example.dayaofflinealbums.Audio472452.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            
            stopSelf();
        }
        // super queues the intent for onHandleIntent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Load the playlist from the specified file.
     *
     * @param filename File list name.
     * @return Playlist that was loaded or null on failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        // Replaces any earlier loader, so CANCEL and onDestroy act on the current read.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // measured age.
                long currentTimeMillisec = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlist = null;
                } else {
                    // Do not load and return this list if loaded succesfully but too old.
                    long ageMillisec = currentTimeMillisec
                            - playlistLoader.timestamp;
                    if (maxAgeMillisec > 0
                            && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
                        playlist = null;
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the loaded playlist here, before
                        // onHandleIntent stores it and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                playlist = null;
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                playlist = null;
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Save the playlist to the specified file.
     *
     * @param playlist the playlist
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename fails without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // The loader field now holds a writer built from the playlist, and CANCEL and
            // onDestroy act on this object.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    // SAVED is set only when write returns without throwing.
                    setStatus(LoadStatus.SAVED);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.example.dayaofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.example.dayaofflinealbums.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
