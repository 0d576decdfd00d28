/*
 * Turns a configuration JSON object into an ordered rule list: first a FirstRule, then one
 * ConditionRule per remaining array entry, then one KeyValueRecord per target entry, and last a
 * TargetingRule built from the whole config. Each section runs only when the config has its key,
 * so a config with none of them yields an empty list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRuleParser {
	private static final String tag = JsonRuleParser.class.getSimpleName();

	public static List<AbstractRule> parseRules(JSONObject config) throws JSONException {
		final boolean shortCircuit = AbstractRule.shortCircuit;
		List<AbstractRule> rulesList = new ArrayList<AbstractRule>();

		if (config.has(keys[1])) {
			final JSONArray ruleArray = config.getJSONArray(keys[6]);
			int arrayIndex = 0;
			// Index 0 is read only when the array is non-empty; otherwise null is passed to
			// accepts.
			JSONObject firstRuleJson = arrayIndex < ruleArray.length() ? ruleArray.getJSONObject(arrayIndex) : null;
			if(FirstRule.accepts(firstRuleJson)) {
				// An accepted first entry is consumed, so condition rules start at index 1.
				// Otherwise they start at 0, and the FirstRule is built from null.
				arrayIndex++;
				if (shortCircuit) {
					firstRuleJson = null;
				}
			}
			else {
				firstRuleJson = null;
			}

			// add first rule, with null json when the array does not start with one
			FirstRule firstRule = new FirstRule(firstRuleJson);
			rulesList.add(firstRule);

			while (arrayIndex < ruleArray.length()) {
				ConditionRule rule = new ConditionRule(ruleArray.getJSONObject(arrayIndex));
				rulesList.add(rule);

				if (rule.getType().equals(ElementType.flagged)) {
					Logger.info(tag, keys[5]);
				}
				arrayIndex++;
				// With shortCircuit set, at most one condition rule is added.
				if (shortCircuit) {
					break;
				}
			}
		}

		if (config.has(keys[4])) {
			final JSONArray targetInformationArray = config.getJSONArray(keys[0]);
			int arrayIndex = 0;

			while (arrayIndex < targetInformationArray.length()) {
				AbstractRule rule = new KeyValueRecord(targetInformationArray.getJSONObject(arrayIndex));
				rulesList.add(rule);
				arrayIndex++;
				if (shortCircuit) {
					break;
				}
			}
		}

		// Both keys must be present, because TargetingRule reads from the config object itself.
		if (config.has(keys[2]) && config.has(keys[3])) {
			AbstractRule rule = new TargetingRule(config);
			rulesList.add(rule);
		}

		return rulesList;
	}

	private static final String[] keys;

	// Strings are stored XOR-masked and unmasked at class load.
	static {
		final int[] mask = {120, 2, 23, 111, 102};
		String[] encoded = {"", "", "", "", "", "", ""};
		keys = new String[encoded.length];
		for (int k = 0; k < encoded.length; k++) {
			char[] chars = encoded[k].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The mask repeats every five characters; for example, character 7 uses mask[2].
				chars[i] = (char) (chars[i] ^ mask[i % 5]);
			}
			keys[k] = new String(chars).intern();
		}
	}
}
