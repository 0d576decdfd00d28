/*
 * Builds trees of trigger conditions from JSON, evaluates them against a ContextProvider, and
 * writes them back to JSON. fromJson picks one value source, parses the operator, and uses the
 * operator's ValueKind to decide how the operand is read and stored. evaluate dispatches on that
 * same kind and returns true, false or null, where null means the outcome is undetermined; group
 * operators combine child results under these three values. Static helpers filter lists of
 * conditions by result, serialize them, and collect reference URLs built from templates in the
 * context's settings. Log messages and JSON keys come from one shared string table, filled once at
 * class load.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is set only by the private constructor, which fromJson calls, and no method shown
 * changes them afterwards. The Java type of operand therefore always follows valueKind, and every
 * cast below depends on that.
 */
public class TriggerCondition {
    /**
     * Used as the tag for every Logger call in this class.
     */
    static final String TAG = TriggerCondition.class.getSimpleName();

    /**
     * Static, so every instance shares it. Methods copy it into a local on entry. When it is true,
     * their loops stop after the first element, and branches that would otherwise return or break
     * early carry on into the later branches.
     */
    public static boolean debugMode;

    /**
     * Table of JSON keys and log messages, looked up by fixed index throughout the class and
     * through key().
     */
    private static final String[] strings;

    /**
     * Maps each operator to the operand shape it needs. kindOf reads this map, and any operator
     * not put into it is treated as INVALID.
     */
    private static final Map<ComparisonOperator, ValueKind> operatorValueKinds;

    /**
     * Compiled once. compareVersions calls find() on it repeatedly to pull out successive version
     * parts.
     */
    private static final Pattern versionPattern;

    static {
        // Built once when the class loads. Callers rely on each position, so inserting or
        // reordering entries changes which key or message every index refers to.
        strings = new String[] {
            /* 0 */  decode(""),
            /* 1 */  decode(""),
            /* 2 */  decode(""),
            /* 3 */  decode(""),
            /* 4 */  decode(""),
            /* 5 */  decode(""),
            /* 6 */  decode(""),
            /* 7 */  decode(""),
            /* 8 */  decode(""),
            /* 9 */  decode(""),
            /* 10 */ decode(""),
            /* 11 */ decode(""),
            /* 12 */ decode(""),
            /* 13 */ decode(""),
            /* 14 */ decode(""),
            /* 15 */ decode(""),
            /* 16 */ decode(""),
            /* 17 */ decode(""),
            /* 18 */ decode(""),
            /* 19 */ decode(""),
            /* 20 */ decode(""),
            /* 21 */ decode(""),
            /* 22 */ decode(""),
            /* 23 */ decode(""),
            /* 24 */ decode(""),
            /* 25 */ decode(""),
            /* 26 */ decode(""),
            /* 27 */ decode(""),
            /* 28 */ decode(""),
            /* 29 */ decode(""),
            /* 30 */ decode(""),
            /* 31 */ decode(""),
            /* 32 */ decode(""),
            /* 33 */ decode(""),
            /* 34 */ decode(""),
            /* 35 */ decode(""),
            /* 36 */ decode(""),
            /* 37 */ decode(""),
            /* 38 */ decode(""),
            /* 39 */ decode(""),
            /* 40 */ decode(""),
            /* 41 */ decode(""),
            /* 42 */ decode(""),
            /* 43 */ decode(""),
            /* 44 */ decode(""),
            /* 45 */ decode(""),
            /* 46 */ decode(""),
            /* 47 */ decode(""),
            /* 48 */ decode(""),
            /* 49 */ decode(""),
            /* 50 */ decode(""),
            /* 51 */ decode(""),
            /* 52 */ decode(""),
            /* 53 */ decode(""),
            /* 54 */ decode(""),
            /* 55 */ decode(""),
            /* 56 */ decode(""),
            /* 57 */ decode(""),
            /* 58 */ decode(""),
            /* 59 */ decode(""),
            /* 60 */ decode(""),
            /* 61 */ decode(""),
            /* 62 */ decode(""),
            /* 63 */ decode(""),
            /* 64 */ decode(""),
            /* 65 */ decode(""),
            /* 66 */ decode(""),
            /* 67 */ decode(""),
            /* 68 */ decode(""),
            /* 69 */ decode(""),
            /* 70 */ decode(""),
            /* 71 */ decode(""),
            /* 72 */ decode(""),
            /* 73 */ decode(""),
            /* 74 */ decode(""),
            /* 75 */ decode(""),
            /* 76 */ decode(""),
            /* 77 */ decode(""),
            /* 78 */ decode(""),
            /* 79 */ decode(""),
            /* 80 */ decode(""),
            /* 81 */ decode(""),
            /* 82 */ decode(""),
            /* 83 */ decode(""),
            /* 84 */ decode(""),
            /* 85 */ decode(""),
            /* 86 */ decode(""),
            /* 87 */ decode(""),
            /* 88 */ decode(""),
            /* 89 */ decode(""),
        };

        // UNKNOWN is never put here, so kindOf turns an unparsed operator into ValueKind.INVALID.
        operatorValueKinds = new HashMap<ComparisonOperator, ValueKind>();

        // The scalar operators take one String or Number operand, which compareValues checks
        // against the source's value.
        operatorValueKinds.put(ComparisonOperator.EQUALS, ValueKind.VALUE);
        operatorValueKinds.put(ComparisonOperator.NOT_EQUALS, ValueKind.VALUE);

        operatorValueKinds.put(ComparisonOperator.MATCHES, ValueKind.VALUE);
        operatorValueKinds.put(ComparisonOperator.NOT_MATCHES, ValueKind.VALUE);

        operatorValueKinds.put(ComparisonOperator.GREATER_THAN, ValueKind.VALUE);
        operatorValueKinds.put(ComparisonOperator.GREATER_OR_EQUAL, ValueKind.VALUE);

        operatorValueKinds.put(ComparisonOperator.LESS_THAN, ValueKind.VALUE);
        operatorValueKinds.put(ComparisonOperator.LESS_OR_EQUAL, ValueKind.VALUE);

        operatorValueKinds.put(ComparisonOperator.IS_TRUE, ValueKind.VALUE);

        // MAP_MATCHES is the only operator with a map operand, and matchesAnyMap rejects any other
        // operator.
        operatorValueKinds.put(ComparisonOperator.MAP_MATCHES, ValueKind.MAP);

        // The membership operators take a list of candidates, checked one by one in
        // matchesAnyInList.
        operatorValueKinds.put(ComparisonOperator.IN, ValueKind.LIST);
        operatorValueKinds.put(ComparisonOperator.NOT_IN, ValueKind.LIST);

        // INTERSECTS takes a set of strings and compares it with a set produced by the source.
        operatorValueKinds.put(ComparisonOperator.INTERSECTS, ValueKind.SET);

        // The group operators take nested conditions as their operand and ignore the source when
        // evaluated.
        operatorValueKinds.put(ComparisonOperator.AND, ValueKind.CONDITIONS);
        operatorValueKinds.put(ComparisonOperator.OR, ValueKind.CONDITIONS);
        operatorValueKinds.put(ComparisonOperator.NOT, ValueKind.CONDITIONS);
        operatorValueKinds.put(ComparisonOperator.IS_UNDETERMINED, ValueKind.CONDITIONS);
        operatorValueKinds.put(ComparisonOperator.IS_DETERMINED, ValueKind.CONDITIONS);

        // The attribute operators take a field name (or an operator name) as their operand and
        // read the context's attribute store instead of the source.
        operatorValueKinds.put(ComparisonOperator.VALUE_ABSENT, ValueKind.ATTRIBUTE);
        operatorValueKinds.put(ComparisonOperator.VALUE_PRESENT, ValueKind.ATTRIBUTE);
        operatorValueKinds.put(ComparisonOperator.KEY_PRESENT, ValueKind.ATTRIBUTE);
        operatorValueKinds.put(ComparisonOperator.KEY_ABSENT, ValueKind.ATTRIBUTE);
        operatorValueKinds.put(ComparisonOperator.VALID_OPERATOR, ValueKind.ATTRIBUTE);
        operatorValueKinds.put(ComparisonOperator.INVALID_OPERATOR, ValueKind.ATTRIBUTE);

        // Compiled here so compareVersions does not compile a pattern on every comparison.
        versionPattern = Pattern.compile(decode(""));
    }

