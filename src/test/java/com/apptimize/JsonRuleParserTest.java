/*
 * Checks JsonRuleParser.parseRules on a config whose rule lists all sit under the blank key. It
 * also checks that a KeyValueRecord survives writing to JSON and reading back, and that records
 * append to an owner's array.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonRuleParserTest {

    @Test
    public void parsesRuleListsAndRoundTripsRecords() throws Exception {
        JSONObject first = new JSONObject().put("", "a");
        JSONObject second = new JSONObject().put("", "b").put("key", "k").put("value", 1).put("type", "flagged");
        // Every list key is blank, so one array serves as both rule lists.
        JSONObject config = new JSONObject().put("", new JSONArray().put(first).put(second));
        // The two objects give five rules of fixed kinds in a fixed order: a FirstRule, a
        // ConditionRule, two KeyValueRecords and a TargetingRule.
        List<AbstractRule> rules = JsonRuleParser.parseRules(config);
        assertEquals(5, rules.size());
        assertTrue(rules.get(0) instanceof FirstRule);
        ConditionRule rule = (ConditionRule) rules.get(1);
        assertEquals("k", rule.getKey());
        assertEquals(1, rule.getValue());
        KeyValueRecord a = (KeyValueRecord) rules.get(2), b = (KeyValueRecord) rules.get(3);
        assertEquals("b", b.getKey());
        // A record rebuilt from its own toJson must equal the original. Records built from the "a"
        // and "b" objects must differ.
        assertEquals(a, new KeyValueRecord(a.toJson()));
        assertNotEquals(a, b);
        assertTrue(rules.get(4) instanceof TargetingRule);
        JSONObject owner = new JSONObject();
        // Each call appends one element to the array under the blank key of the owner, so two
        // calls give length 2.
        a.addToJsonArray(owner);
        b.addToJsonArray(owner);
        assertEquals(2, owner.getJSONArray("").length());
        // A config with no rule lists parses to an empty list, not null.
        assertTrue(JsonRuleParser.parseRules(new JSONObject()).isEmpty());
    }
}
