/*
 * Runs FileDownloader against a local HTTP server. The cases are a fresh download, a repeat
 * answered from the cache, a forced redownload, an HTML reply that must fail, and a download
 * cancelled before it runs. The server counts requests, so each test can tell whether the network
 * was used.
 */
package cmo.BirthofTheProphet123;

import static cmo.BirthofTheProphet123.AndroidHost.handle;
import static cmo.BirthofTheProphet123.AndroidHost.last;
import static cmo.BirthofTheProphet123.AndroidHost.nextStarted;
import static cmo.BirthofTheProphet123.AndroidHost.record;
import static cmo.BirthofTheProphet123.AndroidHost.runStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cmo.BirthofTheProphet123.CacheItem.CacheStatus;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends AndroidHost {

	private HttpServer server;
	/**
	 * Counted on the server's threads, hence atomic.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Read by the server thread and replaced by the test, hence volatile.
	 */
	private volatile byte[] audio = new byte[100000];
	private ServiceController<AudioCacheService> service;
	private AudioCacheController cache;
	private List<Intent> received;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; url() reads back the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Paths ending in .html get a text/html page; all others get the current audio bytes
			// as audio/mpeg.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = html ? "<html></html>".getBytes() : audio;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// Sends a fixed Content-Length equal to the body size.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		service = Robolectric.buildService(AudioCacheService.class).create();
		cache = bind(service);
		received = record("cmo.BirthofTheProphet123.AudioCache.broadcast.DOWNLOADED",
			"cmo.BirthofTheProphet123.AudioCache.broadcast.ALREADY_IN_CACHE",
			"cmo.BirthofTheProphet123.AudioCache.broadcast.ERROR");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void download(String key, boolean overwrite) {
		service.withIntent(new Intent("cmo.BirthofTheProphet123.AudioCache.action.DOWNLOAD")
			.putExtra("cmo.BirthofTheProphet123.extra.FROM_URI", key)
			.putExtra("cmo.BirthofTheProphet123.extra.OVERWRITE", overwrite)).startCommand(0, 1);
	}

	@Test
	public void downloadsOnceAndAgainOnlyWhenForced() throws Exception {
		String key = url("track.mp3");
		// A fixed seed makes the bytes random-looking yet the same every run; the file must match
		// them exactly.
		new java.util.Random(1).nextBytes(audio);
		download(key, false);
		runStarted(FileDownloader.class);

		File file = new File(cache.getFilePath(key));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertEquals(CacheStatus.DOWNLOADED, cache.getItem(key).status);
		assertTrue(cache.isDownloaded(key));
		assertEquals(file.getPath(), last(received, "cmo.BirthofTheProphet123.AudioCache.broadcast.DOWNLOADED")
			.getStringExtra("cmo.BirthofTheProphet123.extra.TO_PATH"));

		// Without overwrite the service answers ALREADY_IN_CACHE itself: no downloader is started,
		// and the server has still seen only one request.
		download(key, false);
		AndroidHost.idle();
		last(received, "cmo.BirthofTheProphet123.AudioCache.broadcast.ALREADY_IN_CACHE");
		assertNull(shadowOf(AndroidHost.app()).getNextStartedService());
		assertEquals(1, requests.get());

		// A shorter body, 5000 against 100000 bytes, shows that the forced download replaces the
		// file rather than writing over its start.
		audio = new byte[5000];
		download(key, true);
		runStarted(FileDownloader.class);
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		// The service is expected to have left the foreground once the download is done.
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		file.delete();
	}

	@Test
	public void anHtmlAnswerEndsInError() throws Exception {
		String key = url("page.html");
		download(key, false);
		runStarted(FileDownloader.class);

		Intent error = last(received, "cmo.BirthofTheProphet123.AudioCache.broadcast.ERROR");
		// The error message must name the rejected content type.
		assertTrue(error.getStringExtra("cmo.BirthofTheProphet123.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(key, error.getStringExtra("cmo.BirthofTheProphet123.extra.FILE"));
		assertEquals(CacheStatus.ERROR, cache.getItem(key).status);
		assertFalse(new File(cache.getFilePath(key)).exists());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		String key = url("cancelled.mp3");
		download(key, false);
		// Takes the request intent first, then the cancel intent that cancelDownload starts for
		// the same service.
		Intent request = nextStarted(FileDownloader.class);
		cache.cancelDownload(key);
		Intent cancel = nextStarted(FileDownloader.class);
		// Runs the cancel through startCommand on one downloader instance, then handles the
		// request on that same instance.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		downloader.withIntent(cancel).startCommand(0, 1);
		handle(downloader.get(), request);

		assertEquals(CacheStatus.CANCELLED, cache.getItem(key).status);
		assertFalse(new File(cache.getFilePath(key)).exists());
		// Neither the final file nor its .tmp partner may remain.
		assertFalse(new File(cache.getFilePath(key) + ".tmp").exists());
		// Zero requests shows that the cancel took effect before any connection.
		assertEquals(0, requests.get());
	}
}
