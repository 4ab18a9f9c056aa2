/*
 * An AsyncTask run with one path. The background step deletes the file, and the boolean result
 * goes to the listener; it is false when nothing was deleted.
 */
package com.evretec.notification.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onDeleted(boolean deleted);
	}

	private final DeleteListener listener;

	public FileDeleter(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleted(deleted);
	}
}
