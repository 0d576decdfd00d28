/*
 * Decides when it is built whether logging is on for this process and records a reason string,
 * using a local and a remote snapshot, a one-time cache file and device-id lists kept in a shared
 * key-value store. The constructor looks up the process name before anything else, because every
 * per-process file name below is built from it. After construction, updateFromJson can store a new
 * list and switch logging on, log adds a prefix to messages and sends them only while enabled,
 * writeCache and deleteCache manage the cache file, and reportAndClear turns the loaded state into
 * events. Reads and writes of enabled go through the instance lock in isEnabled, setEnabled and
 * updateFromJson.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {
    private static final String TAG = ConfigCache.class.getSimpleName();
    /**
     * Stays null when the constructor takes either early return, so readCacheFile, writeCache and
     * deleteCache expect the full construction path to have run.
     */
    private final File cacheFile;
    private final boolean debugMode;
    private final boolean excluded;
    private boolean enabled;
    private final Context appContext;
    private String processName;
    /**
     * Reason text taken from the cache file or from one of the two snapshot checks; once set, the
     * device id has been recorded, and the text is added to log lines and to the EXCLUDED event.
     */
    private String storedValue;
    private boolean whitelisted;
    ConfigSnapshot localSnapshot;
    ConfigSnapshot serverSnapshot;

    public ConfigCache(Context context, LifecycleHost lifecycleHost, boolean mustCheckProcess, boolean debugMode) {
        this.processName = "";
        this.localSnapshot = null;
        this.serverSnapshot = null;
        this.storedValue = null;
        this.enabled = false;
        this.whitelisted = false;
        this.appContext = context.getApplicationContext();
        this.debugMode = debugMode;

        // With neither debug mode nor a process check there is no disk work at all: logging is
        // turned on directly and no cache file is assigned.
        if (!debugMode && !mustCheckProcess) {
            this.cacheFile = null;
            this.excluded = false;
            storedValue = null;
            this.whitelisted = false;
            this.enabled = true;
            return;
        }

        // Below API 19 the same shortcut is taken, and a notice is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.cacheFile = null;
            this.excluded = false;
            storedValue = null;
            this.whitelisted = false;
            this.enabled = true;
            Apptimize.logMessage(strings[8]);
            return;
        }
        // Finds this process by matching its pid; if there is no match or the lookup throws,
        // processName stays empty and the name helpers return their shared default names.
        if (mustCheckProcess) {
            try {
                int myPid = android.os.Process.myPid();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[10]);
                for (ActivityManager.RunningAppProcessInfo p : activityManager.getRunningAppProcesses()) {
                    if (p.pid == myPid) {
                        this.processName = p.processName;
                        break;
                    }
                }
            } catch (Exception ignored) {
                // without a process name the default file names are used
            }
        }

        // Must come after the process lookup, since the snapshot file name includes processName.
        this.localSnapshot = SnapshotLoader.load(context, lifecycleHost, getSnapshotFileName());

        if (localSnapshot != null) {
            Logger.log(TAG, strings[2] + localSnapshot.getDate().getTime() + " " + localSnapshot.getDate() + strings[3] + localSnapshot.getText());
        }

        this.serverSnapshot = SnapshotLoader.loadRemote(context, lifecycleHost, getRemoteFileName());
        if (serverSnapshot != null) {
            Logger.log(TAG, strings[6] + serverSnapshot.getDate().getTime() + " " + serverSnapshot.getDate());
        }

        // Permits disk reads on the current thread for the cache read only; the previous policy is
        // restored in finally even if the read throws.
        StrictMode.ThreadPolicy allowLoad = StrictMode.allowThreadDiskReads();
        try {
            this.cacheFile = new File(context.getCacheDir(), getCacheFileName());
            this.storedValue = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(allowLoad);
        }
        // A leftover cache file is used once: its contents become the reason, the device is
        // recorded, and the file is deleted so the next start does not record it again.
        if (storedValue != null) {
            recordDevice();
            cacheFile.delete();
        }

        // Compares the first piece of the split snapshot text with a stored value; a match
        // replaces any reason read from the cache file.
        if (localSnapshot != null && localSnapshot.getText() != null && localSnapshot.getText().length() > 0) {
            String[] ab = localSnapshot.getText().split("");
            if (ab.length > 0 && ab[0].equals(strings[9])) {
                storedValue = strings[1];
                recordDevice();
            }
        }

        // Runs only when no reason is set yet. With a server time of 1,000,000 ms, a local time of
        // 1,030,000 is below 1,060,000 and gets recorded, while 1,070,000 does not.
        if (storedValue == null && localSnapshot != null && serverSnapshot != null) {
            if (localSnapshot.getDate().getTime() < (serverSnapshot.getDate().getTime() + DateUtils.MINUTE_IN_MILLIS)) {
                storedValue = strings[4];
                recordDevice();
            }
        }

        // excluded is final, so list membership is fixed at construction and later updates to the
        // list do not change it.
        Set<String> devices = loadIdSet(strings[7]);
        this.excluded = devices.contains(DeviceUtil.getDeviceId());
        Logger.log(TAG, strings[0] + this.excluded + strings[11] + devices);

        // On this path enabled was false until now, so logging ends up on only when the device id
        // is in this second list.
        devices = loadIdSet(strings[5]);
        this.whitelisted = devices.contains(DeviceUtil.getDeviceId());
        this.enabled = whitelisted;
    }

    /**
     * Returns the first token up to the configured delimiter. A missing file gives null, and so
     * does an empty file, because next() throws and the catch handles it.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, strings[39]);
            return scanner.useDelimiter(strings[40]).next();
        } catch (Exception e) {
            Logger.log(TAG, strings[41] + DeviceUtil.formatException(e));
            return null;
        } finally {
            if (scanner != null) scanner.close();
        }
    }

    /**
     * Reads the id set under one key, adds this device and saves the set as a JSON array under
     * another key; the set removes duplicates, so repeated calls do not add the same id twice.
     */
    private void recordDevice() {
        String id = DeviceUtil.getDeviceId();
        Logger.logError(TAG, strings[14] + storedValue);
        Set<String> devices = loadIdSet(strings[12]);
        devices.add(id);
        saveIdSet(strings[13], (new JSONArray(devices)).toString());
    }

    /**
     * Saves the second parsed list whether or not the first one matches, and the finally block
     * still checks the device even if saving throws. Logging is switched on under the lock, and
     * the callback runs outside the lock only when enabled changes from false to true. A missing
     * key yields an empty set, so nothing is switched on.
     */
    public void updateFromJson(JSONObject jsonObject) {
        Set<String> exclude = parseIdSet(jsonObject, strings[28]);
        try {
            Set<String> whitelist = parseIdSet(jsonObject, strings[27]);
            saveIdSet(strings[26], (new JSONArray(whitelist)).toString());
        } finally {
            if (exclude.contains(DeviceUtil.getDeviceId())) {
                boolean newlyEnabled;
                synchronized (this) {
                    newlyEnabled = !isEnabled();
                    enabled = true;
                    whitelisted = true;
                }
                if (newlyEnabled) {
                    Apptimize.onLoggingEnabled();
                }
            }
        }
    }

    /**
     * The device id ends every cache file name; when a process name is known, it goes between the
     * prefix and the id.
     */
    private String getCacheFileName() {
        return processName.equals("") ? strings[35] + DeviceUtil.getDeviceId() : strings[34] + processName + "" + DeviceUtil.getDeviceId();
    }

    private String getSnapshotFileName() {
        return processName.equals("") ? strings[30] : strings[29] + processName;
    }

    private String getConfigFileName() {
        return strings[33];
    }

    private String getRemoteFileName() {
        return processName.equals("") ? strings[25] : strings[24] + processName;
    }

    public synchronized boolean isEnabled() {
        return this.enabled;
    }

    public String getCachePath(Context context) {
        // Resolves the snapshot file through SnapshotLoader, not the cacheFile field, so this path
        // can differ from the one writeCache uses.
        File cacheFile = SnapshotLoader.getFile(context, getSnapshotFileName());
        return cacheFile.getAbsolutePath();
    }

    public String getConfigPath(Context context) {
        // A build flag chooses between the external cache directory and the loader's directory.
        File configFile = BuildFlags.useExternalCacheDir ? new File(AppUtils.getExternalCacheDir(context), getConfigFileName()) : SnapshotLoader.getFile(context, getConfigFileName());
        return configFile.getAbsolutePath();
    }


    public synchronized void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    /**
     * Returns false and logs nothing while disabled. The prefix uses the first condition that
     * holds: allow-listed (with the device id), then debug mode, then the default.
     */
    public boolean log(ApptimizeOptions.LogLevel lvl, String tag, String message) {
        if (!isEnabled()) {
            return false;
        }

        String suffix;
        if (whitelisted) {
            suffix = strings[20] + DeviceUtil.getDeviceId() + strings[19];
        } else if (debugMode) {
            suffix = strings[18];
        } else {
            suffix = strings[21];
        }
        String error_str = (storedValue != null ? strings[22] + storedValue + "" : "");

        message = suffix + error_str + strings[23] + message;

        switch (lvl) {
            case VERBOSE:
                Logger.verbose(tag, message);
                break;
            case INFO:
                Logger.info(tag, message);
                break;
            case WARNING:
                Logger.warning(tag, message);
                break;
            case ERROR:
                Logger.error(tag, message);
                break;
            case DEBUG:
                Logger.debug(tag, message);
                break;
        }
        return true;
    }

    /**
     * An unsupported charset or a write error gives false through IOException; a failing close
     * also returns false, even after the data was written. The saved StrictMode policy is restored
     * in the outer finally on every path.
     */
    public synchronized boolean writeCache(String data) {
        boolean success = false;
        StrictMode.ThreadPolicy savedStrictModePolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(cacheFile);
                byte[] data_bytes = data.getBytes(strings[31]);
                os.write(data_bytes, 0, data_bytes.length);
                os.flush();
                success = true;
            } catch (IOException ignore) {
                success = false;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException ignore) {
                    return false;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(savedStrictModePolicy);
        }
        return success;
    }

    public synchronized void deleteCache() {
        StrictMode.ThreadPolicy savedStrictModePolicy = StrictMode.allowThreadDiskWrites();
        try {
            // The boolean result of delete is ignored, so a missing file is not an error.
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(savedStrictModePolicy);
        }
    }

    public synchronized boolean isActive() {
        // True only while the device is not excluded and logging is off.
        return !excluded && !enabled;
    }

    /**
     * Never returns null: a missing key gives an empty set, and text that fails to parse is logged
     * and gives whatever entries were added before the failure.
     */
    private synchronized Set<String> loadIdSet(String key) {
        Set<String> devices = new HashSet<>();
        final LocalStore localStore = LocalStore.getInstance();
        String set = localStore.getString(appContext, key, null);
        if (set != null) {
            try {
                JSONArray json = new JSONArray(set);
                for (int i = 0; i < json.length(); i += 1) {
                    devices.add(json.getString(i));
                }
            } catch (JSONException exception) {
                Logger.logException(TAG, strings[32], exception);
            }
        }
        return devices;
    }

    private synchronized void saveIdSet(String key, String value) {
        final LocalStore localStore = LocalStore.getInstance();
        localStore.putString(appContext, key, value);
    }

    /**
     * A key that is missing or not an array gives an empty set; an entry that getString rejects is
     * logged and skipped while the others are kept.
     */
    private static Set<String> parseIdSet(JSONObject json, String key) {
        Set<String> devices = new HashSet<>();
        JSONArray identifiers = json.optJSONArray(key);
        if (identifiers != null) {
            for (int i = 0; i < identifiers.length(); i += 1) {
                try {
                    devices.add(identifiers.getString(i));
                } catch (JSONException exception) {
                    Logger.logException(TAG, strings[38], exception);
                }
            }
        }
        return devices;
    }

    /**
     * The snapshot event is sent once, because localSnapshot is then cleared. The EXCLUDED event
     * carries the reason when there is one, or is sent bare when the device is excluded; neither
     * is cleared, so a second call sends it again.
     */
    public void reportAndClear(LifecycleHost lifecycleHost) {
        if (localSnapshot != null) {
            Map<String, String> snapshot_loaded_data = new HashMap<>();
            if (localSnapshot.getText() != null && localSnapshot.getText().length() > 0) {
                snapshot_loaded_data.put(strings[37], localSnapshot.getText());
            }

            lifecycleHost.getErrorReporter().recordEvent(EventType.SNAPSHOT_LOADED, snapshot_loaded_data);
            localSnapshot = null;
        }

        if (storedValue != null && storedValue.length() != 0) {
            Map<String, String> excluded_crash = new HashMap<>();
            excluded_crash.put(strings[36], storedValue);
            lifecycleHost.getErrorReporter().recordEvent(EventType.EXCLUDED, excluded_crash);
        } else if (excluded) {
            lifecycleHost.getErrorReporter().recordEvent(EventType.EXCLUDED);
        }
    }

    public static void cleanStaleCaches(Context context, LifecycleHost lifecycleHost) {
        // listFiles returns null when the directory cannot be listed, which the null check
        // handles; each file whose name has one of three prefixes is passed to
        // SnapshotLoader.load, and the result is discarded.
        File cacheDirectory = SnapshotLoader.getDirectory(context);
        File[] files = cacheDirectory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().startsWith(strings[16]) || file.getName().startsWith(strings[17]) || file.getName().startsWith(strings[15])) {
                    SnapshotLoader.load(context, lifecycleHost, file.getName());
                }
            }
        }
    }

    /**
     * Filled once in the static initializer and read by fixed index throughout the class.
     */
    private static final String[] strings;

    static {
        strings = new String[42];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        strings[19] = decode("");
        strings[20] = decode("");
        strings[21] = decode("");
        strings[22] = decode("");
        strings[23] = decode("");
        strings[24] = decode("");
        strings[25] = decode("");
        strings[26] = decode("");
        strings[27] = decode("");
        strings[28] = decode("");
        strings[29] = decode("");
        strings[30] = decode("");
        strings[31] = decode("");
        strings[32] = decode("");
        strings[33] = decode("");
        strings[34] = decode("");
        strings[35] = decode("");
        strings[36] = decode("");
        strings[37] = decode("");
        strings[38] = decode("");
        strings[39] = decode("");
        strings[40] = decode("");
        strings[41] = decode("");
    }

    // Each character is XORed with a key that repeats every five characters
    private static String decode(String encoded) {
        // The key depends only on the character's position modulo 5, so index 7 uses the case 2
        // key, 102. The result is interned, so equal entries share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
