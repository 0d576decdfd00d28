/*
 * Runs the library inside a Robolectric test. A stub HTTP server starts first and becomes the
 * default endpoint; Robolectric then creates ExampleApp, whose onCreate calls setup. The single
 * test then drives the resulting manager's parts in turn: preferences, a targeting condition, an
 * image fetch, an activity's views and a user attribute. Each outcome, or the exception that
 * stopped a step, is printed instead of asserted.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The example: an Application and an Activity such as an app would write, run under Robolectric, which
 * stands in for the device (mvn -Pexample test). The app starts the library; the run then calls a few
 * of its public methods and prints what each returned. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleMain.ExampleApp.class)
public class ExampleMain {

	/**
	 * Shared by the class-level start and stop methods and by the test, which registers a response
	 * on it and counts the requests it saw.
	 */
	static StubServer server;

	/** The app: starts the library with its context. */
	public static class ExampleApp extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			// A setup failure is printed rather than rethrown, so creating the application still
			// succeeds and the test still runs.
			try {
				Apptimize.setup(this, "example-app-key");
			} catch (RuntimeException e) {
				print("setup stopped at", e);
			}
		}
	}

	/** A screen with a text and a button. */
	public static class ExampleActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			TextView text = new TextView(this);
			text.setText("Hello");
			Button button = new Button(this);
			button.setText("Go");
			layout.addView(text);
			layout.addView(button);
			setContentView(layout);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer();
		// This runs before Robolectric creates ExampleApp, so the manager built during setup reads
		// the stub server's URL for its uploader and response owner.
		Endpoints.setDefault(server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	static void print(String what, Object result) {
		System.out.println("example: " + what + ": " + result);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final ApptimizeManager manager = Apptimize.manager;

		LocalStore store = LocalStore.getInstance();
		// Written and read back through the same store, so the print shows the stored 3 rather
		// than the default 0.
		store.putLong(app, "launches", 3);
		print("preferences, launches", store.getLong(app, "launches", 0));

		try {
			// An empty JSON object is parsed as a condition; a failure while parsing or evaluating
			// it is caught below and printed.
			TriggerCondition condition = TriggerCondition.fromJson(new JSONObject(), manager.host);
			ContextProvider context = new ContextProvider("user", "device", "session",
					Collections.<String, Object>emptyMap(), Collections.<String>emptySet(), "1.0", 0, 1);
			print("targeting condition", condition.toJson() + " evaluates to " + condition.evaluate(context));
		} catch (Exception e) {
			print("targeting condition stopped at", e);
		}

		// A 2x2 bitmap compressed to PNG gives real image bytes for the stub server to return at
		// /logo.png.
		Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		server.respond("/logo.png", HttpURLConnection.HTTP_OK, "image/png", png.toByteArray());
		URI logo = URI.create(server.url() + "/logo.png");
		manager.imageLoader.fetcher.load(logo, 0);
		// Blocks until an empty task has run on the background executor, then sleeps a fixed 500
		// ms, before the server's request count and the disk copy are checked.
		ExecutorHolder.backgroundExecutor.submit(() -> { }).get();
		Thread.sleep(500);
		print("image from the server, requests seen", server.requests().size()
				+ ", on disk: " + (manager.imageLoader.fetcher.readFromDisk(logo) != null));

		final Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The views are read inside the main-thread helper's guarded run, with their own catch, so
		// a failure is printed rather than lost.
		manager.mainThread.runGuarded(new Counter() {
			@Override
			public void run() {
				try {
					print("the activity's views", manager.activityTracker.getViewsJson(activity));
				} catch (Exception e) {
					print("the activity's views stopped at", e);
				}
			}
		});

		// The value goes through the queued map and the flush; reading it back shows whether it
		// reached the store or still waits in the pending map.
		Apptimize.setUserAttribute("plan", "gold");
		print("attribute plan", Apptimize.getAttribute("plan"));
	}
}
