/*
 * Links one TrackLoader request to the 472455 screen, created by its createLoadCallback. The error
 * path only stores state and leaves the dialogs and the loader field untouched.
 */
package com.draderen.dayaofflinealbums;

/** Nhận kết quả nạp dữ liệu âm thanh cho một mục. */
final class Audio472455LoadResultCallback implements TrackLoader.LoadCallback {
	final Audio472455 audio;
    final AudioItem item;
	
    Audio472455LoadResultCallback(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    

    @Override
    public final void onLoaded(LoadResult loadResult) {
    	// The result is handled by Audio472455 for the item captured at construction.
    	audio.handleLoadResult(item, loadResult);
    }
    
    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 record the message; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastErrorMessage = message;
                break;
        }
    }
	
}
