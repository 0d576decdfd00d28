package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnrTracingTest {

	@Test
	public void watchdogLogsStacksOfAMainLooperThatStopsAnswering() throws Exception {
		AnrDetector detector = new AnrDetector(null, null);
		Thread watchdog = LifecycleDispatchTest.watchdogs().get(0);
		detector.onActivity(null);
		assertEquals(1, LifecycleDispatchTest.watchdogs().size());
		// the paused main looper never runs the watchdog's CounterIncrementTask
		Thread.sleep(5600);
		String report = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AnrDetector.tag)) {
			if (item.type == Log.ERROR) report = item.msg;
		}
		assertNotNull(report);
		assertTrue(report, report.contains(RateLimiter.class.getName() + ".run"));
		assertTrue(report, report.contains(getClass().getName()));
		detector.stop();
		watchdog.join(2000);
		assertFalse(watchdog.isAlive());
		detector.stop();
	}

	@Test
	public void mainLooperThatAnswersIsNoAnr() throws Exception {
		AnrDetector detector = new AnrDetector(null, null);
		for (int i = 0; i < 11; i++) {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		}
		detector.stop();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AnrDetector.tag)) {
			assertNotEquals(item.msg, Log.ERROR, item.type);
		}
	}

	static long lines(ByteArrayOutputStream out) {
		return out.toString().chars().filter(c -> c == '\n').count();
	}

	@Test
	public void callTracerWritesRecordsAndFlushesAfterTheDelay() throws Exception {
		CallTracer tracer = CallTracer.getInstance(RuntimeEnvironment.getApplication());
		assertSame(tracer, CallTracer.getInstance(RuntimeEnvironment.getApplication()));
		// the trace files' names and charset are blank hidden strings: no writer opens
		assertNull(tracer.traceWriter);
		assertNull(tracer.logWriter);
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		tracer.traceWriter = new OutputStreamWriter(trace, StandardCharsets.UTF_8);
		tracer.logWriter = new OutputStreamWriter(log, StandardCharsets.UTF_8);
		CallTracer.current = tracer;
		try {
			Method method = Object.class.getMethod("hashCode");
			Counter task = LifecycleDispatchTest.task(() -> {});
			tracer.traceCall(method, 1);
			tracer.logEnter(task);
			tracer.logReturn(task);
			tracer.logThrow(task);
			tracer.logEvent(new ActivityRunnable2(null, task));
			assertEquals("", CallTracer.callerTag(this));
			// the fifth frame is past maxDepth: written at once
			tracer.traceWriter.flush();
			assertEquals(1, lines(trace));
			for (int i = 0; i < 6; i++) tracer.pop();
			CallTracer.logMessage("message");
			assertEquals(0, log.size());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			String written = trace.toString("UTF-8");
			assertEquals(5, lines(trace));
			assertTrue(written, written.contains(method.toString()));
			assertTrue(written, written.contains(task.getDescription()));
			assertTrue(log.toString("UTF-8").endsWith("message\n"));
			assertFalse(tracer.flushScheduled);
		} finally {
			CallTracer.current = null;
		}
	}
}
