/*
 * Deletes one file on AsyncTask's background executor and hands the result to the main thread.
 * Only a true result runs the action, so the item's state changes only when the file is really
 * gone.
 */
package torvevio.qadima.zaman;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then runs its {@link DeleteFileAction} on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteFileAction action;

	public DeleteFileTask(DeleteFileAction action) {
		this.action = action;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; File.delete also returns false when the file does not
		// exist.
		return new File(paths[0]).delete();
	}

	/**
	 * A file that could not be deleted leaves its item as it is.
	 */
	@Override
	protected void onPostExecute(Boolean deleted) {
		// doInBackground always returns a non-null Boolean, so unboxing here cannot fail.
		if (deleted) {
			action.run();
		}
	}
}