    // The JSON key at the given index, for the value sources that write themselves back.
    static String key(final int index) { return strings[index]; }

    /**
     * Derived from operator in fromJson and never recomputed. It decides which key toJson writes
     * and which evaluate path runs.
     */
    private ValueKind valueKind;
    /**
     * May be null when the JSON has none of the source keys. The value kinds then evaluate to
     * null, and toJsonIfCompatible returns null.
     */
    private ValueSource source;
    private ComparisonOperator operator;
    /**
     * For CONDITIONS this holds an unmodifiable List of TriggerCondition, for LIST an unmodifiable
     * List of String or Number, for SET an unmodifiable Set of String, and for MAP an unmodifiable
     * Map. For VALUE and ATTRIBUTE it holds a String or Number. It is null when the JSON lacks a
     * usable operand.
     */
    private Object operand;

    /**
     * Passed on to ContextSource and to every nested condition that fromJson parses.
     */
    private LifecycleHost host;

    /**
     * Private, so fromJson is the only way to create an instance, and the invariants of fromJson
     * hold for every object.
     */
    private TriggerCondition(final ValueKind valueKind, final ValueSource source, final ComparisonOperator operator, final Object operand, final LifecycleHost host) {
        this.valueKind = valueKind;
        this.source = source;
        this.operator = operator;
        this.operand = operand;
        this.host = host;
    }

