/*
 * Callback that runs a config sync when the core is enabled. It first runs the download, apply and
 * verify steps, then tries a fetch up to twice. If no attempt succeeds, it logs a warning and
 * reports the failure. In every enabled run it ends by finishing the syncer and closing out the
 * steps.
 */
package com.apptimize;

class SyncRetryTask extends Callback {

	final LifecycleHost env;
	final ConfigSyncer syncer;
	private static final String warningMessage;

	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 116;
					break;
				case 1:
					key = 4;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 87;
					break;
				default:
					key = 6;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		warningMessage = new String(chars).intern();
	}

	SyncRetryTask(final ConfigSyncer syncer, final LifecycleHost env) {
		this.syncer = syncer;
		this.env = env;
	}

	@Override
	public void run() {
		final boolean debug = Flags.debug;
		if (!env.getCore().isEnabled()) {
			return;
		}
		syncer.runSteps(SyncSteps.DOWNLOAD, true, SyncSteps.APPLY, true, SyncSteps.VERIFY, false);
		boolean success = false;
		// With Flags.debug set, the loop stops after the first failed attempt, so at most one
		// fetch is tried.
		for (int attempt = 0; attempt < 2; attempt++) {
			success = syncer.tryFetch();
			if (success) {
				break;
			}
			if (debug) {
				break;
			}
		}
		if (!success) {
			Logger.warn(ConfigSyncer.TAG, warningMessage);
			syncer.reportFailure();
		}
		syncer.finish();
		// APPLY receives !success: true after a failed fetch, false after a successful one.
		ConfigSyncer.finishSync(syncer, SyncSteps.DOWNLOAD, false, SyncSteps.APPLY, !success);
	}

}
