/*
 * Holds an immutable snapshot of experiment groups keyed by id, a list of variants and a version
 * number, built from JSON and written back to JSON. fromJson parses the experiments map, then the
 * variants array, then reads the version, and last applies overrides onto the still-mutable
 * experiments map. Only then does the constructor copy both collections into unmodifiable ones.
 * toJson writes the same three parts back out. Every JSON key and message comes from a static
 * string table that the static initializer fills in before any method runs.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig {
    private static final String TAG;
    private final long version;
    /**
     * Keyed by experiment id; when built by fromJson each key equals the id in its group's
     * details.
     */
    private final Map<Long, ExperimentGroup> experiments;
    private final List<ExperimentGroup> variants;
    /**
     * Empty configuration with version 1, for use before any JSON has been loaded.
     */
    ExperimentConfig() {
        experiments = Collections.unmodifiableMap(new HashMap<Long, ExperimentGroup> ());
        variants = Collections.unmodifiableList(new ArrayList<ExperimentGroup>());
        version = 1L;
    }
    ExperimentConfig(final Map<Long, ExperimentGroup> experiments, final List<ExperimentGroup> variants,
                     final long version) {
        // Copies into new collections wrapped as unmodifiable, so later changes to the caller's
        // map or list do not show through.
        this.experiments = Collections.unmodifiableMap(new HashMap<>(experiments));
        this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
        this.version = version;
        if (experiments == null || variants == null) {
            throw new NullPointerException();
        }
    }
    public static ExperimentConfig fromJson(JSONObject json,
            final LifecycleHost host) throws JSONException {
        Map<Long, ExperimentGroup> experiments = parseExperiments(json, host);
        List<ExperimentGroup> variants = parseVariants(json, host);
        long version = json.getLong(strings[0]);
        // Overrides must come after experiments are parsed, because applyOverride changes that map
        // in place; the constructor then copies the result.
        parseOverrides(json, experiments);
        return new ExperimentConfig(experiments, variants, version);
    }
    private static Map<Long, ExperimentGroup> parseExperiments (
            JSONObject json, final LifecycleHost host) throws JSONException {
        final Map<Long, ExperimentGroup> experiments = new HashMap<>();
        // A config with no experiments object yields an empty map rather than an error.
        if (json.has(strings[10])) {
            final JSONObject experimentsJson = json.getJSONObject(strings[8]);
            final Iterator<String> iter = experimentsJson.keys();
            while (iter.hasNext()) {
                final String key = iter.next();
                final Long parsedLong;
                try {
                    // Keys must be decimal longs; "42" becomes 42L, while a key such as "x1"
                    // raises a JSONException with the key appended to the message.
                    parsedLong = Long.parseLong(key);
                } catch (NumberFormatException e) {
                    throw new JSONException(strings[11] + key);
                }
                final ExperimentGroup experiment = ExperimentGroup.fromJson(experimentsJson.getJSONObject(key), host);
                // A group stored under a key other than its own details id fails the whole parse.
                if (!parsedLong.equals(experiment.details.getId())) {
                    throw new JSONException(strings[9]);
                }
                experiments.put(Long.parseLong(key), experiment);
            }
        }
        return experiments;
    }

    private static List<ExperimentGroup> parseVariants (
            JSONObject json, final LifecycleHost host) throws JSONException {
        List<ExperimentGroup> variants = new ArrayList<>();
        // getJSONArray throws when the array is absent, so unlike experiments this field is
        // required.
        final JSONArray experiments = json.getJSONArray(strings[3]);
        for (int i =  0; i < experiments.length(); i++) {
            ExperimentGroup variant;
            try {
                variant = ExperimentGroup.fromJson(experiments.getJSONObject(i), host);
            } catch (JSONException e) {
                variant = null;
                Logger.warn(TAG, strings[4]);
            }
            if (variant == null) {
                variant = ExperimentFactory.createExperiment(OverrideEntry.fromJson(experiments.getJSONObject(i)));
            }
            // An entry that neither path could build is dropped, so the list can be shorter than
            // the JSON array.
            if (variant != null) {
                variants.add(variant);
            }
        }
        return variants;
    }
    private static void parseOverrides(JSONObject json, Map<Long, ExperimentGroup> experiments) throws JSONException {
        // optJSONObject returns null when the key is absent, so a config without overrides leaves
        // the map untouched.
        JSONObject jsonOverridesList = json.optJSONObject(strings[1]);
        if (jsonOverridesList == null) {
            return;
        }
        Iterator<String> iter = jsonOverridesList.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            OverrideEntry override = OverrideEntry.fromJson(jsonOverridesList.getJSONObject(key));
            // Each override's own key field must equal the name it is stored under.
            if (!key.equals(override.key)) {
                throw new JSONException(strings[2]);
            }
            ExperimentFactory.applyOverride(override, experiments);
        }
    }
    /**
     * Mirrors the layout fromJson reads: experiments object, variants array and version.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(strings[6], experimentsToJson());
        result.put(strings[7], variantsToJson());
        result.put(strings[5], version);
        return result;
    }
    private synchronized JSONObject experimentsToJson() throws JSONException {
        final JSONObject exp = new JSONObject();
        for (Map.Entry<Long, ExperimentGroup> e : experiments.entrySet())
            exp.put(String.valueOf(e.getKey()), e.getValue().toJson());
        return exp;
    }
    private synchronized JSONArray variantsToJson() throws JSONException {
        final JSONArray vars = new JSONArray();
        for (ExperimentGroup exp : variants) vars.put(exp.toJson());
        return vars;
    }

    /**
     * The returned map is unmodifiable; callers cannot add or remove groups through it.
     */
    public Map<Long, ExperimentGroup> getExperiments() {
        return experiments;
    }

    public List<ExperimentGroup> getVariants() {
        return variants;
    }

    public long getVersion() {
        return version;
    }

    private static final String[] strings;
    static {
        // Each entry is XOR-decoded character by character with a key picked by position mod 5,
        // then interned.
        String[] encoded = new String[12];
        encoded[0] = "";
        encoded[1] = "";
        encoded[2] = "";
        encoded[3] = "";
        encoded[4] = "";
        encoded[5] = "";
        encoded[6] = "";
        encoded[7] = "";
        encoded[8] = "";
        encoded[9] = "";
        encoded[10] = "";
        encoded[11] = "";
        strings = encoded;
        // XOR-decode the string table in place
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                // For example, position 7 gives 7 % 5 = 2, so that character is XORed with 82;
                // position 10 wraps to case 0 and 84.
                switch (position % 5) {
                    case 0: {
                        chars[position] ^= 84;
                        break;
                    }
                    case 1: {
                        chars[position] ^= 16;
                        break;
                    }
                    case 2: {
                        chars[position] ^= 82;
                        break;
                    }
                    case 3: {
                        chars[position] ^= 97;
                        break;
                    }
                    default: {
                        chars[position] ^= 74;
                        break;
                    }
                }
            }
            strings[index] = new String(chars).intern();
        }
        // TAG is assigned after the table, inside the same initializer, so it is set before any
        // method can log.
        TAG = ExperimentConfig.class.getSimpleName();
    }
}
