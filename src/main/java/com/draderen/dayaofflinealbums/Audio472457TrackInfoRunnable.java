/*
 * Holds the answer used when a 472457 read succeeded without TrackInfo: dialog 2 then lists only
 * the title and path from the item, because describe skips the blank artist, album, genre and
 * comment.
 */
package com.draderen.dayaofflinealbums;

final class Audio472457TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio472457 audio;

	Audio472457TrackInfoRunnable( Audio472457 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		// Same steps as the track info listener, with all metadata left empty.
		audio.removeDialog( 3 );
		audio.stopInfoRequest();
		// Reset here comes before the fields are set, not after.
		audio.resetInfoDialog();

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoPath = item.path;

		audio.updateInfoViews();
		// Set before showDialog(2) so onCreateDialog builds the dialog.
		audio.infoLoaded = true;
		audio.showDialog( 2 );

	}

}
