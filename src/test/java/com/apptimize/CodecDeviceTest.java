/*
 * Checks the helpers in isolation: value converters round-trip and reject unknown inputs, Base64
 * streams match the JDK's encoder and refuse malformed text, and status lines parse or raise
 * ProtocolException. The device utilities are checked on a Robolectric activity opted in through
 * the annotation.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Converters, Base64 encoding, the status line and the device utilities. */
@RunWith(RobolectricTestRunner.class)
public class CodecDeviceTest {

	/**
	 * Annotated so that AppUtils.isExplicitlyEnabled answers true for it.
	 */
	@ApptimizeExplicitlyEnabled
	public static class OptedInActivity extends Activity {
	}

	@Test
	public void convertersMapValuesBothWays() throws Exception {
		EnumConverter<Thread.State> states = new EnumConverter<>(Thread.State.class);
		// The numbers follow Thread.State's declaration order, NEW 0, RUNNABLE 1, BLOCKED 2, and
		// null maps to a number that converts back to null.
		assertEquals(Thread.State.RUNNABLE, states.fromNumber(1));
		assertEquals(2, states.toNumber(Thread.State.BLOCKED));
		assertNull(states.fromNumber(states.toNumber(null)));
		IntegerJsonMapper mapper = new IntegerJsonMapper(new JSONObject("{\"a\":3,\"b\":5}"));
		// The mapper is built from an object whose values are 3 and 5; the double 5.0 maps to
		// Integer 5.
		assertEquals(Integer.valueOf(5), mapper.toInteger(5.0));
		JsonNullConverter nulls = new JsonNullConverter();
		// A null goes to the wrapper and back as JSONObject.NULL.
		assertSame(JSONObject.NULL, nulls.toNative(nulls.toWrapper(null)));
	}

