/*
 * Holds one evaluation context and answers key lookups for conditions and URL templates. getValue
 * searches three layers in order: rule results, then attributes, then the context's own named
 * values. provide returns a new context with other results and leaves this one untouched.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The context that targeting conditions are evaluated against: who the user is (user, device and
 * session ids, attributes, groups), the app's version, the time, the API version the URLs are built
 * for, and the results of the rules evaluated so far.
 */
public class ContextProvider {

    /** The names under which a condition's key, or a URL template's parameter, reads the context's own values. */
    static final String USER_ID = "userId";
    static final String DEVICE_ID = "deviceId";
    static final String SESSION_ID = "sessionId";
    static final String GROUPS = "groups";
    static final String VERSION = "version";
    static final String TIME = "time";

    private final String userId;
    private final String deviceId;
    private final String sessionId;
    private final Map<String, ?> attributes;
    private final Set<String> groups;
    private final String version;
    private final long time;
    private final int apiVersion;
    private final Map<String, Boolean> results;
    /**
     * Settings are always built with no references, so every context from this class has an empty
     * reference map.
     */
    private final ContextSettings settings = new ContextSettings(null);

    public ContextProvider(String userId, String deviceId, String sessionId, Map<String, ?> attributes,
                           Set<String> groups, String version, long time, int apiVersion) {
        this(userId, deviceId, sessionId, attributes, groups, version, time, apiVersion, null);
    }

    private ContextProvider(String userId, String deviceId, String sessionId, Map<String, ?> attributes,
                            Set<String> groups, String version, long time, int apiVersion, Map<String, Boolean> results) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        // Null attributes or results become empty maps, so lookups never need a null check. The
        // ids, groups and version stay null when given null.
        this.attributes = attributes == null ? Collections.<String, Object>emptyMap() : attributes;
        this.groups = groups;
        this.version = version;
        this.time = time;
        this.apiVersion = apiVersion;
        this.results = results == null ? Collections.<String, Boolean>emptyMap() : results;
    }

    /** This context with the results of the rules evaluated so far, which later rules may read by name. */
    public ContextProvider provide(Map<String, Boolean> results) {
        return new ContextProvider(userId, deviceId, sessionId, attributes, groups, version, time, apiVersion, results);
    }

    /** The value a condition's key names: a rule's result, else an attribute, else one of the context's own values. */
    public Object getValue(String key) {
        // containsKey decides, not get, so a result or attribute stored as null still hides the
        // deeper layers and yields null. Example: attributes {version: "2.0"} over own version
        // "1.0" gives "2.0".
        if (results.containsKey(key)) {
            return results.get(key);
        }
        if (attributes.containsKey(key)) {
            return attributes.get(key);
        }
        return getUrlParameters().get(key);
    }

    /** Whether the key names the app's version, whose values compare as versions. */
    public boolean isVersionKey(String key) {
        // True only when neither a result nor an attribute overrides "version", which is exactly
        // when getValue returns the context's own version.
        return VERSION.equals(key) && !results.containsKey(key) && !attributes.containsKey(key);
    }

    public AttributeStore getAttributeStore() {
        // A new AttributeStore over the attribute map is built on every call.
        return new AttributeStore(attributes);
    }

    public ContextSettings getSettings() {
        return settings;
    }

    /** The context's own values by name, for URL templates. */
    public Map<String, Object> getUrlParameters() {
        // The map is rebuilt on each call, so getValue's last layer builds a new map for every
        // lookup. Null ids, groups and version are left out, while time is always present, boxed
        // as a Long, even when it is 0.
        final Map<String, Object> params = new HashMap<String, Object>();
        putIfSet(params, USER_ID, userId);
        putIfSet(params, DEVICE_ID, deviceId);
        putIfSet(params, SESSION_ID, sessionId);
        putIfSet(params, GROUPS, groups);
        putIfSet(params, VERSION, version);
        params.put(TIME, time);
        return params;
    }

    private static void putIfSet(Map<String, Object> params, String name, Object value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    public int getApiVersion() {
        return apiVersion;
    }
}