    /**
     * Five source keys are checked in a fixed order, and each one that is present replaces the
     * previous source, so reference wins over key, key over pattern, and so on. The operator is
     * parsed next. Its kind selects the branch inside the labeled block that reads the operand.
     * The conflict check runs only after the whole subtree has been parsed.
     */
    public static TriggerCondition fromJson(final JSONObject json, final LifecycleHost host) throws JSONException {
        final boolean debug = TriggerCondition.debugMode;
        ValueSource source = null;
        // optString with a null default returns null when the key is absent, so the null test
        // means the key was not present.
        final String literal = json.optString(TriggerCondition.strings[30], null);
        if (literal != null) {
            source = new LiteralSource(literal);
        }
        final String script = json.optString(TriggerCondition.strings[34], null);
        if (script != null) {
            source = new ScriptSource(script);
        }
        final String pattern = json.optString(TriggerCondition.strings[35], null);
        if (pattern != null) {
            source = new PatternSource(pattern);
        }
        final String key = json.optString(TriggerCondition.strings[25], null);
        if (key != null) {
            // Only the context source needs the host. The other sources are built from their
            // string alone.
            source = new ContextSource(key, host);
        }
        final String reference = json.optString(TriggerCondition.strings[29], null);
        if (reference != null) {
            // Assigned last, so a reference overrides any other source key in the same object.
            source = new ReferenceSource(reference);
        }
        Object operand = null;
        final ComparisonOperator operator = TriggerCondition.parseOperator(json.optString(TriggerCondition.strings[26]));
        // The kind decides both which JSON key the operand is read from and the Java type it is
        // stored as.
        final ValueKind kind = TriggerCondition.kindOf(operator);
        // Each branch leaves the block with break parse once the operand is set. With debugMode
        // off, at most one branch runs, and the trailing fallback runs only for kinds that no
        // branch handled.
        parse: {
            if (kind == ValueKind.CONDITIONS) {
                final JSONArray jsonOperand = json.optJSONArray(TriggerCondition.strings[36]);
                conditions: {
                    // A missing array leaves operand null, and evaluateGroup then returns null for
                    // this node.
                    if (jsonOperand == null) {
                        operand = null;
                        if (!debug) {
                            break conditions;
                        }
                        DebugCounter.count++;
                    }
                    final List<TriggerCondition> sublist = new ArrayList<TriggerCondition>();
                    int i = 0;
                    while (i != jsonOperand.length()) {
                        // Children are parsed recursively. A child that fails to parse is stored
                        // as null so later children keep their positions. AND and OR then treat it
                        // as undetermined, and IS_UNDETERMINED counts it as true.
                        try {
                            sublist.add(fromJson(jsonOperand.getJSONObject(i), host));
                        }
                        catch (Exception e) {
                            sublist.add(null);
                        }
                        ++i;
                        if (debug) {
                            break;
                        }
                    }
                    // Wrapped so the list of children cannot change after construction, which
                    // keeps evaluation and serialization consistent.
                    operand = Collections.unmodifiableList(sublist);
                }
                if (!debug) {
                    break parse;
                }
            }
            if (kind == ValueKind.LIST) {
                final JSONArray jsonOperand = json.optJSONArray(TriggerCondition.strings[24]);
                list: {
                    if (jsonOperand == null) {
                        operand = null;
                        if (!debug) {
                            break list;
                        }
                    }
                    final List<Object> sublist = new ArrayList<Object>();
                    int i = 0;
                    while (i != jsonOperand.length()) {
                        // JSON nulls are kept as null entries, and matchesAnyInList treats a null
                        // entry as undetermined instead of skipping it.
                        if (jsonOperand.isNull(i)) {
                            sublist.add(null);
                        }
                        else {
                            final Object elem = jsonOperand.get(i);
                            // Only strings and numbers survive. For example, ["a", 3, true] is
                            // stored as ["a", 3, null], so a boolean candidate makes an IN check
                            // undetermined unless a later candidate matches.
                            if (elem instanceof String || elem instanceof Number) {
                                sublist.add(jsonOperand.get(i));
                            }
                            else {
                                sublist.add(null);
                            }
                        }
                        ++i;
                        if (debug) {
                            break;
                        }
                    }
                    operand = Collections.unmodifiableList(sublist);
                }
                if (!debug) {
                    break parse;
                }
            }
            if (kind == ValueKind.SET) {
                if (operator == ComparisonOperator.INTERSECTS) {
                    final JSONArray jsonOperand = json.optJSONArray(TriggerCondition.strings[22]);
                    set: {
                        if (jsonOperand == null) {
                            operand = null;
                            if (!debug) {
                                break set;
                            }
                        }
                        final Set<String> elems = new HashSet<String>();
                        int i = 0;
                        while (i != jsonOperand.length()) {
                            if (jsonOperand.isNull(i)) {
                                elems.add(null);
                            }
                            else {
                                final Object elem = jsonOperand.get(i);
                                // The set holds only strings. A number is stored as its toString,
                                // so 5 becomes "5", and intersectsSet compares it by string
                                // equality against the source's set.
                                if (elem instanceof String) {
                                    elems.add((String)jsonOperand.get(i));
                                }
                                else if (elem instanceof Integer || elem instanceof Number) {
                                    elems.add(jsonOperand.get(i).toString());
                                }
                                else {
                                    elems.add(null);
                                }
                            }
                            ++i;
                            if (debug) {
                                break;
                            }
                        }
                        // Being a HashSet, duplicates collapse, and every unsupported element
                        // collapses into one null entry.
                        operand = Collections.unmodifiableSet(elems);
                    }
                    if (!debug) {
                        break parse;
                    }
                }
            }
            if (kind == ValueKind.MAP && operator == ComparisonOperator.MAP_MATCHES) {
                final JSONObject jsonOperand2 = json.optJSONObject(TriggerCondition.strings[32]);
                if (jsonOperand2 == null) {
                    operand = null;
                    if (!debug) {
                        break parse;
                    }
                }
                // The JSON object is converted to a Map, filtered through DeviceUtil.valuesOfType
                // with String.class, and wrapped so it cannot be modified.
                operand = Collections.unmodifiableMap(DeviceUtil.valuesOfType(JsonUtils.toMap(jsonOperand2), String.class));
                if (!debug) {
                    break parse;
                }
            }
            if (kind == ValueKind.VALUE || kind == ValueKind.ATTRIBUTE) {
                // org.json's isNull is true both when the key is missing and when it holds JSON
                // null, and either case gives a null operand.
                if (json.isNull(TriggerCondition.strings[23])) {
                    operand = null;
                    if (!debug) {
                        break parse;
                    }
                }
                operand = json.get(TriggerCondition.strings[33]);
                // Only String and Number operands are kept. Any other JSON type, a boolean
                // included, leaves the operand null, which makes IS_TRUE the only scalar check
                // that can still give a result.
                if (operand instanceof String || operand instanceof Number) {
                    break parse;
                }
                operand = null;
                if (!debug) {
                    break parse;
                }
            }
            // Reached for kinds that no branch above handled, such as INVALID. The raw value, or
            // null, is stored without any type check.
            Logger.debug(TriggerCondition.TAG, TriggerCondition.strings[27]);
            operand = json.opt(TriggerCondition.strings[28]);
        }
        // Counts literal, script, key and reference but not pattern. An object that sets two of
        // the four is rejected even though a source was already chosen.
        if (DeviceUtil.countNonNull(literal, script, key, reference) > 1) {
            throw new JSONException(TriggerCondition.strings[31]);
        }

        // INVALID is stored as the kind when the operator is unknown, and evaluate then returns
        // null instead of throwing.
        return new TriggerCondition(kind, source, operator, operand, host);
    }

    /**
     * The source writes its own keys through writeTo, then the operator name is added, and then
     * the operand is written under a key chosen by valueKind. With a null operand, only the source
     * and operator are written.
     */
    public JSONObject toJson() throws JSONException {
        final boolean debug = TriggerCondition.debugMode;
        final JSONObject json = new JSONObject();
        if (source != null) {
            source.writeTo(json);
        }
        json.put(TriggerCondition.strings[53], operatorName(operator));
        if (operand == null) {
            return json;
        }
        if (valueKind == ValueKind.CONDITIONS) {
            // This unchecked cast is valid only because fromJson stores a List of TriggerCondition
            // for this kind.
            final List<TriggerCondition> subconditions = (List<TriggerCondition>)operand;
            final JSONArray nested = new JSONArray();
            for (final TriggerCondition condition : subconditions) {
                // Children that failed to parse are written as JSON null, so the array keeps the
                // same positions as the parsed list.
                if (condition == null) {
                    nested.put(JSONObject.NULL);
                }
                else {
                    nested.put(condition.toJson());
                }
                if (debug) {
                    break;
                }
            }
            json.put(TriggerCondition.strings[50], nested);
            if (!debug) {
                return json;
            }
        }
        if (valueKind == ValueKind.LIST) {
            final List<Object> listOperand = (List<Object>)operand;
            final JSONArray elements = new JSONArray();
            for (final Object s : listOperand) {
                elements.put(s);
                if (debug) {
                    break;
                }
            }
            json.put(TriggerCondition.strings[52], elements);
            if (!debug) {
                return json;
            }
        }
        if (valueKind == ValueKind.SET) {
            final Set<String> setOperand = (Set<String>)operand;
            final JSONArray setElements = new JSONArray();
            for (final String setString : setOperand) {
                setElements.put(setString);
                if (debug) {
                    break;
                }
            }
            json.put(TriggerCondition.strings[51], setElements);
            if (!debug) {
                return json;
            }
        }
        if (valueKind == ValueKind.MAP && operator == ComparisonOperator.MAP_MATCHES) {
            final Map<String,Object> mapOperand = (Map<String,Object>)operand;
            // Entries are copied into a new JSONObject, so the unmodifiable operand map is never
            // handed to the JSON tree.
            json.put(TriggerCondition.strings[49], new JSONObject(mapOperand));
            if (!debug) {
                return json;
            }
        }
        // VALUE and ATTRIBUTE operands, and any unstructured operand stored by the fallback
        // branch, are written as they are.
        json.put(TriggerCondition.strings[54], operand);
        return json;
    }

