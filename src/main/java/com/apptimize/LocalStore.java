/*
 * Process-wide singleton that reads and writes one named SharedPreferences file, running every
 * access through a lock. init creates the instance once. Until initStorage runs, the lock is a
 * no-op; after that a file in the app's files directory backs it. Each synchronized getter or
 * putter switches to the application context and hands a task to runWithStorage, which acquires
 * the lock, runs the task and releases it. If the lock throws IOException, the error is logged and
 * the operation is skipped.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class LocalStore {
    private static final String TAG;
    /**
     * Null until init runs; assigned only by init.
     */
    private static LocalStore instance;
    private FileLockGuard lock;
    private LifecycleHost host;
    public static void init (LifecycleHost host) {
        // Only the first call creates the store; later calls keep the first host.
        if (instance == null) {
            instance = new LocalStore(host);
        }
    }
    /**
     * Returns null if init has not been called.
     */
    public static LocalStore getInstance() {
        return instance;
    }
    private LocalStore (LifecycleHost host) {
        this.host = host;
        // The no-op lock lets reads and writes work before initStorage replaces it.
        this.lock = new NoOpFileLock();
    }
    /**
     * Package-level bridge that gives code holding a store access to the private getPreferences.
     */
    static SharedPreferences getPreferences(LocalStore store, Context context) { return store.getPreferences(context); }
    private SharedPreferences getPreferences(Context context) {
        // Disk reads are allowed for this call only, and the finally block restores the previous
        // policy even if opening fails.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // The file name is a table prefix plus the package name; MODE_MULTI_PROCESS makes
            // Android reload the file when another process has changed it.
            return context.getSharedPreferences(strings[1] + context.getPackageName(), Context.MODE_MULTI_PROCESS);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
    public synchronized boolean getBoolean(final Context context, final String key, final boolean defaultValue) {
        Context applicationContext = context.getApplicationContext();
        // Seeded with the default, so if the lock fails and the task never runs, the default is
        // returned.
        final AtomicReference<Boolean> ref = new AtomicReference<>(defaultValue);
        runWithStorage(new ReadBooleanPrefTask(this, ref, applicationContext, key, defaultValue));
        return ref.get();
    }
    public synchronized void putBoolean(final Context context, final String key, final boolean value) {
        applyEdit(context.getApplicationContext(), new PutBooleanTask(this, key, value));
    }
    public synchronized long getLong(final Context context, final String key, final long defaultValue) {
        Context applicationContext = context.getApplicationContext();
        final AtomicReference<Long> ref = new AtomicReference<>(defaultValue);
        runWithStorage(new ReadLongPrefTask(this, ref, applicationContext, key, defaultValue));
        return ref.get();
    }
    public synchronized void putLong(final Context context, final String key, final long value) {
        applyEdit(context.getApplicationContext(), new PutLongTask(this, key, value));
    }
    public synchronized String getString(final Context context, final String key, final String defaultValue) {
        Context applicationContext = context.getApplicationContext();
        // Unlike the boolean and long getters, this reference starts empty, so a lock failure
        // returns null rather than defaultValue.
        final AtomicReference<String> ref = new AtomicReference<>();
        runWithStorage(new GetStringTask(this, ref, applicationContext, key, defaultValue));
        return ref.get();
    }
    public synchronized void putString(final Context context, final String key, final String value) {
        applyEdit(context.getApplicationContext(), new PutStringTask(this, key, value));
    }
    /**
     * Every write funnels through here; the callback receives an editor, as
     * ClearPreferencesCallback's migrate shows.
     */
    public synchronized void applyEdit (Context context, PreferenceMigration callback) {
        final Context con = context.getApplicationContext();
        runWithStorage(new EditTask(this, con, callback));
    }
    public synchronized void clear(Context context) {
        applyEdit(context.getApplicationContext(), new ClearPreferencesCallback(this));
    }
    public void initStorage(Context context) {
        // Disk writes are allowed while the lock file is set up, and the prior policy is restored
        // afterwards.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Not synchronized; from this point on, later reads and writes take the file-backed
            // lock instead of the no-op one.
            lock = new FileBackedLock(new File(context.getFilesDir(), strings[0]));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
    private void runWithStorage (Callback run) {
        try {
            // Release sits in finally so a task that throws does not leave the lock held.
            // IOException from acquire or release is only logged, so callers never see it.
            lock.acquire();
            try {
                run.run();
            } finally {
                lock.release();
            }
        } catch (IOException e) {
            Logger.error(TAG, strings[2], e);
        }
    }
    private static final String[] strings;
    static {
        // Decoded with the same position-mod-5 XOR scheme using this class's keys.
        String[] encoded = new String[3];
        encoded[0] = "";
        encoded[1] = "";
        encoded[2] = "";
        strings = encoded;
        // XOR-decode the string table in place
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                switch (position % 5) {
                    case 0: {
                        chars[position] ^= 109;
                        break;
                    }
                    case 1: {
                        chars[position] ^= 73;
                        break;
                    }
                    case 2: {
                        chars[position] ^= 73;
                        break;
                    }
                    case 3: {
                        chars[position] ^= 33;
                        break;
                    }
                    default: {
                        chars[position] ^= 16;
                        break;
                    }
                }
            }
            strings[index] = new String(chars).intern();
        }
        TAG = LocalStore.class.getSimpleName();
        // Runs after TAG is set; the singleton starts out empty.
        instance = null;
    }
}
