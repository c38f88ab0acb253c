/*
 * Holds the tag answer for album 472455, run on the UI thread by showLoadResult. Title, artist and
 * album come from the TrackInfo when it is present, and the path and length always come from the
 * item. infoText is composed before infoChanged is set, so onCreateDialog finds both ready.
 */
package com.draderen.dayaofflinealbums;

/**
 * Hiển thị thông tin bài hát sau khi nạp.
 */
final class Audio472455TrackInfoCallback implements DialogCallback  {
	final Audio472455 audio;
    final AudioItem item;
    
    Audio472455TrackInfoCallback(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetInfoRequest();
        audio.infoPath = item.path;
        if (info != null) {
            audio.infoTitle = info.title;
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
        } else {
        	// A null info still opens the dialog, with blank title, artist and album.
        	audio.infoTitle = "";
        	audio.infoArtist = "";
        	audio.infoAlbum = "";
        }
        // The comment is always cleared, even when info is present.
        audio.infoComment = "";
        // The length is taken from the item even when tags are present.
        audio.infoLength = item.length;
        audio.applyTrackInfo();
        // Set after applyTrackInfo and before updateControls.
        audio.infoChanged = true;
        audio.updateControls();
        // Dialog 2 is removed on dismissal, so this call builds it from the text just composed.
        audio.showDialog(2);
    }
    
}
