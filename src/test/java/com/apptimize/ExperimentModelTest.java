/*
 * Checks that the experiment, config, state, matching and setting models parse JSON whose field
 * names are all the blank key, reject input they cannot read, and write their values back. Each
 * case builds its input inline with JSONObject and checks the parsed object's getters and its
 * toJson output. The cases share no state. Only ExperimentFactory.applyOverride changes data in
 * place, and only a map local to its case.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExperimentModelTest {

    @Test
    public void experimentParseFailsOnBlankKeysAndWritesBack() throws Exception {
        // The same blank key is used in both tries, but the value 3 is expected to give the
        // library's own ApptimizeException. The value 4 is expected to give a JSONException.
        try {
            Experiment.fromJson(new JSONObject().put("", 3), null);
            fail();
        } catch (ApptimizeException expected) {
        }
        try {
            Experiment.fromJson(new JSONObject().put("", 4), null);
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof JSONException);
        }
        // A tree built with a Metadata holding null must write one entry: an array under the blank
        // key whose first element's name is "m".
        JSONObject json = new VisitorChainTest().tree(new Metadata(null)).toJson();
        assertEquals(1, json.length());
        assertEquals("m", json.getJSONArray("").getJSONObject(0).getString("name"));
    }

    @Test
    public void configParseFailsOnBlankKeysAndWritesBack() throws Exception {
        // An empty object and one whose blank key holds an empty array must both fail with
        // JSONException. Neither input may yield a config.
        for (JSONObject input : Arrays.asList(new JSONObject(), new JSONObject().put("", new JSONArray()))) {
            try {
                ExperimentConfig.fromJson(input, null);
                fail();
            } catch (JSONException expected) {
            }
        }
        Map<Long, ExperimentGroup> experiments = new HashMap<>();
        experiments.put(3L, ExperimentGroup.fromJson(new JSONObject("{key:'e',id:3,variants:[5]}"), null));
        // The override for experiment id 3 sets variant 5 on the group already in the map. The
        // check below reads it back from the config built on that map.
        ExperimentFactory.applyOverride(OverrideEntry.fromJson(new JSONObject("{key:'e',id:3,variant:5}")), experiments);
        ExperimentConfig config = new ExperimentConfig(experiments, Collections.emptyList(), 9L);
        assertEquals(5L, config.getExperiments().get(3L).toJson().getLong("variant"));
        // The config's third constructor argument, 9, is written under the blank key.
        assertEquals(9L, config.toJson().getLong(""));
        // An override entry carrying only a key is expected to produce no experiment.
        assertNull(ExperimentFactory.createExperiment(OverrideEntry.fromJson(new JSONObject("{key:'x'}"))));
    }

    @Test
    public void experimentStateReadsOneBlankKeyAndCopies() throws Exception {
        JSONObject inner = new JSONObject();
        // The state reads only the blank key. Its name and variant id both come back as "{}", the
        // string form of the empty inner object.
        ExperimentState state = ExperimentState.fromJson(new JSONObject().put("", inner), new Config());
        assertEquals("{}", state.getName());
        assertEquals("{}", state.getVariantId());
        assertTrue(state.getParticipantIds().isEmpty());
        assertFalse(state.getActive());
        // withTimes returns a new state, and that state reports active with start time 10. The
        // original state stays inactive, as checked above.
        ExperimentState timed = state.withTimes(10L, 20L);
        assertTrue(timed.getActive());
        assertEquals(10L, timed.getStartTime());
        // The set holds two distinct ids, so the size is 2. The copy made by withParticipants is
        // expected to report inactive even though the state it came from was active.
        ExperimentState joined = timed.withParticipants(new HashSet<>(Arrays.asList(1L, 2L)));
        assertEquals(2, joined.getParticipantIds().size());
        assertFalse(joined.getActive());
        assertEquals("{}", joined.toJson().getString(""));
    }

    @Test
    public void specificityOrdersMatches() {
        Match general = new Match(Collections.emptyList(), Collections.emptyMap(),
                Collections.<RuleMessage>emptyList(), Collections.emptyList());
        // advance() gives a second Match, so the two can be separate keys in the specificity map.
        Match specific = general.advance();
        Map<Match, Integer> specs = new HashMap<>();
        specs.put(general, 1);
        specs.put(specific, 5);
        List<Match> matches = new ArrayList<>(Arrays.asList(specific, general));
        // The comparator ranks by the mapped values, here 1 for general and 5 for specific.
        // Sorting the list from [specific, general] must therefore give [general, specific].
        Collections.sort(matches, new SpecificityComparator(null, specs));
        assertEquals(Arrays.asList(general, specific), matches);
    }

    @Test
    public void settingsReadAndWriteTheirValues() throws Exception {
        Targeting targeting = Targeting.fromJson(new JSONObject(), null);
        Metadata filters = Metadata.fromJson(new JSONObject(), null);
        // The setting's value comes from the blank key, and its key is that value's string form: 5
        // gives "5". toJson writes the value back under the blank key and the key under "key".
        IntegerSetting number = IntegerSetting.fromJson(new JSONObject().put("", 5), targeting, filters);
        assertEquals(Integer.valueOf(5), number.getValue());
        assertEquals("5", number.getKey());
        assertEquals("", number.getTypeName());
        JSONObject written = number.toJson();
        assertEquals(5, written.getInt(""));
        assertEquals("5", written.getString("key"));

        StringSetting text = StringSetting.fromJson(new JSONObject().put("", "v"), targeting, filters);
        assertEquals("v", text.getValue());
        assertEquals("", text.getTypeName());
        assertEquals("v", text.toJson().getString(""));

        // A JSON null under the blank key gives a null value and the key "null". It is written
        // back as JSON null.
        StringSetting empty = StringSetting.fromJson(new JSONObject().put("", JSONObject.NULL), targeting, filters);
        assertNull(empty.getValue());
        assertEquals("null", empty.getKey());
        assertTrue(empty.toJson().isNull(""));
        // A string that is not a number must fail the integer parse with JSONException.
        try {
            IntegerSetting.fromJson(new JSONObject().put("", "x"), targeting, filters);
            fail();
        } catch (JSONException expected) {
        }
    }
}