    /**
     * Serializes the conditions in list order. Every element must be non-null, because toJson is
     * called on each one.
     */
    public static JSONArray toJsonArray(final List<TriggerCondition> conditions) throws JSONException {
        final boolean debug = TriggerCondition.debugMode;
        final JSONArray ret = new JSONArray();
        for (final TriggerCondition tc : conditions) {
            ret.put(tc.toJson());
            if (debug) {
                break;
            }
        }
        return ret;
    }

    /**
     * Only VALUE and LIST conditions that have a source qualify. Because && binds tighter than ||,
     * this returns null when the kind is neither of those, or when the source is null.
     */
    public JSONObject toJsonIfCompatible(final ContextProvider context) throws JSONException {
        if (valueKind != ValueKind.VALUE && valueKind != ValueKind.LIST || source == null) {
            return null;
        }
        final JSONObject ret = toJson();
        // resolveValue may call the source's reportMissingValue. With org.json, putting a null
        // value removes the key, so an unresolved value leaves this key out.
        ret.put(TriggerCondition.strings[16], resolveValue(context));
        return ret;
    }

    /**
     * Only a strict true counts. Conditions that evaluate to false or to null are both left out.
     * Since equals is not overridden, the set holds conditions by identity.
     */
    public static Set<TriggerCondition> filterMatching(final List<TriggerCondition> conditions, final ContextProvider context) {
        final boolean debug = TriggerCondition.debugMode;
        final Set<TriggerCondition> ret = new HashSet<TriggerCondition>();
        for (final TriggerCondition tc : conditions) {
            final Boolean result = tc.evaluate(context);
            if (result != null && result) {
                ret.add(tc);
            }
            if (debug) {
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the complement of filterMatching, so it includes conditions that are false and
     * conditions that are undetermined. Each condition is evaluated once, inside filterMatching.
     */
    public static Set<TriggerCondition> filterNonMatching(final List<TriggerCondition> conditions, final ContextProvider context) {
        final Set<TriggerCondition> ret = new HashSet<TriggerCondition>(conditions);
        ret.removeAll(filterMatching(conditions, context));
        return ret;
    }

    /**
     * Conditions for which toJsonIfCompatible returns null are skipped silently, so the array can
     * be shorter than the input collection.
     */
    public static JSONArray toJsonArrayFor(final Collection<TriggerCondition> conditions, final ContextProvider context) throws JSONException {
        final boolean debug = TriggerCondition.debugMode;
        final JSONArray ret = new JSONArray();
        for (final TriggerCondition tc : conditions) {
            final JSONObject data = tc.toJsonIfCompatible(context);
            if (data != null) {
                ret.put(data);
            }
            if (debug) {
                break;
            }
        }
        return ret;
    }

    /**
     * Dispatches on valueKind and returns true, false, or null when the result cannot be
     * determined. Source-based kinds resolve their value first; CONDITIONS recurses into its
     * children; ATTRIBUTE reads the attribute store.
     */
    public Boolean evaluate(final ContextProvider context) {
        if (valueKind == ValueKind.INVALID) {
            Logger.debug(TriggerCondition.TAG, TriggerCondition.strings[67]);
            return null;
        }
        if (valueKind == ValueKind.VALUE || valueKind == ValueKind.LIST || valueKind == ValueKind.MAP || valueKind == ValueKind.SET) {
            if (source == null) {
                Logger.error(TriggerCondition.TAG, TriggerCondition.strings[69]);
                return null;
            }
            // The source decides whether strings are compared as versions. This is asked before
            // the value is resolved.
            final boolean compareAsVersion = source.compareAsVersion(context);
            final Object value = resolveValue(context);
            // A missing value gives an undetermined result. resolveValue has already reported it
            // to the source.
            if (value == null) {
                return null;
            }
            if (valueKind == ValueKind.VALUE) {
                return evaluateSingleValue(value, compareAsVersion);
            }
            if (valueKind == ValueKind.LIST) {
                return matchesAnyInList(value, compareAsVersion);
            }
            if (valueKind == ValueKind.SET) {
                return intersectsSet(value);
            }
            // Only MAP is left at this point, since the other three source-based kinds returned
            // above.
            return matchesAnyMap(value);
        }
        if (valueKind == ValueKind.CONDITIONS) {
            return evaluateGroup(context);
        }
        if (valueKind == ValueKind.ATTRIBUTE) {
            return evaluateField(context.getAttributeStore());
        }
        Logger.warn(TriggerCondition.TAG, TriggerCondition.strings[68] + valueKind);
        return null;
    }

    /**
     * Only meaningful for VALUE conditions. The guard turns a wrong call into an exception instead
     * of a bad cast later.
     */
    private Boolean evaluateSingleValue(final Object value, final boolean compareAsVersion) {
        if (valueKind != ValueKind.VALUE) {
            throw new IllegalStateException();
        }
        if (value == null) {
            Logger.debug(TriggerCondition.TAG, TriggerCondition.strings[0]);
            return null;
        }
        return compareValues(value, operator, operand, compareAsVersion);
    }

    /**
     * Mixed types are coerced toward numbers before comparing. For example, value 3 with operand
     * "3.0" becomes 3.0 against 3.0 and EQUALS gives true. Value "10" with operand 9 becomes 10.0
     * against 9.0 and GREATER_THAN gives true. When parsing fails, the original types stay, and a
     * mismatch returns null.
     */
    private static Boolean compareValues(final Object value, final ComparisonOperator operator, final Object operand, final boolean compareAsVersion) {
        final boolean debug = TriggerCondition.debugMode;
        if (value == null) {
            return null;
        }
        Object coercedOperand = operand;
        // The operand is coerced first, and the value check below tests the already-coerced
        // operand. Two strings therefore stay strings, even when both look numeric.
        if (value instanceof Number && operand instanceof String) {
            try {
                coercedOperand = Double.valueOf((String)operand);
            }
            catch (NumberFormatException ex) {}
        }
        Object coercedValue = value;
        if (value instanceof String && coercedOperand instanceof Number) {
            try {
                coercedValue = Double.valueOf((String)value);
            }
            catch (NumberFormatException ex2) {}
        }
        // String values need a String operand. A String value can still reach this point with a
        // Number operand when it did not parse as a number, and that case returns null.
        if (coercedValue instanceof String) {
            if (coercedOperand == null) {
                Logger.notice(TriggerCondition.TAG, TriggerCondition.strings[15]);
                return null;
            }
            if (!(coercedOperand instanceof String)) {
                Logger.notice(TriggerCondition.TAG, TriggerCondition.strings[13] + coercedOperand + TriggerCondition.strings[10] + coercedOperand.getClass() + TriggerCondition.strings[9]);
                return null;
            }
            return compareStrings((String)coercedValue, operator, (String)coercedOperand, compareAsVersion);
        }
        else if (coercedValue instanceof Number) {
            if (coercedOperand == null) {
                Logger.notice(TriggerCondition.TAG, TriggerCondition.strings[6]);
                return null;
            }
            if (!(coercedOperand instanceof Number)) {
                Logger.notice(TriggerCondition.TAG, TriggerCondition.strings[8] + coercedOperand + TriggerCondition.strings[7] + coercedOperand.getClass() + TriggerCondition.strings[12]);
                return null;
            }
            return compareNumbers(((Number)coercedValue).doubleValue(), operator, ((Number)coercedOperand).doubleValue());
        }
        else {
            // IS_TRUE takes no operand and simply passes the boolean value through, so false gives
            // false rather than null.
            if (coercedValue instanceof Boolean && coercedOperand == null && operator == ComparisonOperator.IS_TRUE) {
                return (Boolean)coercedValue;
            }
            if (!(coercedValue instanceof Boolean) || !(coercedOperand instanceof String)) {
                return null;
            }
            Boolean boolClause = null;
            // A boolean is compared only against one of two exact operand strings: strings[5]
            // means true and strings[14] means false, and String.equals makes the match
            // case-sensitive. Any other string returns null after a notice.
            if (((String)coercedOperand).equals(TriggerCondition.strings[5])) {
                boolClause = true;
                if (!debug) {
                    return compareBooleans((Boolean)coercedValue, operator, boolClause);
                }
            }
            if (((String)coercedOperand).equals(TriggerCondition.strings[14])) {
                boolClause = false;
                if (!debug) {
                    return compareBooleans((Boolean)coercedValue, operator, boolClause);
                }
            }
            Logger.notice(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[11]) + coercedOperand);
            return null;
        }
    }

    /**
     * Only EQUALS is supported for booleans. Any other operator logs a notice and returns null.
     */
    private static Boolean compareBooleans(final boolean first, final ComparisonOperator operator, final boolean second) {
        Logger.verbose(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[83]) + operatorName(operator) + TriggerCondition.strings[81] + first + TriggerCondition.strings[82] + second);
        if (operator != ComparisonOperator.EQUALS) {
            Logger.notice(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[84]) + operator);
            return null;
        }
        return first == second;
    }

