/*
 * Holds static helpers that the rest of the SDK calls for app, device, process and clipboard
 * facts, and for small utilities such as string joining and thread traffic tagging. Every
 * user-visible text and lookup key comes from a table that is decoded once in the static
 * initializer and read through s(int). Package lookups all go through getPackageInfo, which can
 * throw a test RuntimeException, so its callers catch RuntimeException alongside
 * NameNotFoundException. Version, debuggability and CPU ABI results are cached in static fields
 * after the first check, and only plain values are kept so no Context outlives its caller.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members are declared, and static fields initialize in text order, so stringTable is
 * filled before logTag, expectedSignatureParts or mainHandler are built.
 */
public class AppUtils {
    private static final String[] stringTable;

    static {
        // Each entry is decoded by its position, and that position is the index that s(int) later
        // takes.
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
            decoded[i] = decode(encoded[i]);
        // The field is assigned only after every entry has been decoded, so s(int) never sees a
        // half-filled table.
        stringTable = decoded;
    }

    /**
     * Returns the decoded entry at index i; an index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    static String s(int i)
    {
        return stringTable[i];
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded)
    {
        // The mask depends only on the character's position modulo five. Positions 0, 5 and 10
        // share one value, positions 1, 6 and 11 share the next, and so on.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 74;
                    break;
                case 3:
                    mask = 107;
                    break;
                default:
                    mask = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public static final String logTag = AppUtils.class.getSimpleName();

    /**
     * These stay null until checkVersion has run once. After that they hold plain Booleans, which
     * the two getters unbox.
     */
    private static Boolean versionMissing = null;
    private static Boolean versionChanged = null;

