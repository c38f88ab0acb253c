/*
 * The implementation shown handles a null TrackInfo by blanking the tag fields.
 */
package com.draderen.dayaofflinealbums;

/**
 * Fills a screen's track fields from a track's tags and shows them in dialog 2.
 */
interface DialogCallback
{
	void onTrackInfo(TrackInfo info);
}
