/*
 * Checks TriggerCondition's three-valued evaluation against a fixed ContextProvider: true, false,
 * or null for undetermined. Conditions are built through the private constructor by reflection, so
 * every value kind, source and operator can be combined without JSON. Helpers wrap a context key,
 * a literal, or a list of sub-conditions. The tests cover JSON parsing and writing, scalar and
 * collection comparisons, how group operators combine undetermined members, attribute presence
 * checks and a reference to an undefined template.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TriggerConditionTest {
    private static final ComparisonOperator EQ = ComparisonOperator.EQUALS;

    /**
     * One shared context: attributes n=5, b=true, nil mapped to null and maps holding one map a→1,
     * plus group g1 and version "1.2".
     */
    private final ContextProvider ctx = context();

    private static ContextProvider context() {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("n", 5);
        attrs.put("b", true);
        attrs.put("nil", null);
        attrs.put("maps", Arrays.asList(Collections.singletonMap("a", "1")));
        return new ContextProvider("u", "d", "s", attrs, Collections.singleton("g1"), "1.2", 0L, 3);
    }

    /**
     * The constructor is private, so it is opened by reflection; the host argument stays null.
     */
    private static TriggerCondition cond(ValueKind kind, ValueSource source, ComparisonOperator op, Object operand) throws Exception {
        Constructor<TriggerCondition> c = TriggerCondition.class.getDeclaredConstructor(
                ValueKind.class, ValueSource.class, ComparisonOperator.class, Object.class, LifecycleHost.class);
        c.setAccessible(true);
        return c.newInstance(kind, source, op, operand, null);
    }

    private static TriggerCondition val(String key, ComparisonOperator op, Object operand) throws Exception {
        return cond(ValueKind.VALUE, new ContextSource(key, null), op, operand);
    }

    private static TriggerCondition lit(String literal, ComparisonOperator op, Object operand) throws Exception {
        return cond(ValueKind.VALUE, new LiteralSource(literal), op, operand);
    }

    private static TriggerCondition group(ComparisonOperator op, TriggerCondition... subs) throws Exception {
        // A group has no source; its operand is the list of sub-conditions.
        return cond(ValueKind.CONDITIONS, null, op, Arrays.asList(subs));
    }

    @Test
    public void parsesWritesFiltersAndEvaluatesFromJson() throws Exception {
        // Blank keys: a JSON without them names no operator, and its condition stays undetermined.
        TriggerCondition c = TriggerCondition.fromJson(new JSONObject(), null);
        assertNull(c.evaluate(ctx));
        JSONObject written = c.toJson();
        assertEquals("UNKNOWN", written.getString(""));
        // The parsed condition evaluates to null, so filterMatching keeps only the literal "a"="A"
        // and filterNonMatching only the undetermined one: null counts as not matching.
        List<TriggerCondition> list = Arrays.asList(c, lit("a", EQ, "A"));
        assertEquals(Collections.singleton(list.get(1)), TriggerCondition.filterMatching(list, ctx));
        assertEquals(Collections.singleton(c), TriggerCondition.filterNonMatching(list, ctx));
        // Only the condition that holds is written to the array.
        assertEquals(1, TriggerCondition.toJsonArrayFor(list, ctx).length());
        assertTrue(c.referencedKeys(ctx).isEmpty());
        try { // the template's placeholder pattern is a blank string, which has no group for the name
            TriggerCondition.buildUrl("http://h/{userId}", ctx.getUrlParameters(), 3);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        // The written JSON names a value under the blank key, which every source reads: more than one source.
        try {
            TriggerCondition.fromJson(written, null);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void comparesNumbersStringsAndBooleans() throws Exception {
        // 5 > 3 is true; the string "3" is compared as a number too, so 5 < 3 is false.
        assertEquals(true, val("n", ComparisonOperator.GREATER_THAN, 3).evaluate(ctx));
        assertEquals(false, val("n", ComparisonOperator.LESS_THAN, "3").evaluate(ctx));
        // The literal "7" is read as a number against 7, and 7 >= 7 is true.
        assertEquals(true, lit("7", ComparisonOperator.GREATER_OR_EQUAL, 7).evaluate(ctx));
        // String equality ignores case, and so does MATCHES: "A.C" matches "abc".
        assertEquals(true, lit("abc", EQ, "ABC").evaluate(ctx));
        assertEquals(true, lit("abc", ComparisonOperator.MATCHES, "A.C").evaluate(ctx));
        assertEquals(true, lit("abc", ComparisonOperator.NOT_MATCHES, "x.*").evaluate(ctx));
        // An invalid pattern and a text-against-number order both give null; strings are not
        // ordered, so "abc" > "abd" is null too.
        assertNull(lit("abc", ComparisonOperator.MATCHES, "[").evaluate(ctx));
        assertNull(lit("abc", ComparisonOperator.GREATER_THAN, 3).evaluate(ctx));
        assertNull(lit("abc", ComparisonOperator.GREATER_THAN, "abd").evaluate(ctx));
        assertEquals(true, val("b", ComparisonOperator.IS_TRUE, null).evaluate(ctx));
        // A key absent from the context is undetermined, not false.
        assertNull(val("missing", EQ, "x").evaluate(ctx));
        // The version is compared with the version pattern, a blank string: its parts don't read as numbers.
        assertNull(val("version", EQ, "1.2").evaluate(ctx));
        // userId reads the context's user id "u", which equals "U" when case is ignored.
        assertEquals(true, val("userId", EQ, "U").evaluate(ctx));
    }

    @Test
    public void matchesListsSetsAndMaps() throws Exception {
        // 5 is found in the list as a number; NOT_IN on "y" against ["x"] is true.
        assertEquals(true, cond(ValueKind.LIST, new ContextSource("n", null), ComparisonOperator.IN, Arrays.asList("x", 5)).evaluate(ctx));
        assertEquals(true, cond(ValueKind.LIST, new LiteralSource("y"), ComparisonOperator.NOT_IN, Arrays.asList("x")).evaluate(ctx));
        // A null member with no match makes IN undetermined, but a case-insensitive match on "Y"
        // outweighs the null.
        assertNull(cond(ValueKind.LIST, new LiteralSource("y"), ComparisonOperator.IN, Arrays.asList(null, "x")).evaluate(ctx));
        assertEquals(true, cond(ValueKind.LIST, new LiteralSource("y"), ComparisonOperator.IN, Arrays.asList(null, "Y")).evaluate(ctx));
        ValueSource groups = new ContextSource("groups", null);
        // groups holds {g1}: it shares g1 with the first operand but has nothing in common with
        // {z}.
        assertEquals(true, cond(ValueKind.SET, groups, ComparisonOperator.INTERSECTS, new HashSet<>(Arrays.asList("g1", "z"))).evaluate(ctx));
        assertEquals(false, cond(ValueKind.SET, groups, ComparisonOperator.INTERSECTS, Collections.singleton("z")).evaluate(ctx));
        ValueSource maps = new ContextSource("maps", null);
        // MAP_MATCHES is true when a map in the list has the operand's entries: a→1 matches, a→2
        // doesn't.
        assertEquals(true, cond(ValueKind.MAP, maps, ComparisonOperator.MAP_MATCHES, Collections.singletonMap("a", "1")).evaluate(ctx));
        assertEquals(false, cond(ValueKind.MAP, maps, ComparisonOperator.MAP_MATCHES, Collections.singletonMap("a", "2")).evaluate(ctx));
    }

    @Test
    public void combinesGroupsWithUndeterminedMembers() throws Exception {
        // yes holds, no fails, and unknown reads a missing key and gives null.
        TriggerCondition yes = lit("a", EQ, "a"), no = lit("a", EQ, "b"), unknown = val("missing", EQ, "a");
        // AND with an unknown member is null unless another member is false; OR with one is null
        // unless another member is true.
        assertNull(group(ComparisonOperator.AND, yes, unknown).evaluate(ctx));
        assertEquals(false, group(ComparisonOperator.AND, unknown, no).evaluate(ctx));
        assertEquals(true, group(ComparisonOperator.OR, unknown, yes).evaluate(ctx));
        assertNull(group(ComparisonOperator.OR, unknown, no).evaluate(ctx));
        // NOT takes exactly one member and negates it; with two members it is undetermined, and an
        // empty AND is undetermined too.
        assertEquals(false, group(ComparisonOperator.NOT, yes).evaluate(ctx));
        assertNull(group(ComparisonOperator.NOT, yes, no).evaluate(ctx));
        assertNull(group(ComparisonOperator.AND).evaluate(ctx));
        // The determined checks never return null: they report whether the member evaluated to
        // null.
        assertEquals(true, group(ComparisonOperator.IS_UNDETERMINED, unknown).evaluate(ctx));
        assertEquals(false, group(ComparisonOperator.IS_DETERMINED, unknown).evaluate(ctx));
        assertEquals(true, group(ComparisonOperator.IS_DETERMINED, no).evaluate(ctx));
        // A true group is left out of the array, unlike the true plain condition in the first
        // test.
        assertEquals(0, TriggerCondition.toJsonArrayFor(Arrays.asList(group(ComparisonOperator.OR, yes)), ctx).length());
    }

    @Test
    public void checksAttributesAndOperatorNames() throws Exception {
        // KEY_PRESENT asks only for the key, so "nil" passes with a null value; VALUE_PRESENT
        // needs a non-null value.
        assertEquals(true, cond(ValueKind.ATTRIBUTE, null, ComparisonOperator.KEY_PRESENT, "nil").evaluate(ctx));
        assertEquals(false, cond(ValueKind.ATTRIBUTE, null, ComparisonOperator.VALUE_PRESENT, "nil").evaluate(ctx));
        assertEquals(true, cond(ValueKind.ATTRIBUTE, null, ComparisonOperator.VALUE_ABSENT, "missing").evaluate(ctx));
        assertEquals(false, cond(ValueKind.ATTRIBUTE, null, ComparisonOperator.KEY_ABSENT, "n").evaluate(ctx));
        // The operator checks test whether the operand names a ComparisonOperator: "NOT_IN" does
        // and "nope" doesn't.
        assertEquals(true, cond(ValueKind.ATTRIBUTE, null, ComparisonOperator.VALID_OPERATOR, "NOT_IN").evaluate(ctx));
        assertEquals(true, cond(ValueKind.ATTRIBUTE, null, ComparisonOperator.INVALID_OPERATOR, "nope").evaluate(ctx));
        // A null key counts as having no value.
        assertEquals(true, cond(ValueKind.ATTRIBUTE, null, ComparisonOperator.VALUE_ABSENT, null).evaluate(ctx));
    }

    /**
     * Collecting a group's keys resolves the reference "r", which no template defines, and this
     * throws SdkException.
     */
    @Test(expected = SdkException.class)
    public void referenceToAMissingTemplateFails() throws Exception {
        group(ComparisonOperator.AND, cond(ValueKind.VALUE, new ReferenceSource("r"), EQ, "x")).referencedKeys(ctx);
    }
}
