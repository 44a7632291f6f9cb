/*
 * Checks cache persistence through the services. It covers saving a cache to a named file and
 * loading it into a new service, repeated and failing loads, loading with merge, and a download
 * result aimed at another cache file. Each command is a service intent that starts a helper
 * IntentService, which runStarted then runs on the test thread.
 */
package cmo.BirthofTheProphet123;

import static cmo.BirthofTheProphet123.AndroidHost.app;
import static cmo.BirthofTheProphet123.AndroidHost.last;
import static cmo.BirthofTheProphet123.AndroidHost.record;
import static cmo.BirthofTheProphet123.AndroidHost.runStarted;
import static cmo.BirthofTheProphet123.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

import cmo.BirthofTheProphet123.CacheItem.CacheStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends AndroidHost {

	@Test
	public void savedCacheLoadsBackInAFreshService() throws Exception {
		List<Intent> received = record("cmo.BirthofTheProphet123.AudioCache.broadcast.SAVED",
			"cmo.BirthofTheProphet123.AudioCache.broadcast.LOADED");
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheController cache = bind(first);
		// one.mp3 ends up downloaded and two.mp3 only queued, so the reload can be checked for
		// both kinds.
		cache.setAvailable("http://127.0.0.1/one.mp3", true);
		cache.setStatus("http://127.0.0.1/one.mp3", CacheStatus.DOWNLOADED);
		cache.setStatus("http://127.0.0.1/two.mp3", CacheStatus.QUEUED);
		// Kept so the test can check that the reloaded cache gives the same local path.
		String path = cache.getFilePath("http://127.0.0.1/one.mp3");

		// The SAVE_CACHE command is expected to start AudioCacheSaver, which runStarted then runs
		// to produce the SAVED broadcast.
		first.withIntent(new Intent("cmo.BirthofTheProphet123.AudioCache.action.SAVE_CACHE")
			.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", "saved.cache")).startCommand(0, 1);
		runStarted(AudioCacheSaver.class);
		assertEquals("saved.cache", last(received, "cmo.BirthofTheProphet123.AudioCache.broadcast.SAVED")
			.getStringExtra("cmo.BirthofTheProphet123.extra.FILENAME"));
		first.destroy();
		AudioCacheService.registerCache("saved.cache", null);

		AudioCacheController fresh = bind(Robolectric.buildService(AudioCacheService.class).create());
		// three.mp3 is set before the switch, and the test expects it to keep ERROR after the
		// load. Loading thus adds to the fresh service's items rather than replacing them.
		fresh.setStatus("http://127.0.0.1/three.mp3", CacheStatus.ERROR);
		fresh.switchFile("saved.cache");
		runStarted(AudioCacheLoader.class);

		last(received, "cmo.BirthofTheProphet123.AudioCache.broadcast.LOADED");
		assertTrue(fresh.isDownloaded("http://127.0.0.1/one.mp3"));
		assertEquals(CacheStatus.DOWNLOADED, fresh.getItem("http://127.0.0.1/one.mp3").status);
		assertEquals(path, fresh.getFilePath("http://127.0.0.1/one.mp3"));
		assertEquals(CacheStatus.QUEUED, fresh.getItem("http://127.0.0.1/two.mp3").status);
		assertFalse(fresh.isDownloaded("http://127.0.0.1/two.mp3"));
		assertEquals(CacheStatus.ERROR, fresh.getItem("http://127.0.0.1/three.mp3").status);
	}

	@Test
	public void loadCommandsRunTheLoaderEachTimeAndTellOfAMissingFile() throws Exception {
		List<Intent> received = record("cmo.BirthofTheProphet123.AudioCache.broadcast.ERROR");
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
		// A valid cache file to load, written directly with AudioCacheMap.write.
		new AudioCacheMap(1, null).write(app().getFileStreamPath("other.cache"));
		// Loading the same file twice must start AudioCacheLoader both times; runStarted throws an
		// AssertionError if a command started none.
		for (int i = 0; i < 2; i++) {
			service.withIntent(new Intent("cmo.BirthofTheProphet123.AudioCache.action.LOAD_CACHE")
				.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", "other.cache")).startCommand(0, 1);
			runStarted(AudioCacheLoader.class);
		}
		service.withIntent(new Intent("cmo.BirthofTheProphet123.AudioCache.action.LOAD_CACHE")
			.putExtra("cmo.BirthofTheProphet123.extra.FILENAME", "missing.cache")).startCommand(0, 1);
		// The missing file is expected to end in an ERROR broadcast rather than an exception from
		// the loader.
		runStarted(AudioCacheLoader.class);

		last(received, "cmo.BirthofTheProphet123.AudioCache.broadcast.ERROR");
	}

	@Test
	public void loadAndMergeBringsTheItemsInAndDeletesTheFile() throws Exception {
		List<Intent> received = record("cmo.BirthofTheProphet123.AudioCache.broadcast.LOADED");
		AudioCacheMap other = new AudioCacheMap(1, null);
		other.setAvailable("http://127.0.0.1/merged.mp3", true);
		File file = app().getFileStreamPath("other.cache");
		// other.cache holds merged.mp3 as downloaded and is written before the controller exists.
		other.write(file);
		AudioCacheController cache = bind(Robolectric.buildService(AudioCacheService.class).create());
		cache.setStatus("http://127.0.0.1/kept.mp3", CacheStatus.ERROR);

		cache.loadAndMerge("other.cache");
		runStarted(AudioCacheLoader.class);
		// The test polls for the file to disappear instead of asserting at once. This gives a
		// deletion done on another thread time to finish.
		waitFor(() -> !file.exists());

		assertEquals("other.cache", last(received, "cmo.BirthofTheProphet123.AudioCache.broadcast.LOADED")
			.getStringExtra("cmo.BirthofTheProphet123.extra.FILENAME"));
		assertTrue(cache.isDownloaded("http://127.0.0.1/merged.mp3"));
		// kept.mp3 existed only in the service, so merging keeps items the file lacks.
		assertEquals(CacheStatus.ERROR, cache.getItem("http://127.0.0.1/kept.mp3").status);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsWrittenToThatFile() throws Exception {
		List<Intent> received = record("cmo.BirthofTheProphet123.AudioCache.broadcast.DOWNLOADED");
		Robolectric.buildService(AudioCacheService.class).create();
		// Sends the downloader's DOWNLOADED broadcast by hand, naming another.cache instead of the
		// service's current file.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(
			new Intent("cmo.BirthofTheProphet123.FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("cmo.BirthofTheProphet123.extra.AUDIO_CACHE_FILENAME", "another.cache")
				.putExtra("cmo.BirthofTheProphet123.extra.FROM_URI", "http://127.0.0.1/elsewhere.mp3")
				.putExtra("cmo.BirthofTheProphet123.extra.TO_PATH", "/music/elsewhere.mp3"));
		// The local broadcast is delivered only when the main looper runs. The service must
		// receive it before AudioCacheUpdater can be found among the started services.
		AndroidHost.idle();
		runStarted(AudioCacheUpdater.class);

		assertEquals("http://127.0.0.1/elsewhere.mp3", last(received,
			"cmo.BirthofTheProphet123.AudioCache.broadcast.DOWNLOADED")
			.getStringExtra("cmo.BirthofTheProphet123.extra.FROM_URI"));
		// Reads another.cache back from disk to check that the updater wrote the download into
		// that file.
		AudioCacheMap saved = new AudioCacheMap(1, null);
		saved.read(app().getFileStreamPath("another.cache"));
		assertTrue(saved.isDownloaded("http://127.0.0.1/elsewhere.mp3"));
		assertEquals(CacheStatus.DOWNLOADED, saved.getStatus("http://127.0.0.1/elsewhere.mp3"));
		assertEquals("/music/elsewhere.mp3", saved.getFilePath("http://127.0.0.1/elsewhere.mp3"));
	}
}
