/*
 * Robolectric tests that open each album screen and check its track list, the cover's size, the
 * track info dialogs and the download and delete flow through the cache. Before each test an
 * AndroidHost binds the cache service, and it runs whatever services a screen starts; openServed
 * adds a local HTTP server, which tearDown stops. The helpers act as a user would: choose opens a
 * row's context menu and taps an entry, trackInfo waits for the progress dialog to give way to the
 * info dialog, and await polls while idling the main looper, so results from background threads
 * get delivered.
 */
package com.draderen.dayaofflinealbums;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The six album screens, launched as the host launches them, with their managers and the cache
 * service run as AndroidHost runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AlbumScreensTest {

    /**
     * Every album screen; each test below loops over all six unless it names one.
     */
    private static final List<Class<? extends AlbumActivity>> SCREENS = Arrays.asList(
            Audio471013.class, Audio472452.class, Audio472455.class,
            Audio472457.class, Audio472459.class, Audio472461.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private HttpServer server;

    @Before
    public void setUp() {
        // Bound before any screen opens, so a screen's bindService reaches the instance the host
        // created.
        host.bindCacheService();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void opening_lists_the_album_from_its_arrays_then_from_the_saved_file() {
        for (Class<? extends AlbumActivity> screen : SCREENS) {
            // Drops the five letters of "Audio", so Audio471013 gives "471013" for the resource
            // and preference names.
            final String album = screen.getSimpleName().substring(5);
            final List<String> titles = Arrays.asList(app.getResources().getStringArray(
                    res("album_" + album + "_titles", "array")));
            final ActivityController<? extends AlbumActivity> first = open(screen);
            // The first open builds the list from the string arrays, and the screen's manager
            // records SAVED.
            assertEquals(screen + " first", "SAVED", status(album));
            assertEquals(titles, column(first.get(), android.R.id.text1));
            assertEquals("Not downloaded", column(first.get(), android.R.id.text2).get(0));
            // The cover keeps the PNG's 4:3 and stays within the width and 40% of the screen.
            final View cover = first.get().findViewById(R.id.album_cover);
            final View root = first.get().findViewById(R.id.album_root);
            // The cover is measured again, as a later pass on a device does, now the root has a size.
            cover.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            // The +1 allows for 40% of the root height rounding to whole pixels.
            assertTrue(cover.getHeight() > 0 && cover.getHeight() <= 0.4 * root.getHeight() + 1);
            assertTrue(cover.getWidth() <= root.getWidth());
            // Height must be three quarters of the width within one pixel: a 300-pixel width needs
            // a height from 224 to 226.
            assertEquals(cover.getWidth() * 3.0 / 4, cover.getHeight(), 1);
            first.pause().stop().destroy();

            // Clears the current playlist so that the next open lists the album from the saved
            // file, which the manager records as FRESH.
            first.get().setCurrentPlaylist(null);
            final ActivityController<? extends AlbumActivity> next = open(screen);
            assertEquals(screen + " next", "FRESH", status(album));
            assertEquals(titles, column(next.get(), android.R.id.text1));
            next.pause().stop().destroy();
        }
    }

    @Test
    public void track_info_lists_the_tags_read_from_the_track() throws Exception {
        for (Class<? extends AlbumActivity> screen : SCREENS) {
            final AlbumActivity activity = open(screen).get();
            final AudioItem track = activity.getCurrentPlaylist().tracks.get(0);
            // The shadow retriever returns the metadata registered for a path; HAS_AUDIO "yes"
            // gets TrackLoader past its audio check.
            ShadowMediaMetadataRetriever.addMetadata(track.path, METADATA_KEY_HAS_AUDIO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(track.path, METADATA_KEY_TITLE, track.title);
            ShadowMediaMetadataRetriever.addMetadata(track.path, METADATA_KEY_ARTIST, "Tag Artist");
            ShadowMediaMetadataRetriever.addMetadata(track.path, METADATA_KEY_ALBUMARTIST, "Tag Artist");
            final String text = trackInfo(activity, 0);
            // ": Tag Artist" matches whichever label the dialog puts before the artist or album
            // artist.
            assertTrue(screen + ": " + text, text.contains(": Tag Artist"));
            assertTrue(screen + ": " + text, text.contains("Title: " + track.title));
            ((AlertDialog) shadowOf(activity).getDialogById(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // The next track's dialog lists its own fields, not the first track's.
            final AudioItem next = activity.getCurrentPlaylist().tracks.get(1);
            // Track 1 only has audio and no tags, so the dialog may show just the item's own title
            // or path.
            ShadowMediaMetadataRetriever.addMetadata(next.path, METADATA_KEY_HAS_AUDIO, "yes");
            final String nextText = trackInfo(activity, 1);
            assertTrue(screen + ": " + nextText,
                    nextText.contains("Title: " + next.title) || nextText.contains("Path: " + next.path));
            // Fails if the second dialog kept any text from the first track.
            assertFalse(screen + ": " + nextText, nextText.contains("Tag Artist"));
        }
    }

    @Test
    public void track_info_of_a_file_without_tags_lists_the_track_fields_only() throws Exception {
        final AlbumActivity activity = open(Audio472459.class).get();
        // No tags are registered for this track, so the dialog has only the item's own fields to
        // show.
        final AudioItem track = activity.getCurrentPlaylist().tracks.get(1);
        ShadowMediaMetadataRetriever.addMetadata(track.path, METADATA_KEY_HAS_AUDIO, "yes");
        // The whole message must match exactly, so no blank tag line may appear.
        assertEquals("Title: " + track.title + "\nPath: " + track.path, trackInfo(activity, 1));
    }

    @Test
    public void track_info_of_an_unreadable_source_closes_the_progress_and_toasts() throws Exception {
        final AlbumActivity activity = open(Audio471013.class).get();
        final AudioItem track = activity.getCurrentPlaylist().tracks.get(0);
        // setDataSource throws for this path, which TrackLoader reports as code -1 followed by a
        // failed result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track.path),
                new IllegalArgumentException("unreadable"));
        choose(activity, 0, R.string.track_info);
        // The toast follows the loader thread's result, so await keeps idling the main looper
        // until it shows.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog 3 must be gone, and the info dialog 2 must never have been created.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void download_and_delete_reach_the_cache_and_show_in_the_row() throws Exception {
        final AlbumActivity activity = openServed();
        choose(activity, 0, R.string.download);
        // Runs the download intent that the menu entry started; the served track is fetched from
        // the local server.
        host.runStartedServices();
        assertEquals("Downloaded", column(activity, android.R.id.text2).get(0));
        final String file = activity.cache.getFilePath(activity.getCurrentPlaylist().tracks.get(0).path);
        // The cached file holds exactly the 11 bytes served for /served.mp3.
        assertEquals("audio bytes", new String(java.nio.file.Files.readAllBytes(new File(file).toPath())));

        // Track info now reads the downloaded file.
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_HAS_AUDIO, "yes");
        // Registered under the cached file path, because once the track is downloaded TrackLoader
        // reads the file instead of the URL.
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "On device");
        final String text = trackInfo(activity, 0);
        // 11 is the cached file's length, which TrackLoader stores in item.length.
        assertTrue(text, text.contains("Artist: On device") && text.contains("Bytes on the device: 11"));

        choose(activity, 0, R.string.delete_download);
        // Deletion finishes in the background, so both the missing file and the row's status are
        // awaited.
        await(() -> !new File(file).exists()
                && "Not downloaded".equals(column(activity, android.R.id.text2).get(0)));
    }

    @Test
    public void a_cache_error_shows_as_a_toast() throws Exception {
        final AlbumActivity activity = openServed();
        choose(activity, 1, R.string.download);
        host.runStartedServices();
        // The missing track gets a 404 from the local server, and that text reaches the toast.
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals("Download failed", column(activity, android.R.id.text2).get(1));
    }

    /** Album 472455 with a saved playlist of one served track and one missing one. */
    private AlbumActivity openServed() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = "audio bytes".getBytes();
            final boolean served = exchange.getRequestURI().getPath().equals("/served.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // -1 as the length means no body, so the 404 reply is empty.
            exchange.sendResponseHeaders(served ? 200 : 404, served ? body.length : -1);
            if (served)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final Playlist playlist = new Playlist("served", "Served");
        playlist.author = playlist.album = playlist.description = playlist.artUri = "";
        for (String name : new String[] {"served", "missing"}) {
            final AudioItem item = new AudioItem(base + name + ".mp3", name, "", "audio/mpeg");
            item.albumTitle = "";
            playlist.tracks.add(item);
        }
        // Written under the file name that Audio472455 reads, so the screen lists these two tracks
        // instead of its arrays, as the check below confirms.
        new Playlist.PlaylistFile(playlist).write(app, "album_472455.playlist");
        final AlbumActivity activity = open(Audio472455.class).get();
        assertEquals(Arrays.asList("served", "missing"), column(activity, android.R.id.text1));
        return activity;
    }

    private <T extends AlbumActivity> ActivityController<T> open(final Class<T> screen) {
        // setup takes the activity through create, start and resume; the host then runs whatever
        // services the screen started.
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        host.runStartedServices();
        return controller;
    }

    /** Chooses a menu entry from a track's context menu, as a long press and a tap do. */
    private void choose(final AlbumActivity activity, final int position, final int entry) {
        final ListView list = activity.findViewById(R.id.album_tracks);
        // Idling lets the list lay out its rows first, so getChildAt finds the row.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        // The context menu shows as the latest AlertDialog, and its entries are matched by their
        // text.
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final String title = app.getString(entry);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Chooses Track info, sees progress dialog 3, and returns the text of dialog 2. */
    private String trackInfo(final AlbumActivity activity, final int position) throws Exception {
        choose(activity, position, R.string.track_info);
        final Dialog progress = shadowOf(activity).getDialogById(3);
        // The progress dialog must already show right after the tap, before the loader thread is
        // done.
        assertTrue(progress.isShowing());
        await(() -> shadowOf(activity).getDialogById(2) != null);
        // Once dialog 2 exists, dialog 3 must have been removed, not just hidden.
        assertNull(shadowOf(activity).getDialogById(3));
        final AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return shadowOf(info).getMessage().toString();
    }

    /** The texts of one view of each row the list shows. */
    private static List<String> column(final AlbumActivity activity, final int id) {
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = activity.findViewById(R.id.album_tracks);
        // Every adapter row must be on screen, or the column would come out short.
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private String status(final String album) {
        // Each screen's manager keeps its status in preferences named after its Audio class; ""
        // when nothing is stored.
        return app.getSharedPreferences("com.example.dayaofflinealbums.Audio" + album + ".PlaylistManager", 0)
                .getString("STATUS", "");
    }

    private int res(final String name, final String type) {
        // 0 when no resource has that name.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** Waits for the background work a screen started, running what it posts to the UI thread. */
    private static void await(final BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
