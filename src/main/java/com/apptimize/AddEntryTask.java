/*
 * Callback that adds one built entry and its store through the uploader, making sure the uploader
 * has started first, whenever the core reports itself enabled. When the core is disabled, it
 * passes the same builder and store to the owner's recorder under a fixed key instead.
 */
package com.apptimize;

class AddEntryTask extends Callback {

	final AbstractBuilder builder;
	final EntryStore store;
	final EntryUploader uploader;
	private static final String recordKey;

	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 41;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		recordKey = new String(chars).intern();
	}

	AddEntryTask(final EntryUploader uploader, final AbstractBuilder builder, final EntryStore store) {
		this.uploader = uploader;
		this.builder = builder;
		this.store = store;
	}

	@Override
	public void run() {
		// When ApptimizeFlags.debugMode is set, an enabled run also continues past the upload to
		// the recorder call below.
		if (uploader.owner.env.getCore().isEnabled()) {
			EntryUploader.checkStarted(uploader);
			EntryUploader.addEntryInternal(uploader, builder, store);
			if (!ApptimizeFlags.debugMode) {
				return;
			}
		}
		uploader.owner.recorder.record(recordKey, builder, store);
	}

}
