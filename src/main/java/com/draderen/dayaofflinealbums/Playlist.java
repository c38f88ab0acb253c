/*
 * Models an album playlist and two ways to produce one: PlaylistFile stores it in a private binary
 * file and reads it back, and PlaylistExpander builds it from parallel string arrays. Both keep
 * volatile state flags, so another thread can poll progress and request cancellation while the
 * work runs on a worker thread.
 */
package com.draderen.dayaofflinealbums;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One album's playlist: its id, name, metadata and tracks.
 */
public class Playlist {
	public final String id;
	public final String name;
	public String author;
	public String album;
	public String description;
	public String artUri;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads or writes one playlist as a file in the app's private files. The file holds the time
	 * it was written, then the playlist and its tracks.
	 */
	public static class PlaylistFile {

		public enum CancelReason {
			CANCELLED
		}

		private enum State {
			PENDING, READING, WRITING, DONE, FAILED
		}

		/**
		 * Set from another thread; the read loop stops once it is set and the read keeps no
		 * playlist. A write always writes the whole playlist.
		 */
		public volatile CancelReason cancelReason;
		/**
		 * The time the file was written, in milliseconds since the epoch.
		 */
		public long timestamp;
		/**
		 * Only the thread running read or write changes it; isPending, isRunning and hasFailed
		 * read it from other threads.
		 */
		private volatile State state = State.PENDING;
		private Playlist playlist;

		/**
		 * A file to read.
		 */
		public PlaylistFile() {
		}

		/**
		 * A file to write the given playlist to.
		 */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException, a damaged one IOException.
		 */
		public void read(Context context, String filename) throws IOException {
			final DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)));
			// Set only after the file opens, so a missing file leaves the state PENDING rather
			// than FAILED.
			state = State.READING;
			try {
				timestamp = in.readLong();
				// Java evaluates arguments left to right, so the id is read before the name,
				// matching write's order.
				final Playlist pl = new Playlist(readString(in), readString(in));
				pl.author = readString(in);
				pl.album = readString(in);
				pl.description = readString(in);
				pl.artUri = readString(in);
				final int count = in.readInt();
				// A cancel stops the loop after the current track; the remaining bytes are left
				// unread.
				for (int i = 0; i < count && !isCancelled(); i++) {
					final AudioItem item = new AudioItem(readString(in), readString(in),
							readString(in), readString(in));
					item.albumTitle = readString(in);
					pl.tracks.add(item);
				}
				// Even a cancel that arrives after the last track discards the playlist, while the
				// state still ends DONE.
				playlist = (isCancelled() ? null : pl);
				state = State.DONE;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}

		public void write(Context context, String filename) throws IOException {
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)));
			state = State.WRITING;
			try {
				// The timestamp is taken at write time and kept in this object as well, so the
				// caller can read it after write returns.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				writeString(out, playlist.author);
				writeString(out, playlist.album);
				writeString(out, playlist.description);
				writeString(out, playlist.artUri);
				out.writeInt(playlist.tracks.size());
				// The field order here must match read exactly; length is not written, so it reads
				// back as 0.
				for (int i = 0; i < playlist.tracks.size(); i++) {
					final AudioItem item = playlist.tracks.get(i);
					writeString(out, item.path);
					writeString(out, item.title);
					writeString(out, item.description);
					writeString(out, item.type);
					writeString(out, item.albumTitle);
				}
				state = State.DONE;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} finally {
				out.close();
			}
		}

		/**
		 * The playlist read, or null when none was or the read was cancelled.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isReading() {
			return state == State.READING;
		}

		public boolean isWriting() {
			return state == State.WRITING;
		}

		public boolean isRunning() {
			return isReading() || isWriting();
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * True when no tracks were read, as after a cancelled read.
		 */
		public boolean isEmpty() {
			return playlist == null || playlist.tracks.isEmpty();
		}

		public boolean isCancelled() {
			return cancelReason != null;
		}

		private static String readString(DataInputStream in) throws IOException {
			// Each string is stored as a presence flag followed by UTF data, so null round-trips
			// as null and "" as ""; writeUTF limits one string to 65535 encoded bytes.
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}
	}

	/**
	 * Builds a playlist from the album's string arrays, keeping the given id, name and the
	 * metadata set on it.
	 */
	public static class PlaylistExpander {
		private final String id;
		private final String name;
		public String author;
		public String album;
		public String description;
		public String artUri;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Starts true and turns false once expand begins; running is true only while the loop
		 * runs.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track per entry of the arrays; stops when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			pending = false;
			running = true;
			// titles, descriptions and trackTypes must be at least as long as files, or the loop
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			running = false;
			return this;
		}

		public Playlist build() {
			final Playlist pl = new Playlist(id, name);
			pl.author = author;
			pl.album = album;
			pl.description = description;
			pl.artUri = artUri;
			// build sets albumTitle on the stored items themselves, so two calls to build give
			// playlists that share the same AudioItem objects.
			for (AudioItem item : tracks) {
				item.albumTitle = album;
				pl.tracks.add(item);
			}
			return pl;
		}

		public void cancel() {
			// Seen by expand's loop at its next check because the flag is volatile; tracks already
			// added stay.
			cancelled = true;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}
}
