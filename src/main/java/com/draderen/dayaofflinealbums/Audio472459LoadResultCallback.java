/*
 * Adapts TrackLoader's callback for one item of an Audio472459 screen: a loaded result goes
 * straight to the owner's handleLoadResult together with the item fixed at construction, while
 * errors only touch the owner's errorMessage field.
 */
package com.draderen.dayaofflinealbums;

// Passes the load result on to the owning activity and
// keeps the message of certain load errors
final class Audio472459LoadResultCallback implements TrackLoader.LoadCallback {
    final Audio472459 owner;
    /**
     * Passed back with every result, since LoadResult itself names no item.
     */
    final AudioItem item;

    Audio472459LoadResultCallback(final Audio472459 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        owner.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep their message in owner.errorMessage. Every other code is
        // dropped, and no error reaches handleLoadResult.
        switch(errorCode) {
            case -3:
            case -1:
                owner.errorMessage = message;
                break;

            default:
                break;
        }
    }
}
