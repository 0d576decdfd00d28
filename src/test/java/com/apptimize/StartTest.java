/*
 * Drives the SDK's static facade end to end against a local stub server. Setup wires the manager's
 * parts into the facade fields, and an activity start opens the protocol with a hello. Facade
 * calls for attributes, variants and user ids then end up as posted entries. The teardown stops
 * the manager's workers and nulls every static field, so each test starts from an empty facade.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.apptimize.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void clearTheFacade() {
		// The workers are stopped while Apptimize.manager is still set, because once it is nulled
		// they can no longer be reached.
		Apptimize.manager.anrDetector.stop();
		Apptimize.manager.dispatcher.shutdown();
		CallTracer.current = null;
		Apptimize.manager = null;
		Apptimize.core = null;
		Apptimize.callFilter = null;
		Apptimize.logger = null;
		Apptimize.attributeStore = null;
	}

	@Test
	public void setupCreatesAndJoinsThePartsAndTheFacadeTasksReachThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (StubServer server = new StubServer()) {
			// Points every request at the stub server before setup runs; the finally block resets
			// it so later tests are not redirected.
			Endpoints.setDefault(server.url());
			try {
				// setup is expected to throw partway through, and the assertions below rely on the
				// facade fields already being assigned by then.
				Apptimize.setup(app, "app-key");
				fail("the core asks for a system service by a blank name");
			} catch (NullPointerException expected) {
			}
			ApptimizeManager manager = Apptimize.manager;
			assertSame(manager.core, Apptimize.core);
			assertSame(manager.configCache, Apptimize.callFilter);
			assertSame(manager.attributes, Apptimize.attributeStore);
			assertNotNull(LocalStore.getInstance());
			assertNotNull(CallTracer.current);
			// the hooks ran their registrations: the hooked names are blank, so each lookup fails and is reported
			assertTrue(manager.viewTracker.listeners.contains(manager.activityTracker.bindingManager.getNodeFactory()));
			assertSame(manager.mainThread, manager.viewHooks.dispatcher);
			assertTrue(logged(ViewHooks.LOG_TAG) && logged("CLASS_NOT_FOUND") && logged("HOOK_FAILURE"));
			// an activity's start opens the protocol's connection: the hello carries the app key
			Robolectric.buildActivity(Activity.class).setup();
			// Waits up to 5 seconds for a root-path request whose MESSAGES form field carries the
			// app key; a field that cannot be read counts as no match instead of failing the wait.
			assertNotNull(server.await("/", r -> { try { return r.formField(TimerOwner.MESSAGES).contains("\"appKey\":\"app-key\""); } catch (Exception e) { return false; } }, 5000));

			Apptimize.setUserAttribute("plan", "gold");
			assertEquals("gold", Apptimize.getAttribute("plan"));
			Apptimize.trackVariant(42);
			// Flushes so the tracked variant 42 is posted within the wait below.
			manager.uploader.flush();
			StubServer.Request posted = server.await("/entries", r -> r.body.contains("42"), 5000);
			assertNotNull(posted);
			Apptimize.setUserId("user-1");
			assertNotNull(server.await("/entries", r -> r.body.contains("\"userId\":\"user-1\""), 5000));
		} finally {
			Endpoints.setDefault(null);
		}
	}

	/**
	 * Matches a log whose tag equals the text or whose message contains it, so one helper checks
	 * both the hook tag and the event names.
	 */
	private static boolean logged(String tagOrMessage) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.tag.equals(tagOrMessage) || log.msg.contains(tagOrMessage));
	}
}
