/*
 * Reads a named file from the app's files directory as UTF-8 text, into a ConfigSnapshot stamped
 * with the file's modification time. Both public loaders share one reader, which differs only in
 * whether it deletes the file afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Reads the snapshot files in the app's files directory. A local snapshot is read once: loading it
 * deletes it, which also cleans stale ones away. The remote (server) snapshot stays.
 */
public final class SnapshotLoader {
	static final String TAG = SnapshotLoader.class.getSimpleName();

	private SnapshotLoader() {
	}

	public static File getDirectory(Context context) {
		return context.getFilesDir();
	}

	public static File getFile(Context context, String name) {
		return new File(getDirectory(context), name);
	}

	/** The local snapshot of that name, deleted once read; null when there is none. */
	public static ConfigSnapshot load(Context context, LifecycleHost lifecycleHost, String name) {
		return read(getFile(context, name), true);
	}

	/** The server's snapshot of that name; null when there is none. */
	public static ConfigSnapshot loadRemote(Context context, LifecycleHost lifecycleHost, String name) {
		return read(getFile(context, name), false);
	}

	private static ConfigSnapshot read(File file, boolean consume) {
		// Relaxes the thread's StrictMode policy for this disk access; the outer finally always
		// restores the previous policy, even on early return.
		StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
		try {
			// A missing path or a directory gives null, and nothing is deleted in that case.
			if (!file.isFile()) {
				return null;
			}
			// The snapshot's date is the file's last-modified time, read before the content.
			Date date = new Date(file.lastModified());
			try (InputStream in = new FileInputStream(file)) {
				return new ConfigSnapshot(date, new String(CryptoUtils.readAll(in), StandardCharsets.UTF_8));
			} catch (IOException e) {
				// A read failure is logged with the file name and gives null instead of throwing.
				Logger.warn(TAG, file.getName(), e);
				return null;
			} finally {
				// Deletion sits in the finally, so a consumed file is removed even when reading it
				// failed.
				if (consume) {
					file.delete();
				}
			}
		} finally {
			StrictMode.setThreadPolicy(policy);
		}
	}
}
