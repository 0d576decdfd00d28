/*
 * Drives ServiceMessageBroker and EventBus through Android Messengers and Bundles on Robolectric's
 * main looper. Every bundle value sits under the blank key. Replies to a client Messenger are
 * copied into a list. await idles the looper in short rounds until a condition holds. The cases
 * check client registration and the replies to it, sync events replayed against a handler with
 * checksum 42, broker shutdown reaching the bus, and the bus's refresh, checksum and record-file
 * messages.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The bundle keys are blank hidden strings, so a bundle holds one value, under "": a sync event's
 * feature key reads as null and its sender as pid 0, another process than this one (4321).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMessageBrokerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SdkCoreTest.Sink sink = new SdkCoreTest.Sink();
	private final SdkCore core = new SdkCore(sink);
	private final List<Message> replies = new ArrayList<>();
	/**
	 * Each reply is copied with Message.obtain, since the framework recycles a Message once
	 * handleMessage returns.
	 */
	private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(Message.obtain(msg));
		}
	});

	@Before
	public void setPid() {
		ShadowProcess.setPid(4321);
	}

	@After
	public void enableAgain() {
		Apptimize.disabled = false;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of idling plus a 5 ms sleep give other threads about two seconds before
		// the final assert.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void send(Messenger to, int what, int arg1, Bundle data, Messenger replyTo) throws Exception {
		Message msg = Message.obtain(null, what, arg1, 0);
		if (data != null) {
			msg.setData(data);
		}
		msg.replyTo = replyTo;
		to.send(msg);
	}

	@Test
	public void brokerRegistersClientsAnswersAcksChecksSyncEventsAndShutsDown() throws Exception {
		core.registerHandler(null, new MethodBinder(new SdkCoreTest.Target(42)).build(core));
		ServiceMessageBroker broker = new ServiceMessageBroker(core, app, sink);
		Messenger service = broker.getMessenger();
		Bundle pid = new Bundle();
		pid.putInt("", 77);
		// Registers the client with pid 77, then sends: what 3 with 7, what 3 with 8, what 4 with
		// 7, what 3 with 8 again, a sync event, and messages 6 and 9.
		send(service, 1, 0, pid, client);
		send(service, 3, 7, null, client);
		send(service, 3, 8, null, client);
		send(service, 4, 7, null, null);
		send(service, 3, 8, null, client);
		Bundle sync = new Bundle();
		sync.putSerializable("", new Object[] {"x"});
		send(service, 5, 0, sync, null);
		send(service, 6, 0, null, null);
		send(service, 9, 0, null, null);
		await(() -> replies.size() == 5);

		int[] whats = new int[5];
		int[] acks = new int[5];
		for (int i = 0; i < 5; i++) {
			whats[i] = replies.get(i).what;
			acks[i] = replies.get(i).arg1;
		}
		assertEquals("[4, 3, 3, 3, 5]", java.util.Arrays.toString(whats));
		// The replies are expected in this order: a what-4 reply to the registration, then a
		// what-3 reply to each query, with arg1 1 for 7, 0 for 8, and 1 for 8 after the what-4
		// message naming 7. A final what-5 shutdown follows.
		assertEquals("[0, 1, 0, 1, 0]", java.util.Arrays.toString(acks));
		// The sender reported checksum 0; replaying it here gives 42.
		await(() -> sink.types.size() == 1);
		assertEquals(EventType.STATE_MISMATCH, sink.types.get(0));

		// A client that registers after the shutdown is answered and shut down at once.
		replies.clear();
		send(service, 1, 0, pid, client);
		// The late registration gets two replies, the second being the what-5 shutdown.
		await(() -> replies.size() == 2);
		assertEquals(5, replies.get(1).what);

		// Broadcasts ask for the activity manager under a blank service name.
		assertThrows(NullPointerException.class, () -> broker.broadcastChange("k", 1L));
		assertThrows(NullPointerException.class, () -> broker.broadcast(Message.obtain()));
	}

	@Test
	public void busRegistersWithTheBrokerSendsPendingEventsAndIsShutDown() throws Exception {
		core.registerHandler(null, new MethodBinder(new SdkCoreTest.Target(42)).build(core));
		ServiceMessageBroker broker = new ServiceMessageBroker(core, app, sink);
		// Binding to the service now hands the bus the broker's messenger, so the bus talks to the
		// broker in this process.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ApptimizeService.class), broker.getMessenger().getBinder());
		EventBus bus = new EventBus(core, app, sink);
		bus.initialize();
		bus.start();
		bus.reportEvent("k", "n", 3L, new Object[] {1});
		shadowOf(bus.handler.getLooper()).idle();
		// The event waits in the bus until activate.
		assertEquals(1, bus.getPendingCount());

		bus.activate();
		// Activating sends the held event to the broker. The broker replays it against checksum 42
		// and reports a mismatch.
		await(() -> sink.types.size() == 1);
		assertEquals(0, bus.getPendingCount());
		assertEquals(EventType.STATE_MISMATCH, sink.types.get(0));

		broker.shutdown();
		// The broker's shutdown reaches the bus, and the core becomes disabled too.
		await(() -> bus.disabled);
		assertFalse(core.isEnabled());
	}

	@Test
	public void busRunsRefreshesChecksChecksumsAndFlushesAndClosesItsRecord() throws Exception {
		SdkCoreTest.Target target = new SdkCoreTest.Target(42);
		// The handler registered as "refresh" binds that name to SyncTarget.refresh. A what-2
		// message naming it calls the target once.
		core.registerHandler("refresh", new MethodBinder(target).bind("refresh", SyncTarget.class.getMethod("refresh")).build(core));
		core.registerHandler(null, new MethodBinder(target).build(core));
		EventBus bus = new EventBus(core, app, sink);
		bus.initialize();
		bus.start();
		bus.recordEvent("k", "n", 3L, null);
		Handler handler = bus.handler;
		Bundle refresh = new Bundle();
		refresh.putString("", "refresh");
		Message msg = handler.obtainMessage(2);
		msg.setData(refresh);
		msg.sendToTarget();
		// A checksum other than 42: the mismatch report asks for the process name under a blank
		// system-service name, which fails inside the dispatcher.
		Bundle checksum = new Bundle();
		checksum.putLong("", 7L);
		msg = handler.obtainMessage(1);
		msg.setData(checksum);
		msg.sendToTarget();
		// After the looper runs messages 2, 1 and 3, the record file holds the one recorded event.
		handler.obtainMessage(3, 0, 0).sendToTarget();
		shadowOf(handler.getLooper()).idle();
		assertEquals(1, target.refreshes);
		assertTrue(sink.types.isEmpty());
		File record = new File(app.getFilesDir(), EventBus.TAG);
		// Each record is one line: key, name, number and payload, separated by tabs, with the null
		// payload written as "null".
		assertEquals("k\tn\t3\tnull\n", new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));

		bus.stop();
		shadowOf(handler.getLooper()).idle();
		bus.recordEvent("k", "n", 4L, null);
		// After stop, a further write fails, and the writer's error flag shows it.
		assertTrue(bus.writer.checkError());
	}
}
