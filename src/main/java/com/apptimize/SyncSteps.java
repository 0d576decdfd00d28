/*
 * Three sync phases, declared in the order download, apply, verify.
 */
package com.apptimize;

/** The steps of a config sync: download the config, apply it to the data store, verify it. */
enum SyncSteps {
	DOWNLOAD,
	APPLY,
	VERIFY
}
