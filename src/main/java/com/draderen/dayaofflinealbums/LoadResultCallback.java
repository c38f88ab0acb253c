package com.draderen.dayaofflinealbums;

/**
 * Forwards results to Audio472461.handleLoadResult. Errors only record indexPath as
 * audio.pendingName.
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
        Audio472461.handleLoadResult(audio, item, result);
    }

    @Override
    public final void onError(final String indexPath, final int errorCode) {
        // Only codes -3 and -1 record the path. All others are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // Remember the path for these error codes.
                audio.pendingName = indexPath;
                break;
            default:
                break;
        }
    }
}
