/*
 * Runs the image loader against a local HTTP server that answers every path with the same small
 * PNG and counts the requests it serves. Fetches run on a single-thread executor. Waiting on an
 * empty task submitted there therefore proves that every earlier fetch has finished. The cases
 * cover network fetch and disk caching, reading back from the disk cache, prefetch, data-URI
 * images from server messages, the no-network path, and how rule values become URIs.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {

	/**
	 * Counts the requests the server has answered. A count that stays the same proves an image
	 * came from memory or disk.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A single thread runs tasks in order, so drain() can wait for all work submitted before it.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final ImageLoader loader = new ImageLoader(app, new UiThreadDispatcher(), executor, new NetworkStatus(app), null);
	private HttpServer server;
	/**
	 * The encoded bytes of a blank 2x2 PNG, sent as every response body and decoded from a data
	 * URI in the first case.
	 */
	private byte[] png;

	@Before
	public void startServer() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
		png = out.toByteArray();
		// Port 0 lets the system pick a free port. image() reads the chosen port back from the
		// server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// shutdownNow stops any fetch still queued, so no thread outlives the case.
		executor.shutdownNow();
	}

	private URI image(String name) {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
	}

	/** A request whose one rule, under the blank known key, has the value. */
	static List<ImageRequest> request(Object value) throws Exception {
		JSONObject rule = new JSONObject().put(ConditionRule.KEY, "").put(ConditionRule.VALUE, value).put("", "");
		return asList(new ImageRequest(new JSONObject().put("", new JSONArray().put(rule))));
	}

	private void drain() throws Exception {
		// The empty task can only run after every task queued before it, since the executor has
		// one thread. Its get bounds the wait at 10 seconds.
		executor.submit(() -> {}).get(10, TimeUnit.SECONDS);
	}

	private boolean cached(URI uri) {
		// An image counts as cached when a file exists in the fetcher's cache directory under the
		// name toFileName gives for the URI.
		return new File(ImageFetcher.getCacheDirectory(app), loader.fetcher.toFileName(uri)).isFile();
	}

	@Test
	public void loaderFetchesCachesPrefetchesAndRunsCallbacks() throws Exception {
		URI a = image("a.png");
		List<ImageRequest> requests = request(a.toString());
		CountDownLatch loaded = new CountDownLatch(1);
		// the URI schemes the loader knows are blank hidden strings: the http image waits for the fetcher
		loader.loadRequests(requests, LifecycleDispatchTest.task(loaded::countDown));
		assertFalse(loader.isLoaded(requests));
		// Starting the fetch by hand makes exactly one request. The callback given to loadRequests
		// then counts the latch down.
		loader.fetcher.load(a, 1);
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		assertTrue(loader.isLoaded(requests));
		assertEquals(1, hits.get());
		assertTrue(cached(a));
		// a task's images are read back from the disk cache
		loader.bitmaps.clear();
		CountDownLatch read = new CountDownLatch(1);
		// onBegin finds the image on disk and runs the callback at once, so the latch is already
		// zero. The hit count stays at 1, which shows no second request was made.
		loader.onBegin(() -> requests, LifecycleDispatchTest.task(read::countDown));
		assertEquals(0, read.getCount());
		assertTrue(loader.isLoaded(requests));
		assertEquals(1, hits.get());

		loader.fetcher.prefetch(new HashSet<>(asList(image("b.png"), image("c.png"))));
		drain();
		// Each of the two new URIs is fetched once, so the hit count goes from 1 to 3.
		assertEquals(3, hits.get());
		assertTrue(cached(image("b.png")) && cached(image("c.png")));

		// a data URI image from a server message (the blank key holds both data and URI) is written on the next finish
		String data = java.util.Base64.getEncoder().encodeToString(png);
		loader.createListener().onImageMessage(new JSONObject().put("", data));
		CountDownLatch again = new CountDownLatch(1);
		loader.loadRequests(requests, LifecycleDispatchTest.task(again::countDown));
		assertTrue(again.await(10, TimeUnit.SECONDS));
		// The decoded bytes were written under a URI made from the Base64 text itself.
		assertNotNull(loader.fetcher.readFromDisk(new URI(data)));
		// a data URI that is not Base64 is logged by the loader's own catch, and the call returns
		loader.createListener().onImageMessage(new JSONObject().put("", "%%%"));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		// The newest log entry holds the IOException, which shows the listener caught and logged
		// the failure instead of throwing it.
		assertTrue(logs.get(logs.size() - 1).throwable instanceof IOException);

		// With no active network the fetch makes no request. The hit count stays at 3, and d.png
		// ends up in neither the bitmap map nor the disk cache.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		loader.fetcher.load(image("d.png"), 1);
		drain();
		assertEquals(3, hits.get());
		assertFalse(loader.bitmaps.containsKey(image("d.png")) || cached(image("d.png")));
	}

	@Test
	public void requestValuesDecideTheUris() throws Exception {
		// no scheme names no image: the callback runs at once
		CountDownLatch none = new CountDownLatch(1);
		loader.loadRequests(request("plain"), LifecycleDispatchTest.task(none::countDown));
		assertEquals(0, none.getCount());
		// a JSON value is walked by the converter of the rule's type
		assertFalse(loader.isLoaded(request(new JSONObject().put("x", new JSONArray().put(image("n.png").toString())))));
		// a malformed URI aborts the processing: the later rules are not read
		List<ImageRequest> both = new ArrayList<>(request("bad uri %"));
		both.addAll(request(image("e.png").toString()));
		// The list counts as loaded even though e.png was never fetched, because parsing stopped
		// at the malformed first rule.
		assertTrue(loader.isLoaded(both));
	}
}
