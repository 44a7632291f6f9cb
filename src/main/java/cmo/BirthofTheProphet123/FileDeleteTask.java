/*
 * The deletions run in doInBackground. A single result reaches the listener in onPostExecute, on
 * the main thread.
 */
package cmo.BirthofTheProphet123;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// Every path is tried even after a failure. A missing file counts as a failure because
			// delete() returns false. An empty list gives true.
			if (!new File(path).delete())
				deleted = false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null)
			listener.onDeleteResult(deleted);
	}
}
