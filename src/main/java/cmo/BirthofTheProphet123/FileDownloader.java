/*
 * One IntentService handles download requests in order on its worker thread. CANCEL requests are
 * recorded at once in onStartCommand on the main thread, so a running download can see them. A
 * request is skipped when its destination exists and overwrite is off. It is stopped when a cancel
 * at or after its timestamp has been recorded. Otherwise it is streamed into the destination path
 * plus .tmp and renamed over the destination. Every step, down to each chunk's progress, goes out
 * as a local broadcast that copies the request's extras, so receivers can tell which request it
 * belongs to.
 */
package cmo.BirthofTheProphet123;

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
 * Downloads a file over HTTP into a temp file beside its destination, then
 * renames it. Each step is broadcast with the request's extras.
 */
public class FileDownloader extends IntentService {

	/** Time of the last cancel of each key; downloads requested before it stop. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/** Cancel is handled at once on the main thread, so that it reaches a running download. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only CANCEL is acted on here. Every intent still reaches onHandleIntent, where CANCEL is
		// dropped.
		if (intent != null &&
				"cmo.BirthofTheProphet123.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String from = intent.getStringExtra("cmo.BirthofTheProphet123.extra.FROM_URI");
			if (from != null)
				cancelTimes.put(from, intent.getLongExtra(
					"cmo.BirthofTheProphet123.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null ||
				"cmo.BirthofTheProphet123.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		String from = intent.getStringExtra("cmo.BirthofTheProphet123.extra.FROM_URI");
		String to = intent.getStringExtra("cmo.BirthofTheProphet123.extra.TO_PATH");
		if (from == null || to == null)
			return;
		File file = new File(to);
		// An existing destination counts as downloaded without any network access.
		if (file.exists() && !intent.getBooleanExtra(
				"cmo.BirthofTheProphet123.extra.OVERWRITE", false)) {
			broadcast(intent, "cmo.BirthofTheProphet123.FileDownloader.broadcast.DOWNLOADED");
			return;
		}
		// A cancel that arrived while this request waited in the queue stops it before any
		// connection is made.
		if (isCancelled(intent, from)) {
			broadcast(intent, "cmo.BirthofTheProphet123.FileDownloader.broadcast.CANCELLED");
			return;
		}
		broadcast(intent, "cmo.BirthofTheProphet123.FileDownloader.broadcast.DOWNLOADING");
		// The .tmp suffix matches the one AudioCacheMap.createTempPath adds to a file path.
		File temp = new File(to + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra("cmo.BirthofTheProphet123.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// getResponseCode sends the request, which is why the Accept header has to be set
			// before it.
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(
				"cmo.BirthofTheProphet123.extra.UNACCEPTABLE_MIME_TYPES");
			// Any code outside 200 to 299, such as 404, ends as an ERROR broadcast whose message
			// is "HTTP 404" followed by the server's reason text.
			if (code < 200 || code > 299) {
				error(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			if (type != null && unacceptable != null &&
					unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				error(intent, "Unacceptable content type " + type);
				return;
			}
			// getContentLength returns -1 when the length is unknown, and TOTAL_BYTES then carries
			// -1.
			long total = connection.getContentLength();
			long progress = 0;
			// Creates the destination's folders so that the temp file beside it can be opened.
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[65536];
				// Cancellation is checked before each chunk is written, so at most one more chunk
				// is read after a cancel.
				for (int count; (count = in.read(buffer)) > 0; ) {
					if (isCancelled(intent, from))
						break;
					out.write(buffer, 0, count);
					progress += count;
					// One progress broadcast goes out per chunk of up to 65,536 bytes, with the
					// running total.
					Intent progressIntent = new Intent(intent);
					progressIntent.putExtra("cmo.BirthofTheProphet123.extra.PROGRESS_BYTES", progress);
					progressIntent.putExtra("cmo.BirthofTheProphet123.extra.TOTAL_BYTES", total);
					broadcast(progressIntent,
						"cmo.BirthofTheProphet123.FileDownloader.broadcast.PROGRESS");
				}
			}
			// This is checked again after the loop, because both a break and a cancel arriving
			// after the last chunk end up here. The partial temp file is removed.
			if (isCancelled(intent, from)) {
				temp.delete();
				broadcast(intent, "cmo.BirthofTheProphet123.FileDownloader.broadcast.CANCELLED");
			}
			else if (temp.renameTo(file))
				broadcast(intent, "cmo.BirthofTheProphet123.FileDownloader.broadcast.DOWNLOADED");
			else
				throw new IOException("Unable to rename " + temp + " to " + file);
		}
		catch (IOException e) {
			// Any I/O failure, including a failed rename, removes the partial temp file before it
			// is reported.
			temp.delete();
			error(intent, e.toString());
		}
		finally {
			// The connection is closed on every path, including the early error returns inside the
			// try.
			if (connection != null)
				connection.disconnect();
		}
	}

	private boolean isCancelled(Intent intent, String from) {
		Long cancelTime = cancelTimes.get(from);
		// A request without a TIMESTAMP counts as time 0, so any recorded cancel for its URL stops
		// it.
		return cancelTime != null && cancelTime >= intent.getLongExtra(
			"cmo.BirthofTheProphet123.extra.TIMESTAMP", 0);
	}

	private void error(Intent request, String message) {
		Intent intent = new Intent(request);
		// ERROR_MESSAGE is added to a copy, so the broadcast keeps all of the request's extras as
		// well.
		intent.putExtra("cmo.BirthofTheProphet123.extra.ERROR_MESSAGE", message);
		broadcast(intent, "cmo.BirthofTheProphet123.FileDownloader.broadcast.ERROR");
	}

	/** Broadcasts the request, with its extras, under the given action. */
	private void broadcast(Intent request, String action) {
		Intent intent = new Intent(request);
		intent.setAction(action);
		// Clearing the component drops the FileDownloader target copied from the request, so the
		// broadcast reaches receivers by action and category.
		intent.setComponent(null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
