/*
 * A mutable record with public fields that AudioCacheMap reads, sets and serializes. A new item
 * starts READY, unavailable, at zero progress, with empty but non-null paths.
 */
package cmo.BirthofTheProphet123;

/**
 * One track of the audio cache: its download status, whether its downloaded
 * file is available, and where the file and its temp file are.
 */
public class CacheItem {

	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public CacheStatus status = CacheStatus.READY;
	public boolean available;
	public String filePath = "";
	public String tempPath = "";
	public int progress;

	/** @return a new READY item with empty paths. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
