/*
 * Immutable pair of tags and a failure flag, built once and handed to the load callback.
 */
package com.draderen.dayaofflinealbums;

/**
 * What TrackLoader read: failed when the source was unreadable or had no usable audio; otherwise
 * info holds its tags, or is null when it has none.
 */
final class LoadResult
{
	final TrackInfo info;
	final boolean failed;

	LoadResult(final TrackInfo info, final boolean failed)
	{
		this.info = info;
		this.failed = failed;
	}
}