	@Test
	public void convertersRejectUnknownValues() throws Exception {
		try {
			// Thread.State has six constants, so 99 matches none and fromNumber throws
			// JSONException.
			new EnumConverter<>(Thread.State.class).fromNumber(99);
			fail();
		} catch (JSONException expected) {
		}
		try {
			// 4 is not among the object's values, which hold only 3, so the mapping throws.
			new IntegerJsonMapper(new JSONObject("{\"a\":3}")).toInteger(4);
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void base64StreamsEncodeInLinesAndDecode() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			// The product is cast to byte, which wraps modulo 256: i = 7 gives 259, stored as 3.
			data[i] = (byte) (i * 37);
		}
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		Base64OutputStream out = new Base64OutputStream(encoded, Base64.ENCODE | Base64.DO_BREAK_LINES);
		out.write(data);
		out.close();
		String text = encoded.toString("US-ASCII");
		// With line breaks on, the first newline follows 76 characters; 100 bytes encode to 136
		// characters, so at least one break occurs.
		assertEquals(76, text.indexOf('\n'));
		// Removing the newlines must give exactly the JDK's standard encoding, padding included.
		assertEquals(java.util.Base64.getEncoder().encodeToString(data), text.replace("\n", ""));
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		Base64OutputStream in = new Base64OutputStream(decoded, Base64.DECODE);
		in.write(text.getBytes("US-ASCII"));
		in.close();
		// Decoding the broken lines returns the original 100 bytes.
		assertArrayEquals(data, decoded.toByteArray());
		// RSA in blocks: a short payload is one block of its own length
		java.security.KeyPair keys = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// cryptBlocks is looked up by name, made accessible, and invoked with a null receiver.
		java.lang.reflect.Method blocks = CryptoUtils.class.getDeclaredMethod("cryptBlocks", byte[].class, int.class, javax.crypto.Cipher.class);
		blocks.setAccessible(true);
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keys.getPublic());
		byte[] sealed = (byte[]) blocks.invoke(null, "abc".getBytes("US-ASCII"), javax.crypto.Cipher.ENCRYPT_MODE, cipher);
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keys.getPrivate());
		// Decrypting with the private key in a single doFinal returns the original text.
		assertEquals("abc", new String(cipher.doFinal(sealed), "US-ASCII"));
		// order-free checksums, numbers by value
		assertEquals(CryptoUtils.adlerChecksum(Arrays.asList("a", "b")), CryptoUtils.adlerChecksum(Arrays.asList("b", "a")));
		assertEquals(CryptoUtils.adlerChecksum(2L), CryptoUtils.adlerChecksum(2.0));
	}

	@Test
	public void base64DecodingRejectsBadInput() throws Exception {
		// Each input must fail with an IOException, thrown from either write or close; reaching
		// fail reports the input.
		for (String bad : new String[] {"QU*B", "QUJD\nQQ"}) {
			try {
				Base64OutputStream in = new Base64OutputStream(new ByteArrayOutputStream(), Base64.DECODE);
				in.write(bad.getBytes("US-ASCII"));
				in.close();
				fail(bad);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void statusLineParsesAndPrints() {
		// Parsing keeps the code and the reason phrase, and toString prints both without the
		// protocol.
		StatusLine line = StatusLine.parse("HTTP/1.1 404 Not Found");
		assertEquals(404, line.code);
		assertEquals("404 Not Found", line.toString());
		// A line with no phrase gives an empty phrase, and null input gives null rather than an
		// exception.
		assertEquals("", StatusLine.parse("HTTP/1.0 204").reasonPhrase);
		assertNull(StatusLine.parse(null));
		// Each malformed line (a non-digit code, a two-digit code, a code run into text, no space
		// after the version) must throw ProtocolException; any other exception type fails with the
		// input as message.
		for (String bad : new String[] {"HTTP/1.1 4x4 No", "HTTP/1.1 20", "HTTP/1.1 200x", "HTTP/1.1200 OK"}) {
			try {
				StatusLine.parse(bad);
				fail(bad);
			} catch (Exception e) {
				assertTrue(bad, e instanceof ProtocolException);
			}
		}
	}

	@Test
	public void deviceUtilitiesAnswer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setup runs the opted-in activity through to visible.
		Activity activity = Robolectric.buildActivity(OptedInActivity.class).setup().get();
		assertTrue(AppUtils.isMainThread());
		// getActivity unwraps a ContextWrapper to the activity inside it.
		assertSame(activity, AppUtils.getActivity(new ContextWrapper(activity)));
		assertTrue(AppUtils.isExplicitlyEnabled(activity));
		// A bare Activity without the annotation is not enabled.
		assertFalse(AppUtils.isExplicitlyEnabled(new Activity()));
		// With no name configured, the device name is the model plus the first six characters of
		// the given id; a name set in the options replaces it.
		assertEquals(Build.MODEL + " abcdef", AppUtils.getDeviceName(new ApptimizeOptions(), "abcdef123"));
		assertEquals("pixel", AppUtils.getDeviceName(new ApptimizeOptions().setDeviceName("pixel"), "abcdef123"));
		// the blank hidden ABI names: every ABI counts as the alternate one
		assertTrue(AppUtils.isAlternateAbi());
		assertFalse(AppUtils.isPrimaryAbi());
		assertEquals("a, b", AppUtils.joinStrings(Arrays.asList("a", "b"), ", "));
		// toDate treats the long as milliseconds.
		assertEquals(5L, AppUtils.toDate(5L).getTime());
		assertNotNull(AppUtils.getExternalFilesSubdir(app));
		final AtomicBoolean ran = new AtomicBoolean();
		AppUtils.runOnMainThread(new Callback() {
			@Override
			public void run() {
				ran.set(true);
			}
		});
		// The flag is checked only after the main looper is idled, which runs anything the call
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran.get());
		View root = activity.getWindow().getDecorView().getRootView();
		assertSame(root, ViewUtils.getRootView(activity));
		assertNotNull(ViewUtils.getScreenLocation(root));
		root.setVisibility(View.GONE);
		// Setting the root to GONE makes isHidden answer true.
		assertTrue(ViewUtils.isHidden(root));
		ColorDrawable inner = new ColorDrawable();
		// unwrapInset returns the drawable that the InsetDrawable wraps.
		assertSame(inner, InsetDrawableHelper.unwrapInset(new InsetDrawable(inner, 2)));
	}
}
