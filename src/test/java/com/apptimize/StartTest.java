package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;

import com.apptimize.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void clearTheFacade() {
		Apptimize.manager.anrDetector.stop();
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
			Endpoints.setDefault(server.url());
			try {
				Apptimize.setup(app);
				fail("the core asks for a system service by a blank name");
			} catch (NullPointerException expected) {
			}
			ApptimizeManager manager = Apptimize.manager;
			assertSame(manager.core, Apptimize.core);
			assertSame(manager.configCache, Apptimize.callFilter);
			assertSame(manager.attributes, Apptimize.attributeStore);
			assertNotNull(LocalStore.getInstance());

			Apptimize.setUserAttribute("plan", "gold");
			assertEquals("gold", Apptimize.getAttribute("plan"));
			Apptimize.trackVariant(42);
			manager.uploader.flush();
			StubServer.Request posted = server.await("/entries", r -> r.body.contains("42"), 5000);
			assertNotNull(posted);
		} finally {
			Endpoints.setDefault(null);
		}
	}
}
