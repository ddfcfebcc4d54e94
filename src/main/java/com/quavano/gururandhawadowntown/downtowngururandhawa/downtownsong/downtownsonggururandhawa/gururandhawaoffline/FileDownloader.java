/*
 * An IntentService whose worker thread runs one request at a time. A mirror list of pending
 * requests lets the main thread find and drop requests before they start. onStartCommand records
 * each request in queued, onHandleIntent moves it into running and calls download, and cancel
 * works against both under the same lock. The worker reads the volatile cancelRunning flag between
 * reads, so a cancel reaches a running transfer without waiting for the lock. Every outcome leaves
 * as a local broadcast built by result, so each one carries the request's identifying extras.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file at a time, as AudioCacheService.download asks: from EXTRA_FROM_URI into a
 * temporary file beside EXTRA_TO_PATH, renamed to that path once complete. Its local broadcasts
 * (DOWNLOADER_BROADCAST_PREFIX + DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carry
 * EXTRA_FROM_URI, EXTRA_TO_PATH, EXTRA_AUDIO_CACHE_FILENAME and EXTRA_TIMESTAMP of the request.
 *
 * ACTION_CANCEL (EXTRA_FROM_URI, EXTRA_TIMESTAMP) is handled in onStartCommand, ahead of the
 * queue: it cancels every download of that URI requested at or before its timestamp. A queued one
 * is dropped with a CANCELLED broadcast at once; the running one stops at its next read, deletes
 * its partial file and broadcasts CANCELLED. The cancel intent still goes through the queue, as a
 * no-op, so the service stops itself only once the queue is empty.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = AudioCacheService.PACKAGE_PREFIX + "FileDownloader.action.CANCEL";
	static final String TEMP_SUFFIX = ".part";

	/**
	 * Bytes read per loop pass; progress broadcasts are throttled by time, not by this size.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;
	/**
	 * Minimum gap between PROGRESS broadcasts during the copy; the first and the final ones are
	 * always sent.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Download requests not yet started, in order; guarded by itself, as are skipped, running and
	 * cancelRunning's setting.
	 */
	private final List<Intent> queued = new ArrayList<Intent>();
	/**
	 * Requests cancelled while queued: onHandleIntent skips them.
	 */
	private final Set<Intent> skipped = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	/**
	 * The request on the worker thread, or null between requests; cancel compares against it.
	 */
	private Intent running;
	/**
	 * Volatile because the copy loop reads it without the lock; it is reset when a request starts
	 * and when it ends, so a late cancel never carries over to the next request.
	 */
	private volatile boolean cancelRunning;

	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// A cancel intent without EXTRA_TIMESTAMP uses the current time, so it cancels every
			// request of that URI made so far.
			if (ACTION_CANCEL.equals(intent.getAction()))
				cancel(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
			else
			{
				// Recorded before super.onStartCommand hands the intent to the worker, so
				// onHandleIntent's remove always finds it and a cancel that arrives first can
				// still see it.
				synchronized (queued)
				{
					queued.add(intent);
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean matches(Intent request, String uri, long timestamp)
	{
		// A request without EXTRA_TIMESTAMP reads as 0, so any cancel of its URI with a
		// non-negative timestamp matches it. Example: a request stamped 1000 matches a cancel at
		// 1000 or 1500, but not one at 999.
		return uri.equals(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
		&& request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0) <= timestamp;
	}

	/**
	 * Cancels the queued and running downloads of the URI requested at or before the timestamp.
	 */
	void cancel(String uri, long timestamp)
	{
		// Without a URI there is nothing to match, so nothing is cancelled or broadcast.
		if (uri == null || uri.length() == 0)
			return;

		List<Intent> dropped = new ArrayList<Intent>();
		synchronized (queued)
		{
			Iterator<Intent> iterator = queued.iterator();
			while (iterator.hasNext())
			{
				Intent request = iterator.next();
				if (matches(request, uri, timestamp))
				{
					// Removed through the iterator so the list can change while it is walked; the
					// request also goes into skipped because the worker's own queue still holds
					// it.
					iterator.remove();
					skipped.add(request);
					dropped.add(request);
				}
			}
			// This only sets the flag; the worker notices it and sends the CANCELLED broadcast
			// itself.
			if (running != null && matches(running, uri, timestamp))
				cancelRunning = true;
		}

		// Sent after the lock is released, one broadcast per dropped request.
		for (Intent request : dropped)
			send(result("CANCELLED", request));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents already did their work in onStartCommand; reaching the worker only keeps
		// the service alive until the queue drains.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;

		synchronized (queued)
		{
			queued.remove(intent);
			// True only for a request dropped by cancel, which was already announced as CANCELLED.
			if (skipped.remove(intent))
				return;
			running = intent;
			// Cleared here so a cancel aimed at an earlier request cannot stop this one.
			cancelRunning = false;
		}

		try
		{
			download(intent);
		}
		finally
		{
			// Reset even when download throws, so a later cancel never matches a finished request.
			synchronized (queued)
			{
				running = null;
				cancelRunning = false;
			}
		}
	}

	private void download(Intent request)
	{
		String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		boolean overwrite = request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);

		// These checks run before DOWNLOADING is sent, so a request rejected here produces only
		// ERROR or CANCELLED.
		if (from == null || from.length() == 0 || toPath == null || toPath.length() == 0)
		{
			sendError(request, getString(R.string.download_error_bad_request));
			return;
		}
		// Catches a cancel that arrived between onHandleIntent setting running and this point.
		if (cancelRunning)
		{
			send(result("CANCELLED", request));
			return;
		}
		if (!NetworkChecker.isOnline())
		{
			sendError(request, getString(R.string.download_error_offline));
			return;
		}

		File target = new File(toPath);
		// Checked here to fail before any network use, and checked again before the rename because
		// the file may appear during the download.
		if (target.exists() && !overwrite)
		{
			sendError(request, getString(R.string.download_error_file_exists, toPath));
			return;
		}

		send(result("DOWNLOADING", request));

		// Writing to a .part file beside the target means an incomplete download never sits at
		// toPath.
		File temp = new File(toPath + TEMP_SUFFIX);
		URLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try
		{
			connection = new URL(from).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0)
				connection.setRequestProperty("Accept", accept);

			// Only HTTP connections have a status, so other connections skip this check. Example:
			// a 404 or 500 ends the request with an error that carries the code.
			if (connection instanceof HttpURLConnection)
			{
				int code = ((HttpURLConnection)connection).getResponseCode();
				if (code < 200 || code >= 300)
				{
					sendError(request, getString(R.string.download_error_http, code));
					return;
				}
			}
			String contentType = connection.getContentType();
			// A response with no Content-Type passes this check.
			if (isUnacceptable(contentType, request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES)))
			{
				sendError(request, getString(R.string.download_error_unacceptable_type, contentType));
				return;
			}
			// -1 when the length is absent or unreadable, which marks the total as unknown.
			long total = parseLength(connection.getHeaderField("Content-Length"));

			// The result of mkdirs is not checked; if the directory cannot be made, opening the
			// temp file throws and the catch reports it.
			File directory = target.getAbsoluteFile().getParentFile();
			if (directory != null)
				directory.mkdirs();

			in = connection.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[BUFFER_SIZE];
			long bytes = 0;
			// Starting at 0 means the first chunk always sends a PROGRESS broadcast, since the
			// current time minus 0 exceeds the interval.
			long lastProgress = 0;
			sendProgress(request, 0, total);
			int count;
			// The flag is tested before each read, so a cancel takes effect after at most one more
			// buffer; a read that is blocked on the network first waits for data or for
			// READ_TIMEOUT_MS.
			while (!cancelRunning && (count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
				bytes += count;
				long now = System.currentTimeMillis();
				// Example: with the last send at t=1000, reads at 1200 and 1400 send nothing, and
				// a read at 1500 sends the running byte count.
				if (now - lastProgress >= PROGRESS_INTERVAL_MS)
				{
					lastProgress = now;
					sendProgress(request, bytes, total);
				}
			}
			// Closed before the rename so every written byte is in the file; out is then set to
			// null so the finally block does not close it again.
			out.close();
			out = null;

			if (cancelRunning)
			{
				send(result("CANCELLED", request));
				return;
			}
			// With an unknown length the final total is the byte count, so the last PROGRESS shows
			// the transfer as whole, for example 5000 of 5000 rather than 5000 of 0.
			sendProgress(request, bytes, total >= 0 ? total : bytes);

			// Fails when the target exists and either overwrite is off or deleting the target
			// fails; with overwrite on and a successful delete, the rename goes ahead.
			if (target.exists() && !(overwrite && target.delete()))
			{
				sendError(request, getString(R.string.download_error_file_exists, toPath));
				return;
			}
			if (!temp.renameTo(target))
			{
				sendError(request, getString(R.string.download_error_failed, toPath));
				return;
			}
			// Every earlier exit, including the returns above, leaves this false, and the finally
			// block then removes the .part file.
			complete = true;

			Intent downloaded = result("DOWNLOADED", request);
			// Autoplay extras are copied only onto DOWNLOADED; no other broadcast carries them.
			downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			Parcelable autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			if (autoplayIntent != null)
				downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			send(downloaded);
		}
		catch (IOException | RuntimeException e)
		{
			// An exception while a cancel is pending, such as a read failing after the flag is
			// set, is reported as CANCELLED rather than ERROR.
			if (cancelRunning)
				send(result("CANCELLED", request));
			else
			{
				// An exception without a message is described by its class name, for example
				// SocketTimeoutException.
				String detail = e.getMessage();
				if (detail == null || detail.length() == 0)
					detail = e.getClass().getSimpleName();
				sendError(request, getString(R.string.download_error_failed, detail));
			}
		}
		finally
		{
			// Runs on every exit, including the early returns inside try.
			close(out);
			close(in);
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).disconnect();
			if (!complete)
				temp.delete();
		}
	}

	/**
	 * Compares the media type (parameters dropped, case ignored) with each entry. No content type
	 * is acceptable.
	 */
	static boolean isUnacceptable(String contentType, List<String> unacceptable)
	{
		// A null list refuses nothing.
		if (contentType == null || unacceptable == null)
			return false;

		// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", which matches an entry of "
		// audio/mpeg ".
		String type = contentType;
		int semicolon = type.indexOf(';');
		if (semicolon >= 0)
			type = type.substring(0, semicolon);
		// Locale.US keeps the lowercasing the same whatever the device language is.
		type = type.trim().toLowerCase(Locale.US);

		for (String entry : unacceptable)
		{
			// A null entry is skipped rather than failing the whole check.
			if (entry == null)
				continue;
			String refused = entry.trim().toLowerCase(Locale.US);
			if (refused.equals(type))
				return true;
		}
		return false;
	}

	private static long parseLength(String value)
	{
		if (value != null)
		{
			try
			{
				// Example: " 2048 " gives 2048 and "abc" gives -1; a negative header value passes
				// through and is treated as unknown by the total >= 0 checks.
				return Long.parseLong(value.trim());
			}
			catch (NumberFormatException e)
			{
				// an unreadable length counts as unknown
			}
		}
		return -1;
	}

	private static void close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				// nothing more to do with it
			}
		}
	}

	private Intent result(String name, Intent request)
	{
		// One action per outcome, each formed as the prefix plus the outcome name.
		Intent intent = new Intent(AudioCacheService.DOWNLOADER_BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
		// A request without a timestamp reports 0, the same default that matches uses.
		intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
		return intent;
	}

	/**
	 * An unknown total is sent as 0.
	 */
	private void sendProgress(Intent request, long bytes, long total)
	{
		Intent intent = result("PROGRESS", request);
		intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
		intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total >= 0 ? total : 0L);
		send(intent);
	}

	private void sendError(Intent request, String message)
	{
		Intent intent = result("ERROR", request);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		send(intent);
	}

	private void send(Intent intent)
	{
		// Looked up here as well, so send does not depend on onCreate having run first.
		if (broadcastManager == null)
			broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.sendBroadcast(intent);
	}
}
