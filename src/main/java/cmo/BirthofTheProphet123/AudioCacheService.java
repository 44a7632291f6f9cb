/*
 * Keeps the in-memory audio cache map for the current cache file, serves it to bound clients
 * through a ServiceBinder and to callers through start-command actions, and drives the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by starting
 * them with intents and listening for their local broadcasts. A download goes through download(),
 * which puts the service in the foreground, counts it in activeDownloads and records its key in
 * pendingDownloads; the downloader's broadcasts then update the item status and are re-broadcast
 * to the app. When the count returns to zero the cache is saved if dirty and the foreground
 * notification is removed. Cache files are tracked by name in currentFile, loadingFile, savingFile
 * and pendingFile, maps are shared by name in a static registry, and dirtiness is lastChangeTime
 * compared with lastSaveTime.
 */
package cmo.BirthofTheProphet123;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cmo.BirthofTheProphet123.CacheItem.CacheStatus;

/**
 * Audio cache management service; loads, saves, updates and returns data
 * in the audio cache via a Binder interface.
 */
public class AudioCacheService extends Service
	implements AudioCacheController {

	/**
	 * Capacity handed to each new AudioCacheMap, in megabytes.
	 */
	static int defaultCacheSize() {
		// Used by the cache field initializer, by onCreate and by setCurrentFile whenever a fresh
		// map is made.
		return 1024;
	}

	/** FileDownloader broadcast receiver implementation. */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrent is true only when the broadcast names the cache file now in use; events
			// for another file are still applied when the current map happens to hold the same
			// key.
			boolean isCurrent = false;
			String cacheFile = intent.getStringExtra(
				"cmo.BirthofTheProphet123.extra.AUDIO_CACHE_FILENAME");
			if (cacheFile != null && cacheFile.equals(currentFile))
				isCurrent = true;
			// This is a separate if, not part of the else-if chain below, but the actions differ
			// so at most one branch runs per broadcast.
			if ("cmo.BirthofTheProphet123.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || cache.isLoaded(from)) {
						String to = intent.getStringExtra(
							"cmo.BirthofTheProphet123.extra.TO_PATH");
						cache.setStatus(from, CacheStatus.DOWNLOADING);
						// The pending set makes later DOWNLOADED, CANCELLED and ERROR broadcasts
						// count against activeDownloads even when they name another cache file; a
						// repeated DOWNLOADING for the same key adds it only once.
						addPendingDownload(from);
						// Re-sent as this service's own DOWNLOADING action, carrying the same
						// source key and target path.
						Intent broad = new Intent();
						broad.setAction(
							"cmo.BirthofTheProphet123.AudioCache.broadcast.DOWNLOADING");
						broad.addCategory(Intent.CATEGORY_DEFAULT);
						broad.putExtra("cmo.BirthofTheProphet123.extra.FROM_URI", from);
						broad.putExtra("cmo.BirthofTheProphet123.extra.TO_PATH", to);
						broadcastManager.sendBroadcast(broad);
					}
				}
			}
			if ("cmo.BirthofTheProphet123.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// associate downloaded file with audio file url
				String from = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					// Only downloads counted by download() (current file) or recorded as pending
					// lower the counter, so a broadcast for a key merely present in this map
					// leaves it untouched.
					boolean decrement = false;
					if (isCurrent || cache.isLoaded(from)) {
						String to = intent.getStringExtra(
							"cmo.BirthofTheProphet123.extra.TO_PATH");
						// Availability is set before the status so a listener reacting to
						// DOWNLOADED already sees the file as available.
						cache.setAvailable(from, true);
						cache.setStatus(from, CacheStatus.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra(
							"cmo.BirthofTheProphet123.extra.AUTOPLAY", false);
						// A cancelled PendingIntent is ignored; the download still counts as
						// finished.
						if (autoPlay) {
							PendingIntent openPlayer = intent.getParcelableExtra(
								"cmo.BirthofTheProphet123.extra.AUTOPLAY_INTENT");
							if (openPlayer != null) {
								try {
									openPlayer.send();
								}
								catch (PendingIntent.CanceledException e) {}
							}
						}
						if (isCurrent)
							decrement = true;
						else if (isPending(from))
							decrement = true;
						// Unlike the cancel and error branches, the key is removed here whether or
						// not the counter is decremented; the set goes back to null when empty,
						// which isPending treats as no pending keys.
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(from, to);
						// The counter is clamped at zero; when the last download ends the map is
						// saved only if changed and the foreground notification is removed with
						// it.
						if (decrement) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// update info for other caches, if needed
					if (!isCurrent) {
						String to = intent.getStringExtra(
							"cmo.BirthofTheProphet123.extra.TO_PATH");
						if (cacheFile != null && cacheFile.length() > 0 &&
								from != null && from.length() > 0 &&
								to != null && to.length() > 0) {
							Intent updateIntent = new Intent(
								"cmo.BirthofTheProphet123.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(),
								AudioCacheUpdater.class);
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra(
								"cmo.BirthofTheProphet123.extra.AUDIO_CACHE_FILENAME",
								cacheFile);
							updateIntent.putExtra("cmo.BirthofTheProphet123.extra.KEY", from);
							updateIntent.putExtra("cmo.BirthofTheProphet123.extra.PATH", to);
							ContextCompat.startForegroundService(
								AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("cmo.BirthofTheProphet123.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || cache.isLoaded(from)) {
						long progress = intent.getLongExtra(
							"cmo.BirthofTheProphet123.extra.PROGRESS_BYTES", 0);
						long size = intent.getLongExtra(
							"cmo.BirthofTheProphet123.extra.TOTAL_BYTES", 0);
						String to = intent.getStringExtra(
							"cmo.BirthofTheProphet123.extra.TO_PATH");
						// The notification text is the last path segment: "/a/b/song.mp3" gives
						// "song.mp3", "C:\x\tune.mp3" (no '/') gives "tune.mp3", and "song" gives
						// "song"; a null path gives an empty text.
						String fileName = "";
						if (to != null) {
							int pos = to.lastIndexOf('/');
							if (pos < 0)
								pos = to.lastIndexOf('\\');
							if (pos >= 0)
								fileName = to.substring(pos + 1);
							else
								fileName = to;
						}
						// The builder is shared, and the notification id is the one passed to
						// startForeground, so each update replaces the foreground notification
						// rather than adding a new one.
						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)size, (int)progress, false)
							.build();
						notificationManager.notify(
							R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("cmo.BirthofTheProphet123.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || cache.isLoaded(from)) {
						cache.setStatus(from, CacheStatus.CANCELLED);
						boolean decrement = false;
						if (isCurrent)
							decrement = true;
						else if (isPending(from))
							decrement = true;
						if (decrement) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("cmo.BirthofTheProphet123.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || cache.isLoaded(from)) {
						cache.setStatus(from, CacheStatus.ERROR);
						String error = intent.getStringExtra(
							"cmo.BirthofTheProphet123.extra.ERROR_MESSAGE");
						// A non-empty message goes out in the ERROR_MESSAGE extra, with the key in
						// FILE; otherwise an ERROR with an empty FILE is sent.
						if (error != null && error.length() > 0)
							broadcastErrorMessage(from, error);
						else
							broadcastError();
						boolean decrement = false;
						if (isCurrent)
							decrement = true;
						else if (isPending(from))
							decrement = true;
						if (decrement) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/** AudioCacheSaver broadcast receiver implementation. */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cmo.BirthofTheProphet123.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Only a successful save moves lastSaveTime, so after CANCELLED or ERROR the
					// cache stays dirty and saveIfChanged will try again.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction(
						"cmo.BirthofTheProphet123.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					// Clearing savingFile lets startSaver accept the same name again; then a load
					// queued in pendingFile, if any, is started now that the save is over.
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("cmo.BirthofTheProphet123.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Same clean-up as SAVED but reported as a cancellation, without updating
				// lastSaveTime.
				String filename = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("cmo.BirthofTheProphet123.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/** AudioCacheLoader broadcast receiver implementation. */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = false;
			String action = intent.getAction();
			// A merge load takes the map registered under the loaded name, merges the in-memory
			// map into it, makes it the current map under currentFile, deletes the source file in
			// the background, flags it as not found and drops its registry entry; with no
			// registered map nothing changes and no LOADED is sent.
			if ("cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra(
							"cmo.BirthofTheProphet123.extra.MERGE_AND_DELETE", false)) {
						if (filename != null && filename.length() > 0 &&
								!filename.equals(currentFile)) {
							AudioCacheMap cacheCopy = getCache(filename);
							if (cacheCopy != null) {
								// Callbacks are reattached so deletions and status changes in the
								// adopted map report through this service.
								cacheCopy.deleteCallback = deleteCallback;
								cacheCopy.listener = cacheListener;
								if (cacheCopy != cache) {
									if (cache != null)
										cacheCopy.merge(cache);
								}
								cache = cacheCopy;
								registerCache(currentFile, cache);
								File file = getFileStreamPath(filename);
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(
										new FileDeleteTask.DeleteListener() {
										@Override
										public void onDeleteResult(boolean result) {}
									});
									deleteTask.execute(file.getAbsolutePath());
								}
								// The flag makes loadAndMerge skip this file from now on, since
								// its contents now live in the current cache.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (cacheMaps != null)
										cacheMaps.remove(filename);
								}
								success = true;
							}
						}
						if (success) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					// switch the file after an existing file has been loaded
					else if (filename.equals(currentFile)) {
						setCurrentFile(filename, true);
						if (filename.equals(pendingFile))
							pendingFile = "";
						lastChangeTime = System.currentTimeMillis();
						// notify listeners when loading completes successfully
						broadcastLoaded(filename);
						loadingFile = "";
					}
					else if (filename.equals(loadingFile))
						loadingFile = "";
				}
			}
			else if ("cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FILENAME");
				// A missing merge source is flagged so it is not requested again; a missing plain
				// load is reported as an error.
				if (intent.getBooleanExtra(
						"cmo.BirthofTheProphet123.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(
					"cmo.BirthofTheProphet123.extra.FILENAME");
				// Errors from merge loads are dropped silently; only the file in loadingFile
				// produces an ERROR broadcast.
				if (!intent.getBooleanExtra(
						"cmo.BirthofTheProphet123.extra.MERGE_AND_DELETE", false) &&
						filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/** AudioCacheUpdater broadcast receiver implementation. */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cmo.BirthofTheProphet123.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String id = intent.getStringExtra("cmo.BirthofTheProphet123.extra.KEY");
				if (id != null && id.length() > 0) {
					String path = intent.getStringExtra(
						"cmo.BirthofTheProphet123.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra(
						"cmo.BirthofTheProphet123.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent openPlayer =
							intent.getParcelableExtra(
								"cmo.BirthofTheProphet123.extra.AUTOPLAY_INTENT");
						if (openPlayer != null) {
							try {openPlayer.send();} catch(PendingIntent.CanceledException e) {}
						}
					}
					// A key downloaded for another cache file stays pending when the current map
					// does not hold it, so the counter is lowered here once the updater has saved
					// it; a non-pending key only gets the DOWNLOADED broadcast.
					if (isPending(id)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(id);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(id, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(id, path);
					}
				}
			}
			else if ("cmo.BirthofTheProphet123.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String id = intent.getStringExtra("cmo.BirthofTheProphet123.extra.KEY");
				if (id != null && id.length() > 0) {
					if (isPending(id)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(id);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("cmo.BirthofTheProphet123.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String id = intent.getStringExtra("cmo.BirthofTheProphet123.extra.KEY");
				if (id != null && id.length() > 0) {
					if (isPending(id)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(id);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Static, so maps registered by name are shared by every instance of the service; created
	 * lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null or empty file name is ignored; a null map removes the entry for that name instead of
	 * storing null.
	 */
	public static void registerCache(String file, AudioCacheMap map) {
		if (file != null && file.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (map != null)
				cacheMaps.put(file, map);
			else
				cacheMaps.remove(file);
		}
	}
	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String file) {
		if (file != null && file.length() > 0 && cacheMaps != null)
			return cacheMaps.get(file);
		return null;
	}
	/**
	 * Writes a "notfound_" flag into the "AudioCacheService" preferences with apply(), which
	 * stores it in the background; loadAndMerge reads it, and no code here clears it.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Local broadcasts only reach receivers in the same process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Given to every map this service uses, so deletions done by a map surface as DELETED or as
	 * ERROR with a localized message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback =
	new AudioCacheMap.DeleteCallback() {
	@Override
	public void onDeleteResult(String key, String path, boolean success) {
		if (success)
			broadcastDeleted(key, path);
		else {
			String message = getString(
				R.string.unable_to_delete_file, path);
			broadcastErrorMessage(key, message);
		}
	}
	};
	/**
	 * Created at construction, before onCreate; onCreate replaces it only when it is null or the
	 * EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(),
		deleteCallback);

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheController.StatusListener statusListener;

	/**
	 * An empty name means no cache file has been chosen yet; switchFile treats that case by
	 * adopting the in-memory map.
	 */
	private String currentFile = "";
	/**
	 * savingFile and loadingFile hold the name of the save or load in progress, or "" when idle,
	 * and block a second request for the same name.
	 */
	private String savingFile;
	private String loadingFile;
	private String pendingFile = "";

	/**
	 * A change time later than the save time makes isDirty true; both start at zero, so a new
	 * service is clean until a status change.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Null whenever no key is pending; every removal resets it to null once empty.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads started by download(); each completion, cancel or error for a counted
	 * key lowers it, clamped at zero.
	 */
	private int activeDownloads;

	/** Audio Cache manager client service Binder.  */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager =
			(NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "audio_cache" must match the one used by getNotificationBuilder; it is
		// created only on Android O and later, with low importance and no badge, lights, vibration
		// or lock-screen display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel audioChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				importance);
			audioChannel.setLockscreenVisibility(
				Notification.VISIBILITY_SECRET);
			audioChannel.setShowBadge(false);
			audioChannel.enableLights(false);
			audioChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioChannel);
		}

		// set up the default AudioCacheMap data store
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		// Attaching the listener makes every status change mark the cache dirty and be broadcast.
		cache.listener = cacheListener;

		// receives the download status broadcasts of the FileDownloader
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(
				"cmo.BirthofTheProphet123.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction(
				"cmo.BirthofTheProphet123.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction(
				"cmo.BirthofTheProphet123.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction(
				"cmo.BirthofTheProphet123.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction(
				"cmo.BirthofTheProphet123.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver,
				downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
				"cmo.BirthofTheProphet123.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction(
				"cmo.BirthofTheProphet123.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction(
				"cmo.BirthofTheProphet123.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver,
				saverFilter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
				"cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction(
				"cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction(
				"cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction(
				"cmo.BirthofTheProphet123.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver,
				loaderFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter(
				"cmo.BirthofTheProphet123.AudioCacheUpdater.broadcast.SAVED");
			updateIntentFilter.addAction(
				"cmo.BirthofTheProphet123.AudioCacheUpdater.broadcast.CANCELLED");
			updateIntentFilter.addAction(
				"cmo.BirthofTheProphet123.AudioCacheUpdater.broadcast.ERROR");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver,
				updateIntentFilter);
		}
	}

	/**
	 * Receivers are removed first so no late broadcast reaches a service that is shutting down.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save runs through startSaver, so it only happens when a current file name is set and
		// the cache changed since the last save.
		saveIfChanged();
		// The map may still be held in the static registry, so its callbacks are detached from
		// this service; with cache null the controller methods return their defaults.
		if (cache != null) {
			cache.listener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("cmo.BirthofTheProphet123.AudioCache.action.START")) {
			// nothing to do at start
		}
		// command to save the cache from memory to disk
		else if (action.equals("cmo.BirthofTheProphet123.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra(
				"cmo.BirthofTheProphet123.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			if (!intent.getBooleanExtra(
					"cmo.BirthofTheProphet123.extra.ONLY_IF_CHANGED", false) ||
					isDirty())
				saveCache(filename);
		}
		// command to switch playlists or load a playlist
		else if (action.equals("cmo.BirthofTheProphet123.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra(
				"cmo.BirthofTheProphet123.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			startLoader(filename);
		}
		else if (action.equals("cmo.BirthofTheProphet123.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else if (action.equals("cmo.BirthofTheProphet123.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra(
				"cmo.BirthofTheProphet123.extra.FROM_URI");
			boolean forceDownload = intent.getBooleanExtra(
				"cmo.BirthofTheProphet123.extra.OVERWRITE", false);
			boolean openPlayer = intent.getBooleanExtra(
				"cmo.BirthofTheProphet123.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
				intent.getParcelableExtra(
					"cmo.BirthofTheProphet123.extra.AUTOPLAY_INTENT");
			download(key, forceDownload, openPlayer, autoplayIntent);
		}
		else if (action.equals("cmo.BirthofTheProphet123.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra(
				"cmo.BirthofTheProphet123.extra.FROM_URI");
			deleteFile(key);
		}
		// do not recreate the service after it has been killed
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;    // use the onRebind method
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// onTaskRemoved is called if user exits the app via recents list
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/** AudioCacheController interface */

	public CacheItem getItem(String from) {
		if (cache != null)
			return cache.getItem(from);
		else
			return CacheItem.empty();
	}
	public boolean isLoaded(String from) {
		if (cache != null)
			return cache.isLoaded(from);
		else
			return false;
	}
	public boolean isDownloaded(String from) {
		if (cache != null)
			return cache.isDownloaded(from);
		else
			return false;
	}
	public String getFilePath(String from) {
		if (cache != null)
			return cache.getFilePath(from);
		else
			return "";
	}
	public String getTempPath(String from) {
		if (cache != null)
			return cache.getTempPath(from);
		else
			return "";
	}

	/** Saves the cache, via Audio Cache Saver Service. */
	private void saveCache(String fileName) {
		startSaver(fileName, cache);
	}

	/** Loads (or switches to) a map with file info for the cache. */
	public void switchFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFile))
					return;
				if (currentFile == null ||
						currentFile.length() <= 0) {
					setCurrentFile(fileName, true);
					return;
				}
				registerCache(currentFile, cache);
				saveCache(currentFile);
			}
			setCurrentFile(fileName, false);
		}
	}

	/** Merges a file only if it exists, and then deletes the file. */
	public void loadAndMerge(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			SharedPreferences sharedPrefs = getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null)
				notFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
			if (!notFound) {
				if (!fileName.equals(currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", fileName);
					intent.putExtra("cmo.BirthofTheProphet123.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * @return the internal cache directory for caching.
	 */
	public String getCacheDirectory() {
		if (cache != null)
			return cache.getDirectory();
		return "";
	}

	/**
	 * Setters change the current map only and are dropped when it is null.
	 */
	public void setAvailable(String key, boolean available) {
		if (cache != null)
			cache.setAvailable(key, available);
	}

	public void setStatus(String key, CacheStatus status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	public void setProgress(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	public void setProgress(String key, int progress, CacheStatus status) {
		if (cache != null)
			cache.setProgress(key, progress, status);
	}

	/**
	 * Gets a track from the internet and saves it in the audio cache.
	 *
	 * @param key the url of the track.
	 * @return true if the download was started, is pending or the file is
	 *  already in the cache.
	 */
	@SuppressLint("NewApi")
	public boolean download(String key, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {
		if (isPending(key))
			return true;
		if (cache != null) {
			if (key != null && key.length() > 0) {
				if (!overwrite && cache.isDownloaded(key)) {
					// if the file exists, then should be ready to listen
					String path = cache.getFilePath(key);
					File file = new File(path);
					if (file.exists()) {
						cache.setStatus(key, CacheStatus.READY);
						broadcastAlreadyInCache(key, path);
						return true;
					}
				}
				if (NetworkUtils.isAvailable()) {
					// the notification is removed when all downloads stop
					Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
					// The counter is raised and the foreground notification shown before the
					// downloader starts, so the service stays foreground until that download's end
					// broadcast lowers the counter.
					startForegroundNotification(notification);
					cache.setStatus(key, CacheStatus.QUEUED);
					File dir = new File(cache.getDirectory());
					dir.mkdirs();
					// A temporary path is stored in the map, while the downloader is given the
					// final file path as TO_PATH.
					String path = cache.createTempPath(key);
					cache.setTempPath(key, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("cmo.BirthofTheProphet123.extra.FROM_URI", key);
					intent.putExtra("cmo.BirthofTheProphet123.extra.TO_PATH",
						cache.getFilePath(key));
					intent.putExtra("cmo.BirthofTheProphet123.extra.ACCEPT_HEADER",
						"audio/*");
					intent.putExtra("cmo.BirthofTheProphet123.extra.AUTOPLAY", autoplay);
					// The current file name travels with the request so the downloader's
					// broadcasts can be matched to this cache (isCurrent) or routed to the updater
					// for another file.
					intent.putExtra("cmo.BirthofTheProphet123.extra.AUDIO_CACHE_FILENAME",
						currentFile);
					intent.putExtra("cmo.BirthofTheProphet123.extra.TIMESTAMP",
						System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("cmo.BirthofTheProphet123.extra.AUTOPLAY_INTENT",
							autoplayIntent);
					intent.putExtra("cmo.BirthofTheProphet123.extra.OVERWRITE", overwrite);
					// HTML responses are listed as unacceptable for the downloader.
					ArrayList<String> mimeTypes = new ArrayList<>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra(
						"cmo.BirthofTheProphet123.extra.UNACCEPTABLE_MIME_TYPES",
						mimeTypes);
					startService(intent);
					addPendingDownload(key);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gets a track from the internet and saves it in the audio cache.
	 *
	 * @param key the URI of the track.
	 * @return true if the download was started.
	 */
	public boolean downloadFile(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Cancels a track download from the network.
	 *
	 * @param key the key of the track to cancel.
	 */
	public void cancelDownload(String key) {
		if (cache != null) {
			if (key != null && key.length() > 0) {
				CacheStatus status = cache.getStatus(key);
				if (status == CacheStatus.QUEUED ||
						status == CacheStatus.DOWNLOADING) {
					Intent cancelIntent = new Intent(
							"cmo.BirthofTheProphet123.FileDownloader.action.CANCEL",
							null,
							getApplicationContext(),
							FileDownloader.class);
					cancelIntent.putExtra("cmo.BirthofTheProphet123.extra.FROM_URI", key);
					cancelIntent.putExtra("cmo.BirthofTheProphet123.extra.TIMESTAMP",
							System.currentTimeMillis());
					cancelIntent.putExtra(
						"cmo.BirthofTheProphet123.extra.AUDIO_CACHE_FILENAME",
						currentFile);
					startService(cancelIntent);
				}
			}
		}
	}

	/**
	 * Deletes the downloaded file of the track.
	 *
	 * @param key the key of the track.
	 * @return true if the track was downloaded and its deletion was handled.
	 */
	public boolean deleteFile(String key) {
		if (cache != null) {
			if (key != null && key.length() > 0) {
				if (cache.isDownloaded(key)) {
					String path = cache.getFilePath(key);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							FileDeleteTask deleteTask = new FileDeleteTask(
									new FileDeleteTask.DeleteListener() {
										@Override
										public void onDeleteResult(boolean deleted) {
											// The callback uses the cache field as it is when the
											// deletion finishes.
											if (deleted) {
												cache.setAvailable(key, false);
												cache.setStatus(key, CacheStatus.READY);
												broadcastDeleted(key, path);
											} else {
												String message = getString(
														R.string.unable_to_delete_file, path);
												broadcastErrorMessage(key, message);
											}
										}
							});
							deleteTask.execute(path);
						}
						else {
							cache.setAvailable(key, false);
							cache.setStatus(key, CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/** Private helper methods */

	private AudioCacheController.StatusListener cacheListener =
	new AudioCacheController.StatusListener() {
	@Override
	public void onStatusChanged(String key, CacheStatus status) {
		lastChangeTime = System.currentTimeMillis();
		Intent broad = new Intent();
		broad.setAction("cmo.BirthofTheProphet123.AudioCache.broadcast.STATUS_CHANGE");
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		broad.putExtra("cmo.BirthofTheProphet123.extra.STATUS", status.name());
		broad.putExtra("cmo.BirthofTheProphet123.extra.FILE", key);
		broadcastManager.sendBroadcast(broad);
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}
	};

	/** Gets a notification for showing progress of a download. */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * With no registered map, the map in memory (with usePreviousCache) or an empty one is
	 * registered at once and filled by the loader. Otherwise the registered map is reused, and
	 * the old cache is merged into it only when usePreviousCache is set.
	 */
	private void setCurrentFile(String file, boolean usePreviousCache) {
		AudioCacheMap map = getCache(file);
		// registers a cache and loads it if none is registered
		if (map == null) {
			if (!usePreviousCache || cache == null)
				cache = new AudioCacheMap(
					defaultCacheSize(), deleteCallback);
			cache.listener = cacheListener;
			registerCache(file, cache);
			startLoader(file);
		}
		else {
			map.deleteCallback = deleteCallback;
			map.listener = cacheListener;
			if (usePreviousCache && cache != null && map != cache)
				map.merge(cache);
			cache = map;
		}
		currentFile = file;
	}

	/**
	 * A second request for the name already being saved is ignored; a different name replaces
	 * savingFile, so the saver's result for the earlier name is then ignored.
	 */
	private void startSaver(String file, AudioCacheMap map) {
		if (file != null && file.length() > 0 && map != null &&
				!file.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(file, map);
			intent.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", file);
			savingFile = file;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * An empty name or the name already being loaded is ignored; a load for the queued pendingFile
	 * clears that queue.
	 */
	private void startLoader(String file) {
		if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", file);
			loadingFile = file;
			startService(intent);
			if (file.equals(pendingFile))
				pendingFile = "";
		}
	}

	/**
	 * Creates an intent to broadcast an item is already in the cache.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent broad = new Intent();
		broad.setAction("cmo.BirthofTheProphet123.AudioCache.broadcast.ALREADY_IN_CACHE");
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		broad.putExtra("cmo.BirthofTheProphet123.extra.FROM_URI", key);
		broad.putExtra("cmo.BirthofTheProphet123.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broad);
	}

	/**
	 * Creates an intent to broadcast an item has been downloaded.
	 */
	private void broadcastDownloaded(String key, String path) {
		Intent broad = new Intent();
		broad.setAction("cmo.BirthofTheProphet123.AudioCache.broadcast.DOWNLOADED");
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		broad.putExtra("cmo.BirthofTheProphet123.extra.FROM_URI", key);
		broad.putExtra("cmo.BirthofTheProphet123.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broad);
	}

	/**
	 * Creates an intent to broadcast a cache file has been loaded.
	 */
	private void broadcastLoaded(String filename) {
		Intent broad = new Intent();
		broad.setAction("cmo.BirthofTheProphet123.AudioCache.broadcast.LOADED");
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		broad.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broad);
	}

	/**
	 * Creates an intent to broadcast a download has been deleted.
	 */
	private void broadcastDeleted(String key, String path) {
		Intent broad = new Intent();
		broad.setAction("cmo.BirthofTheProphet123.AudioCache.broadcast.DELETED");
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		broad.putExtra("cmo.BirthofTheProphet123.extra.FROM_URI", key);
		broad.putExtra("cmo.BirthofTheProphet123.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broad);
	}

	/**
	 * Creates an intent to broadcast a cache load or save has been cancelled.
	 */
	private void broadcastCancelled(String filename) {
		Intent broad = new Intent();
		broad.setAction("cmo.BirthofTheProphet123.AudioCache.broadcast.CANCELLED");
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		broad.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broad);
	}

	/**
	 * Creates an intent to broadcast an error without a message.
	 */
	private void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("cmo.BirthofTheProphet123.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cmo.BirthofTheProphet123.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Creates an intent to broadcast an error with a message.
	 *
	 * @param keyOrFile the file related to the error.
	 * @param message the error description.
	 */
	private void broadcastErrorMessage(String keyOrFile, String message) {
		Intent intent = new Intent();
		intent.setAction("cmo.BirthofTheProphet123.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cmo.BirthofTheProphet123.extra.ERROR_MESSAGE", message);
		intent.putExtra("cmo.BirthofTheProphet123.extra.FILE", keyOrFile);
		broadcastManager.sendBroadcast(intent);
	}

	/** Detects a change in the state of the cache items map. */
	private boolean isDirty() {
		// Example: a change at 5000 ms after a save at 4000 ms is dirty; a SAVED at 6000 ms makes
		// it clean again.
		return lastChangeTime > lastSaveTime;
	}

	/** Starts the foreground service until all downloads complete. */
	private void startForegroundNotification(Notification notification) {
		// Every call raises the counter, so each download() that reaches here needs one matching
		// end broadcast to lower it.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private boolean isPending(String key) {
		// A null key or a null set counts as not pending.
		return pendingDownloads != null && key != null &&
				pendingDownloads.contains(key);
	}

	private void addPendingDownload(String key) {
		// ArraySet ignores duplicates, so a key added by both download() and a DOWNLOADING
		// broadcast is stored once.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	private void saveIfChanged() {
		if (isDirty()) {
			// Saves under the current file name, so nothing happens while no file has been chosen.
			startSaver(currentFile, cache);
		}
	}

}
