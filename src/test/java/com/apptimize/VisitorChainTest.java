/*
 * Builds one Experiment tree by hand and checks how traverse() drives filters and visitors through
 * it. The tree holds SessionEvent ranges under an ExperimentEvent, an ActionEvent with two
 * DecisionEvents that carry a setting and a reference, and a segment with a style. Each filter is
 * added to a chain and also handed to the visitor, so the visitor can read the filter's state
 * while it visits. The tests check that state during the walk, the state left after it, and what
 * the visitors collect.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitorChainTest {
    /**
     * User "u1" is the id that tree() buckets and that conditionalParameters() gives the keyed
     * chain.
     */
    static final ContextProvider CONTEXT = new ContextProvider("u1", "d1", "s1", null, null, "1", 0L, -1);

    static Experiment experiment(List<TriggerCondition> targets, Metadata filters, List<ExperimentEvent> variants,
                                 List<ActionEvent> triggers, List<ErrorEvent> segments) throws Exception {
        // Reflection with setAccessible reaches the constructor; only targets, filters, variants,
        // triggers and segments vary, and every test gets the same other arguments.
        Constructor<Experiment> c = Experiment.class.getDeclaredConstructor(int.class, String.class, int.class, List.class,
                List.class, Targeting.class, Metadata.class, List.class, List.class, List.class, List.class);
        c.setAccessible(true);
        return c.newInstance(4, "exp", 1, Collections.emptyList(), Arrays.asList("label"),
                new Targeting(targets), filters, variants, triggers, segments,
                Arrays.asList(new ExperimentRule("m", null, false)));
    }

    /**
     * Each session gets one range, one parameter and its nested sessions, so nesting in the call
     * mirrors nesting in the tree.
     */
    static SessionEvent session(int start, int end, String key, Object value, SessionEvent... nested) {
        return new SessionEvent(Arrays.asList(new Range(start, end)), Collections.singletonMap(key, value), Arrays.asList(nested));
    }

    final IntegerSetting setting = new IntegerSetting("k", 5, false, null, null);
    final ImageRequest style;
    final Flags reference;
    final DecisionEvent decision = new DecisionEvent(11L, 21L, Arrays.<Flags>asList(setting));
    final ErrorEvent segment;
    ActionEvent action;

    public VisitorChainTest() throws Exception {
        style = new ImageRequest(new JSONObject());
        reference = new Flags(new ReferenceRecord("other"), Arrays.asList(style));
        segment = new ErrorEvent(new ImageRequest(new JSONObject()));
        // The action's 1000 is the stamp record() expects for "k"; its second decision (id 12)
        // carries the reference, so the walk meets the setting first.
        action = new ActionEvent("a", 7L, 1000L, Arrays.asList(decision, new DecisionEvent(12L, null, Arrays.asList(reference))));
    }

    Experiment tree(Metadata filters) throws Exception {
        // An ExperimentEvent with the same key, seed and size as the one in the tree gives the
        // bucket "u1" falls in, so the ranges below fit around it whatever it is.
        int bucket = new ExperimentEvent("userId", "seed", 100, Collections.emptyList()).lookup("userId", "u1");
        // For bucket b, top 0..100 holds b and gives a=1, and b..b+1 gives b=2; the range from b+1
        // does not hold b, so c=3 is dropped and so is d=4, though d's own range 0..100 holds b.
        SessionEvent top = session(0, 100, "a", 1, session(bucket, bucket + 1, "b", 2),
                session(bucket + 1, 101, "c", 3, session(0, 100, "d", 4)));
        return experiment(Collections.emptyList(), filters, Arrays.asList(new ExperimentEvent("userId", "seed", 100, Arrays.asList(top))),
                Arrays.asList(action), Arrays.asList(segment));
    }

    /**
     * The RangeEvaluator gets the chain as its range source and the visitor gets the evaluator as
     * its flag, so the visitor can read the evaluator while it writes to the builder.
     */
    Map<String, Object> conditionalParameters(Experiment e, String key) {
        SdkParametersBuilder builder = new SdkParametersBuilder();
        ConditionalSdkVisitor visitor = new ConditionalSdkVisitor(builder);
        KeyedCheckChain chain = new KeyedCheckChain(key, "u1", visitor);
        RangeEvaluator range = new RangeEvaluator();
        RangeEvaluator.setRangeSource(range, chain);
        ConditionalSdkVisitor.setFlag(visitor, range);
        e.traverse(chain.addFilter(range));
        // The evaluator must read true once the whole tree has been walked.
        assertTrue(range.peek());
        return builder.build();
    }

    @Test
    public void keyedChainTakesTheParametersOfTheRangesHoldingTheBucket() throws Exception {
        Experiment e = tree(new Metadata(null));
        Map<String, Object> expected = new HashMap<>();
        expected.put("a", 1);
        expected.put("b", 2);
        assertEquals(expected, conditionalParameters(e, "userId"));
        // The tree's ExperimentEvent is keyed on "userId", so a chain keyed on "deviceId" collects
        // nothing.
        assertTrue(conditionalParameters(e, "deviceId").isEmpty());

        SdkParametersBuilder all = new SdkParametersBuilder();
        // With no range filter the collector takes all four parameters, bucket or not.
        e.traverse(new EventFilterChain(new SdkParametersCollector(new SdkParametersSource(), all)));
        assertEquals(4, all.build().size());
    }

    Map<String, BaseSetting> record(Experiment e, Map<String, Long> stamps, List<ReferenceRecord> refs) {
        Map<String, BaseSetting> items = new HashMap<>();
        CacheRecordingVisitor visitor = new CacheRecordingVisitor(items, stamps, refs, null);
        RuleEvaluator rules = new RuleEvaluator(CONTEXT);
        IdentityRule current = new IdentityRule();
        CacheRecordingVisitor.setRules(visitor, rules);
        CacheRecordingVisitor.setFilter(visitor, current);
        e.traverse(new EventFilterChain(visitor).addFilter(rules).addFilter(current));
        // All rule flags off and an empty identity filter after the walk mean every push was
        // matched by a pop.
        assertFalse(rules.isForced() || rules.isMatched() || rules.isEnabled());
        assertNull(current.peek());
        return items;
    }

    @Test
    public void cacheRecordsSettingsAndReferencesOfForcedExperimentsOnly() throws Exception {
        Map<String, Long> stamps = new HashMap<>();
        List<ReferenceRecord> refs = new ArrayList<>();
        // With no filters the experiment is recorded: the same setting instance, the action's
        // stamp and the reference keyed "other".
        Map<String, BaseSetting> items = record(tree(new Metadata(null)), stamps, refs);
        assertSame(setting, items.get("k"));
        assertEquals(Long.valueOf(1000L), stamps.get("k"));
        assertEquals("other", refs.get(0).getKey());

        // A condition from an empty JSON object fails as a filter, as the rule test shows, so
        // nothing is recorded; stamps is reused, not cleared.
        TriggerCondition failing = TriggerCondition.fromJson(new JSONObject(), null);
        refs.clear();
        items = record(tree(new Metadata(Arrays.asList(failing))), stamps, refs);
        assertTrue(items.isEmpty());
        assertTrue(refs.isEmpty());
    }

    @Test
    public void experimentQueriesWalkTheTree() throws Exception {
        Experiment e = tree(new Metadata(null));
        // getVariants gives the two DecisionEvents under the action, not the one ExperimentEvent
        // passed in.
        assertEquals(2, e.getVariants().size());
        assertSame(decision, e.getVariants().get(0));
        // Events come depth first from the triggers: the action, then its decisions in order.
        assertEquals(Arrays.asList(action, decision, action.getAll().get(1)), e.getEvents());
        assertEquals(Arrays.asList(style, segment.getStyle()), e.getConditions());
        assertSame(decision, e.findVariant(11L));
        assertNull(e.findVariant(99L));
    }

    @Test
    public void filtersPushOnTheirTypeAndPopAfterTheChildren() throws Exception {
        VariantIdFilter ids = new VariantIdFilter(Collections.singleton(11L));
        PassThroughFilter pass = new PassThroughFilter();
        List<Object> seen = new ArrayList<>();
        tree(new Metadata(null)).traverse(new EventFilterChain(new ConfigVisitor() {
            @Override
            public boolean visit(Flags item) {
                // Runs for the setting under decision 11, then the reference under decision 12.
                seen.add(ids.getResult());
                seen.add(pass.peek());
                return true;
            }
        }).addFilter(ids).addFilter(pass));
        // The innermost pushed DecisionEvent is on top while its Flags are visited, and the id
        // filter holds only for id 11.
        assertEquals(Arrays.asList(true, decision, false, action.getAll().get(1)), seen);
        assertFalse(ids.getResult());
        assertNull(pass.peek());
        // A pop with nothing pushed leaves the filter empty rather than failing.
        pass.pop(action);
        assertNull(pass.peek());
    }

    @Test
    public void ruleEvaluatorMatchesAnyTargetAndForcesOnAllFilters() throws Exception {
        Constructor<TriggerCondition> c = TriggerCondition.class.getDeclaredConstructor(ValueKind.class, ValueSource.class,
                ComparisonOperator.class, Object.class, LifecycleHost.class);
        c.setAccessible(true);
        // Literal "a" EQUALS "a" always passes; the condition from an empty JSON object does not.
        TriggerCondition yes = c.newInstance(ValueKind.VALUE, new LiteralSource("a"), ComparisonOperator.EQUALS, "a", null);
        TriggerCondition unknown = TriggerCondition.fromJson(new JSONObject(), null);
        // One passing target is enough to match, and an empty filter list forces.
        Experiment matched = experiment(Arrays.asList(unknown, yes), new Metadata(Collections.emptyList()),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        // No targets means no match, and unknown makes the filters fail, so this one is not
        // forced.
        Experiment neither = experiment(Collections.emptyList(), new Metadata(Arrays.asList(yes, unknown)),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        RuleEvaluator rules = new RuleEvaluator(CONTEXT);
        rules.push(matched);
        assertTrue(rules.isMatched() && rules.isForced() && !rules.isEnabled());
        rules.push(action);
        rules.push(neither);
        assertTrue(!rules.isMatched() && !rules.isForced() && rules.isEnabled());
        // Popping neither and the action brings back the state pushed for matched, as on a stack.
        rules.pop(neither);
        rules.pop(action);
        assertTrue(rules.isMatched());
        rules.pop(matched);
        assertFalse(rules.isMatched() || rules.isForced() || rules.isEnabled());
    }
}
