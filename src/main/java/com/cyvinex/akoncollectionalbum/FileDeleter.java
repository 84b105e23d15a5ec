package com.cyvinex.akoncollectionalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	/**
	 * Told on the main thread whether every file given to execute is gone.
	 */
	public interface DeleteCallback {
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * A file that is already missing counts as deleted.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		// No paths at all count as success.
		boolean result = true;

		for (String path : paths) {
			File file = new File(path);
			// delete() fails both for a missing file and for one that can't be removed; exists()
			// tells the two apart.
			if (!file.delete() && file.exists()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Without a callback the files are still deleted, and nobody is told.
		if (callback != null) {
			callback.onComplete(result);
		}
	}
}