    /**
     * The value is read from LocalStore first. Only when nothing is stored is an edit applied with
     * a StoreCallback that holds the same reference, and whatever the reference holds afterwards
     * is returned, which may still be null. The lifecycleHost argument is not used.
     */
    public static String getStoredString(Context context, LifecycleHost lifecycleHost) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<String> result = new AtomicReference<>(null);
        result.set(LocalStore.getInstance().getString(applicationContext, s(2), null));
        if (result.get() == null)
            LocalStore.getInstance().applyEdit(applicationContext, new StoreCallback(result));
        return result.get();
    }

    /**
     * Runs checkVersion at most once, unless another thread calls at the same moment, because
     * these getters are not synchronized.
     */
    public static boolean isVersionMissing(Context context, LifecycleHost lifecycleHost) {
        if (versionMissing == null)
            checkVersion(context, lifecycleHost);
        return versionMissing;
    }

    public static boolean isVersionChanged(Context context, LifecycleHost lifecycleHost) {
        if (versionChanged == null)
            checkVersion(context, lifecycleHost);
        return versionChanged;
    }

    //checks and sets versionMissing and versionChanged
    private static void checkVersion(Context context, LifecycleHost lifecycleHost) {
        versionMissing = false;
        versionChanged = false;
        PackageInfo pinfo;
        try {
            pinfo = getPackageInfo(context, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.notice(logTag, s(4), e);
            return;
        }
        // The version combines the name and code. For example, versionName "2.1" with versionCode
        // 14 gives "2.1 14", so a new build with the same name still counts as a change.
        final String version = pinfo.versionName + ' ' + pinfo.versionCode;

        // check whether the version differs from the stored one
        final String oldVersion = LocalStore.getInstance().getString(context, s(3), null);
        // A first run marks the version both missing and changed.
        versionMissing = oldVersion == null;
        if (oldVersion == null || !version.equals(oldVersion)) {
            versionChanged = true;

            // store the new version
            LocalStore.getInstance().putString(context, s(5), version);
        }
    }

    public static String getStoredValue(Context context)
    {
        // Reads the string that setStoredValue writes, or null when none is stored.
        return LocalStore.getInstance().getString(context, s(18), null);
    }

    /**
     * Stores the specified string to local storage.
     */
    public static void setStoredValue(Context context, String value) {
        // The write goes through applyEdit with a StringValue that wraps the value.
        LocalStore.getInstance().applyEdit(context, new StringValue(value));
    }

    /**
     * Checks if the current thread is the main thread (also known as the UI thread).
     * @return true if the calling thread is the main thread.
     */
    public static boolean isMainThread() {
        // Off any Looper thread, myLooper returns null, so the result is false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasWindowFocus(Context context) {
        // Returns false when no Activity can be found for the context.
        final Activity activity = getActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    public static Activity getActivity(Context context) {
        // Plain unwrapping is tried first, one level only. A ContextWrapper whose base is itself a
        // wrapper is not unwrapped further.
        if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper)
        {
            final Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity)
                return (Activity) baseContext;
        }

        // The reflective path is tried only when DebugFlags reports its hooks as ready.
        if (DebugFlags.isHookReady())
        {
            try
            {
                // look the entries up by reflection
                Class<?> targetClass = Class.forName(s(30));
                // The method is invoked with a null receiver, so it must be static. Its result is
                // the object whose map field is read next.
                Object targetInstance = targetClass.getMethod(s(33)).invoke(null);
                Field mapField = targetClass.getDeclaredField(s(31));
                mapField.setAccessible(true);
                Object entryMap = mapField.get(targetInstance);

                if (entryMap == null)
                    return null;

                // return the activity of the first entry whose flag is not set
                for (Object entry : ((Map) entryMap).values()) {
                    Class entryClass = entry.getClass();
                    Field flagField = entryClass.getDeclaredField(s(36));
                    flagField.setAccessible(true);
                    if (!flagField.getBoolean(entry)) {
                        Field activityField = entryClass.getDeclaredField(s(34));
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(entry);
                    }
                }
                return null;
            }
            catch (ClassNotFoundException e)
            {
                // This catch has no return, so control leaves the try, runs finally, and falls
                // through to the null return at the end.
                Logger.trace(logTag, s(28), e);
            }
            catch (IllegalAccessException e)
            {
                Logger.trace(logTag, s(25), e);
                return null;
            }
            catch (InvocationTargetException e)
            {
                Logger.trace(logTag, s(29), e);
                return null;
            }
            catch (NoSuchFieldException e)
            {
                Logger.trace(logTag, s(32), e);
                return null;
            }
            catch (NoSuchMethodException e)
            {
                Logger.trace(logTag, s(35), e);
                return null;
            }
            catch (ClassCastException e)
            {
                Logger.trace(logTag, s(26), e);
                return null;
            }
            catch (NullPointerException e)
            {
                Logger.trace(logTag, s(27), e);
                return null;
            }
            catch (Exception e)
            {
                Logger.trace(logTag, s(24), e);
                return null;
            } finally {
                // The hooks are shut down after every attempt, whether it returned an Activity,
                // returned null or threw.
                DebugFlags.shutdownHooks();
            }
        }

        return null;
    }

    //WARNING: Do not add Context or other reference to this cached value because it will cause a memory leak
    private static Boolean debuggable = null;

    /**
     * Synchronized, so the certificate check runs at most once even with concurrent callers. The
     * result is then cached for the life of the process.
     */
    public static synchronized boolean isDebuggable(Context context, LifecycleHost lifecycleHost) {
        if (debuggable == null)
            debuggable = checkDebuggable(context, lifecycleHost);
        return debuggable;
    }

    private static boolean checkDebuggable(Context context, LifecycleHost lifecycleHost) {
        // if flags already indicate debuggability - just return true
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;

        // try to get the current signing certificate
        final PackageInfo pack;
        try {
            pack = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.severe(logTag, s(38), e);
            // A failed lookup is treated as not debuggable. The false result is still cached by
            // isDebuggable.
            return false;
        }

        final CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(s(39));
        } catch (CertificateException e) {
            Logger.severe(logTag, s(41), e);
            return false;
        }

        // try all certificates
        for (int i = 0; i < pack.signatures.length; i++) {

            // parse a certificate
            final X509Certificate cert;
            try {
                cert = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(pack.signatures[i].toByteArray()));
            } catch (CertificateException e) {
                Logger.warn(logTag, s(40), e);
                continue;
            }

            // check if there is a match with an expected string
            final Set<String> certStrings = new HashSet<String>(Arrays.asList(cert.getSubjectX500Principal().getName().split("")));
            if (certStrings.containsAll(expectedSignatureParts)) {
                // found a match
                return true;
            }

            //did not match, but the package is flagged debuggable: report the certificate
            if (((pack.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) && lifecycleHost != null) {
                lifecycleHost.getErrorReporter().reportEvent(EventType.CERTIFICATE_MISMATCH, new CertificateEvent(cert));
            }
        }

        // no matches found
        return false;
    }
    /**
     * Built from three decoded table entries. Because of the static order, this is created after
     * stringTable.
     */
    private static final Set<String> expectedSignatureParts = new HashSet<String>(Arrays.asList(
            s(55),
            s(54),
            s(53)
    ));

    /**
     * An explicit name from the options wins. Otherwise the model is joined with the first six
     * characters of deviceId, so "Pixel 7" and "abcdef1234" give "Pixel 7 abcdef". A deviceId
     * shorter than six characters makes substring throw.
     */
    public static String getDeviceName(ApptimizeOptions options, String deviceId) {
        if (options.getDeviceName() != null)
            return options.getDeviceName();
        else
            return Build.MODEL + ' ' + deviceId.substring(0, 6);
    }

    /**
     * Builds a fresh object with five keys: two fixed values, the OS release, the passed flag and
     * the app version name from getAppVersionName.
     */
    public static JSONObject getDeviceInfo(Context context, boolean doForceShowAppleToken) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(s(44), s(45));
        deviceInfo.put(s(42), s(47));
        deviceInfo.put(s(48), Build.VERSION.RELEASE);
        deviceInfo.put(s(46), doForceShowAppleToken);
        deviceInfo.put(s(43), AppUtils.getAppVersionName(context));
        return deviceInfo;
    }

    //WARNING: Do not add Context or other reference to this cached value because it will cause a memory leak
    private static String cpuAbi = null;

    /**
     * The cache is not synchronized. Two threads may both compute the value, but they store the
     * same string.
     */
    public static String getCpuAbi() {
        if (cpuAbi != null)
            return cpuAbi;

        // on Lollipop and up get the preferred abi
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            cpuAbi = Build.CPU_ABI;
        else
            cpuAbi = Build.SUPPORTED_ABIS[0];

        return cpuAbi;
    }

    public static boolean isPrimaryAbi() {
        final String abi = getCpuAbi();
        // Primary requires the prefix match, excludes one exact value and excludes anything
        // isAlternateAbi accepts.
        return abi.startsWith(s(0)) && !abi.equals(s(1)) && !isAlternateAbi();
    }

    public static boolean isAlternateAbi() {
        final String abi = getCpuAbi();
        return abi.equals(s(16)) || abi.startsWith(s(17));
    }

    public static boolean hasAbiSuffix() {
        final String abi = getCpuAbi();
        return abi.endsWith(s(23));
    }

    public static boolean isExactAbi() {
        final String abi = getCpuAbi();
        return abi.equals(s(37));
    }

    private static ClipData getClipData(final Context context) {
        // Returns null at once when DebugFlags reports the post-Pie condition, so no clipboard
        // access is tried.
        if (DebugFlags.isPostPie())
            return null;

        try {
            // Only the main-thread read is inside this try. SecurityException and
            // NullPointerException are caught here and not on the helper-thread path below.
            if (isMainThread()) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(s(12));
                if (clipboardManager == null) {
                    Logger.error(logTag, s(14));
                    return null;
                }
                return clipboardManager.getPrimaryClip();
            }
        } catch (SecurityException e) {
            Logger.error(logTag, s(13));
            return null;
        } catch (NullPointerException e) {
            return null;
        }
        // off the main thread: read the clipboard on a helper thread and wait for it
        final AtomicReference<ClipData> clipData = new AtomicReference<>(null);
        // The caller blocks in join until the reader thread ends, and clipData holds whatever that
        // thread stored, or null.
        final Thread clipboardReader = new ClipboardReader(context, clipData);
        clipboardReader.start();
        try {
            clipboardReader.join();
        } catch (InterruptedException e) {
            Logger.debug(logTag, s(15));
            // The interrupt flag is restored so that code higher up the calling thread's stack
            // still sees the interruption.
            Thread.currentThread().interrupt();
            return null;
        }

        return clipData.get();
    }

    /**
     * Returns null for an empty or unreadable clipboard, and also when the first item carries no
     * text, such as a URI-only clip.
     */
    public static String getClipboardText(Context context) {
        ClipData clipData = getClipData(context);

        // is clipboard empty?
        if (clipData == null || clipData.getItemCount() == 0) {
            Logger.verbose(logTag, s(20));
            return null;
        }

        // get plain text
        CharSequence pastedText = clipData.getItemAt(0).getText();
        if (pastedText == null)
            return null;

        return pastedText.toString();
    }

    public static boolean isMainProcess(final Context context) {
        try {
            // If getCurrentProcessName returns the empty string because it failed, the comparison
            // is false, so this reports not-main.
            return getPackageInfo(context, 0).applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.warn(logTag, s(6));
            return false;
        }
    }

    /**
     * Returns true on any failure, including a null activities array, because the for-each then
     * throws a NullPointerException that the RuntimeException catch handles.
     */
    public static boolean hasActivityInOtherProcess(final Context context) {
        try {
            final PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activityInfo : packageInfo.activities)
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName))
                    return true;
            return false;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.warn(logTag, s(49));
            return true;
        }
    }

    public static String getCurrentProcessName(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(s(7));
        // getRunningAppProcesses may return null. The method then logs and returns the empty
        // string instead of throwing.
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        if (processList == null) {
            Logger.error(logTag, s(9));
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo pi : processList) {
            // The list is matched by this process's pid, so the name returned is the one the
            // system reports for the running process.
            if (pi.pid == android.os.Process.myPid()) {
                return pi.processName;
            }
        }

        Logger.error(logTag, s(8));
        return "";
    }

    /**
     * The name must equal the manifest's fully qualified service class name. The empty string is
     * returned when the service is absent or the lookup fails.
     */
    public static String getServiceProcessName(final Context context, final String serviceClassName) {
        try {
            final PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceClassName)) {
                        return serviceInfo.processName;
                    }
                }
            }

            Logger.error(logTag, s(52) + serviceClassName + s(51));
            return "";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.warn(logTag, s(50));
            return "";
        }
    }

    public static String getAppVersionName(Context context)
    {
        try {
            return getPackageInfo(context, 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.notice(logTag, s(11), e);
        }
        // A failed lookup and a successful lookup share nothing: on failure the decoded default
        // from the table is returned.
        return s(10);
    }

    public static String getDeviceModelName()
    {
        String manufacturer = Build.MANUFACTURER;
        // Only the first character is upper-cased. For example, "samsung" with model "SM-G991B"
        // gives "Samsung SM-G991B". An empty manufacturer would make charAt throw.
        if (Character.isLowerCase(manufacturer.charAt(0)))
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion()
    {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(final Activity activity)
    {
        // The annotation is looked up on the activity's runtime class. A null activity gives
        // false.
        return (activity != null) && (activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class));
    }

    public static void runOnMainThread(Callback aCallback) {
        final MainThreadTask task = new MainThreadTask(aCallback);

        // Posts to the main looper when one exists. Without one, the task goes to the background
        // executor instead, so the callback does not run on a main thread then.
        if (mainHandler != null)
            mainHandler.post(task);
        else
            ExecutorHolder.backgroundExecutor.submit(task);
    }


    /**
     * This is null when no main Looper exists. It is created during static initialization, after
     * stringTable.
     */
    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    public static File getExternalFilesSubdir(Context context) {
        // allow the disk writes of creating the directory
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        File externalDir;
        try {
            // If getExternalFilesDir returns null, the File(File, String) constructor treats the
            // parent as absent and gives a relative path. The mkdirs result is not checked.
            externalDir = new File(context.getExternalFilesDir(null), s(19));
            externalDir.mkdirs();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return externalDir;
    }

    /**
     * Returns the same directory as getExternalFilesSubdir, not the platform cache directory.
     */
    public static File getExternalCacheDir(Context context) { return getExternalFilesSubdir(context); }

    public static void tagThreadStats() {
        // The long thread id is narrowed to int, so large ids can wrap to negative values.
        int threadStatsTag = (int) Thread.currentThread().getId();

        // keep the tag out of the range -256..-1
        while (threadStatsTag >= -256 && threadStatsTag <= -1) {
            threadStatsTag += 100;
        }

        TrafficStats.setThreadStatsTag(threadStatsTag);
    }

    public static String joinStrings(final Collection<String> strings, final String delimiter) {
        final StringBuilder strBuilder = new StringBuilder();
        // The delimiter goes only between elements. For example, ["a","b","c"] with "," gives
        // "a,b,c", and an empty collection gives the empty string.
        for (final Iterator<String> iter = strings.iterator(); iter.hasNext();) {
            strBuilder.append(iter.next());
            if (iter.hasNext()) {
                strBuilder.append(delimiter);
            }
        }
        return strBuilder.toString();
    }

    // Wraps a timestamp in a Date
    public static Date toDate(final Long timestamp) {
        return new LongDate(timestamp);
    }

    /**
     * Every package lookup in this class passes through here, so the test countdown affects all of
     * them.
     */
    public static PackageInfo getPackageInfo(Context context, int flags) throws
            PackageManager.NameNotFoundException {
        // a test countdown makes the call fail once it reaches zero
        if (BuildFlags.crashCountdown > 0) {
            BuildFlags.crashCountdown--;
            if (BuildFlags.crashCountdown == 0) {
                Logger.info(logTag, s(22));
                throw new RuntimeException(s(21));
            }
        }
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }
}
