/*
 * Registers listeners for two View methods and one AdapterView method through DebugFlags on
 * construction. The method names come from a static string table that the class initializer builds
 * before any instance exists. One missing method is logged and skips the registrations after it.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

public class ViewHooks {
	static final String LOG_TAG = ViewHooks.class.getSimpleName();

	NodeFactory factory;
	UiThreadDispatcher dispatcher;

	public ViewHooks(NodeFactory factory) {
		this.factory = factory;
		this.dispatcher = factory.getDispatcher();
		registerHooks();
	}

	private void registerHooks() {
		try {
			DebugFlags.register(View.class.getMethod(STRINGS[1]), new ViewClickListener(this));
			DebugFlags.register(AdapterView.class.getMethod(STRINGS[3], View.class, int.class, long.class), new AdapterItemListener(this));
			DebugFlags.register(View.class.getMethod(STRINGS[2]), new ViewClickListener(this));
		} catch (NoSuchMethodException e) {
			Logger.error(LOG_TAG, STRINGS[0], e);
		}
	}
	private static final String[] STRINGS;
	// Decodes the XOR-obfuscated string table
	static
	{
		String[] encoded = { "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// Each character is XORed with a key chosen by its position modulo 5, so the keys repeat
		// every five characters; position 7 uses the same key as position 2.
		for (int index = 0; index < encoded.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++)
			{
				int key;
				switch (pos % 5) {
				case 0: key = 114;
					break;
				case 1: key = 1;
					break;
				case 2: key = 3;
					break;
				case 3: key = 55;
					break;
				default: key = 9;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		STRINGS = decoded;
	}
}
