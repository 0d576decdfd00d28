/*
 * Keeps all of its state in static fields. init stores the host, context, data store and tracker,
 * and schedules a FlushTask on a timer. enable and disable toggle a flag that every log method
 * checks, and disable also closes the writer. The log methods build a JSONObject, often with the
 * current stack trace, and pass it to writeEntry. writeEntry lazily opens an appending file writer
 * and writes the pretty-printed JSON one line at a time, each line prefixed with the key, session
 * number and a running line counter. Nothing reaches the file until init has supplied a context
 * and logging is enabled.
 */
package com.apptimize;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Writes debug entries as JSON lines to a file in the app's files directory
public class EventLogger {

    private static LifecycleHost host = null;

    private static Context appContext = null;

    private static DataStore userDataStore = null;

    /**
     * sendSessionInfo uses userDataStore and tracker without null checks, so init must run before
     * it is called while logging is enabled.
     */
    private static ActivityTracker tracker = null;

    static boolean loggingEnabled = false;

    /**
     * Once this is true, sendSessionInfo stops writing the experiment state.
     */
    private static boolean initialDataSent = false;

    static long lastFlushTime = 0;

    /**
     * Created by the first init that runs with event logging enabled; later init calls reuse it
     * instead of starting a second timer.
     */
    private static Timer flushTimer = null;

    final static String logTag = EventLogger.class.getSimpleName();

    /**
     * Opened lazily by writeEntry and closed and cleared by disable. Every method that touches it
     * is synchronized on the class, so opening, writing, flushing and closing do not interleave.
     */
    private static OutputStreamWriter logWriter = null;

    /**
     * Only ever incremented, once per written line, so it keeps counting across entries and
     * sessions for the life of the process.
     */
    private static int lineCounter = 0;

    /**
     * Read from the host each time writeEntry opens the writer.
     */
    private static int sessionNumber = 0;

    public static void init(LifecycleHost currentHost,
            Context currentApplicationContext, DataStore currentUserDataStore,
            ActivityTracker activityTracker) {
        if (BuildFlags.eventLogEnabled) {
            host = currentHost;
            appContext = currentApplicationContext;
            userDataStore = currentUserDataStore;
            tracker = activityTracker;
            if (flushTimer == null) {
                flushTimer = new Timer();
                // Both the first delay and the repeat period are one second.
                flushTimer.schedule(new FlushTask(), DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS);
            }
        }
    }

    public static void enable() {
        loggingEnabled = true;
    }

