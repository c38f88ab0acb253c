/*
 * Serves download requests on the IntentService worker thread, while cancels are recorded early in
 * onStartCommand on the main thread. Each download sends DOWNLOADING, then PROGRESS after each
 * chunk, then exactly one of DOWNLOADED, CANCELLED or ERROR, all as local broadcasts named by the
 * prefix plus that word. Cancellation is matched by uri and request timestamp through the shared
 * cancelTimes map.
 */
package com.draderen.dayaofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time. Every broadcast carries the request's
 * extras back. CANCEL is noted at once on the main thread: a download of that uri requested no
 * later than the cancel stops at its next read and its file is deleted.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.example.dayaofflinealbums.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.example.dayaofflinealbums.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.example.dayaofflinealbums.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.example.dayaofflinealbums.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.example.dayaofflinealbums.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.dayaofflinealbums.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP = "com.example.dayaofflinealbums.extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = "com.example.dayaofflinealbums.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.example.dayaofflinealbums.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.example.dayaofflinealbums.extra.ERROR_MESSAGE";

	/**
	 * Time of the last cancel by uri.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded here rather than in onHandleIntent because the worker thread is busy with the
		// running download and would see the cancel only after it finished.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		// A request is cancelled when the cancel's timestamp is at least its own: a request
		// stamped 100 stops after a cancel stamped 100 or 150, but not after one stamped 90. A
		// missing timestamp reads as 0.
		return (cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0));
	}

	private Intent broadcast(String name, Intent request) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel was already recorded; it arrives here only because super.onStartCommand
		// queues every intent.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));
		Intent result;
		// DOWNLOADING goes out before the connection is opened, so ERROR may follow it with no
		// PROGRESS in between.
		broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
		try {
			HttpURLConnection connection =
				(HttpURLConnection)new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
			try {
				connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
				int code = connection.getResponseCode();
				// String.valueOf turns a missing content type into "null"; "audio/mpeg; charset=x"
				// becomes "audio/mpeg".
				String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// The status is checked before the type, so a non-200 answer reports its HTTP code
				// even when the type is also unacceptable.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				if (unacceptable != null && unacceptable.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType);
				}
				result = download(connection, toFile, intent, broadcastManager);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure, including the two thrown above, deletes whatever is at the target
			// path, even a file that existed before this request.
			toFile.delete();
			result = broadcast("ERROR", intent);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Copies the response to the file with a PROGRESS broadcast after each read; returns the
	 * DOWNLOADED or CANCELLED broadcast.
	 */
	private Intent download(HttpURLConnection connection, File toFile, Intent request,
							LocalBroadcastManager broadcastManager) throws IOException {
		// getContentLength gives -1 when the length is unknown, and that -1 is sent unchanged as
		// TOTAL_BYTES.
		long total = connection.getContentLength();
		long bytes = 0;
		byte[] buffer = new byte[8192];
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(toFile);
		try {
			for (int count; (count = in.read(buffer)) != -1; ) {
				// Checked after each read returns and before writing, so a cancel takes effect at
				// the next chunk, not during a read that is still blocked.
				if (isCancelled(request)) {
					out.close();
					toFile.delete();
					return broadcast("CANCELLED", request);
				}
				out.write(buffer, 0, count);
				bytes += count;
				Intent progress = broadcast("PROGRESS", request);
				progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
				progress.putExtra(EXTRA_TOTAL_BYTES, total);
				broadcastManager.sendBroadcast(progress);
			}
		} finally {
			out.close();
			in.close();
		}
		return broadcast("DOWNLOADED", request);
	}
}
