/*
 * Stores the application context in a static field during onCreate, so getContext returns null
 * until the application has been created.
 */
package com.draderen.dayaofflinealbums;

import android.app.Application;
import android.content.Context;

/**
 * Records the application context at start for code that has no context of its own.
 */
public class AlbumsApplication extends Application
{
	private static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
