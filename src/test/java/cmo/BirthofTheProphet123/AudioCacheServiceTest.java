/*
 * Tests AudioCacheService through a bound AudioCacheController. It covers item state and status
 * broadcasts, merging two maps, deleting the oldest file when a cache goes over what it holds, and
 * the DELETE command. Each test starts with a newly created service and binder.
 */
package cmo.BirthofTheProphet123;

import static cmo.BirthofTheProphet123.AndroidHost.last;
import static cmo.BirthofTheProphet123.AndroidHost.record;
import static cmo.BirthofTheProphet123.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import cmo.BirthofTheProphet123.CacheItem.CacheStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AndroidHost {

	private ServiceController<AudioCacheService> service;
	private AudioCacheController controller;

	@Before
	public void startAndBind() {
		service = Robolectric.buildService(AudioCacheService.class).create();
		controller = bind(service);
	}

	/**
	 * setLength gives the file the requested size without writing its contents, so large files are
	 * quick to create; parent directories are made first.
	 */
	static File makeFile(String path, long size) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			file.setLength(size);
		}
		return new File(path);
	}

	@Test
	public void boundClientGetsTheMapsAnswersAndStatusBroadcasts() {
		List<Intent> received = record("cmo.BirthofTheProphet123.AudioCache.broadcast.STATUS_CHANGE");
		String key = "http://127.0.0.1/a/track.mp3";
		// One setProgress call creates the item, so isLoaded becomes true for that key alone.
		controller.setProgress(key, 40, CacheStatus.DOWNLOADING);
		// Delivers the STATUS_CHANGE broadcast, which waits for the main looper.
		AndroidHost.idle();

		assertTrue(controller.isLoaded(key));
		assertFalse(controller.isLoaded("http://127.0.0.1/other.mp3"));
		assertEquals(CacheStatus.DOWNLOADING, controller.getItem(key).status);
		assertEquals(40, controller.getItem(key).progress);
		assertFalse(controller.isDownloaded(key));
		String path = controller.getFilePath(key);
		// Paths must lie in the cache directory, keep the .mp3 extension, and differ for keys with
		// the same file name in different folders.
		assertEquals(controller.getCacheDirectory(), new File(path).getParent());
		assertTrue(path.endsWith(".mp3"));
		assertNotEquals(path, controller.getFilePath("http://127.0.0.1/b/track.mp3"));
		Intent change = last(received, "cmo.BirthofTheProphet123.AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("DOWNLOADING", change.getStringExtra("cmo.BirthofTheProphet123.extra.STATUS"));
		assertEquals(key, change.getStringExtra("cmo.BirthofTheProphet123.extra.FILE"));
	}

	@Test
	public void mergeAddsMissingItemsAndKeepsDownloadedOnes() {
		AudioCacheMap map = new AudioCacheMap(1, null);
		// Three cases: a is only READY here but downloaded in other; b is downloaded here but
		// ERROR in other; c exists only in other. The test expects a downloaded item to win either
		// way and c to be added.
		map.setStatus("a", CacheStatus.READY);
		map.setAvailable("b", true);
		AudioCacheMap other = new AudioCacheMap(1, null);
		other.setAvailable("a", true);
		other.setStatus("b", CacheStatus.ERROR);
		other.setStatus("c", CacheStatus.QUEUED);

		map.merge(other);

		assertTrue(map.isDownloaded("a"));
		assertTrue(map.isDownloaded("b"));
		assertEquals(CacheStatus.QUEUED, map.getStatus("c"));
	}

	@Test
	public void goingOverTheCapacityDeletesTheOldestFile() throws Exception {
		List<Intent> received = record("cmo.BirthofTheProphet123.AudioCache.broadcast.DELETED");
		AudioCacheService.registerCache("small.cache", new AudioCacheMap(1, null));
		controller.switchFile("small.cache");
		String first = "http://127.0.0.1/capacity/first.mp3";
		String second = "http://127.0.0.1/capacity/second.mp3";
		// Two files of 600 KB, 614400 bytes each, are made at the cache paths. The first is dated
		// a minute earlier, so it counts as the oldest.
		File firstFile = makeFile(controller.getFilePath(first), 600 * 1024);
		firstFile.setLastModified(System.currentTimeMillis() - 60000);
		File secondFile = makeFile(controller.getFilePath(second), 600 * 1024);

		controller.setAvailable(first, true);
		// One file alone stays, so deleting starts only once the second is added.
		assertTrue(firstFile.exists());
		controller.setAvailable(second, true);
		AndroidHost.idle();

		assertFalse(firstFile.exists());
		assertFalse(controller.isDownloaded(first));
		// The deleted item stays in the map, back to READY.
		assertEquals(CacheStatus.READY, controller.getItem(first).status);
		assertTrue(secondFile.exists());
		assertTrue(controller.isDownloaded(second));
		assertEquals(first, last(received, "cmo.BirthofTheProphet123.AudioCache.broadcast.DELETED")
			.getStringExtra("cmo.BirthofTheProphet123.extra.FROM_URI"));
		// Removes the kept file so it does not carry into other tests.
		secondFile.delete();
	}

	@Test
	public void deleteActionRemovesTheDownloadedFile() throws Exception {
		List<Intent> received = record("cmo.BirthofTheProphet123.AudioCache.broadcast.DELETED");
		String key = "http://127.0.0.1/delete/track.mp3";
		File file = makeFile(controller.getFilePath(key), 10);
		controller.setAvailable(key, true);

		// DELETE carries only the source URI; the service finds the local file itself.
		service.withIntent(new Intent("cmo.BirthofTheProphet123.AudioCache.action.DELETE")
			.putExtra("cmo.BirthofTheProphet123.extra.FROM_URI", key)).startCommand(0, 1);
		// The DELETED broadcast arrives later than startCommand, so the test polls for it.
		waitFor(() -> !received.isEmpty());

		assertFalse(file.exists());
		assertFalse(controller.isDownloaded(key));
		assertEquals(file.getPath(), received.get(0).getStringExtra("cmo.BirthofTheProphet123.extra.TO_PATH"));
	}
}
