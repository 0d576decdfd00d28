package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {

	private HttpServer server;
	private final AtomicInteger hits = new AtomicInteger();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private byte[] png;

	@Before
	public void startServer() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
		png = out.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		executor.shutdownNow();
	}

	private URI image(String name) {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
	}

	/** A request whose one rule, under the blank known key, names the value. */
	static ImageRequest request(Object value) throws Exception {
		JSONObject rule = new JSONObject().put(ConditionRule.KEY, "").put(ConditionRule.VALUE, value).put("", "");
		return new ImageRequest(new JSONObject().put("", new JSONArray().put(rule)));
	}

	private void drain() throws Exception {
		executor.submit(() -> {}).get(10, TimeUnit.SECONDS);
	}

	private File cached(ImageLoader loader, URI uri) {
		return new File(ImageFetcher.getCacheDirectory(app), loader.fetcher.toFileName(uri));
	}

	@Test
	public void loaderFetchesCachesPrefetchesAndRunsCallbacks() throws Exception {
		ImageLoader loader = new ImageLoader(app, new UiThreadDispatcher(), executor, new NetworkStatus(app), null);
		URI a = image("a.png");
		CountDownLatch loaded = new CountDownLatch(1);
		List<ImageRequest> requests = Arrays.asList(request(a.toString()));
		// the URI schemes the loader knows are blank hidden strings: the http image waits for the fetcher
		loader.loadRequests(requests, LifecycleDispatchTest.task(loaded::countDown));
		assertFalse(loader.isLoaded(requests));
		loader.fetcher.load(a, 1);
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		assertTrue(loader.isLoaded(requests));
		assertEquals(1, hits.get());
		assertTrue(cached(loader, a).isFile());

		// a task's images are read back from the disk cache first (http is not what isRemote names: no disk read in deliver)
		loader.bitmaps.clear();
		CountDownLatch read = new CountDownLatch(1);
		loader.onBegin(() -> requests, LifecycleDispatchTest.task(read::countDown));
		assertEquals(0, read.getCount());
		assertTrue(loader.isLoaded(requests));
		assertEquals(1, hits.get());

		URI b = image("b.png"), c = image("c.png");
		loader.fetcher.prefetch(new HashSet<>(Arrays.asList(b, c)));
		drain();
		assertEquals(3, hits.get());
		assertTrue(cached(loader, b).isFile() && cached(loader, c).isFile());

		// a data URI image from a server message (the blank key holds both data and URI) is written on the next finish
		String data = java.util.Base64.getEncoder().encodeToString(png);
		loader.createListener().onImageMessage(new JSONObject().put("", data));
		CountDownLatch again = new CountDownLatch(1);
		loader.loadRequests(requests, LifecycleDispatchTest.task(again::countDown));
		assertTrue(again.await(10, TimeUnit.SECONDS));
		assertTrue(cached(loader, new URI(data)).isFile());
		assertNotNull(loader.fetcher.readFromDisk(new URI(data)));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		URI d = image("d.png");
		loader.fetcher.load(d, 1);
		drain();
		assertEquals(3, hits.get());
		assertFalse(loader.bitmaps.containsKey(d));
		assertFalse(cached(loader, d).exists());
	}

	@Test
	public void requestValuesDecideTheUris() throws Exception {
		ImageLoader loader = new ImageLoader(app, new UiThreadDispatcher(), executor, new NetworkStatus(app), null);
		// no scheme names no image: the callback runs at once
		CountDownLatch none = new CountDownLatch(1);
		loader.loadRequests(Arrays.asList(request("plain")), LifecycleDispatchTest.task(none::countDown));
		assertEquals(0, none.getCount());
		// a JSON value is walked by the converter of the rule's type
		JSONObject nested = new JSONObject().put("x", new JSONArray().put(image("n.png").toString()));
		assertFalse(loader.isLoaded(Arrays.asList(request(nested))));
		// a malformed URI aborts the processing: nothing is left to load
		assertTrue(loader.isLoaded(Arrays.asList(request("bad uri %"), request(image("e.png").toString()))));
	}
}
