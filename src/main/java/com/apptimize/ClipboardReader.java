/*
 * Reads the primary clip on its own thread into the reference the caller handed in. The reference
 * is left unchanged when the service is missing or the read throws.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the primary clip on a thread of its own (with a looper, as the clipboard service needs). */
class ClipboardReader extends Thread {
	static final String TAG = ClipboardReader.class.getSimpleName();
	final Context context;
	final AtomicReference<ClipData> clipData;

	ClipboardReader(Context context, AtomicReference<ClipData> clipData) {
		this.context = context;
		this.clipData = clipData;
	}

	@Override
	public void run() {
		// Prepares a looper only when the thread has none, because preparing twice throws.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		try {
			ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (manager != null) {
				clipData.set(manager.getPrimaryClip());
			}
		} catch (SecurityException | NullPointerException e) {
			Logger.error(TAG, DeviceUtil.formatException(e));
		}
	}
}
