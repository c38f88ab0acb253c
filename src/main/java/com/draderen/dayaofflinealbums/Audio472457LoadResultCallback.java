/*
 * Holds the TrackLoader callback built for each 472457 info request; a loaded result is passed
 * back with the item captured at construction.
 */
package com.draderen.dayaofflinealbums;

final class Audio472457LoadResultCallback implements TrackLoader.LoadCallback {

	final Audio472457 audio;
	final AudioItem item;

	Audio472457LoadResultCallback( Audio472457 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded( LoadResult result ) {
		// handleInfoResult posts the chosen answer to the UI thread, so this may run on any
		// thread.
		audio.handleInfoResult( item, result );
	}

	/**
	 * Only codes -3 and -1 update errorMessage; any other value is ignored.
	 */
	@Override
	public final void onError( String message, int errorCode ) {
		if ( errorCode == -3 || errorCode == -1 ) {
			audio.errorMessage = message;
		}
	}

}
