/*
 * Exercises the message dispatcher, the request thread and the config syncer against a stub HTTP
 * server that records requests and answers them with queued responses. The dispatcher's hello,
 * variables, events and items are found by polling the server for a posted form field containing
 * given text. Work posted to a RequestOwner runs on its own thread in order, so drain waits for
 * all earlier posts. Each case shares one LifecycleHost, and the global disabled flag is reset
 * after each case.
 */
package com.apptimize;

import static org.junit.Assert.*;

import com.apptimize.stubs.StubServer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRequestTest {
	private final StubServer server = newServer();
	private final ErrorReporter reporter = new ErrorReporter();
	private final LifecycleHost host = new LifecycleHost(reporter, new Storage(), new SdkCore(reporter));

	/**
	 * The field initializer cannot throw a checked exception, so a failed start becomes an
	 * AssertionError.
	 */
	private static StubServer newServer() {
		try {
			return new StubServer();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@After
	public void tearDown() {
		server.close();
		// The disabled flag is static, so it is cleared here before it can leak into later cases.
		Apptimize.disabled = false;
	}

	private StubServer.Request posted(String text) throws Exception {
		// Waits up to 5 seconds for a request to "/" whose messages field contains the text. A
		// request whose form cannot be read counts as no match.
		return server.await("/", r -> { try { return r.formField(TimerOwner.MESSAGES).contains(text); } catch (Exception e) { return false; } }, 5000);
	}

	/** Waits until the request thread has run what was posted before. */
	static void drain(RequestOwner owner) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		owner.post(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void dispatcherTalksToTheServerAndRoutesItsMessages() throws Exception {
		DataStore store = new DataStore("1.0");
		store.setParameters(Collections.singletonMap("color", "red"));
		MessageDispatcher dispatcher = new ResponseOwner(server.url()).createDispatcher("app", "sdk", "env", store, null, host, false);
		AtomicInteger refreshes = new AtomicInteger();
		dispatcher.setHandler(new MessageHandler() {
			@Override
			public void refresh() {
				refreshes.incrementAndGet();
			}
		});
		// This message is dispatched before any connection exists. The check after the type-less
		// messages shows it never reaches the server.
		dispatcher.dispatch(new JSONObject().put("queued", 1));
		new LifecycleCallback(dispatcher).onStarted(null);
		assertNotNull(posted("\"appKey\":\"app\""));
		ApptimizeVar.create("size", 3);
		dispatcher.sendVariables();
		dispatcher.sendEvent("tap", () -> "rule", Collections.<String, Object>singletonMap("m", 2));
		// Each item supplier gives a rule id or null. The context provider's fields go into each
		// record's context.
		dispatcher.sendItems(List.of(() -> 5L, () -> null), new ContextProvider("u", "d", "s", null, null, "1", 9L, 1));
		assertNotNull(posted("{\"name\":\"size\",\"type\":\"integer\",\"value\":3}"));
		assertNotNull(posted("[{\"appKey\":\"app\",\"ruleId\":5,\"context\":"));
		assertNotNull(posted("{\"\":{\"\":{\"m\":2}}}"));
		// The message types are blank: a message without a type takes the first branch, a refresh,
		// which reloads the store (its keys go to the server) and refreshes the handler.
		server.respond("/", "[{}]");
		// The reload posts the store's parameter keys, here only "color", and the handler's
		// refresh runs once.
		assertNotNull(posted("{\"\":[\"color\"]}"));
		assertEquals(1, refreshes.get());
		// A message of another type resets the connection: the hello goes again.
		server.respond("/", "[{\"\":\"other\"}]");
		assertNotNull(server.await("/", r -> server.requests().stream().filter(q -> q.body.contains("hello")).count() == 2, 5000));
		// The authentication type is blank too, so nothing dispatched before it is ever flushed.
		for (StubServer.Request r : server.requests()) {
			assertFalse(r.body.contains("queued"));
		}
		dispatcher.setPaused(true);
		// The transport's connection state follows the calls below. Pausing disconnects and
		// unpausing reconnects. After a background event neither resume nor setEnabled after
		// shutdown reconnects it, while a fresh dispatcher connects on resume.
		assertFalse(dispatcher.transport.isConnected());
		dispatcher.setPaused(false);
		assertTrue(dispatcher.transport.isConnected());
		new LifecycleCallback(dispatcher).onBackground();
		assertFalse(dispatcher.transport.isConnected());
		dispatcher.resume();
		assertFalse(dispatcher.transport.isConnected());
		dispatcher.shutdown();
		dispatcher.setEnabled(true);
		assertFalse(dispatcher.transport.isConnected());
		MessageDispatcher fresh = new ResponseOwner(server.url()).createDispatcher("app", "sdk", "env", new DataStore("1.0"), null, host, false);
		fresh.resume();
		assertTrue(fresh.transport.isConnected());
		fresh.shutdown();
	}

	@Test
	public void requestLoopRunsAndCancelsAndSyncRetriesThenApplies() throws Exception {
		RequestOwner owner = new RequestOwner(host);
		owner.start();
		assertNotEquals(Thread.currentThread(), owner.thread);
		List<String> ran = new ArrayList<String>();
		CountDownLatch hold = new CountDownLatch(1);
		// This task blocks the request thread until the latch opens. The two posts after it
		// therefore queue, and the cancel reaches the second one before it can run.
		owner.post(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		PendingCallback cancelled = owner.post(new Counter() { @Override public void run() { ran.add("cancelled"); } });
		owner.post(new Counter() { @Override public void run() { ran.add("kept"); } });
		owner.cancel(cancelled);
		hold.countDown();
		DataStore store = new DataStore("1.0");
		ConfigSyncer syncer = new ResponseOwner(server.url()).createSyncer(host, store, owner);
		// The first sync sees a 500 response and then a body that is not JSON. It makes two
		// requests and counts one failure.
		server.respond(ConfigSyncer.CONFIG_PATH, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", new byte[0]);
		server.respond(ConfigSyncer.CONFIG_PATH, "not json");
		syncer.sync();
		drain(owner);
		assertEquals(Collections.singletonList("kept"), ran);
		assertEquals(2, server.requests().size());
		assertEquals(1, syncer.getFailures());
		// Only the download was switched off after the failure: the apply stays on.
		assertFalse(syncer.isOn(SyncSteps.DOWNLOAD));
		assertTrue(syncer.isOn(SyncSteps.APPLY));
		// With APPLY still on, a valid body updates the store, and a variable created later reads
		// the synced value instead of its default.
		server.respond(ConfigSyncer.CONFIG_PATH, "{\"parameters\":{\"color\":\"blue\"}}");
		syncer.sync();
		drain(owner);
		assertEquals("blue", store.getParameters(ParameterScope.all()).get("color"));
		assertEquals("blue", ApptimizeVar.create("color", "red").value());
		// While disabled, sync makes no request, so the count stays at 3.
		Apptimize.disabled = true;
		syncer.sync();
		drain(owner);
		assertEquals(3, server.requests().size());
	}

	@Test
	public void refreshReachesTheTrackersEvaluatorOnlyWhileEnabled() throws Exception {
		AtomicInteger refreshes = new AtomicInteger();
		ExperimentEvaluator evaluator = new ExperimentEvaluator(new LazyDatabaseProvider(RuntimeEnvironment.getApplication(),
				DbType.RESULTS, (ThreadPoolExecutor) Executors.newFixedThreadPool(1)), host) {
			@Override
			public void refresh() {
				refreshes.incrementAndGet();
			}
		};
		// The counter is reset after construction, so only the RefreshTask runs below are counted.
		refreshes.set(0);
		RefreshTask refresh = new RefreshTask(new EnvironmentTracker(evaluator), host);
		refresh.run();
		assertEquals(1, refreshes.get());
		Apptimize.disabled = true;
		// While disabled, RefreshTask does not reach the evaluator.
		refresh.run();
		assertEquals(1, refreshes.get());
	}
}
