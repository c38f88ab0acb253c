/*
 * Holds the tag answer for album 472457, run on the UI thread. Title and path always come from the
 * item, artist, album and genre from the TrackInfo when present, and the comment is always blank.
 * Dialog 2 is removed just before it is shown, so it is built from the new infoText.
 */
package com.draderen.dayaofflinealbums;

final class Audio472457TrackInfoCallback implements DialogCallback {

	final Audio472457 audio;
	final AudioItem item;

	Audio472457TrackInfoCallback( Audio472457 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info ) {

		// The progress dialog and request are closed before the info dialog opens.
		audio.removeDialog( 3 );
		audio.stopInfoRequest();

		// The title comes from the item even when tags are present.
		audio.infoTitle = item.title;

		if ( info != null ) {

			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;

		} else {

			// Without track info, the fields are cleared so earlier values do not show.
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";

		}

		audio.infoComment = "";
		audio.infoPath = item.path;

		audio.updateInfoViews();
		// Set after the views are filled and before dialog 2 is shown.
		audio.infoLoaded = true;
		audio.resetInfoDialog();
		audio.showDialog( 2 );

	}

}
