/*
 * Keeps one static playlist reference: a load replaces it, and an expansion clears it only when
 * the given playlist is the same object, compared by identity rather than equals.
 */
package com.draderen.dayaofflinealbums;

/**
 * The audio side's hooks for the playlist managers. It keeps the playlist the audio side works
 * from.
 */
public class AudioService {

	/**
	 * Set from the managers' worker threads.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist pl) {
		playlist = pl;
	}

	/**
	 * Given the playlist as it was before expansion; drops the record when it is that playlist.
	 */
	static void onPlaylistExpanded(Playlist pl) {
		if (playlist == pl) {
			playlist = null;
		}
	}
}
