/*
 * Callback that tracks the tracker's variant id through the variant tracker of the current
 * Apptimize core.
 */
package com.apptimize;

class VariantTrackTask extends Callback {

	final VariantTracker tracker;
	/**
	 * Index 1 holds the verbose message checked first, and index 0 holds the debug message logged
	 * when no core exists.
	 */
	private static final String[] messages;

	static {
		final String[] encoded = new String[] {"", ""};
		final String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			final char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int key;
				switch (i % 5) {
					case 0:
						key = 89;
						break;
					case 1:
						key = 43;
						break;
					case 2:
						key = 67;
						break;
					case 3:
						key = 58;
						break;
					default:
						key = 125;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		messages = decoded;
	}

	VariantTrackTask(final VariantTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void run() {
		// When a logger is installed and its log call returns true, the task stops here and tracks
		// nothing.
		if (Apptimize.logger != null && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
			return;
		}
		// If no core exists yet, a debug message is logged and the variant is not tracked.
		if (Apptimize.core == null) {
			Logger.debug(Apptimize.TAG, messages[0]);
			return;
		}
		Apptimize.core.getVariantTracker().trackVariant(tracker.variantId);
	}

}
