/*
 * Callback that opens the owner's writable database while the owner's initializing flag is raised.
 */
package com.apptimize;

class DatabaseOpenTask extends Callback {

	final DatabaseHelper helper;

	DatabaseOpenTask(final DatabaseHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		helper.owner.initializing = true;
		// The finally block lowers the flag even when opening throws.
		try {
			helper.owner.getWritableDatabase();
		} finally {
			helper.owner.initializing = false;
		}
	}

}
