/*
 * Robolectric tests of AudioCacheService, driven through its bound AudioCacheControl and through
 * started intents, against a local HTTP server that answers every path with the same 100000 random
 * bytes. setUp starts the server, clears LocalBroadcastManager, lets an AndroidHost create and
 * bind the service, and records every broadcast listed in RECORDED, capturing the notification's
 * progress on each PROGRESS broadcast. Each test runs the queued service intents through
 * host.runStartedServices, then checks files on disk, the cache map, the saved map files, the
 * events and the notification. tearDown stops the server and clears the broadcast manager again.
 */
package com.draderen.dayaofflinealbums;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.dayaofflinealbums.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name, as the tests build them.
     */
    private static final String P = "com.example.dayaofflinealbums.";
    private static final String[] RECORDED = {"AudioCache.broadcast.STATUS_CHANGE",
        "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
        "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
        "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
        "AudioCacheLoader.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS"};
    /**
     * The fixed seed gives the same content on every run, so downloaded files can be compared byte
     * for byte.
     */
    private static final byte[] AUDIO = new byte[100000];
    static {
        new Random(4).nextBytes(AUDIO);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AndroidHost host = new AndroidHost();
    private final List<Intent> events = new ArrayList<>();
    /**
     * Counted on the server's own thread, hence volatile; it shows whether a download reached the
     * server at all.
     */
    private volatile int hits;
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheControl control;
    /**
     * Progress and maximum as the notification showed them at the latest PROGRESS broadcast.
     */
    private int[] shownProgress;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing get a 404 but still a body, and .html paths get an HTML
            // content type, which the service refuses.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        // Dropped before binding, so receivers left by earlier tests' services do not hear this
        // test's broadcasts.
        dropBroadcastReceivers();
        service = host.bindCacheService();
        IntentFilter filter = new IntentFilter();
        for (String action : RECORDED) {
            filter.addAction(P + action);
        }
        // Without the default category, broadcasts that carry it would not match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
                // Read inside onReceive, so the progress recorded is the one shown at that
                // broadcast and not after later ones.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                if (intent.getAction().endsWith("PROGRESS")) {
                    shownProgress = new int[] {shown.extras.getInt(Notification.EXTRA_PROGRESS),
                        shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)};
                }
            }
        }, filter);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // This is the binder that bindCacheService handed to Robolectric, so control is
                // the same service instance.
                control = ((LocalBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idled so that onServiceConnected runs and control is set before any test uses it.
        shadowOf(getMainLooper()).idle();
        shadowOf(app).getNextStartedService(); // Robolectric lists the bind intent as started

    }

    @After
    public void tearDown() {
        server.stop(0);
        dropBroadcastReceivers();
    }

    /** A fresh LocalBroadcastManager, so services left from other tests hear nothing of the next. */
    private static void dropBroadcastReceivers() {
        // mInstance holds the singleton; setting it to null makes the next getInstance build a
        // fresh manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The latest event with this action, or null if none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent event : events) {
            found = event.getAction().equals(P + action) ? event : found;
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent event : events) {
            // Only the status changes for this one URI, in the order they were broadcast.
            if (event.getAction().endsWith("STATUS_CHANGE") && uri.equals(event.getStringExtra(P + "extra.FILE"))) {
                statuses.add(event.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to about five seconds for work finished on other threads.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void startAction(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    private static AudioCacheMap fileMap(Context context, String fileName) throws IOException {
        // null as the listener, since only the map's contents are checked.
        AudioCacheMap map = new AudioCacheMap(null);
        map.read(context, fileName);
        return map;
    }

    private Notification downloadNotification() {
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadStoresTheFileReportsItAndSavesTheMap() throws Exception {
        // Setting the current file queues service work, which is run before the download so that
        // the map is ready.
        control.setCurrentFile("dl");
        host.runStartedServices();
        String uri = url("/song.mp3");
        assertTrue(control.download(uri));
        host.runStartedServices();

        String path = control.getFilePath(uri);
        // Downloads go under the app's external files folder and keep the .mp3 extension.
        assertTrue(path.startsWith(app.getExternalFilesDir(null).getPath()) && path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(control.isCached(uri));
        // QUEUED is broadcast on request, then DOWNLOADING and DOWNLOADED as the service runs it.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertNotNull(last("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // At the final PROGRESS broadcast the notification showed 100000 of 100000.
        assertArrayEquals(new int[] {AUDIO.length, AUDIO.length}, shownProgress);
        // The notification is gone once no download is left.
        assertNull(downloadNotification());
        assertEquals("dl", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(path, fileMap(app, "dl").getFilePath(uri));
        assertTrue(fileMap(app, "dl").isCached(uri));

        // A second download of a cached URI still returns true, but it starts no service and makes
        // no request, so hits stays at 1.
        assertTrue(control.download(uri));
        assertEquals(0, host.runStartedServices());
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, hits);
        assertNull(downloadNotification());
    }

    @Test
    public void errorStatusSetsErrorWithMessage() {
        String uri = url("/missing.mp3");
        control.download(uri);
        host.runStartedServices();
        // The 404 leaves the item in ERROR with no file at its path, even though the server sent a
        // body.
        assertEquals(CacheStatus.ERROR, control.getItem(uri).status);
        assertFalse(new File(control.getFilePath(uri)).exists());
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertNull(downloadNotification());
    }

    @Test
    public void noConnectionRefusesDownload() {
        // With no active network, download returns false and queues nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(control.download(url("/song.mp3")));
        assertEquals(0, host.runStartedServices());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsTheDownload() {
        String uri = url("/song.mp3");
        control.download(uri);
        // The download intent is taken off the queue by hand, so the cancel intent runs first.
        Intent queued = shadowOf(app).getNextStartedService();
        control.cancelDownload(uri);
        // the cancel reaches the downloader while the download still waits in its queue
        assertEquals(1, host.runStartedServices());
        // Queued again after the cancel, so the download comes to run while the item is cancelled,
        // leaving CANCELLED and no file.
        app.startService(queued);
        host.runStartedServices();
        assertEquals(CacheStatus.CANCELLED, control.getItem(uri).status);
        assertFalse(new File(control.getFilePath(uri)).exists());
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = url("/a.mp3");
        String stuck = url("/b.mp3");
        control.download(uri);
        control.download(stuck);
        host.runStartedServices();
        File file = new File(control.getFilePath(uri));
        File folder = new File(control.getFilePath(stuck));
        // The second track's file is replaced by a folder with content, which a plain delete
        // cannot remove.
        assertTrue(folder.delete() && new File(folder, "x").mkdirs()); // a folder with content stays

        startAction("DELETE", "FROM_URI", uri);
        host.runStartedServices();
        // Deletion finishes off the main thread, so the DELETED broadcast is awaited.
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(control.isCached(uri));
        // The deleted item stays in the map, back in READY and no longer cached.
        assertEquals(CacheStatus.READY, control.getItem(uri).status);

        // true only means the request was taken; the failure arrives later as an ERROR broadcast
        // with the unable_to_delete_file text for the folder's path.
        assertTrue(control.deleteCachedFile(stuck));
        await(() -> last("AudioCache.broadcast.ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(control.isCached(stuck));
    }

    @Test
    public void saveAndLoadRoundTripTheMap() throws Exception {
        String uri = url("/song.mp3");
        control.setCurrentFile("rt");
        control.download(uri);
        host.runStartedServices();
        // An item with only a status and no file must survive the round trip too.
        control.setItemStatus("later", CacheStatus.ERROR);
        // An empty FILENAME saves to the current file, rt, as the SAVED broadcast shows.
        startAction("SAVE_CACHE", "FILENAME", "");
        host.runStartedServices();
        assertEquals("rt", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        String path = control.getFilePath(uri);
        // The old service is destroyed and its map for rt unregistered, so the next service has to
        // read rt from disk.
        service.onDestroy();
        AudioCacheService.registerCacheMap("rt", null);

        // A new host and service, as after the process starts again.
        AndroidHost nextHost = new AndroidHost();
        AudioCacheControl next = nextHost.bindCacheService();
        startAction("LOAD_CACHE", "FILENAME", "rt");
        nextHost.runStartedServices();
        assertEquals("rt", last("AudioCacheLoader.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        next.setCurrentFile("rt");
        assertTrue(next.isCached(uri));
        assertEquals(path, next.getFilePath(uri));
        assertEquals(CacheStatus.ERROR, next.getItem("later").status);
    }

    @Test
    public void switchingFilesSavesTheOldMapAndLoadsTheNew() throws Exception {
        AudioCacheMap b = new AudioCacheMap(null);
        // swB is written to disk before the switch, so there is a file to load when the current
        // file becomes swB.
        b.setStatus("inB", CacheStatus.ERROR);
        b.write(app, "swB");
        control.setCurrentFile("swA");
        host.runStartedServices();
        control.setItemStatus("inA", CacheStatus.ERROR);

        control.setCurrentFile("swB");
        host.runStartedServices();
        assertEquals("swB", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(control.containsItem("inB"));
        assertFalse(control.containsItem("inA"));
        // Switching away saved swA's in-memory item to its file.
        assertTrue(fileMap(app, "swA").containsItem("inA"));
    }

    @Test
    public void downloadFinishingAfterSwitchIsWrittenToItsOwnFile() throws Exception {
        String uri = url("/song.mp3");
        control.setCurrentFile("upA");
        host.runStartedServices();
        control.download(uri);
        // The switch comes before the queued download runs; the run below completes both.
        control.setCurrentFile("upB");
        host.runStartedServices();

        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The finished download is written to upA's file, not to the now current upB map.
        assertFalse(control.containsItem(uri));
        AudioCacheMap a = fileMap(app, "upA");
        assertTrue(a.isCached(uri));
        assertEquals(path, a.getFilePath(uri));
        assertEquals(CacheStatus.DOWNLOADED, a.getStatus(uri));
        assertNull(downloadNotification());
    }

    @Test
    public void mergeAndDeleteFoldsTheOldFileInOnlyOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("inOld", CacheStatus.ERROR);
        old.write(app, "mdOld");
        control.setCurrentFile("mdCur");
        host.runStartedServices();
        control.setItemStatus("inCur", CacheStatus.ERROR);

        control.mergeAndDeleteFile("mdOld");
        host.runStartedServices();
        assertTrue(control.containsItem("inOld") && control.containsItem("inCur"));
        // The old file is deleted in the background.
        await(() -> !app.getFileStreamPath("mdOld").exists());
        control.mergeAndDeleteFile("mdOld");
        // Once the file has been merged and deleted, the same name starts no further service work.
        assertEquals(0, host.runStartedServices());
    }

    @Test
    public void missingFileIsRememberedAsNotFound() {
        control.setCurrentFile("nfCur");
        host.runStartedServices();
        // A name with no file still runs one intent; after that it is remembered, and the second
        // call starts nothing.
        control.mergeAndDeleteFile("nfGone");
        assertEquals(1, host.runStartedServices());
        control.mergeAndDeleteFile("nfGone");
        assertEquals(0, host.runStartedServices());
    }

    @Test
    public void mergeTakesTheOtherItemsAndDeletesTheDroppedFile() throws Exception {
        File mine = new File(app.getFilesDir(), "mine.mp3");
        File theirs = new File(app.getFilesDir(), "theirs.mp3");
        assertTrue(mine.createNewFile() && theirs.createNewFile());
        List<String> deleted = new ArrayList<>();
        // The listener records each file deletion as "uri path result".
        AudioCacheMap map = new AudioCacheMap((uri, path, result) -> deleted.add(uri + " " + path + " " + result));
        map.setPath("u", mine.getPath());
        map.setFlag("u", true);
        map.setStatus("kept", CacheStatus.ERROR);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("u", theirs.getPath());
        other.setFlag("u", true);

        // For the shared uri u the other map's path wins, so this map's own file mine.mp3 is
        // deleted and reported, while kept, found only in this map, stays.
        map.merge(other);
        // The deletion is reported from another thread, hence the wait.
        await(() -> !deleted.isEmpty());
        assertEquals(asList("u " + mine.getPath() + " true"), deleted);
        assertFalse(mine.exists());
        assertEquals(theirs.getPath(), map.getFilePath("u"));
        assertTrue(map.containsItem("kept"));
    }

    @Test
    public void htmlAnswerIsRefused() {
        String uri = url("/page.html");
        // Started directly by action, without going through control.download.
        startAction("DOWNLOAD", "FROM_URI", uri);
        host.runStartedServices();
        assertEquals(CacheStatus.ERROR, control.getItem(uri).status);
        assertFalse(new File(control.getFilePath(uri)).exists());
        // The error message names the refused content type.
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void notificationStaysUntilTheLastDownloadEnds() {
        String first = url("/a.mp3");
        control.download(first);
        control.download(url("/b.mp3"));
        // A URI already queued is not queued or counted again, yet download still returns true.
        assertTrue(control.download(first)); // already counted
        Intent a = shadowOf(app).getNextStartedService();
        Intent b = shadowOf(app).getNextStartedService();
        // Exactly two intents are queued, one for each distinct URI.
        assertNull(shadowOf(app).getNextStartedService());

        app.startService(a);
        host.runStartedServices();
        assertTrue(control.isCached(first));
        // After the first of the two downloads the service stays in the foreground and the
        // notification stays.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(downloadNotification());
        app.startService(b);
        host.runStartedServices();
        // Only once the second download ends does the service leave the foreground and the
        // notification go.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(downloadNotification());
    }
}
