/*
 * Exercises the preference-backed LocalStore singleton, the file lock, AppUtils' stored id and
 * version values, the device-list ConfigCache and ConfigManager's default store. The singleton is
 * reset by reflection before and after each test, so init builds a fresh instance and nothing
 * leaks between tests. The config cache test shares one LifecycleHost whose recording reporter
 * captures the reported event types in order.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Preferences, the config cache (with AppUtils' stored values), and the default store. */
@RunWith(RobolectricTestRunner.class)
public class StorageCacheTest {

	/**
	 * Keeps only the event type of each report, so a test can assert the exact sequence without
	 * the payloads.
	 */
	static class RecordingReporter extends ErrorReporter {
		final List<EventType> types = new ArrayList<>();

		@Override
		public void report(EventType type, Object payload) {
			types.add(type);
		}
	}

	private Application app;
	private LocalStore store;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Resets the singleton so init builds a new instance for this test, and getInstance
		// returns that one.
		setStatic(LocalStore.class, "instance", null);
		LocalStore.init(null);
		store = LocalStore.getInstance();
	}

	@After
	public void tearDown() throws Exception {
		setStatic(LocalStore.class, "instance", null);
	}

	/**
	 * Writes a private static field through reflection; a null value is how the singleton and the
	 * cached version flags are reset.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void prefsPutGetEditAndClear() {
		store.putBoolean(app, "b", true);
		store.putLong(app, "l", 42L);
		store.putString(app, "s", "v");
		// A different Context over the same app still sees the values, because they live in the
		// package-named preferences and not in the Context object.
		ContextWrapper other = new ContextWrapper(app);
		assertTrue(LocalStore.getInstance().getBoolean(other, "b", false));
		assertEquals(42L, LocalStore.getInstance().getLong(other, "l", 0L));
		assertEquals("v", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("s", null));
		// The migration reads the old value and writes through the editor, so "v" becomes "v2"
		// once applyEdit commits.
		store.applyEdit(other, new PreferenceMigration() {
			@Override
			public void migrate(SharedPreferences old, SharedPreferences.Editor editor) {
				editor.putString("s", old.getString("s", "") + "2");
			}
		});
		assertEquals("v2", store.getString(app, "s", null));
		store.clear(app);
		// After clear, the defaults come back: 7 for the long and null for the string.
		assertEquals(7L, store.getLong(app, "l", 7L));
		assertNull(store.getString(app, "s", null));
	}

	@Test
	public void initStorageLocksTheBlankNamedFile() {
		store.initStorage(app);
		// the blank hidden lock name points at the files directory, which cannot be locked: the task is skipped
		store.putString(app, "s", "v");
		// The read returns null rather than the "default" fallback, and the raw preferences lack
		// the key, so neither the put nor the get went through.
		assertNull(store.getString(app, "s", "default"));
		assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).contains("s"));
	}

	@Test
	public void fileLockExcludesOtherHoldersOfTheFile() throws Exception {
		// Two lock objects on the same file act as two independent holders.
		File file = new File(app.getFilesDir(), "lock");
		FileBackedLock first = new FileBackedLock(file);
		final FileBackedLock second = new FileBackedLock(file);
		first.lock();
		first.acquire(); // reentrant
		// release pairs with the reentrant acquire, so first still holds the lock taken by lock().
		first.release();
		final java.util.concurrent.atomic.AtomicBoolean got = new java.util.concurrent.atomic.AtomicBoolean();
		Thread other = new Thread(() -> {
			try {
				second.lock();
				got.set(true);
				second.unlock();
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		other.start();
		// Gives the other thread 300 ms; it must still be blocked, because first holds the lock.
		other.join(300);
		assertFalse(got.get());
		first.unlock();
		// Once first unlocks, the waiting thread should take the lock within 5 seconds.
		other.join(5000);
		assertTrue(got.get());
	}

	@Test
	public void storedValuesAndVersion() throws Exception {
		// With nothing stored, a 36-character string is generated and kept, and the second call
		// returns the same one.
		String id = AppUtils.getStoredString(app, null);
		assertEquals(36, id.length());
		assertEquals(id, AppUtils.getStoredString(app, null));
		AppUtils.setStoredValue(app, "x");
		assertEquals("x", AppUtils.getStoredValue(app));
		// the stored string, value and version share the blank hidden key
		assertEquals("x", AppUtils.getStoredString(app, null));
		store.clear(app);
		// Clears the cached flags so both checks re-read the just-cleared store; each reports
		// true, and the current version is written back.
		setStatic(AppUtils.class, "versionMissing", null);
		setStatic(AppUtils.class, "versionChanged", null);
		assertTrue(AppUtils.isVersionMissing(app, null));
		assertTrue(AppUtils.isVersionChanged(app, null));
		android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// The version is stored as the name and the code joined by one space.
		assertEquals(info.versionName + " " + info.versionCode, AppUtils.getStoredValue(app));
	}

	@Test
	public void configCacheFollowsTheDeviceLists() throws Exception {
		RecordingReporter reporter = new RecordingReporter();
		LifecycleHost host = new LifecycleHost(reporter, new Storage(), null);
		// With both flags false, the cache logs until it is disabled and stays active either way.
		ConfigCache plain = new ConfigCache(app, host, false, false);
		assertTrue(plain.log(ApptimizeOptions.LogLevel.INFO, "tag", "m"));
		plain.setEnabled(false);
		assertFalse(plain.log(ApptimizeOptions.LogLevel.ERROR, "tag", "m"));
		assertTrue(plain.isActive());

		// With the third argument true, the cache starts disabled until this device's id is
		// listed.
		ConfigCache cache = new ConfigCache(app, host, true, false);
		assertFalse(cache.isEnabled());
		File cacheFile = new File(app.getCacheDir(), DeviceUtil.getDeviceId());
		assertFalse(cache.writeCache("data")); // the file opens, the blank hidden charset fails the write
		assertTrue(cacheFile.exists());
		assertNull(cache.readCacheFile());
		cache.deleteCache();
		assertFalse(cacheFile.exists());

		// Listing this device's id under the "" key enables the cache; a cache built afterwards
		// reads the same list, so it is enabled but not active.
		cache.updateFromJson(new JSONObject().put("", new JSONArray().put(DeviceUtil.getDeviceId())));
		assertTrue(cache.isEnabled());
		ConfigCache listed = new ConfigCache(app, host, true, false);
		assertTrue(listed.isEnabled());
		assertFalse(listed.isActive());
		// Clearing a listed cache reports exactly one EXCLUDED event.
		listed.reportAndClear(host);
		assertEquals(java.util.Collections.singletonList(EventType.EXCLUDED), reporter.types);

		File stale = new File(app.getFilesDir(), "stale");
		assertTrue(stale.createNewFile());
		// The cleanup deletes a file in the files directory that no current cache owns.
		ConfigCache.cleanStaleCaches(app, host);
		assertFalse(stale.exists());
	}

	@Test
	public void defaultStoreIsClearedByItsManager() {
		ConfigManager manager = new ConfigManager();
		manager.getStore().put("k", 1);
		manager.getStore().put("j", "x");
		// The filter keeps only Integer values, so of the two entries only "k" matches.
		assertEquals(1, manager.getStore().find(new EntryFilter() {
			@Override
			public boolean matches(java.util.Map.Entry<String, Object> entry) {
				return entry.getValue() instanceof Integer;
			}
		}).size());
		// ClearTask empties the manager's store, so "k" reads back as null.
		new ClearTask(manager).run();
		assertNull(manager.getStore().get("k"));
	}
}
