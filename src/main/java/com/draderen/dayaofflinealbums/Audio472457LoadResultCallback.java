package com.draderen.dayaofflinealbums;

final class Audio472457LoadResultCallback implements TrackLoader.LoadCallback {

	final Audio472457 audio;
	final AudioItem item;

	Audio472457LoadResultCallback( Audio472457 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded( LoadResult getter ) {
		audio.handleInfoResult( item, getter );
	}

	/**
	 * Only totals -3 and -1 update infoStatus; any other value is ignored.
	 */
	@Override
	public final void onError( String status, int total ) {
		if ( total == -3 || total == -1 ) {
			audio.infoStatus = status;
		}
	}

}
