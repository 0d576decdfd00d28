/*
 * Both calls return at once, so callers need no null check.
 */
package com.apptimize;

/** The lock in force before storage is initialised: it guards nothing. */
public class NoOpFileLock implements FileLockGuard {

	@Override
	public void lock() {
	}

	@Override
	public void unlock() {
	}
}
