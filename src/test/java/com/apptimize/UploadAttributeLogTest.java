/*
 * Covers three consumers of SDK state. EntryUploader batches built entries and tracked variants
 * into one post with the user id. UserAttributeStore applies values that were set on the facade
 * before it existed. EventLogger writes entries and flushes on its timer. The static facade fields
 * touched here are reset after each test, so later tests see an enabled SDK with no store or core.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;

import com.apptimize.stubs.StubServer;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadAttributeLogTest {
	private final ErrorReporter reporter = new ErrorReporter();
	/**
	 * The host's core reports to the same reporter the host uses.
	 */
	private final LifecycleHost host = new LifecycleHost(reporter, new Storage(), new SdkCore(reporter));

	/**
	 * Target for bindSetter; its body is empty, so the value can only reach the data store through
	 * the hook.
	 */
	public static class Profile {
		public void setNick(String nick) {
		}
	}

	@After
	public void tearDown() {
		Apptimize.disabled = false;
		Apptimize.attributeStore = null;
		Apptimize.core = null;
	}

	@Test
	public void uploaderPostsBuiltEntriesWithUserIdOrRecordsThemWhenDisabled() throws Exception {
		try (StubServer server = new StubServer()) {
			EntryUploader uploader = new EntryUploader(host, server.url());
			uploader.start();
			uploader.addEntry(new CounterBuilder(new BuilderOptions("count", Collections.singletonMap("a", 1))).setLimit(5));
			Apptimize.core = new SdkCore(reporter);
			// Attaching routes the facade's trackVariant calls into this uploader.
			Apptimize.core.getVariantTracker().attach(uploader);
			Apptimize.trackVariant(7);
			// The repeated trackVariant(7) adds no second entry: only the counter and one variant
			// are posted.
			Apptimize.trackVariant(7);
			uploader.sendUserId("u1");
			// Runs the owner's queued work, so the post has been sent before the wait starts.
			ProtocolRequestTest.drain(uploader.owner);
			StubServer.Request post = server.await(EntryUploader.ENTRIES_PATH, r -> true, 5000);
			JSONObject body = new JSONObject(post.body);
			assertEquals("u1", body.getString("userId"));
			JSONArray entries = body.getJSONArray("entries");
			assertEquals(2, entries.length());
			// Entries keep insertion order, counter first and then the variant; only the counter
			// carries a limit, 5.
			assertEquals("{\"name\":\"count\",\"values\":{\"a\":1},\"limit\":5}", entries.get(0).toString());
			assertEquals("{\"name\":\"variant\",\"values\":{\"variantId\":7}}", entries.get(1).toString());
			// After the send, the uploader's latch reference is cleared.
			assertNull(EntryUploader.getLatchRef(uploader).get());
			// While disabled nothing is posted: the server still holds its one request, and the id
			// u2 goes to the owner's recorder instead.
			Apptimize.disabled = true;
			uploader.sendUserId("u2");
			uploader.flush();
			ProtocolRequestTest.drain(uploader.owner);
			assertEquals(1, server.requests().size());
			assertEquals("u2", uploader.owner.recorder.getRecords().get(0).get(1));
		}
	}

	@Test
	public void attributesWaitForTheStoreThenApplyAndUnchangedValuesAreDropped() throws Throwable {
		// Set before any store exists; init must pick these values up.
		Apptimize.setUserId("u1");
		Apptimize.setUserAttribute("age", 30);
		final int[] sets = {0};
		// Counts setAttribute calls, so the test can see unchanged values being skipped.
		DataStore data = new DataStore("2.0") {
			@Override
			synchronized void setAttribute(LogCategory namespace, String key, Object value) {
				sets[0]++;
				super.setAttribute(namespace, key, value);
			}
		};
		UserAttributeStore store = new UserAttributeStore(data);
		// init registers the store on the facade and copies in the pending user id and attributes,
		// plus the version, the device id and a session id.
		store.init();
		assertSame(store, Apptimize.attributeStore);
		assertEquals("u1", data.getUserId());
		assertEquals(30, data.getAttribute("age"));
		assertEquals("2.0", data.getAttribute(UserAttributeStore.VERSION));
		assertEquals(DeviceUtil.getDeviceId(), data.getDeviceId());
		assertNotNull(data.getSessionId());
		int before = sets[0];
		// Setting age to the same 30 leaves the call count unchanged.
		Apptimize.setUserAttribute("age", 30);
		assertEquals(before, sets[0]);
		Apptimize.setUserAttribute("age", 31);
		Apptimize.setUserId("u2");
		assertEquals(31, data.getAttribute("age"));
		assertEquals("u2", data.getUserId());
		// Binds Profile.setNick to the attribute "nick": calling it through the hook stores its
		// argument.
		store.bindSetter(Profile.class.getMethod("setNick", String.class), "nick");
		DebugFlags.call(Profile.class.getMethod("setNick", String.class), new Profile(), "bob");
		assertEquals("bob", data.getAttribute("nick"));
	}

	@Test
	public void eventLogWritesWhereTheBlankFileNameLeadsAndFlushesOnItsTimer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DataStore data = new DataStore("1.0");
		// EventLogger is static; init wires it to this host, data store and tracker before it can
		// be enabled.
		EventLogger.init(host, app, data, new ActivityTracker(app.getClassLoader(), new ApplicationRegistry(app), new DataSource(),
				new Config(), new BindingQueue(), new MainThreadHelper(), new ResourceProvider(app), false));
		EventLogger.enable();
		EventLogger.logMessage("hello");
		EventLogger.logValue("value", 3);
		EventLogger.logList("items", Item.fromJsonArray(new JSONArray("[{\"k\":1}]")));
		// The log file's name is blank: it names the files directory itself, which can't be opened for
		// writing, so no entry reaches a file.
		EventLogger.sendSessionInfo();
		assertEquals(0, app.getFilesDir().listFiles().length);
		// Zeroing lastFlushTime and polling for up to 5 seconds shows the timer flushes without an
		// explicit call.
		EventLogger.lastFlushTime = 0;
		long deadline = System.currentTimeMillis() + 5000;
		while (EventLogger.lastFlushTime == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue(EventLogger.lastFlushTime > 0);
		EventLogger.disable();
		assertFalse(EventLogger.loggingEnabled);
	}
}
