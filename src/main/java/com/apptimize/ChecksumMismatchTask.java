/*
 * Callback run after two checksums disagree: it logs a warning naming the verifier, the current
 * process and both checksums, then dispatches a CHECKSUM_MISMATCH event carrying this task and the
 * process name through the bus's reporter.
 */
package com.apptimize;

class ChecksumMismatchTask extends Callback {

	final ChecksumVerifier verifier;
	private static final String mismatchFormat;

	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 40;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 35;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 109;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		mismatchFormat = new String(chars).intern();
	}

	ChecksumMismatchTask(final ChecksumVerifier verifier) {
		this.verifier = verifier;
	}

	@Override
	public void run() {
		// The name is looked up once, so the log line and the event report the same value.
		final String processName = AppUtils.getCurrentProcessName(verifier.bus.context);
		// Format arguments are supplied in this order: verifier name, process name, checksum from
		// the message, local checksum.
		Logger.warn(EventBus.TAG, String.format(mismatchFormat, new Object[] {verifier.name, processName, Long.valueOf(verifier.msgChecksum), Long.valueOf(verifier.myChecksum)}));
		verifier.bus.reporter.dispatch(EventType.CHECKSUM_MISMATCH, new ChecksumMismatchEvent(this, processName));
	}

}