    public static synchronized void disable() {
        // The message is logged before the flag is cleared, because logMessage drops everything
        // once loggingEnabled is false.
        logMessage(lookupStrings[20]);
        loggingEnabled = false;

        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
            } finally {
                // Cleared even when close fails, so after a later enable the next writeEntry opens
                // a fresh writer.
                logWriter = null;
            }
        }
    }

    public static void resetFlushTime() {
        lastFlushTime = 0;
    }

    static void record(String message) {
        logMessage(message);
    }

    static synchronized void flush() {
        if (logWriter != null) {
            try {
                logWriter.flush();
            } catch (IOException e) {
                Logger.logException(logTag, "", e);
            }
        }
    }

    public static void sendSessionInfo() {
        if (BuildFlags.eventLogEnabled) {
            if (loggingEnabled) {
                Log.i(logTag, lookupStrings[21]);
                // If toJson throws, the flag stays false and the experiment state is tried again
                // on the next call. User info, by contrast, is written on every call.
                if (!initialDataSent) {
                    ExperimentState experiments = userDataStore
                            .getExperimentState();
                    if (experiments != null) {
                        try {
                            writeEntry(
                                    lookupStrings[22],
                                    experiments.toJson());
                            initialDataSent = true;
                        } catch (JSONException ex) {
                        }

                    }
                }
                UserInfo userInfo = userDataStore.getUserInfo();
                if (userInfo != null) {
                    writeEntry(lookupStrings[23],
                            userInfo.toJson());
                }
                // The shared tracker is told on every call that logs, whether or not either entry
                // was written.
                tracker.getSharedTracker().sessionInfoSent();
            }
        }
    }

    public static void logWithoutStack(String userMessage, Object jsonObject) {
        logDetailed(userMessage, jsonObject, null, null);
    }

    public static void logDetailed(String userMessage, Object mainJsonObject,
            Object arrayStartJsonObject, Object[] jsonObjectArray) {
        if (BuildFlags.eventLogEnabled) {
            if (loggingEnabled) {
                // A null object is logged as lookupStrings[26]. Entries whose text contains
                // lookupStrings[25] or lookupStrings[24] are dropped without writing anything.
                String valueToLog = mainJsonObject == null ? lookupStrings[26] : mainJsonObject.toString();
                if (!valueToLog.contains(lookupStrings[25])) {
                    if (!valueToLog.contains(lookupStrings[24])) {
                        try {
                            final JSONObject jsonObject = new JSONObject().put(userMessage, valueToLog);
                            if (arrayStartJsonObject != null) {
                                jsonObject.put("", arrayStartJsonObject.toString());
                            }
                            if (jsonObjectArray != null) {

                                // Elements go under their index as a string key, and null elements
                                // are skipped without closing the gap; {a, null, c} yields keys
                                // "0" and "2".
                                for (int i = 0; i < jsonObjectArray.length; i++) {
                                    if (jsonObjectArray[i] != null) {
                                        jsonObject.put("" + i, jsonObjectArray[i].toString());
                                    }
                                    if (Logger.flowGuard) {
                                        break;
                                    }
                                }

                            }
                            writeEntry("", jsonObject);
                        } catch (JSONException e) {
                            // On a JSON failure an empty object is still written, so the call
                            // leaves a line in the file.
                            writeEntry("", new JSONObject());
                        }
                    }

                }
            }
        }
    }

    public static void logValue(String userMessage, Object jsonObject) {
        logDetailedWithStack(userMessage, jsonObject, null, null);
    }

    /**
     * Follows the same path as logDetailed, but also stores the current thread's stack trace,
     * formatted with Arrays.toString, under lookupStrings[17].
     */
    public static void logDetailedWithStack(String userMessage,
            Object mainJsonObject, Object arrayStartJsonObject,
            Object[] jsonObjectArray) {
        if (BuildFlags.eventLogEnabled) {
            if (loggingEnabled) {
                // A null object is logged as lookupStrings[18]. Text containing lookupStrings[19]
                // or lookupStrings[16] is skipped.
                String valueToLog = mainJsonObject == null ? lookupStrings[18] : mainJsonObject.toString();
                if (!valueToLog.contains(lookupStrings[19])) {
                    if (!valueToLog.contains(lookupStrings[16])) {
                        try {
                            final JSONObject jsonObject = new JSONObject().put(
                                    userMessage, valueToLog).put(
                                    lookupStrings[17],
                                    Arrays.toString(Thread.currentThread()
                                            .getStackTrace()));
                            if (arrayStartJsonObject != null) {
                                jsonObject.put("", arrayStartJsonObject.toString());
                            }
                            if (jsonObjectArray != null) {

                                for (int i = 0; i < jsonObjectArray.length; i++) {
                                    if (jsonObjectArray[i] != null) {
                                        jsonObject.put("" + i, jsonObjectArray[i].toString());
                                    }
                                    if (Logger.flowGuard) {
                                        break;
                                    }
                                }

                            }
                            writeEntry("", jsonObject);
                        } catch (JSONException e) {
                            writeEntry("", new JSONObject());
                        }
                    }

                }
            }
        }
    }

    public static void logMessage(String message) {
        if (BuildFlags.eventLogEnabled) {
            if (loggingEnabled) {
                try {
                    // Pairs the message with the caller's stack trace, so each entry records where
                    // it was logged from.
                    final JSONObject jsonObject = new JSONObject().put(
                            lookupStrings[0], message).put(
                            lookupStrings[1],
                            Arrays.toString(Thread.currentThread()
                                    .getStackTrace()));
                    writeEntry("", jsonObject);
                } catch (JSONException ex) {
                    writeEntry("", new JSONObject());
                }
            }

        }
    }

    /**
     * Each item is serialized with its own toJson into one array, stored next to the title and the
     * stack trace.
     */
    public static void logList(String listTitle, List<Item> items) {
        if (BuildFlags.eventLogEnabled) {
            if (loggingEnabled) {
                try {
                    final JSONArray jsonArray = new JSONArray();
                    for (Item item : items) {
                        jsonArray.put(item.toJson());
                        if (Logger.flowGuard) {
                            break;
                        }
                    }
                    final JSONObject jsonObject = new JSONObject().put(
                            lookupStrings[15], listTitle).put(
                            lookupStrings[13],
                            Arrays.toString(Thread.currentThread()
                                    .getStackTrace())).put(
                            lookupStrings[14],
                            jsonArray);
                    writeEntry("", jsonObject);
                } catch (JSONException ex) {
                    writeEntry("", new JSONObject());
                }
            }

        }
    }

    /**
     * Returns without writing when appContext is null, which is the case until init runs with
     * event logging enabled.
     */
    public static synchronized void writeEntry(String key, JSONObject value) {
        if (BuildFlags.eventLogEnabled) {
            if (loggingEnabled && appContext != null) {
                String msgId = "" + key + sessionNumber + "" + lineCounter + "";
                if (logWriter == null) {
                    try {
                        Logger.log(
                                logTag,
                                lookupStrings[7]
                                        + appContext.getFilesDir().getAbsolutePath());
                        // The file lives in the context's files directory and is opened in append
                        // mode, so entries from earlier runs are kept.
                        File logFile = new File(appContext.getFilesDir()
                                .getAbsolutePath(), lookupStrings[3]);
                        logWriter = new OutputStreamWriter(
                                new FileOutputStream(logFile, true),
                                lookupStrings[2]);
                        System.out.println(lookupStrings[6] + logWriter
                                + lookupStrings[11]
                                + logFile);
                        sessionNumber = host.getSessionInfo().getSessionNumber();
                        // This logMessage call re-enters writeEntry. The class lock is reentrant
                        // and logWriter is already set, so the session-start line is written
                        // before the entry that opened the file.
                        logMessage(lookupStrings[5] + sessionNumber);

                    } catch (Exception e) {
                        // If the failure came before logWriter was assigned, this call writes
                        // nothing and the next call tries to open the file again.
                        Logger.logException(logTag, lookupStrings[12], e);
                    }

                }

                if (logWriter != null) {
                    try {
                        // toString(4) pretty-prints with four-space indents. Each resulting line
                        // is then written separately, so one entry spans several file lines.
                        String stringValue = value.toString(4);
                        String[] lines = stringValue.split(lookupStrings[9]);
                        for (int i = 0; i < lines.length; i++) {
                            // The prefix is plain concatenation; for key "k", session 3 and
                            // counter 12, it starts with "k312" followed by lookupStrings[10].
                            msgId = "" + key + sessionNumber + "" + lineCounter
                                    + lookupStrings[10] + lines[i];
                            lineCounter++;
                            if (logWriter != null) {
                                try {
                                    // A failed write of one line is ignored, and the counter has
                                    // already advanced past that line.
                                    logWriter.write(msgId + "\n");
                                } catch (Exception e) {
                                }

                            }

                        }

                        try {
                            // Flushes after every entry, so lines reach the file without waiting
                            // for the timer.
                            logWriter.flush();
                        } catch (Exception e) {
                            // Nothing to do about a flush failure
                        }

                    } catch (JSONException e) {
                        // Reached only when pretty-printing fails; the key and the raw value are
                        // logged so the entry is not lost silently.
                        Logger.logException(logTag, lookupStrings[4] + key + lookupStrings[8] + value, e);
                    }

                }

                if (key.startsWith("")) {
                    initialDataSent = true;
                }

                if (!key.startsWith("")) {
                    resetFlushTime();
                }

            }

        }
    }

    /**
     * Filled by the static initializer below, which runs after the other static fields are set and
     * before any method can use it.
     */
    private static final String[] lookupStrings;

    // Each lookup string is stored with every char XORed by a five-char key
    static {
        String[] encodedStrings = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decodedStrings = new String[encodedStrings.length];
        for (int index = 0; index < encodedStrings.length; index++) {
            char[] chars = encodedStrings[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                char xorKey;
                // The key char depends on position % 5; for example, position 6 gives 1 and uses
                // '>'.
                switch (position % 5) {
                    case 0:
                        xorKey = 'i';
                        break;
                    case 1:
                        xorKey = '>';
                        break;
                    case 2:
                        xorKey = '1';
                        break;
                    case 3:
                        xorKey = 'y';
                        break;
                    default:
                        xorKey = '\"';
                        break;
                }
                chars[position] = (char) (chars[position] ^ xorKey);
                position++;
            }
            decodedStrings[index] = new String(chars).intern();
        }
        lookupStrings = decodedStrings;
    }

}
