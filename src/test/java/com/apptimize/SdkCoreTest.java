/*
 * Checks SdkCore's handler registry, its locked runs and the holding of events until the core is
 * started or activated. It also checks that initialize accepts only the application context, and
 * that LifecycleHost starts once per session and runs its listeners on stop. Sink records every
 * report, so a case can show that nothing went wrong or that a lock failure was reported.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

	/** Keeps what the library hands to its error sink. */
	static class Sink extends ErrorReporter {
		final List<EventType> types = new ArrayList<>();
		final List<Object> payloads = new ArrayList<>();

		@Override
		public void report(EventType type, Object payload) {
			types.add(type);
			payloads.add(payload);
		}
	}

	/** A synced object with a fixed checksum. */
	static class Target implements SyncTarget {
		long checksum;
		int refreshes;

		Target(long checksum) {
			this.checksum = checksum;
		}

		@Override
		public long computeChecksum() {
			return checksum;
		}

		@Override
		public void refresh() {
			refreshes++;
		}
	}

	/**
	 * A one-cell array lets the anonymous Counter change a count the caller can read.
	 */
	static Counter counting(int[] runs) {
		return new Counter() {
			@Override
			public void run() {
				runs[0]++;
			}
		};
	}

	@Test
	public void coreKeepsHandlersRunsWritesAndHoldsEventsUntilStarted() {
		Sink sink = new Sink();
		SdkCore core = new SdkCore(sink);
		LifecycleHook hook = new MethodBinder(new Target(5)).build(core);
		// Building the hook registers it with the core under its own key.
		assertSame(hook, core.getHandler(hook.getKey()));

		int[] runs = {0};
		core.runWithLock(counting(runs));
		assertEquals(1, runs[0]);

		core.reportEvent("k", "n", 1L, new Object[0]);
		hook.publish("n", 2L, null);
		// Before start, both the core's report and the hook's publish are held, so two events are
		// pending.
		assertEquals(2, core.getPendingCount());
		core.start();
		assertEquals(0, core.getPendingCount());
		// After stop, events are held again until activate flushes them.
		core.stop();
		core.recordEvent("k", "n", 3L, null);
		assertEquals(1, core.getPendingCount());
		core.activate();
		assertEquals(0, core.getPendingCount());

		hook.notifyChanged();
		assertNull(core.getMessenger());
		assertTrue(core.isEnabled());
		assertTrue(sink.types.isEmpty());
	}

	@Test
	public void initializeRefusesOtherContextsAndTakesTheFileLock() {
		Application app = RuntimeEnvironment.getApplication();
		Sink sink = new Sink();
		SdkCore core = new SdkCore(sink);
		assertThrows(IllegalArgumentException.class, () -> core.initialize(new ContextWrapper(app)));
		// A wrapper around the application is rejected before any state is set.
		assertFalse(core.isInitialized());

		// The service-process check asks for a system service whose name is a blank hidden string.
		assertThrows(NullPointerException.class, () -> core.initialize(app));
		// The core counts as initialized and is installed on the service even though initialize
		// threw.
		assertTrue(core.isInitialized());
		assertSame(core, ApptimizeService.core);

		// The lock file's name is blank too: the lock is the files directory itself.
		int[] runs = {0};
		core.runWithLock(counting(runs));
		assertEquals(0, runs[0]);
		assertEquals(EventType.LOCK_FAILED, sink.types.get(0));
	}

	@Test
	public void hostStartsOnceCountsSessionsAndStopRunsListeners() {
		ErrorReporter config = new ErrorReporter();
		Storage store = new Storage();
		SdkCore core = new SdkCore(config);
		LifecycleHost host = new LifecycleHost(config, store, core);
		int[] runs = {0};
		host.addListener(counting(runs));

		host.start();
		// A second start without a stop throws.
		assertThrows(IllegalStateException.class, host::start);
		host.stop();
		assertEquals(1, runs[0]);
		assertFalse(host.isStarted());
		host.start();
		// The restart after a stop is counted as session 2.
		assertEquals(2, host.getSessionInfo().getSessionNumber());

		// A store serves the bus of one host.
		assertThrows(IllegalStateException.class, () -> new LifecycleHost(config, store, core));
	}
}
