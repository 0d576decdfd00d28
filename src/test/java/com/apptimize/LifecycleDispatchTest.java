/*
 * Checks lifecycle tracking, the main-looper watchdog, UI-thread dispatch and call tracing under
 * Robolectric's controllable main looper. Activities built by Robolectric report to the tracker
 * through the application, and the tracker passes them on to ForegroundListener instances that
 * record event names. idle() moves the paused main looper's clock forward, so the delayed
 * background transition and the tracer's flush can be checked to the millisecond. Watchdog threads
 * are found by type among all live threads.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LifecycleDispatchTest {

	/**
	 * Records the name of each callback in order, so a case can compare the whole sequence at
	 * once.
	 */
	static class Heard implements ForegroundListener {
		final List<String> events = new ArrayList<>();
		public void onStarted(Activity a) { events.add("started"); }
		public void onRestarted(Activity a) { events.add("restarted"); }
		public void onBackground() { events.add("background"); }
	}

	/**
	 * Wraps a lambda as a Counter, the task type the dispatchers and tracer accept. Other test
	 * classes use it too.
	 */
	static Counter task(Runnable body) {
		return new Counter() { public void run() { body.run(); } };
	}

	static ActivityController<Activity> started() {
		return Robolectric.buildActivity(Activity.class).create().start();
	}

	static ActivityLifecycleTracker tracker(ForegroundListener listener) {
		ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(new ApplicationRegistry(RuntimeEnvironment.getApplication()),
				new LifecycleHost(null, new Storage(), null), null);
		tracker.addListener(listener);
		return tracker;
	}

	/**
	 * Lists the live RateLimiter threads, which stand for the running watchdogs.
	 */
	static List<Thread> watchdogs() {
		List<Thread> found = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof RateLimiter && t.isAlive()) found.add(t);
		return found;
	}

	static void idle(long millis) {
		// Runs every main-looper task due within the given time and advances the clock by that
		// much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void activitiesReachListenersThroughTheApplication() {
		Heard heard = new Heard();
		ActivityLifecycleTracker tracker = tracker(heard);
		assertTrue(tracker.isPaused());
		ActivityController<Activity> first = started();
		ActivityController<Activity> second = started();
		// Two activities started in a row give a single "started" event.
		assertEquals(asList("started"), heard.events);
		// each start tracks its activity; the stack names are blank, so the last destroy stops at once
		first.resume().pause().stop().destroy();
		assertEquals(asList("started"), heard.events);
		second.destroy();
		// The background event comes only once the second, last activity is destroyed.
		assertEquals(asList("started", "background"), heard.events);
		assertTrue(tracker.isPaused());
		started().resume().pause().stop().restart();
		assertEquals(asList("started", "background", "restarted"), heard.events);
		Heard late = new Heard();
		tracker.addListener(late);
		// A listener added late is expected to hear only the latest event, "restarted", replayed
		// at once.
		assertEquals(asList("restarted"), late.events);
	}

	@Test
	public void delayedStopGoesToBackgroundAfterTheDelayUnlessRestarted() {
		Heard heard = new Heard();
		ActivityLifecycleTracker tracker = tracker(heard);
		Activity activity = started().get();
		tracker.handleStop(false);
		// A start that follows the delayed stop cancels it, so 600 ms later only the first
		// "started" is recorded.
		tracker.onActivityStarted(activity);
		idle(600);
		assertEquals(1, heard.events.size());
		tracker.handleStop(false);
		tracker.handleStop(false);
		// Two delayed stops in a row give one background event. At 599 ms none has fired yet, and
		// at 600 ms exactly one has.
		idle(599);
		assertEquals(1, heard.events.size());
		idle(1);
		assertEquals(asList("started", "background"), heard.events);
	}

	@Test
	public void anrWatchdogFollowsTheLifecycleAndLogsAStuckMainLooper() throws Exception {
		ActivityLifecycleTracker tracker = tracker(new Heard());
		AnrDetector detector = new AnrDetector(null, tracker);
		assertEquals(0, watchdogs().size());
		ActivityController<Activity> activity = started();
		ActivityController<Activity> other = started();
		List<Thread> running = watchdogs();
		// Two started activities share one watchdog thread.
		assertEquals(1, running.size());
		// the paused main looper never runs the watchdog's CounterIncrementTask
		String report = null;
		// The loop polls the error log every 200 ms for at most about 12 seconds. It ends as soon
		// as an error message appears.
		for (int i = 0; i < 60 && report == null; i++) {
			Thread.sleep(200);
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AnrDetector.tag)) if (item.type == Log.ERROR) report = item.msg;
		}
		// The report must show the watchdog's run frame and a frame of this test class, which sits
		// in the main thread's stack.
		assertTrue(report, report.contains(RateLimiter.class.getName() + ".run") && report.contains(getClass().getName()));
		activity.pause().destroy();
		other.destroy();
		// Destroying both activities ends the watchdog thread within two seconds.
		running.get(0).join(2000);
		assertFalse(running.get(0).isAlive());
		detector.stop();
	}

	@Test
	public void mainLooperThatAnswersIsNoAnr() throws Exception {
		AnrDetector detector = new AnrDetector(null, null);
		// Eleven rounds of 500 ms, with the main looper idled after each, let the watchdog's
		// posted task run every time. No error may be logged.
		for (int i = 0; i < 11; i++) {
			Thread.sleep(500);
			idle(0);
		}
		detector.stop();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AnrDetector.tag)) assertNotEquals(item.msg, Log.ERROR, item.type);
	}

	@Test
	public void uiThreadDispatchRunsTasksWhereTheyBelong() throws Exception {
		UiThreadDispatcher dispatcher = new UiThreadDispatcher();
		List<String> ran = new CopyOnWriteArrayList<>();
		// Outside the dispatcher's own runs, both checks throw.
		assertThrows(IllegalStateException.class, dispatcher::checkThread);
		assertThrows(IllegalStateException.class, dispatcher::checkRunning);
		dispatcher.runGuarded(task(() -> { dispatcher.checkRunning(); ran.add("guarded"); }));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertThrows(IllegalStateException.class, () -> dispatcher.checkActivity(activity));
		dispatcher.runSafely(task(() -> ran.add("with activity")));
		// With no resumed activity the runSafely task is held, so only the guarded task has run.
		assertEquals(1, ran.size());
		// Resuming the activity runs the held task. runOnView then runs at once, which gives a
		// size of 3. The posted task waits for the looper idle below.
		dispatcher.activityResumed(activity);
		dispatcher.checkActivity(activity);
		View view = new View(activity);
		activity.setContentView(view);
		dispatcher.runOnView(view, task(() -> ran.add("on view")));
		dispatcher.postToView(view, task(() -> { dispatcher.checkThread(); ran.add("posted"); }));
		assertEquals(3, ran.size());
		idle(0);
		CountDownLatch done = new CountDownLatch(1);
		// The queued task runs on another thread, so the latch wait keeps the final order check
		// from racing it.
		dispatcher.queueWrapped(task(() -> { dispatcher.checkRunning(); ran.add("background"); done.countDown(); }));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(asList("guarded", "with activity", "on view", "posted", "background"), ran);
		dispatcher.activityPaused(activity);
		assertThrows(IllegalStateException.class, () -> dispatcher.checkActivity(activity));
		// After the pause, the new task is held again until the next resume. It then lands at
		// index 5.
		dispatcher.runSafely(task(() -> ran.add("later")));
		assertEquals(5, ran.size());
		dispatcher.activityResumed(activity);
		assertEquals("later", ran.get(5));
	}

	static long lines(ByteArrayOutputStream out) {
		// Counts written records by their newline characters.
		return out.toString().chars().filter(c -> c == '\n').count();
	}

	@Test
	public void callTracerWritesRecordsAndFlushesAfterTheDelay() throws Exception {
		CallTracer tracer = CallTracer.getInstance(RuntimeEnvironment.getApplication());
		// getInstance keeps the first instance. A later call, even with null, returns the same
		// one.
		assertSame(tracer, CallTracer.getInstance(null));
		// the trace files' names and charset are blank hidden strings: no writer opens
		assertNull(tracer.traceWriter);
		assertNull(tracer.logWriter);
		ByteArrayOutputStream trace = new ByteArrayOutputStream(), log = new ByteArrayOutputStream();
		tracer.traceWriter = new OutputStreamWriter(trace, "UTF-8");
		tracer.logWriter = new OutputStreamWriter(log, "UTF-8");
		// The tracer is made current for the traced calls and cleared in the finally block, so
		// other cases never see it.
		CallTracer.current = tracer;
		try {
			Counter counter = task(() -> {});
			tracer.traceCall(Object.class.getMethod("hashCode"), 1);
			tracer.logEnter(counter);
			tracer.logReturn(counter);
			tracer.logThrow(counter);
			tracer.logEvent(new ActivityCallbackTask(null, counter));
			assertEquals("", CallTracer.callerTag(this));
			tracer.traceWriter.flush();
			assertEquals(1, lines(trace)); // the fifth frame is past maxDepth: written at once
			// Six pops unwind every pushed frame. The frames still held are written only when the
			// main looper's delayed flush runs.
			for (int i = 0; i < 6; i++) tracer.pop();
			CallTracer.logMessage("message");
			// The message is not written at once but waits for the same delayed flush.
			assertEquals(0, log.size());
			idle(5000);
			// After 5000 ms of looper time the trace holds five lines: the one written at once
			// plus four flushed.
			assertEquals(5, lines(trace));
			assertTrue(trace.toString().contains(Object.class.getMethod("hashCode").toString()));
			assertTrue(trace.toString().contains(counter.getDescription()));
			assertTrue(log.toString().endsWith("message\n"));
		} finally {
			CallTracer.current = null;
		}
	}
}
