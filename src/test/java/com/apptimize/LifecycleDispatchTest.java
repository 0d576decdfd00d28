package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleDispatchTest {

	static class Heard implements LifecycleListener3 {
		final List<String> events = new ArrayList<>();
		public void onStarted(Activity a) { events.add("started"); }
		public void onRestarted(Activity a) { events.add("restarted"); }
		public void onBackground() { events.add("background"); }
	}

	static Counter task(Runnable body) {
		return new Counter() { public void run() { body.run(); } };
	}

	private ActivityLifecycleTracker tracker() {
		return new ActivityLifecycleTracker(new ApplicationRegistry(RuntimeEnvironment.getApplication()),
				new LifecycleHost(null, new Storage(), null), null);
	}

	@Test
	public void activitiesReachListenersThroughTheApplication() {
		ActivityLifecycleTracker tracker = tracker();
		Heard heard = new Heard();
		tracker.addListener(heard);
		assertTrue(tracker.isPaused());
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
		assertEquals(Arrays.asList("started"), heard.events);
		// pause tracks the activity; its destroy is the last one: the stack names are blank, so the stop is immediate
		first.resume().pause().stop().destroy();
		assertEquals(Arrays.asList("started", "background"), heard.events);
		assertTrue(tracker.isPaused());
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start().resume();
		assertEquals(Arrays.asList("started", "background", "restarted"), heard.events);
		second.pause().stop().restart();
		assertEquals(3, heard.events.size());
		// a late listener hears the current phase at once
		Heard late = new Heard();
		tracker.addListener(late);
		assertEquals(Arrays.asList("restarted"), late.events);
	}

	@Test
	public void delayedStopGoesToBackgroundAfterTheDelayUnlessRestarted() {
		ActivityLifecycleTracker tracker = tracker();
		Heard heard = new Heard();
		tracker.addListener(heard);
		Activity activity = Robolectric.buildActivity(Activity.class).create().start().get();
		tracker.handleStop(false);
		tracker.onActivityStarted(activity);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		assertEquals(Arrays.asList("started"), heard.events);
		tracker.handleStop(false);
		tracker.handleStop(false);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(599));
		assertEquals(1, heard.events.size());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
		assertEquals(Arrays.asList("started", "background"), heard.events);
	}

	@Test
	public void anrWatchdogFollowsTheLifecycle() throws Exception {
		ActivityLifecycleTracker tracker = tracker();
		new AnrDetector(null, tracker);
		assertEquals(0, watchdogs().size());
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
		Robolectric.buildActivity(Activity.class).create().start();
		List<Thread> started = watchdogs();
		assertEquals(1, started.size());
		activity.pause().destroy();
		started.get(0).join(2000);
		assertFalse(started.get(0).isAlive());
	}

	static List<Thread> watchdogs() {
		List<Thread> found = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof RateLimiter && t.isAlive()) found.add(t);
		}
		return found;
	}

	@Test
	public void uiThreadDispatchRunsTasksWhereTheyBelong() throws Exception {
		UiThreadDispatcher dispatcher = new UiThreadDispatcher();
		List<String> ran = new CopyOnWriteArrayList<>();
		assertThrows(IllegalStateException.class, dispatcher::checkThread);
		assertThrows(IllegalStateException.class, dispatcher::checkRunning);
		dispatcher.runGuarded(task(() -> { dispatcher.checkRunning(); ran.add("guarded"); }));
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		assertThrows(IllegalStateException.class, () -> dispatcher.checkActivity(activity));
		dispatcher.runSafely(task(() -> ran.add("with activity")));
		assertEquals(Arrays.asList("guarded"), ran);
		dispatcher.activityResumed(activity);
		dispatcher.checkActivity(activity);
		View view = new View(activity);
		activity.setContentView(view);
		dispatcher.runOnView(view, task(() -> ran.add("on view")));
		dispatcher.postToView(view, task(() -> { dispatcher.checkThread(); ran.add("posted"); }));
		assertEquals(3, ran.size());
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		dispatcher.queueWrapped(task(() -> { dispatcher.checkRunning(); ran.add("background"); done.countDown(); }));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("guarded", "with activity", "on view", "posted", "background"), ran);
		dispatcher.activityPaused(activity);
		assertThrows(IllegalStateException.class, () -> dispatcher.checkActivity(activity));
		// while no activity is resumed the task waits for the next one
		dispatcher.runSafely(task(() -> ran.add("later")));
		assertEquals(5, ran.size());
		dispatcher.activityResumed(activity);
		assertEquals("later", ran.get(5));
	}
}
