/*
 * Declares what a client may call on the audio cache: lookups keyed by track key, status, progress
 * and availability setters, switching or merging cache files, and starting, cancelling or deleting
 * downloads. AudioCacheMap calls StatusListener from setStatus, and only when an item's status
 * actually changes.
 */
package cmo.BirthofTheProphet123;

import android.app.PendingIntent;

import cmo.BirthofTheProphet123.CacheItem.CacheStatus;

/** What a bound client may ask of the audio cache. */
public interface AudioCacheController {

	/** Told of each change of an item's status. */
	interface StatusListener {
		void onStatusChanged(String key, CacheStatus status);
	}

	CacheItem getItem(String from);
	boolean isLoaded(String from);
	boolean isDownloaded(String from);
	String getFilePath(String from);
	String getTempPath(String from);
	void switchFile(String fileName);
	void loadAndMerge(String fileName);
	String getCacheDirectory();
	void setAvailable(String key, boolean available);
	void setStatus(String key, CacheStatus status);
	void setProgress(String key, int progress);
	void setProgress(String key, int progress, CacheStatus status);
	boolean download(String key, boolean overwrite, boolean autoplay,
		PendingIntent autoplayIntent);
	boolean downloadFile(String key);
	void cancelDownload(String key);
	boolean deleteFile(String key);
}
