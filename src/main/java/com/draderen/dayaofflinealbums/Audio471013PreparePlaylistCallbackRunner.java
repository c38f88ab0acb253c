/*
 * Passed to TrackLoader by Audio471013.createLoadCallback, one per info request, it sends the
 * finished read back to the screen together with the item captured at construction. Neither path
 * touches the dialogs or the loader field.
 */
package com.draderen.dayaofflinealbums;

/**
 * Hands a finished playlist load for one item to the activity. Errors only ever change
 * lastErrorMessage.
 */
final class Audio471013PreparePlaylistCallbackRunner 
	implements TrackLoader.LoadCallback
{
	private final Audio471013 activity;
	private final AudioItem item;
	
	Audio471013PreparePlaylistCallbackRunner(final Audio471013 audio, final AudioItem thisItem)
	{
		activity = audio;
	    item = thisItem;
	}
	
	@Override
	public void onLoaded(final LoadResult lr)
	{
		activity.preparePlaylist(item, lr);
	}
	
	@Override
	public void onError(final String errorMessage, final int errorCode)
	{
		// Only these two error codes keep their message.
		switch (errorCode)
		{
			case -3:
			case -1:
			{
				activity.lastErrorMessage = errorMessage;
				break;
			}
		}
	}
}
