/*
 * Declares lock and unlock. acquire and release are default methods that only call them, so an
 * implementer supplies just those two.
 */
package com.apptimize;

import java.io.IOException;

/** The storage lock: held around every read and write of the library's stored state. */
public interface FileLockGuard {

	void lock() throws IOException;

	void unlock() throws IOException;

	default void acquire() throws IOException {
		lock();
	}

	default void release() throws IOException {
		unlock();
	}
}
