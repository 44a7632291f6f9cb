/*
 * Handles only the SET_DOWNLOADED action. It takes the cache map for the named file: the
 * registered one if present, otherwise a fresh one read from disk when the file exists. It records
 * the key's downloaded path, marks the key available (which may evict older files), sets it
 * DOWNLOADED and writes the map back. The outcome goes out as one local broadcast with all of the
 * request's extras, under SAVED, CANCELLED or ERROR.
 */
package cmo.BirthofTheProphet123;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

import cmo.BirthofTheProphet123.CacheItem.CacheStatus;

/**
 * Marks a finished download in a cache file other than the current one.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"cmo.BirthofTheProphet123.AudioCacheUpdater.action.SET_DOWNLOADED"
				.equals(intent.getAction()))
			return;
		// This uses the saver's notification id, so both services update the same notification
		// instead of adding a second one.
		startForeground(R.id.audio_cache_save_notification,
			AudioCacheSaver.savingNotification(this));
		String filename = intent.getStringExtra(
			"cmo.BirthofTheProphet123.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("cmo.BirthofTheProphet123.extra.KEY");
		String path = intent.getStringExtra("cmo.BirthofTheProphet123.extra.PATH");
		String action = "cmo.BirthofTheProphet123.AudioCacheUpdater.broadcast.ERROR";
		try {
			File file = getFileStreamPath(filename);
			// A registered map is changed in place, so the update is visible in memory as well as
			// on disk; an unregistered one exists only for this write.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				// A missing file is not an error; the new map starts empty and ends up holding
				// just this key.
				if (file.exists())
					map.read(file);
			}
			// The path is set before availability, so makeRoom measures the new file at its real
			// location.
			map.setFilePath(key, path);
			map.setAvailable(key, true);
			map.setStatus(key, CacheStatus.DOWNLOADED);
			// Cancellation skips only the write; the map changes above have already been made.
			if (cancelled)
				action = "cmo.BirthofTheProphet123.AudioCacheUpdater.broadcast.CANCELLED";
			else {
				map.write(file);
				action = "cmo.BirthofTheProphet123.AudioCacheUpdater.broadcast.SAVED";
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as received
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
