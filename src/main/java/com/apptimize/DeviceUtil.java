/*
 * Static helpers whose only shared state is a lazily built device id, created once per process
 * under the class lock.
 */
package com.apptimize;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

/** Small helpers about this device and plain values. */
public final class DeviceUtil {

	private static String deviceId;

	private DeviceUtil() {
	}

	/** A stable id of this device, made from its build identity. */
	public static synchronized String getDeviceId() {
		if (deviceId == null) {
			String identity = Build.MANUFACTURER + '/' + Build.MODEL + '/' + Build.FINGERPRINT;
			// nameUUIDFromBytes gives a name-based UUID, so the same manufacturer, model and
			// fingerprint always give the same id. Two devices of one build therefore get the same
			// id.
			deviceId = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
		}
		return deviceId;
	}

	public static boolean stringsEqual(String a, String b) {
		// Two nulls are equal; null and a string are not.
		return a == null ? b == null : a.equals(b);
	}

	/** Whether two attribute values are the same value. */
	public static boolean valuesEqual(Object a, Object b) {
		try {
			return JsonUtils.valuesEqual(a, b);
		} catch (JSONException e) {
			// A JSONException during the comparison counts as not equal.
			return false;
		}
	}

	/** The entries of the map whose values are of the given type. */
	public static <T> Map<String, T> valuesOfType(Map<String, ?> map, Class<T> type) {
		Map<String, T> result = new LinkedHashMap<>();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			// isInstance is false for null, so null values are dropped. Entry order is kept.
			if (type.isInstance(entry.getValue())) {
				result.put(entry.getKey(), type.cast(entry.getValue()));
			}
		}
		return result;
	}

	public static int countNonNull(Object... values) {
		int count = 0;
		for (Object value : values) {
			if (value != null) {
				count++;
			}
		}
		return count;
	}

	/** An exception as one log line: its class and message. */
	public static String formatException(Throwable e) {
		// A null message appears as the text null.
		return e.getClass().getName() + ": " + e.getMessage();
	}
}
