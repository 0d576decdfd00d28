/*
 * Carries a mismatch task and the process name. toString joins the feature name, the process name
 * and both checksums, so name "ui", process "main", sent 7 and computed 9 give "ui:main 7/9".
 */
package com.apptimize;

/**
 * The payload of a checksum mismatch that a client process's event bus reports: the checksum the
 * service sent for a feature and the one this process computes, with this process's name.
 */
class ChecksumMismatchEvent {

	final ChecksumMismatchTask task;
	final String processName;

	ChecksumMismatchEvent(ChecksumMismatchTask task, String processName) {
		this.task = task;
		this.processName = processName;
	}

	@Override
	public String toString() {
		ChecksumVerifier verifier = task.verifier;
		return verifier.name + ':' + processName + ' ' + verifier.msgChecksum + '/' + verifier.myChecksum;
	}
}
