/*
 * Each request is handled on the IntentService worker thread. The file name from the intent is
 * parsed from the app's private files into a new AudioCacheMap, sized by
 * AudioCacheService.defaultCacheSize(), and then handed to AudioCacheService.registerCache. Every
 * request ends in exactly one local broadcast. It carries the outcome, the file name and the
 * MERGE_AND_DELETE flag copied from the request, so a receiver knows what to do with the
 * registered map.
 */
package cmo.BirthofTheProphet123;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into an AudioCacheMap and registers it with the
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		// This is set on destroy, but it is only checked once the read has finished, so a read
		// already in progress completes and is then not registered.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("cmo.BirthofTheProphet123.extra.FILENAME");
		// ERROR remains the outcome for a null or empty file name, and for any read or parse
		// failure other than a missing file.
		String action = "cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.ERROR";
		if (filename != null && filename.length() > 0) {
			// The map is built with no delete callback.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try {
				map.read(getFileStreamPath(filename));
				if (cancelled)
					action = "cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.CANCELLED";
				else {
					AudioCacheService.registerCache(filename, map);
					action = "cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.LOADED";
				}
			}
			catch (FileNotFoundException e) {
				action = "cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", filename);
		broadcast.putExtra("cmo.BirthofTheProphet123.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("cmo.BirthofTheProphet123.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
