package com.draderen.dayaofflinealbums;

/**
 * Forwards results to Audio472461.handleLoadResult. Errors only record their message as
 * audio.errorMessage.
 */
final class LoadResultCallback implements TrackLoader.LoadCallback {

    final Audio472461 audio;
    final AudioItem item;

    LoadResultCallback(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        audio.handleLoadResult(item, result);
    }

    @Override
    public final void onError(final String message, final int errorCode) {
        // Only codes -3 and -1 record the message. All others are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // Remember the message for these error codes.
                audio.errorMessage = message;
                break;
            default:
                break;
        }
    }
}
