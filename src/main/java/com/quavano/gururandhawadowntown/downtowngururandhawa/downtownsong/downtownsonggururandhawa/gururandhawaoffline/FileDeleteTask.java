/*
 * Runs File deletions on AsyncTask's background thread and hands one boolean to an optional
 * callback on the main thread.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread. Success means every given
 * file is gone afterwards (a file that was already missing counts as gone); no path at all, or an
 * empty one, is a failure.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = paths != null && paths.length > 0;

		if (success)
		{
			// Every path is tried even after a failure, so one bad entry does not keep the rest
			// from being deleted.
			for (String path : paths)
			{
				if (path == null || path.length() == 0)
					success = false;
				else
				{
					File file = new File(path);
					// Example: a missing file skips delete and leaves success true, while an
					// existing file whose delete fails sets it false.
					if (file.exists() && !file.delete())
						success = false;
				}
			}
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// A null result counts as failure, and with no callback the outcome is simply dropped.
		if (callback != null)
			callback.onResult(success != null && success);
	}
}
