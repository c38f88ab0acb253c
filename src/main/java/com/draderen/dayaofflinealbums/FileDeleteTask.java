/*
 * Deletes the file named by the first argument to execute on a background thread and passes
 * File.delete's result to the listener on the UI thread; any further arguments are ignored.
 */
package com.draderen.dayaofflinealbums;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the UI thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteListener
	{
		void onResult(boolean result);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}
