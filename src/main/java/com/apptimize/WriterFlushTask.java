/*
 * Callback that flushes the tracer's trace writer and then its log writer, skipping any that is
 * null, and then clears the tracer's flushScheduled flag.
 */
package com.apptimize;

class WriterFlushTask extends Callback {

	final CallTracer tracer;
	/**
	 * Index 0 is logged when the trace writer fails to flush, and index 1 when the log writer
	 * fails.
	 */
	private static final String[] logMessages;

	static {
		final String[] encoded = new String[] {"", ""};
		final String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			final char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int key;
				switch (i % 5) {
					case 0:
						key = 46;
						break;
					case 1:
						key = 86;
						break;
					case 2:
						key = 114;
						break;
					case 3:
						key = 29;
						break;
					default:
						key = 76;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		logMessages = decoded;
	}

	WriterFlushTask(final CallTracer tracer) {
		this.tracer = tracer;
	}

	@Override
	public void run() {
		if (tracer.traceWriter != null) {
			// Locking on the writer object serializes this flush with any other code that
			// synchronizes on the same writer.
			synchronized (tracer.traceWriter) {
				try {
					tracer.traceWriter.flush();
				} catch (final Exception ex) {
					Logger.error(CallTracer.TAG, logMessages[0], ex);
				}
			}
		}
		if (tracer.logWriter != null) {
			synchronized (tracer.logWriter) {
				try {
					tracer.logWriter.flush();
				} catch (final Exception ex) {
					Logger.error(CallTracer.TAG, logMessages[1], ex);
				}
			}
		}
		// The flag is cleared even when a writer was null or a flush failed.
		tracer.flushScheduled = false;
	}

}
