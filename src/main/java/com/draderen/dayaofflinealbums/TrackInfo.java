/*
 * Plain holder that TrackLoader fills from the retriever and passes on inside a LoadResult; every
 * field is text, duration included.
 */
package com.draderen.dayaofflinealbums;

/**
 * One track's tags as MediaMetadataRetriever reads them; "" where the source has none.
 * albumArtUri is the file URI of the embedded picture saved to the cache folder.
 */
final class TrackInfo
{
	String title = "";
	String artist = "";
	String album = "";
	String albumArtist = "";
	String genre = "";
	String year = "";
	String trackDuration = "";
	String albumArtUri = "";
}
