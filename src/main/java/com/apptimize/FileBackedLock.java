/*
 * lock takes the per-path mutex first, and only the outermost hold opens the file and takes the
 * exclusive file lock. unlock releases the file lock and closes the channel only when that
 * outermost hold ends. Instances for the same absolute path share one Shared record from a static
 * map, so separate instances in one process exclude each other instead of meeting FileChannel's
 * overlapping-lock error.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock on a file shared by all processes of the app: the threads of this process take turns on
 * one mutex per file, and the holder also holds an exclusive lock on the file itself. It is reentrant.
 */
public class FileBackedLock implements FileLockGuard {

	/**
	 * Entries are added and never removed, so one Shared record lasts per path for the life of the
	 * process.
	 */
	private static final Map<String, Shared> byPath = new HashMap<>();

	private final File file;
	private final Shared shared;

	public FileBackedLock(File file) {
		this.file = file;
		synchronized (byPath) {
			Shared s = byPath.get(file.getAbsolutePath());
			if (s == null) {
				s = new Shared();
				byPath.put(file.getAbsolutePath(), s);
			}
			this.shared = s;
		}
	}

	@Override
	public void lock() throws IOException {
		shared.mutex.lock();
		// A nested lock by the same thread already owns the file lock, so it only raises the hold
		// count.
		if (shared.mutex.getHoldCount() > 1) {
			return;
		}
		try {
			// Mode rw creates the file if it is missing, and channel.lock blocks until no other
			// process holds the lock.
			shared.channel = new RandomAccessFile(file, "rw").getChannel();
			shared.fileLock = shared.channel.lock();
		} catch (IOException | RuntimeException e) {
			try {
				closeChannel();
			} catch (IOException ignored) {
				// the first failure is the one reported
			} finally {
				shared.mutex.unlock();
			}
			throw e;
		}
	}

	@Override
	public void unlock() throws IOException {
		if (!shared.mutex.isHeldByCurrentThread()) {
			// Unlocking without holding the mutex throws before any file state is touched.
			throw new IllegalMonitorStateException(file.getPath());
		}
		try {
			// Only the last release of the mutex gives up the file lock.
			if (shared.mutex.getHoldCount() == 1) {
				try {
					if (shared.fileLock != null) {
						shared.fileLock.release();
					}
				} finally {
					// Runs in a finally so the channel is closed even if release throws; the outer
					// finally releases the mutex either way.
					closeChannel();
				}
			}
		} finally {
			shared.mutex.unlock();
		}
	}

	private void closeChannel() throws IOException {
		FileChannel channel = shared.channel;
		shared.channel = null;
		shared.fileLock = null;
		if (channel != null) {
			channel.close();
		}
	}

	private static final class Shared {
		final ReentrantLock mutex = new ReentrantLock();
		/**
		 * channel and fileLock are written only by the thread holding the mutex.
		 */
		FileChannel channel;
		FileLock fileLock;
	}
}
