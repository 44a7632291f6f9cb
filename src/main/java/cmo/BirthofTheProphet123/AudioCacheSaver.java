/*
 * Each request is handled on the worker thread. The service first moves itself to the foreground
 * with the shared saving notification. It then looks up the map registered in AudioCacheService
 * under the intent's file name and writes it to that name among the app's private files. Each
 * request ends in one local broadcast carrying the file name, with action SAVED, CANCELLED or
 * ERROR; ERROR covers both an unregistered name and a failed write. AudioCacheUpdater shows the
 * same notification under the same id.
 */
package cmo.BirthofTheProphet123;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification shown while a cache file is written. */
	static Notification savingNotification(Context context) {
		// The notification is ongoing, so the user cannot swipe it away while the service is in
		// the foreground.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.saving_audio_cache))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.build();
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		// This is called before any work, so the service is in the foreground for the whole write.
		startForeground(R.id.audio_cache_save_notification, savingNotification(this));
		String filename = intent.getStringExtra("cmo.BirthofTheProphet123.extra.FILENAME");
		String action = "cmo.BirthofTheProphet123.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try {
				// Cancellation is checked once, before writing; a write that has started runs to
				// the end.
				if (cancelled)
					action = "cmo.BirthofTheProphet123.AudioCacheSaver.broadcast.CANCELLED";
				else {
					map.write(getFileStreamPath(filename));
					action = "cmo.BirthofTheProphet123.AudioCacheSaver.broadcast.SAVED";
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
