/*
 * Records per-thread call traces to a trace file and free-form lines to a log file, both in the
 * app's files directory. Instrumented code calls traceCall or one of the log methods to push a
 * frame onto the current thread's ThreadState, then pop to close it. Closed frames within maxDepth
 * are written with their duration, while deeper frames are written at push time with duration -1.
 * Output is flushed later on the main looper, with at most one flush pending at a time. An
 * exception caught by a public trace method sets a static flag that silences all later tracing.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallTracer {
    static final String TAG = CallTracer.class.getSimpleName();
    /**
     * Each entry is produced by decode when the class loads, and the code below reads them by
     * fixed index, so reordering entries changes every message that uses them.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * Lazily created by getInstance. The separate static current is what logMessage and
     * logMessageEnd write through, and they do nothing while it is null.
     */
    private static CallTracer instance = null;
    public static CallTracer current = null;
    /**
     * Set by logError and never cleared here, so after the first caught tracing exception every
     * trace entry point returns immediately for the rest of the process.
     */
    private static boolean failed = false;
    /**
     * Method names checked by isTraced; a method whose name equals any of these four is excluded
     * from tracing.
     */
    private static String sharedExcludedName = TraceNames.excludedMethod;
    private static String firstExcludedName = decode("");
    private static String secondExcludedName = decode("");
    private static String thirdExcludedName = decode("");
    /**
     * Only the first maxDepth nested frames per thread are buffered in ThreadState.frames; deeper
     * pushes are recorded immediately.
     */
    static int maxDepth = 4;
    static int maxStackSize = 50;
    public static int depth = 0;

    /**
     * Keyed by thread id and guarded by synchronizing on the map itself in currentThreadState.
     */
    private ThreadStateMap threadStates = new ThreadStateMap(this);
    /**
     * Caches Method.toString results so each Method is formatted once; guarded by its own monitor.
     */
    private Map<Method,String> methodNames = new HashMap<Method, String>();
    /**
     * Caches isTraced decisions as 1 for traced and 0 for excluded.
     */
    private Map<Method,Long> methodFilters = new HashMap<Method, Long>();
    /**
     * traceWriter stays null unless tracing was enabled at construction. Either writer stays null
     * if opening fails, and write and writeRecord then skip output.
     */
    OutputStreamWriter traceWriter = null;
    OutputStreamWriter logWriter = null;

    private static String methodLabel = decode("");
    private static String returnLabel = decode("");
    private static String enterLabel = decode("");
    private static String throwLabel = decode("");
    private static String eventLabel = decode("");

    /**
     * True while a WriterFlushTask is posted, so writes do not post more than one at a time.
     */
    boolean flushScheduled = false;
    /**
     * Bound to the main looper, so flushes run on the main thread regardless of which thread
     * wrote.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Creates the tracer on the first call using that call's context; later contexts are ignored.
     */
    public static CallTracer getInstance(Context context) {
        if (CallTracer.instance == null) {
            CallTracer.instance = new CallTracer(context, BuildFlags.tracingEnabled);
        }
        return instance;
    }

    /**
     * Each file is deleted before being opened in append mode, so every run starts empty. An
     * exception is logged and leaves the writer null; because the trace file is opened first, a
     * failure there also skips the log file.
     */
    private CallTracer(Context context, boolean traceWritingEnabled) {
        try {
            if (traceWritingEnabled) {
                Logger.info(TAG, strings[4] + context.getFilesDir().getAbsolutePath());
                File traceFile = new File(context.getFilesDir().getAbsolutePath(), strings[9]);
                traceFile.delete();
                this.traceWriter = new OutputStreamWriter(new FileOutputStream(traceFile, true), strings[8]);
                System.out.println(strings[13] + traceWriter + strings[7] + traceFile);
            }

            {
                Logger.debug(TAG, strings[6] + context.getFilesDir().getAbsolutePath() + "" + strings[14]);
                File logFile = new File(context.getFilesDir().getAbsolutePath(), strings[5]);
                logFile.delete();
                this.logWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), strings[12]);
                System.out.println(strings[10] + logWriter + strings[3] + logFile);
            }
        } catch (Exception e) {
            Logger.error(TAG, strings[11], e);
        }
    }

    /**
     * Base for all timestamps, which are written as microseconds since this tracer was created.
     */
    private long startTime = System.nanoTime();

    /**
     * Skips tracing when it is compiled out, after a failure, for a null method, or for an
     * excluded name. The thread is taken from Thread.currentThread.
     */
    public void traceCall(Method method, int threadID) {
        try {
            if (!BuildFlags.tracingEnabled || failed || method == null || !isTraced(method)) return;
            push(TraceEvent.METHOD, describeMethod(method));
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Each of these log methods pushes a frame named by describe, and the caller must pair it with
     * a pop.
     */
    public void logReturn(Object obj) {
        try {
            if (!BuildFlags.tracingEnabled || failed) return;
            push(TraceEvent.RETURN, describe(obj));
        } catch (Exception e) {
            logError(e);
        }
    }

    public void logEnter(Object obj) {
        try {
            if (!BuildFlags.tracingEnabled || failed) return;
            push(TraceEvent.ENTER, describe(obj));
        } catch (Exception e) {
            logError(e);
        }
    }

    public void logThrow(Object obj) {
        try {
            if (!BuildFlags.tracingEnabled || failed) return;
            push(TraceEvent.THROW, describe(obj));
        } catch (Exception e) {
            logError(e);
        }
    }

    public void logEvent(IdentifiedObject object) {
        try {
            if (!BuildFlags.tracingEnabled || failed) return;
            push(TraceEvent.EVENT, describe(object));
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Writes to the log file of current; logMessageEnd below writes to its trace file instead.
     */
    public static void logMessage(String message) {
        if (current != null) {
            current.write(message, true);
        }
    }

    public static void logMessageEnd(String message) {
        if (current != null) {
            current.write(message, false);
        }
    }

    /**
     * Prefixes each line with thread name, id, current depth and a microsecond timestamp, and
     * echoes log-file lines to Logger.verbose. Synchronizing on the writer keeps lines from
     * different threads from interleaving.
     */
    private void write(String message, boolean log) {
        OutputStreamWriter writer = log ?  this.logWriter : this.traceWriter;
        if (writer != null) {
            ThreadState state = currentThreadState();
            synchronized (writer) {
                try {
                    // For a tracer created 2,500,000 ns ago, ts is 2500.
                    long ts = (System.nanoTime() - startTime) / 1000;
                    String line = state.threadName + "" + state.threadId + "" + state.depth + " " + ts + strings[0] + message;
                    writer.write(line + "\n");
                    if (log) Logger.verbose(TAG, strings[1] + line);
                    scheduleFlush();
                } catch (Exception e) {
                    Logger.warn(TAG, strings[2], e);
                }
            }
        }
    }

    /**
     * While skipDepth is positive, nested pushes only increment it so the matching pops can unwind
     * it, and nothing is recorded.
     */
    private void push(TraceEvent type, String name) {
        ThreadState state = currentThreadState();
        if (state.skipDepth > 0) {
            state.skipDepth++;
            return;
        }

        long start = System.nanoTime();
        pushFrame(state, type, name, start);
    }

    /**
     * Closes the innermost frame and writes it with its elapsed time. Pops at zero depth are
     * dropped.
     */
    public void pop() {
        try {
            if (!BuildFlags.tracingEnabled || failed) return;

            ThreadState state = currentThreadState();

            if (state.skipDepth > 0) {
                state.skipDepth--;
                return;
            }

            if (state.depth <= 0)
                return; // ignore unbalanced method calls
            --state.depth;
            int index = state.depth;
            // Frames at or beyond maxDepth were written at push time, so only depth is
            // decremented. With maxDepth 4, the fifth nested push uses index 4; its pop brings
            // depth to 4 and returns without writing.
            if (index >= maxDepth)
                return;
            long startTime = state.frames[index].startTime;
            long duration = System.nanoTime() - state.frames[index].startTime;
            writeRecord(state.threadName, state.threadId, state.frames[index].type, state.frames[index].name, index, startTime, duration);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * CallFrame objects are reused across pushes at the same index, so a thread allocates at most
     * maxDepth of them.
     */
    private void pushFrame(ThreadState state, TraceEvent type, String name, long startTime) {
        int index = state.depth;
        if (index < maxDepth) {
            if (state.frames[index] == null) {
                state.frames[index] = new CallFrame(this);
            }
            state.frames[index].type = type;
            state.frames[index].name = name;
            state.frames[index].startTime = startTime;
        } else {
            writeRecord(state.threadName, state.threadId, type, name, index, System.nanoTime(), -1);
        }
        // Depth grows even past maxDepth, so pops stay balanced with pushes.
        ++state.depth;
    }

    /**
     * Creates a ThreadState on a thread's first use, capturing the thread name at that moment.
     */
    private ThreadState currentThreadState() {
        Long threadID = Thread.currentThread().getId();
        synchronized (threadStates) {
            ThreadState state = threadStates.get(threadID);
            if (state == null) {
                state = new ThreadState(this, threadID, Thread.currentThread().getName());
                threadStates.put(threadID, state);
            }
            return state;
        }
    }

    private String describeMethod(Method method) {
        String name = null;
        synchronized (methodNames) {
            name = methodNames.get(method);
            if (name == null) {
                name = method.toString();
                methodNames.put(method, name);
            }
        }
        return name;
    }

    /**
     * Prefers descriptions from the project's own types, in the order checked, and otherwise uses
     * the toString of a public method looked up by name on the object's class. Any exception,
     * including one from a null obj or a missing method, keeps the default from strings[16].
     */
    private String describe(Object obj) {
        String out = strings[16];
        try {
            if (obj instanceof Callback) {
                out = ((Callback) obj).getDescription();
            } else if (obj instanceof Constants) {
                out = ((Constants)obj).getTraceName();
            } else if (obj instanceof IdentifiedObject) {
                out = ((IdentifiedObject)obj).getName();
            } else {
                out = obj.getClass().getMethod(strings[15]).toString();
            }
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Offset from the matched frame down to the frame taken as the creation site.
     */
    private static final int FRAMES_FROM_CTOR = 2;
    /**
     * Null when tracing is compiled out, which makes callerTag return at once without walking the
     * stack.
     */
    private static final ConcurrentHashMap<Class<?>, String> callerTagCache = BuildFlags.tracingEnabled ? new ConcurrentHashMap<Class<?>, String>() : null;

    // Builds a tag for the given object from the stack frames that created it; results are cached per class.
    public static String callerTag(Object thisRef) {
        if (callerTagCache == null) return "";
        String tag = callerTagCache.get(thisRef.getClass());
        if (tag == null) {
            try {
                tag = strings[17];
                // Finds the first frame whose file name matches strings[19], then takes the frame
                // FRAMES_FROM_CTOR further down as the creation site, using its file and line.
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                for (int i = 0; i < stack.length; ++i) {
                    if (stack[i].getFileName().equals(strings[19])) {
                        // If the stack is too short to reach the creation frame, the default tag
                        // is kept.
                        if (i + FRAMES_FROM_CTOR >= stack.length) break;
                        tag = stack[i + FRAMES_FROM_CTOR].getFileName() + "" + stack[i + FRAMES_FROM_CTOR].getLineNumber();
                        String file = stack[i + FRAMES_FROM_CTOR].getFileName();
                        // Searches further down for the first frame in the same file whose class
                        // name has no digit suffix. It prefixes the tag with the part of that
                        // class name after the last separator, plus the frame's method name.
                        for (int j = i + FRAMES_FROM_CTOR + 1; j < stack.length; ++j) {
                            if (!DeviceUtil.stringsEqual(file, stack[j].getFileName())) continue;
                            String className = stack[j].getClassName();
                            if (className != null && !hasDigitSuffix(className)) {
                                int pos = className.lastIndexOf("");
                                if (pos != -1) className = className.substring(pos + 1);
                                tag = "" + className + "" + stack[j].getMethodName() + "" + tag;
                                break;
                            }
                        }
                        break;
                    }
                }
                // Cached even when no frame matched, so each class walks the stack at most once
                // unless an exception occurs.
                callerTagCache.put(thisRef.getClass(), tag);
            } catch (Exception e) {
                // Failures are not cached, so the next call for this class retries the walk.
                tag = strings[18];
            }
        }
        return tag;
    }

    /**
     * Returns true when an occurrence of the searched separator is directly followed by a digit.
     * Reaching the end, or finding the separator at the last position, returns false.
     */
    private static boolean hasDigitSuffix(String className) {
        for (int pos = 0; pos < className.length(); ++pos) {
            pos = className.indexOf("", pos);
            if (pos < 0 || pos == className.length() - 1) return false;
            if (className.charAt(pos + 1) >= '0' && className.charAt(pos + 1) <= '9') return true;
        }
        return false;
    }

    /**
     * Computes the decision once per Method and caches it under the methodFilters lock.
     */
    private boolean isTraced(Method method) {
        Long result = null;
        synchronized (methodFilters) {
            result = methodFilters.get(method);
            if (result == null) {
                String methodName = method.getName();
                result = (DeviceUtil.stringsEqual(sharedExcludedName, methodName)
                       || DeviceUtil.stringsEqual(firstExcludedName, methodName)
                       || DeviceUtil.stringsEqual(secondExcludedName, methodName)
                       || DeviceUtil.stringsEqual(thirdExcludedName, methodName)) ? 0L : 1L;
                methodFilters.put(method, result);
            }
        }
        return result == 1;
    }

    /**
     * Writes one line per record with thread name, id, depth, start and duration in microseconds,
     * type label and name. A duration of 1,234,567 ns is written as 1234, and the -1 sentinel
     * becomes 0 after integer division.
     */
    private void writeRecord(String threadName, 
                             long threadId, 
                             TraceEvent type, 
                             String name, 
                             int depth, 
                             long startTime, 
                             long duration) {
        if (traceWriter != null) {
            synchronized (traceWriter) {
                try {
                    long ts = (startTime - this.startTime) / 1000;
                    long dur = duration / 1000;
                    // Any type not matched here falls back to strings[24].
                    String typeName = 
                        type == TraceEvent.METHOD ? methodLabel : 
                        type == TraceEvent.RETURN ? returnLabel : 
                        type == TraceEvent.ENTER ? enterLabel : 
                        type == TraceEvent.THROW ? throwLabel :
					    type == TraceEvent.EVENT ? eventLabel :
						strings[24];
                    traceWriter.write(threadName + "" + threadId + "" + depth + " " + ts + strings[26] + dur + strings[23] + typeName + " " + name + "\n");
                    scheduleFlush();
                } catch (Exception e) {
                    Logger.warn(TAG, strings[25], e);
                }
            }
        }
    }

    /**
     * Posts a flush with a 5000 ms delay. The first write posts the task, and later writes rely on
     * it until flushScheduled is cleared.
     */
    private void scheduleFlush() {
        if (!flushScheduled) {
            handler.postDelayed(new WriterFlushTask(this), 5000);
            flushScheduled = true;
        }
    }

    /**
     * Sets failed first so later trace calls stop at once. The error is then written and flushed
     * to the trace file immediately, and logged. Any exception raised while reporting is
     * swallowed.
     */
    private void logError(Exception e) {
        failed = true;
        try {
            if (traceWriter != null) {
                synchronized (traceWriter) {
                    try {
                        traceWriter.write(strings[20] + e.getMessage() + " " + Logger.stackTraceString(e) + "\n");
                        traceWriter.flush();
                    } catch (Exception ex) {
                        Logger.warn(TAG, strings[22], ex);
                    }
                }
            }
            Logger.warn(TAG, strings[21], e);
        } catch (Exception ee) {}
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
