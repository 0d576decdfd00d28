/*
 * Callback that sends a user id through the uploader when the core is enabled, after making sure
 * the uploader has started. When the core is disabled, it passes the id to the owner's recorder
 * under a fixed key instead.
 */
package com.apptimize;

class UserIdSendTask extends Callback {

	final EntryUploader uploader;
	final String userId;
	private static final String recordKey;

	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 80;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 110;
					break;
				default:
					key = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		recordKey = new String(chars).intern();
	}

	UserIdSendTask(final EntryUploader uploader, final String userId) {
		this.uploader = uploader;
		this.userId = userId;
	}

	@Override
	public void run() {
		// When ApptimizeFlags.debugMode is set, an enabled run also continues past the send to the
		// recorder call below.
		if (uploader.owner.env.getCore().isEnabled()) {
			EntryUploader.checkStarted(uploader);
			EntryUploader.sendUserIdInternal(uploader, userId);
			if (!ApptimizeFlags.debugMode) {
				return;
			}
		}
		uploader.owner.recorder.record(recordKey, userId);
	}

}