    /**
     * Compares with an absolute tolerance of 1e-8. For example, 0.1 + 0.2 against 0.3 gives a diff
     * of about 5.5e-17, so EQUALS is true and GREATER_THAN is false. Operators outside the six
     * ordering and equality ones return null.
     */
    private static Boolean compareNumbers(final double first, final ComparisonOperator operator, final double second) {
        Logger.verbose(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[46]) + operatorName(operator) + TriggerCondition.strings[48] + first + TriggerCondition.strings[47] + second);
        final double diff = first - second;
        final double epsilon = 1.0E-8;
        if (operator == ComparisonOperator.EQUALS) {
            return Math.abs(diff) < epsilon;
        }
        if (operator == ComparisonOperator.NOT_EQUALS) {
            return Math.abs(diff) > epsilon;
        }
        if (operator == ComparisonOperator.GREATER_THAN) {
            return diff > epsilon;
        }
        if (operator == ComparisonOperator.GREATER_OR_EQUAL) {
            return diff > -epsilon;
        }
        if (operator == ComparisonOperator.LESS_THAN) {
            return diff < -epsilon;
        }
        if (operator == ComparisonOperator.LESS_OR_EQUAL) {
            return diff < epsilon;
        }
        return null;
    }

    /**
     * MATCHES and NOT_MATCHES use a regex, and an invalid pattern gives null. Without version
     * mode, only case-insensitive EQUALS and NOT_EQUALS are supported, and ordering operators
     * return null. In version mode, all six comparisons go through compareVersions.
     */
    private static Boolean compareStrings(final String first, final ComparisonOperator operator, final String second, final boolean compareAsVersion) {
        Logger.verbose(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[37]) + operatorName(operator) + TriggerCondition.strings[38] + first + TriggerCondition.strings[39] + second);
        if (operator == ComparisonOperator.MATCHES) {
            return matchesRegex(first, second);
        }
        if (operator == ComparisonOperator.NOT_MATCHES) {
            final Boolean ret = matchesRegex(first, second);
            if (ret == null) {
                return null;
            }
            return !ret;
        }
        else {
            if (!compareAsVersion) {
                if (operator == ComparisonOperator.EQUALS) {
                    // toLowerCase uses the default locale, so the same pair of strings can compare
                    // differently under locales with special case rules.
                    return first.toLowerCase().equals(second.toLowerCase());
                }
                if (operator == ComparisonOperator.NOT_EQUALS) {
                    return !first.toLowerCase().equals(second.toLowerCase());
                }
                return null;
            }
            else {
                try {
                    if (operator == ComparisonOperator.EQUALS) {
                        return compareVersions(first, second) == 0;
                    }
                    if (operator == ComparisonOperator.NOT_EQUALS) {
                        return compareVersions(first, second) != 0;
                    }
                    if (operator == ComparisonOperator.GREATER_THAN) {
                        return compareVersions(first, second) > 0;
                    }
                    if (operator == ComparisonOperator.GREATER_OR_EQUAL) {
                        return compareVersions(first, second) >= 0;
                    }
                    if (operator == ComparisonOperator.LESS_THAN) {
                        return compareVersions(first, second) < 0;
                    }
                    if (operator == ComparisonOperator.LESS_OR_EQUAL) {
                        return compareVersions(first, second) <= 0;
                    }
                    return null;
                }
                catch (NumberFormatException ex) {
                    Logger.exception(TriggerCondition.TAG, TriggerCondition.strings[40], ex);
                    return null;
                }
            }
        }
    }

    /**
     * matches() requires the whole input to match, not just a substring, and case is ignored. For
     * example, input "Beta" matches "b.*", but "et" does not match. The pattern is compiled on
     * every call.
     */
    private static Boolean matchesRegex(final String input, final String regex) {
        try {
            final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(input);
            return matcher.matches();
        }
        catch (PatternSyntaxException e) {
            Logger.severe(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[41]) + regex);
            return null;
        }
    }

    private void collectReferencedKeys(final Set<String> ret, final ContextProvider context) throws MalformedURLException, UnsupportedEncodingException {
        final boolean debug = TriggerCondition.debugMode;
        // Group nodes recurse into their non-null children and contribute no key of their own.
        if (operand != null && valueKind == ValueKind.CONDITIONS) {
            final List<TriggerCondition> sublist = (List<TriggerCondition>)operand;
            for (final TriggerCondition condition : sublist) {
                if (condition != null) {
                    condition.collectReferencedKeys(ret, context);
                }
                if (debug) {
                    break;
                }
            }
            return;
        }
        // Leaf nodes contribute the URL built from their reference template. Conditions without a
        // ReferenceSource contribute nothing.
        final String key = resolveReference(context);
        // Empty results are skipped, as are nulls returned when a template parameter is missing.
        if (key == null || "".compareTo(key) == 0) {
            return;
        }
        ret.add(key);
    }

    /**
     * Only conditions whose source is a ReferenceSource have a reference. The name is looked up in
     * the context's settings. A missing template throws SdkException, which is unchecked because
     * it is not declared, so it escapes referencedKeys.
     */
    private String resolveReference(final ContextProvider context) throws MalformedURLException, UnsupportedEncodingException {
        String template = null;
        if (!(source instanceof ReferenceSource)) {
            return null;
        }
        final String ref = ((ReferenceSource)source).reference;
        if (ref != null) {
            template = context.getSettings().getReferences().get(ref);
        }
        if (template == null) {
            throw new SdkException(TriggerCondition.strings[63]);
        }
        return buildUrl(template, context.getUrlParameters(), context.getApiVersion());
    }

    /**
     * Returns null when any template placeholder has no parameter. Otherwise it adds the API
     * version as a query parameter to the filled URL. new URL throws MalformedURLException if the
     * filled text is not a valid URL.
     */
    public static String buildUrl(final String urlTemplate, final Map<String, Object> params, final int apiVersion) throws MalformedURLException, UnsupportedEncodingException {
        final String pathFilled = fillTemplate(urlTemplate, params);
        if (pathFilled == null) {
            return null;
        }
        final URL url = appendQuery(new URL(pathFilled), TriggerCondition.strings[66], Integer.toString(apiVersion));
        return url.toString();
    }

    static String fillTemplate(final String urlTemplate, final Map<String, Object> params) throws UnsupportedEncodingException {
        final boolean debug = TriggerCondition.debugMode;
        String ret = urlTemplate;
        // Group 1 of each match names the parameter to substitute.
        final Pattern pattern = Pattern.compile(TriggerCondition.strings[3]);
        Matcher matcher = pattern.matcher(ret);
        while (matcher.find()) {
            final Object value = params.get(matcher.group(1));
            // One missing parameter abandons the whole template, so no partly filled URL is ever
            // returned.
            if (value == null) {
                return null;
            }
            // Each value is URL-encoded before insertion, using the charset named by strings[4].
            final String encodedValue = URLEncoder.encode(value.toString(), TriggerCondition.strings[4]);
            // replaceFirst resets the matcher and replaces the first match in the whole string,
            // then leaves that match's bounds readable through start(0).
            ret = matcher.replaceFirst(encodedValue);
            // continue searching after the inserted value
            final int searchIndex = matcher.start(0) + encodedValue.length();
            // A new matcher is needed because ret is a new string. Its region starts after the
            // inserted text so the inserted value is not scanned again.
            matcher = pattern.matcher(ret);
            matcher.region(searchIndex, ret.length());
            if (debug) {
                break;
            }
        }
        return ret;
    }

    /**
     * The key and value are each URL-encoded with charsets from the table and concatenated after
     * the full text of the original URL, and the result is parsed again into a new URL.
     */
    static URL appendQuery(final URL url, final String key, final String value) throws MalformedURLException, UnsupportedEncodingException {
        final String query = url.getQuery();
        String newQuery = query != null && query.length() != 0 ? "" : "";
        newQuery += URLEncoder.encode(key.toString(), TriggerCondition.strings[65]);
        newQuery += "";
        newQuery += URLEncoder.encode(value.toString(), TriggerCondition.strings[64]);
        return new URL(url.toString() + newQuery);
    }

    /**
     * Walks this condition and all its descendants into one set, so a URL shared by several leaves
     * appears only once.
     */
    public Set<String> referencedKeys(final ContextProvider context) throws MalformedURLException, UnsupportedEncodingException {
        final Set<String> ret = new HashSet<String>();
        this.collectReferencedKeys(ret, context);
        return ret;
    }

    // Compares the numeric parts of two version strings one by one; missing parts count as 0.
    static int compareVersions(String left, String right) throws NumberFormatException {
        final boolean debug = TriggerCondition.debugMode;
        final Matcher leftMatcher = TriggerCondition.versionPattern.matcher(left);
        final Matcher rightMatcher = TriggerCondition.versionPattern.matcher(right);
        boolean leftHasMore = true;
        boolean rightHasMore = true;
        // The loop runs until both strings run out of parts, so a missing part on one side is
        // compared as 0. For example, parts 1,2 against 1,2,0 compare equal and give 0. Parts 1,10
        // against 1,9 differ in the second round, where 10 > 9, and give 1.
        while (leftHasMore || rightHasMore) {
            int leftVersionPart = 0;
            leftHasMore = leftMatcher.find();
            if (leftHasMore) {
                // Integer.parseInt throws NumberFormatException for a part that is too large for
                // an int, and compareStrings catches it.
                leftVersionPart = Integer.parseInt(leftMatcher.group());
            }
            int rightVersionPart = 0;
            rightHasMore = rightMatcher.find();
            if (rightHasMore) {
                rightVersionPart = Integer.parseInt(rightMatcher.group());
            }
            if (leftVersionPart < rightVersionPart) {
                return -1;
            }
            if (leftVersionPart > rightVersionPart) {
                return 1;
            }
            if (debug) {
                break;
            }
        }
        return 0;
    }

    /**
     * Each candidate is first checked with equals and then with compareValues using EQUALS, so
     * type coercion and case-insensitive or version matching apply. A null candidate or an
     * undetermined comparison sets the result to null, but scanning continues, so a later match
     * still wins. For example, "b" against ["a", null, "B"] gives true for IN and false for
     * NOT_IN.
     */
    private Boolean matchesAnyInList(final Object value, final boolean compareAsVersion) {
        final boolean debug = TriggerCondition.debugMode;
        if (valueKind != ValueKind.LIST) {
            throw new IllegalStateException();
        }
        if (operand == null) {
            return null;
        }
        final List<Object> candidates = (List<Object>)operand;
        if (value == null) {
            Logger.debug(TriggerCondition.TAG, TriggerCondition.strings[59]);
            return null;
        }
        Logger.verbose(TriggerCondition.TAG, TriggerCondition.strings[56] + operatorName(operator) + TriggerCondition.strings[58] + value + TriggerCondition.strings[55] + candidates);
        Boolean ret = false;
        for (final Object candidate : candidates) {
            if (candidate == null) {
                ret = null;
                Logger.verbose(TriggerCondition.TAG, TriggerCondition.strings[61] + value + TriggerCondition.strings[57]);
                continue;
            }
            // An exact equals match skips the coercion step. With debugMode off, the loop ends
            // here on the first hit.
            if (value.equals(candidate)) {
                ret = true;
                Logger.verbose(TriggerCondition.TAG, TriggerCondition.strings[62] + value + TriggerCondition.strings[60] + candidate);
                if (!debug) {
                    break;
                }
            }
            final Boolean curResult = compareValues(value, ComparisonOperator.EQUALS, candidate, compareAsVersion);
            if (curResult == null) {
                ret = null;
                continue;
            }
            if (curResult) {
                ret = true;
                if (!debug) {
                    break;
                }
            }
            if (debug) {
                break;
            }
        }
        // An undetermined result stays undetermined for both IN and NOT_IN instead of being
        // negated.
        if (ret == null) {
            return null;
        }
        if (operator == ComparisonOperator.NOT_IN) {
            return !ret;
        }
        if (operator == ComparisonOperator.IN) {
            return ret;
        }
        return null;
    }

    /**
     * The source must return a Set of strings, since the cast below fails otherwise. The operator
     * is not checked here; fromJson maps only INTERSECTS to this kind.
     */
    private Boolean intersectsSet(final Object value) {
        if (valueKind != ValueKind.SET) {
            throw new IllegalStateException();
        }
        if (operand == null) {
            return null;
        }
        final Set<String> setA = (Set<String>)operand;
        if (value == null) {
            Logger.debug(TriggerCondition.TAG, TriggerCondition.strings[72]);
            return null;
        }
        Logger.verbose(TriggerCondition.TAG, TriggerCondition.strings[70] + operatorName(operator) + TriggerCondition.strings[73] + value + TriggerCondition.strings[71] + setA);
        final Set<String> setB = (Set<String>)value;
        // The intersection is computed on a copy, so neither the operand nor the source's set is
        // changed. An empty set on either side gives false.
        final Set<String> setIntersection = new HashSet<String>(setA);
        setIntersection.retainAll(setB);
        return new Boolean(!setIntersection.isEmpty());
    }

    /**
     * The source must return a List of maps. The operand map is wrapped in a Child and compared
     * with each element through DefaultComparator. The first comparison that returns zero or more
     * gives true. An empty list gives false.
     */
    private Boolean matchesAnyMap(final Object value) {
        final boolean debug = TriggerCondition.debugMode;
        if (valueKind != ValueKind.MAP) {
            throw new IllegalStateException();
        }
        if (operator != ComparisonOperator.MAP_MATCHES) {
            Logger.error(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[88]) + operator);
            return null;
        }
        if (operand == null) {
            return null;
        }
        final Map<String,Object> map = (Map<String,Object>)operand;
        final List<Map<String,Object>> compare = (List<Map<String,Object>>)value;
        if (value == null) {
            Logger.debug(TriggerCondition.TAG, TriggerCondition.strings[85]);
            return null;
        }
        Logger.verbose(TriggerCondition.TAG, TriggerCondition.strings[89] + operatorName(operator) + TriggerCondition.strings[87] + value + TriggerCondition.strings[86] + map);
        final Child root = new Child(map);
        for (final Map<String,Object> curMap : compare) {
            if (root.compare(new Child(curMap), new DefaultComparator()) >= 0) {
                return true;
            }
            if (debug) {
                break;
            }
        }
        return false;
    }

    /**
     * AND starts at true and OR at false. A null child or an undetermined result turns the result
     * into null, but scanning continues, because a later false for AND or true for OR still
     * decides it. For example, AND over [true, null, false] gives false, while [true, null] gives
     * null. An empty list is undetermined.
     */
    private Boolean evaluateGroup(final ContextProvider context) {
        final boolean debug = TriggerCondition.debugMode;
        if (valueKind != ValueKind.CONDITIONS) {
            throw new IllegalStateException();
        }
        if (operand == null) {
            return null;
        }
        final List<TriggerCondition> conditions = (List<TriggerCondition>)operand;
        if (conditions.size() < 1) {
            Logger.info(TriggerCondition.TAG, TriggerCondition.strings[45]);
            return null;
        }
        if (operator == ComparisonOperator.AND) {
            Boolean ret = true;
            for (final TriggerCondition condition : conditions) {
                if (condition == null) {
                    ret = null;
                    continue;
                }
                final Boolean curResult = condition.evaluate(context);
                if (curResult == null) {
                    ret = null;
                    continue;
                }
                if (!curResult) {
                    ret = false;
                    if (!debug) {
                        return ret;
                    }
                }
                if (debug) {
                    return ret;
                }
            }
            return ret;
        }
        if (operator == ComparisonOperator.OR) {
            Boolean ret = false;
            for (final TriggerCondition condition : conditions) {
                if (condition == null) {
                    ret = null;
                    continue;
                }
                final Boolean curResult = condition.evaluate(context);
                if (curResult == null) {
                    ret = null;
                    continue;
                }
                if (curResult) {
                    ret = true;
                    if (!debug) {
                        return ret;
                    }
                }
                if (debug) {
                    return ret;
                }
            }
            return ret;
        }
        // NOT needs exactly one child and passes null through unchanged, so NOT of an undetermined
        // child stays undetermined.
        if (operator == ComparisonOperator.NOT) {
            if (conditions.size() != 1) {
                Logger.warn(TriggerCondition.TAG, TriggerCondition.strings[44]);
                return null;
            }
            final TriggerCondition inner = conditions.get(0);
            if (inner == null) {
                return null;
            }
            final Boolean result = inner.evaluate(context);
            if (result == null) {
                return null;
            }
            return !result;
        }
        // IS_UNDETERMINED and IS_DETERMINED turn an undetermined result into a definite one. A
        // null or undetermined child gives true for IS_UNDETERMINED and false for IS_DETERMINED.
        if (operator != ComparisonOperator.IS_UNDETERMINED && operator != ComparisonOperator.IS_DETERMINED) {
            return null;
        }
        if (conditions.size() != 1) {
            Logger.warn(TriggerCondition.TAG, TriggerCondition.strings[43] + operatorName(operator) + TriggerCondition.strings[42]);
            return null;
        }
        final TriggerCondition inner = conditions.get(0);
        if (inner == null) {
            return operator == ComparisonOperator.IS_UNDETERMINED;
        }
        final Boolean result = inner.evaluate(context);
        if (result == null) {
            return operator == ComparisonOperator.IS_UNDETERMINED;
        }
        return operator != ComparisonOperator.IS_UNDETERMINED;
    }

    /**
     * The operand names a field in the attribute store. VALUE_ABSENT is also true when the key
     * exists with a null value or when the read throws, whereas KEY_PRESENT looks only at the key.
     * The two operator checks test whether the operand string parses as an operator. When the
     * operand is not a String, the absent-style checks return true and the present-style checks
     * return false.
     */
    private Boolean evaluateField(final AttributeStore store) {
        if (operand != null && operand instanceof String) {
            if (operator == ComparisonOperator.VALUE_ABSENT) {
                return lookupValue((String)operand, store) == null;
            }
            if (operator == ComparisonOperator.VALUE_PRESENT) {
                return lookupValue((String)operand, store) != null;
            }
            if (operator == ComparisonOperator.KEY_PRESENT) {
                return hasValue((String)operand, store);
            }
            if (operator == ComparisonOperator.KEY_ABSENT) {
                return !hasValue((String)operand, store);
            }
            if (operator == ComparisonOperator.VALID_OPERATOR) {
                return parseOperator((String)operand) != ComparisonOperator.UNKNOWN;
            }
            if (operator == ComparisonOperator.INVALID_OPERATOR) {
                return parseOperator((String)operand) == ComparisonOperator.UNKNOWN;
            }
            Logger.notice(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[20]) + operatorName(operator));
            return null;
        }
        if (operator == ComparisonOperator.VALUE_ABSENT || operator == ComparisonOperator.KEY_ABSENT || operator == ComparisonOperator.INVALID_OPERATOR) {
            return Boolean.TRUE;
        }
        if (operator == ComparisonOperator.VALUE_PRESENT || operator == ComparisonOperator.KEY_PRESENT || operator == ComparisonOperator.VALID_OPERATOR) {
            return Boolean.FALSE;
        }
        Logger.notice(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[19]) + operatorName(operator));
        return null;
    }

    /**
     * The source must be non-null. evaluate and toJsonIfCompatible both check this before calling.
     * A null value is reported to the source before it is returned.
     */
    private Object resolveValue(final ContextProvider context) {
        if (valueKind != ValueKind.VALUE && valueKind != ValueKind.LIST && valueKind != ValueKind.MAP && valueKind != ValueKind.SET) {
            throw new IllegalStateException(TriggerCondition.strings[21]);
        }
        final Object ret = source.getValue(context);
        if (ret == null) {
            source.reportMissingValue();
        }
        return ret;
    }

    /**
     * Returns null for a missing key, for a null stored value, and for any RuntimeException thrown
     * by the store, so callers cannot tell these cases apart.
     */
    private static Object lookupValue(final String field, final AttributeStore store) {
        if (!hasValue(field, store)) {
            return null;
        }
        try {
            final Object value = store.getValue(field);
            if (value == null) {
                Logger.info(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[79]) + field);
            }
            return value;
        }
        catch (RuntimeException runtimeException) {
            Logger.exception(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[78]) + field, runtimeException);
            Logger.info(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[80]) + field);
            return null;
        }
    }

    /**
     * Logs each missing key at info level. The check itself is only containsKey.
     */
    private static boolean hasValue(final String field, final AttributeStore store) {
        final boolean hasKey = store.containsKey(field);
        if (!hasKey) {
            Logger.info(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[2]) + field + TriggerCondition.strings[1]);
        }
        return hasKey;
    }

    /**
     * Delegates to ComparisonOperator.fromString and returns UNKNOWN after logging an error
     * instead of throwing. fromJson and the VALID_OPERATOR/INVALID_OPERATOR checks depend on that.
     */
    static ComparisonOperator parseOperator(final String checkedStr) {
        final ComparisonOperator rawOperator = ComparisonOperator.fromString(checkedStr);
        if (rawOperator == ComparisonOperator.UNKNOWN) {
            Logger.error(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[18]) + checkedStr + TriggerCondition.strings[17]);
        }
        return rawOperator;
    }

    /**
     * UNKNOWN is still returned through toString after the notice, so serialization and log lines
     * continue.
     */
    static String operatorName(final ComparisonOperator operator) {
        if (operator == ComparisonOperator.UNKNOWN) {
            Logger.notice(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[76]) + operator + TriggerCondition.strings[77]);
        }
        return operator.toString();
    }

    /**
     * Falls back to INVALID for any operator without an entry in operatorValueKinds, and evaluate
     * later returns null for it.
     */
    static ValueKind kindOf(final ComparisonOperator op) {
        if (TriggerCondition.operatorValueKinds.containsKey(op)) {
            return TriggerCondition.operatorValueKinds.get(op);
        }
        Logger.notice(TriggerCondition.TAG, String.valueOf(TriggerCondition.strings[75]) + op + TriggerCondition.strings[74]);
        return ValueKind.INVALID;
    }

    // Strings are stored XOR-obfuscated with a repeating five-value key.
    private static String decode(final String s) {
        // Each character is XORed with a key chosen by its position modulo 5, cycling through 101,
        // 65, 3, 1 and 50. The result is interned, so equal table entries share one String
        // instance.
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
