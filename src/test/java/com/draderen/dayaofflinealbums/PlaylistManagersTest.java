/*
 * Every test loops over the same six managers through the table of method references in M, so one
 * body checks every manager. A job runs by building a fresh service with Robolectric and calling
 * its handler directly on the test thread. The main looper is then drained, and the local
 * broadcasts the job sent are gathered into one string that can be compared. Expected playlists
 * come from the album's string and array resources and are compared through a text dump of their
 * fields. Managers share state across runs through their static current playlist, the saved file
 * named after their number, AudioService.playlist and their status preferences.
 */
package com.draderen.dayaofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LOAD, EXPAND, SAVE, CANCEL and the status queries through each of the six playlist managers,
 * created as Android creates them and handed their intents as the IntentService worker does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Prefix of every extra key, the same for all six managers, while actions and broadcasts carry
	 * the per-manager prefix from prefix().
	 */
	private static final String X = "com.example.dayaofflinealbums.PlaylistManager.extra.";

	/** One manager: its number and its static members, named differently in each. */
	private static final class M {
		/**
		 * The number used in the manager's class name, its resource names, its action prefix and
		 * the file name the tests save under.
		 */
		final String num;
		final Class<? extends IntentService> type;
		/**
		 * Calls onHandleIntent on the given instance through the concrete class, so the job runs
		 * synchronously on the test thread rather than on a worker.
		 */
		final BiConsumer<IntentService, Intent> handle;
		final BiFunction<Context, String, Intent> loadIntent;
		/**
		 * get and set are static method references taking no receiver, so the stored playlist
		 * outlives each service instance; tests set null before a run to see only what that run
		 * stores.
		 */
		final Supplier<Playlist> get;
		final Consumer<Playlist> set;
		final Function<ContextWrapper, LoadStatus> status;
		/**
		 * In table order these are isExpanding, isLoadingOrExpanding and isSavingOrExpanding.
		 */
		final Predicate<ContextWrapper> expanding, loading, saving;

		M(String num, Class<? extends IntentService> type, BiConsumer<IntentService, Intent> handle,
				BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> get, Consumer<Playlist> set,
				Function<ContextWrapper, LoadStatus> status, Predicate<ContextWrapper> expanding,
				Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
			this.num = num; this.type = type; this.handle = handle; this.loadIntent = loadIntent;
			this.get = get; this.set = set; this.status = status;
			this.expanding = expanding; this.loading = loading; this.saving = saving;
		}

		/**
		 * For "471013" this gives "com.example.dayaofflinealbums.Audio471013.PlaylistManager.";
		 * actions append "action.NAME" and broadcasts append "broadcast.NAME".
		 */
		String prefix() {
			return "com.example.dayaofflinealbums.Audio" + num + ".PlaylistManager.";
		}
	}

	/**
	 * The rows differ only in the static names each manager uses, getCurrentPlaylist or
	 * getLoadedPlaylist and getStatus or readStatus, besides the number and class.
	 */
	private static final M[] MANAGERS = {
		new M("471013", Audio471013_PlaylistManager.class, (s, i) -> ((Audio471013_PlaylistManager) s).onHandleIntent(i),
			Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::getCurrentPlaylist,
			Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getStatus,
			Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isLoadingOrExpanding,
			Audio471013_PlaylistManager::isSavingOrExpanding),
		new M("472452", Audio472452_PlaylistManager.class, (s, i) -> ((Audio472452_PlaylistManager) s).onHandleIntent(i),
			Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getCurrentPlaylist,
			Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::readStatus,
			Audio472452_PlaylistManager::isExpanding, Audio472452_PlaylistManager::isLoadingOrExpanding,
			Audio472452_PlaylistManager::isSavingOrExpanding),
		new M("472455", Audio472455_PlaylistManager.class, (s, i) -> ((Audio472455_PlaylistManager) s).onHandleIntent(i),
			Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getLoadedPlaylist,
			Audio472455_PlaylistManager::setLoadedPlaylist, Audio472455_PlaylistManager::readStatus,
			Audio472455_PlaylistManager::isExpanding, Audio472455_PlaylistManager::isLoadingOrExpanding,
			Audio472455_PlaylistManager::isSavingOrExpanding),
		new M("472457", Audio472457_PlaylistManager.class, (s, i) -> ((Audio472457_PlaylistManager) s).onHandleIntent(i),
			Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::getLoadedPlaylist,
			Audio472457_PlaylistManager::setLoadedPlaylist, Audio472457_PlaylistManager::readStatus,
			Audio472457_PlaylistManager::isExpanding, Audio472457_PlaylistManager::isLoadingOrExpanding,
			Audio472457_PlaylistManager::isSavingOrExpanding),
		new M("472459", Audio472459_PlaylistManager.class, (s, i) -> ((Audio472459_PlaylistManager) s).onHandleIntent(i),
			Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::getCurrentPlaylist,
			Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::getStatus,
			Audio472459_PlaylistManager::isExpanding, Audio472459_PlaylistManager::isLoadingOrExpanding,
			Audio472459_PlaylistManager::isSavingOrExpanding),
		new M("472461", Audio472461_PlaylistManager.class, (s, i) -> ((Audio472461_PlaylistManager) s).onHandleIntent(i),
			Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::getCurrentPlaylist,
			Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::readStatus,
			Audio472461_PlaylistManager::isExpanding, Audio472461_PlaylistManager::isLoadingOrExpanding,
			Audio472461_PlaylistManager::isSavingOrExpanding),
	};

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loadReadsSavedFileAndReportsMissingFileAndEmptyName() throws Exception {
		for (M m : MANAGERS) {
			final Playlist saved = album(m, true);
			// The file is written under the manager's number and the stored playlist is cleared,
			// so a playlist seen afterwards can only have come from the file.
			new Playlist.PlaylistFile(saved).write(app, m.num);
			m.set.accept(null);
			assertEquals("PLAYLIST_LOADED FILENAME=" + m.num + " PLAYLIST_ID=album_" + m.num,
					run(m, m.loadIntent.apply(app, m.num)));
			assertEquals(dump(saved), dump(m.get.get()));
			assertEquals(LoadStatus.FRESH, m.status.apply(app));
			// The load hands AudioService the very object it stored, not an equal copy.
			assertSame(m.get.get(), AudioService.playlist);

			// A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty
			// name fails as ERROR, and "FILENAME=" with nothing after it shows the empty extra.
			assertEquals("PLAYLIST_NOT_LOADED STATUS=NOT_FOUND FILENAME=missing",
					run(m, m.loadIntent.apply(app, "missing")));
			assertEquals("ERROR STATUS=ERROR_LOADING FILENAME=", run(m, m.loadIntent.apply(app, "")));
		}
	}

	@Test
	public void expandBuildsTracksFromArraysThenSaves() {
		for (M m : MANAGERS) {
			final Playlist base = album(m, false);
			m.set.accept(base);
			// The same playlist is first recorded as loaded in AudioService, so the null check
			// below shows that expanding it cleared that record.
			AudioService.onPlaylistLoaded(base);
			// With SAVE_AFTER_EXPANDING set, one run sends two broadcasts in this order: expanded,
			// then saved.
			assertEquals("PLAYLIST_EXPANDED PLAYLIST_ID=album_" + m.num + "; PLAYLIST_SAVED FILENAME=" + m.num,
					run(m, expandIntent(m, m.num)));
			// Expansion must yield exactly album(m, true): one track per array entry, each with
			// the album title copied in.
			assertEquals(dump(album(m, true)), dump(m.get.get()));
			assertNull(AudioService.playlist);
			assertTrue(new File(app.getFilesDir(), m.num).exists());

			m.set.accept(null);
			// With no stored playlist there is nothing to expand, and this error carries only
			// STATUS, not FILENAME.
			assertEquals("ERROR STATUS=ERROR_EXPANDING", run(m, expandIntent(m, m.num)));
		}
	}

	@Test
	public void saveWritesWhatLoadReadsBack() {
		for (M m : MANAGERS) {
			final Playlist saved = album(m, true);
			m.set.accept(saved);
			assertEquals("PLAYLIST_SAVED FILENAME=" + m.num, run(m, action(m, "SAVE", m.num)));
			assertEquals(LoadStatus.SAVED, m.status.apply(app));
			m.set.accept(null);
			// Only the playlist this load stores is checked, not its broadcast.
			run(m, m.loadIntent.apply(app, m.num));
			assertEquals(dump(saved), dump(m.get.get()));

			m.set.accept(null);
			// Saving with no stored playlist fails with ERROR_SAVING and still echoes the file
			// name.
			assertEquals("ERROR STATUS=ERROR_SAVING FILENAME=" + m.num, run(m, action(m, "SAVE", m.num)));
		}
	}

	/** CANCEL starts while the job runs, right after the manager stores LOADING or EXPANDING. */
	@Test
	public void cancelWhileLoadingOrExpanding() throws Exception {
		for (M m : MANAGERS) {
			// The file must exist so the load gets as far as storing LOADING before CANCEL
			// arrives.
			new Playlist.PlaylistFile(album(m, true)).write(app, m.num);
			assertEquals("ERROR STATUS=CANCELLED_LOADING FILENAME=" + m.num,
					runCancelledAt(m, LoadStatus.LOADING, m.loadIntent.apply(app, m.num)));
			// The expand intent has a null FILENAME, so its cancel broadcast identifies the job by
			// PLAYLIST_ID instead.
			m.set.accept(album(m, false));
			assertEquals("ERROR STATUS=CANCELLED_EXPANDING PLAYLIST_ID=album_" + m.num,
					runCancelledAt(m, LoadStatus.EXPANDING, expandIntent(m, null)));
			// The cancel status remains stored after the job returns.
			assertEquals(LoadStatus.CANCELLED_EXPANDING, m.status.apply(app));
		}
	}

	@Test
	public void statusQueriesAnswerFromStoredStatus() {
		for (M m : MANAGERS) {
			// Nothing has been stored for this manager yet in this test, so the status reads
			// UNKNOWN.
			assertEquals(LoadStatus.UNKNOWN, m.status.apply(app));
			for (LoadStatus s : new LoadStatus[] { LoadStatus.LOADING, LoadStatus.EXPANDING, LoadStatus.SAVING, LoadStatus.SAVED }) {
				// The status is written straight into the manager's preferences by enum name, and
				// commit makes it visible to the next read at once.
				prefs(m).edit().putString("STATUS", s.name()).commit();
				assertEquals(s, m.status.apply(app));
				// EXPANDING counts as loading and as saving too; SAVED, for example, makes all
				// three queries false.
				assertEquals(s == LoadStatus.EXPANDING, m.expanding.test(app));
				assertEquals(s == LoadStatus.LOADING || s == LoadStatus.EXPANDING, m.loading.test(app));
				assertEquals(s == LoadStatus.SAVING || s == LoadStatus.EXPANDING, m.saving.test(app));
			}
		}
	}

	@Test
	public void audioServiceKeepsRecordWhenAnotherPlaylistExpands() {
		final Playlist loaded = new Playlist("a", "A");
		AudioService.onPlaylistLoaded(loaded);
		// An expanded playlist with another id ("b" against "a") leaves the recorded loaded
		// playlist untouched.
		AudioService.onPlaylistExpanded(new Playlist("b", "B"));
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void fileOlderThanMaxAgeIsStale() throws Exception {
		for (M m : MANAGERS) {
			new Playlist.PlaylistFile(album(m, true)).write(app, m.num);
			// 20 ms puts the file's age past the 10 ms limit but far inside 60000 ms, so the same
			// file is first STALE, then loaded.
			Thread.sleep(20);
			assertEquals("PLAYLIST_NOT_LOADED STATUS=STALE FILENAME=" + m.num,
					run(m, m.loadIntent.apply(app, m.num).putExtra(X + "MAX_AGE_MILLISECS", 10L)));
			assertEquals("PLAYLIST_LOADED FILENAME=" + m.num + " PLAYLIST_ID=album_" + m.num,
					run(m, m.loadIntent.apply(app, m.num).putExtra(X + "MAX_AGE_MILLISECS", 60_000L)));
		}
	}

	/** A truncated file: ERROR_LOADING; 472459 reports a failed read as CANCELLED_LOADING. */
	@Test
	public void damagedFileIsErrorLoading() throws Exception {
		for (M m : MANAGERS) {
			new Playlist.PlaylistFile(album(m, true)).write(app, m.num);
			final Path file = new File(app.getFilesDir(), m.num).toPath();
			final byte[] bytes = Files.readAllBytes(file);
			// Keeps the first half of the bytes, so 200 bytes become 100 and the read ends before
			// the playlist does.
			Files.write(file, Arrays.copyOf(bytes, bytes.length / 2));
			// The other managers report the damage as PLAYLIST_NOT_LOADED rather than ERROR.
			assertEquals(m.num.equals("472459")
					? "ERROR STATUS=CANCELLED_LOADING FILENAME=" + m.num
					: "PLAYLIST_NOT_LOADED STATUS=ERROR_LOADING FILENAME=" + m.num,
					run(m, m.loadIntent.apply(app, m.num)));
		}
	}

	@Test
	public void cancelStopsReaderAndExpanderButNotWriter() throws Exception {
		// Only the first row is needed, since this test drives Playlist.PlaylistFile and
		// PlaylistExpander directly and uses the row only for resources.
		final M m = MANAGERS[0];
		// A cancelled write still writes the whole playlist.
		final Playlist.PlaylistFile writer = new Playlist.PlaylistFile(album(m, true));
		writer.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		writer.write(app, "f");
		// A fresh reader with no cancel reason reads back what the cancelled writer wrote to "f".
		final Playlist.PlaylistFile whole = new Playlist.PlaylistFile();
		whole.read(app, "f");
		assertEquals(dump(album(m, true)), dump(whole.toPlaylist(app)));

		// A cancelled read keeps no playlist.
		final Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
		reader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		reader.read(app, "f");
		// The cancelled read ends flagged and holding nothing, so toPlaylist returns null.
		assertTrue(reader.isCancelled() && reader.isEmpty());
		assertNull(reader.toPlaylist(app));

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		// Cancelled before expanding, build still returns a playlist, but it has no tracks.
		expander.cancel();
		final Playlist built = expander.expand(array(m, "files"), array(m, "titles"),
				array(m, "descriptions"), array(m, "track_types")).build();
		assertTrue(expander.isCancelled() && built.tracks.isEmpty());
	}

	/** The album's base playlist from its strings, with one track per array entry if asked. */
	private Playlist album(M m, boolean withTracks) {
		final Playlist pl = new Playlist(string(m, "id"), string(m, "name"));
		pl.author = string(m, "author");
		pl.album = string(m, "album");
		pl.description = string(m, "description");
		pl.artUri = string(m, "art_uri");
		if (withTracks) {
			final String[] files = array(m, "files"), titles = array(m, "titles"),
					descriptions = array(m, "descriptions"), types = array(m, "track_types");
			// The four arrays are read in parallel by index up to files.length, so each of the
			// others must be at least that long.
			for (int i = 0; i < files.length; i++) {
				final AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], types[i]);
				item.albumTitle = pl.album;
				pl.tracks.add(item);
			}
		}
		return pl;
	}

	private static String dump(Playlist pl) {
		// Fields are joined by "|" with one line per track, so two dumps match only when every
		// field matches in order; a null field prints as "null".
		final StringBuilder sb = new StringBuilder(String.join("|", pl.id, pl.name, pl.author,
				pl.album, pl.description, pl.artUri));
		for (AudioItem t : pl.tracks) {
			sb.append('\n').append(String.join("|", t.path, t.title, t.description, t.type, t.albumTitle));
		}
		return sb.toString();
	}

	private int id(M m, String name, String type) {
		// For num 471013, name "files" and type "array" this looks up album_471013_files;
		// getIdentifier returns 0 when no such resource exists.
		return app.getResources().getIdentifier("album_" + m.num + "_" + name, type, app.getPackageName());
	}

	private String string(M m, String name) {
		return app.getString(id(m, name, "string"));
	}

	private String[] array(M m, String name) {
		return app.getResources().getStringArray(id(m, name, "array"));
	}

	private Intent action(M m, String action, String filename) {
		// An explicit intent aimed at the manager's own class, with action prefix + "action." +
		// action; filename may be null.
		return new Intent(m.prefix() + "action." + action, null, app, m.type).putExtra(X + "FILENAME", filename);
	}

	/** EXPAND as the album screen sends it: the four array ids, the file name, save after. */
	private Intent expandIntent(M m, String filename) {
		return action(m, "EXPAND", filename)
				.putExtra(X + "FILES_RES_ID", id(m, "files", "array"))
				.putExtra(X + "TITLES_RES_ID", id(m, "titles", "array"))
				.putExtra(X + "DESCRIPTIONS_RES_ID", id(m, "descriptions", "array"))
				.putExtra(X + "TRACK_TYPES_RES_ID", id(m, "track_types", "array"))
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private SharedPreferences prefs(M m) {
		// The preferences file name is the prefix without its trailing dot, e.g.
		// "com.example.dayaofflinealbums.Audio471013.PlaylistManager".
		return app.getSharedPreferences(m.prefix().substring(0, m.prefix().length() - 1), Context.MODE_PRIVATE);
	}

	private String run(M m, Intent intent) {
		// Each run gets a new service instance; create() runs onCreate only, and the job itself is
		// started by the run below.
		return run(m, Robolectric.buildIntentService(m.type, intent).create().get(), intent);
	}

	/** Runs the job in a new manager, starting CANCEL when it stores the given status. */
	private String runCancelledAt(M m, LoadStatus status, Intent intent) {
		final IntentService service = Robolectric.buildIntentService(m.type, intent).create().get();
		// Fires on every preference change, and when the changed key now holds the target status
		// name it sends CANCEL to the same service through onStartCommand with start id 2, while
		// the job is still inside onHandleIntent on this thread.
		final SharedPreferences.OnSharedPreferenceChangeListener listener = (sp, key) -> {
			if (status.name().equals(sp.getString(key, null))) {
				service.onStartCommand(action(m, "CANCEL", null), 0, 2);
			}
		};
		prefs(m).registerOnSharedPreferenceChangeListener(listener);
		// Unregistering in finally keeps the listener from firing during later runs even when the
		// job throws.
		try {
			return run(m, service, intent);
		} finally {
			prefs(m).unregisterOnSharedPreferenceChangeListener(listener);
		}
	}

	/** Runs one job and returns its broadcasts as "ACTION EXTRA=value ...", joined by "; ". */
	private String run(M m, IntentService service, Intent intent) {
		final List<String> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(m.prefix() + "broadcast." + b);
		}
		// Matches broadcasts that carry the DEFAULT category as well as those with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// Strips the prefix, so ".../broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED";
				// extras follow in the fixed order STATUS, FILENAME, PLAYLIST_ID when present.
				final StringBuilder sb = new StringBuilder(i.getAction().substring((m.prefix() + "broadcast.").length()));
				for (String extra : new String[] { "STATUS", "FILENAME", "PLAYLIST_ID" }) {
					if (i.hasExtra(X + extra)) {
						sb.append(' ').append(extra).append('=').append(i.getStringExtra(X + extra));
					}
				}
				received.add(sb.toString());
			}
		};
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
		lbm.registerReceiver(receiver, filter);
		m.handle.accept(service, intent);
		// LocalBroadcastManager delivers sent broadcasts through the main looper, so idling it
		// here gets them to the receiver before it is removed.
		shadowOf(Looper.getMainLooper()).idle();
		lbm.unregisterReceiver(receiver);
		// Yields an empty string when no broadcast arrived.
		return String.join("; ", received);
	}
}
