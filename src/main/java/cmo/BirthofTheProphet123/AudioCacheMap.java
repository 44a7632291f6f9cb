/*
 * Holds one cache file's CacheItems, keyed by track key, and converts them to and from a JSON
 * object holding an items array. Setters create missing items on demand through item(), which
 * gives each new item a path built from the URL-encoded key inside an audio folder under the temp
 * directory. Marking an item available runs makeRoom. makeRoom evicts other downloaded files,
 * oldest modification time first, until the total fits; each evicted item is reset to READY and
 * listener and deleteCallback are told. All item access is synchronized on the map, so both
 * callbacks run while its lock is held.
 */
package cmo.BirthofTheProphet123;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import cmo.BirthofTheProphet123.CacheItem.CacheStatus;

/**
 * The items of one cache file, by key (the track's URL). Downloaded files
 * are kept within the capacity: the oldest ones are deleted to make room.
 */
public class AudioCacheMap {

	/** Told of each file deleted to make room. */
	public interface DeleteCallback {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * A shared instance with zero capacity and no callbacks.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * These are public and set without locking; either may be null and is checked before each
	 * call.
	 */
	public DeleteCallback deleteCallback;
	public AudioCacheController.StatusListener listener;

	private final long capacityBytes;
	/**
	 * Insertion order is also the order write() stores and read() restores.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int sizeInMB, DeleteCallback deleteCallback) {
		// The multiplication is done in long to avoid int overflow: 2048 MB gives 2,147,483,648
		// bytes, one more than Integer.MAX_VALUE.
		this.capacityBytes = sizeInMB * 1024L * 1024L;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean isLoaded(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets a fresh detached item, so callers never see null and the map does
		// not grow.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized boolean isDownloaded(String key) {
		return getItem(key).available;
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// An unknown key still gets the path it would be given, without an item being added.
		return item != null ? item.filePath : pathFor(key);
	}

	public synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	public synchronized void setStatus(String key, CacheStatus status) {
		// This is computed before item() creates the entry, so a new item counts as changed even
		// when the status equals its default READY.
		boolean changed = !items.containsKey(key) || items.get(key).status != status;
		item(key).status = status;
		if (changed && listener != null)
			listener.onStatusChanged(key, status);
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setProgress(String key, int progress, CacheStatus status) {
		// Progress is stored first, so a listener told of the status change sees the new progress.
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized void setAvailable(String key, boolean available) {
		item(key).available = available;
		// Only setting true triggers eviction; clearing availability never deletes files.
		if (available)
			makeRoom(key);
	}

	public synchronized void setTempPath(String key, String path) {
		item(key).tempPath = path;
	}

	public synchronized void setFilePath(String key, String path) {
		item(key).filePath = path;
	}

	/** @return the internal cache folder for audio files. */
	public String getDirectory() {
		// Reads java.io.tmpdir on every call, so the folder follows whatever that property holds
		// at the time.
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	public String createTempPath(String key) {
		// Built from getFilePath, so an unknown key gets its computed path followed by .tmp.
		return getFilePath(key) + ".tmp";
	}

	/** Adds the items of other that this map lacks; a downloaded item wins over one that is not. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// other is copied under its own lock, and that lock is released before this one is taken,
		// so two maps merging into each other never hold both locks at once.
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				CacheItem item = items.get(entry.getKey());
				// Existing entries win unless they are unavailable and the incoming one is
				// available. The CacheItem objects themselves are shared with other, not copied.
				if (item == null || (!item.available && entry.getValue().available))
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized void read(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			// The whole file is read into memory before parsing.
			for (int count; (count = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, count);
		}
		try {
			// Entries are added to the current map and replace others with the same key; the map
			// is not cleared first.
			JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for an unknown status name, and that is
				// rethrown as IOException just like JSON errors. Items parsed before the bad one
				// stay in the map.
				item.status = CacheStatus.valueOf(json.getString("status"));
				item.available = json.getBoolean("available");
				item.filePath = json.getString("filePath");
				item.tempPath = json.getString("tempPath");
				item.progress = json.getInt("progress");
				items.put(json.getString("key"), item);
			}
		}
		catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	public synchronized void write(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
					.put("key", entry.getKey())
					.put("status", item.status.name())
					.put("available", item.available)
					.put("filePath", item.filePath)
					.put("tempPath", item.tempPath)
					.put("progress", item.progress));
			}
			json.put("items", array);
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		// The file is truncated and rewritten in a single write of the UTF-8 bytes.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Callers already hold the map's lock. A new item starts READY, unavailable, with the key's
	 * computed file path.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.filePath = pathFor(key);
			items.put(key, item);
		}
		return item;
	}

	/** A file name made from the whole key, so that two keys never share it. */
	private String pathFor(String key) {
		try {
			// URL-encoding escapes slashes and other reserved characters, so the key becomes a
			// single file name inside the folder.
			return new File(getDirectory(), URLEncoder.encode(key, "UTF-8")).getPath();
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on Java platforms, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	/** Deletes the oldest downloaded files, other than key's, until all fit the capacity. */
	private void makeRoom(String key) {
		// Each pass rescans every item and removes at most one file, so n evictions cost n full
		// scans.
		while (true) {
			long total = 0;
			String oldest = null;
			long oldestTime = Long.MAX_VALUE;
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				File file = new File(entry.getValue().filePath);
				// Unavailable items and files that no longer exist add nothing to the total.
				if (!entry.getValue().available || !file.exists())
					continue;
				total += file.length();
				// key's own file counts toward the total but is never chosen for deletion.
				if (!entry.getKey().equals(key) && file.lastModified() < oldestTime) {
					oldest = entry.getKey();
					oldestTime = file.lastModified();
				}
			}
			// Example: capacity 10 MB, with files of 6, 5 and 4 MB where key's file is the 4 MB
			// one. The total is 15 MB, so the older of the other two is deleted; 9 or 10 MB then
			// fits and the loop ends. The loop also ends when only key's file is left, even if it
			// exceeds the capacity.
			if (total <= capacityBytes || oldest == null)
				return;
			CacheItem item = items.get(oldest);
			boolean deleted = new File(item.filePath).delete();
			// The item is marked unavailable whether or not the delete succeeded, so the next pass
			// skips it and cannot choose it again.
			item.available = false;
			// setStatus notifies the listener unless the item was already READY.
			setStatus(oldest, CacheStatus.READY);
			if (deleteCallback != null)
				deleteCallback.onDeleteResult(oldest, item.filePath, deleted);
		}
	}
}
