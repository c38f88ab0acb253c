/*
 * Reports whether an active network exists and is connected, using the application context; with
 * no active network it returns false.
 */
package com.draderen.dayaofflinealbums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager)AlbumsApplication.getContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
}
