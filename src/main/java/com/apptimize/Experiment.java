/*
 * Parses an experiment definition from a JSONObject into an immutable rule set, writes it back out
 * as JSON, and answers queries about its contents. fromJson checks the type, key and labels,
 * passes the same object to the targeting and metadata parsers, and builds each optional child
 * list with its element type's fromJson. It then calls the private constructor, which freezes
 * every list. toJson reverses this and leaves out empty optional lists. The query methods either
 * return a stored list directly or run a visitor through traverse, and the visitor fills a result
 * holder that the method returns.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment implements RuleSet, BaseEvent {
    /**
     * fromJson accepts the input only when this is 4.
     */
    private final int type;
    private final String key;
    private final int rank;
    /**
     * When built by fromJson this is never empty, and every entry is a non-empty string.
     */
    private final List<String> labels;

    /**
     * Optional in the input; empty when the field is absent, and then omitted by toJson.
     */
    private final List<String> tags;
    private final Targeting targeting;
    private final Metadata rules;

    /**
     * Variants, triggers, segments and metrics are each optional in the input and empty when
     * absent; getAll concatenates them in this order.
     */
    private final List<ExperimentEvent> variantsList;
    private final List<ActionEvent> triggers;
    private final List<ErrorEvent> segments;
    private final List<ExperimentRule> metrics;

    // Masked string table, unmasked when the class loads.
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Leaves every reference null and both ints at -1; only the private constructor produces a
     * populated instance.
     */
    public Experiment() {
        type = -1;
        key = null;
        rank = -1;
        tags = null;
        labels = null;
        targeting = null;
        rules = null;
        variantsList = null;
        triggers = null;
        segments = null;
        metrics = null;
    }

    private Experiment(int type, String key, int rank, List<String> tags, List<String> labels,
                       Targeting targeting, Metadata rules,
                       List<ExperimentEvent> variantsList, List<ActionEvent> triggers,
                       List<ErrorEvent> segments, List<ExperimentRule> metrics
    ) {
        this.type = type;
        this.key = key;
        this.rank = rank;
        // Each list is copied into a fresh ArrayList and wrapped unmodifiable, so later changes to
        // the caller's lists don't reach this instance and getters can return the stored lists. A
        // null list argument would throw NullPointerException here.
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.labels = Collections.unmodifiableList(new ArrayList<String>(labels));
        this.targeting = targeting;
        this.rules = rules;
        this.variantsList = Collections.unmodifiableList(new ArrayList<ExperimentEvent>(variantsList));
        this.triggers = Collections.unmodifiableList(new ArrayList<ActionEvent>(triggers));
        this.segments = Collections.unmodifiableList(new ArrayList<ErrorEvent>(segments));
        this.metrics = Collections.unmodifiableList(new ArrayList<ExperimentRule>(metrics));
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5, so the masks repeat every
     * five characters; for example, index 7 gives 7 % 5 = 2 and mask 28. The result is interned,
     * so equal results share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 113;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 3;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Reads fields in a fixed order and fails fast. A wrong type, an empty key, a missing labels
     * array, an empty label or zero labels each raise ApptimizeException. Exceptions from the JSON
     * library or the nested parsers pass through rethrow unchanged.
     */
    public static Experiment fromJson(JSONObject data, LifecycleHost lifecycleHost) {
        try {
            boolean breakLoops = Flags.breakLoops;
            int type = data.getInt(strings[10]);
            // Only type 4 is accepted; a value of 3, for example, throws before the key is read.
            if (type != 4) {
                throw new ApptimizeException(strings[21]);
            } else {
                String key = data.getString(strings[16]);
                // A key that is null or empty rejects the whole object through the else branch at
                // the end.
                if (key != null && !"".equals(key)) {
                    int rank = data.getInt(strings[11]);
                    ArrayList tags = new ArrayList();
                    // optJSONArray returns null when the field is missing or is not an array, so
                    // tags stay empty instead of failing.
                    JSONArray tagArray = data.optJSONArray(strings[9]);
                    readTags:
                    {
                        if (tagArray != null) {
                            int index = 0;

                            do {
                                if (index == tagArray.length()) {
                                    break readTags;
                                }

                                tags.add(tagArray.getString(index));
                                ++index;
                            } while (!breakLoops);

                            Callback.counter++;
                        }
                    }

                    ArrayList labels = new ArrayList();
                    // Unlike the other arrays, labels are read with getJSONArray, so a missing
                    // field throws instead of giving an empty list.
                    JSONArray labelArray = data.getJSONArray(strings[12]);
                    int index = 0;
                    while (index != labelArray.length()) {
                        String label = labelArray.getString(index);
                        // An input such as ["a", ""] adds "a" and then throws on the second
                        // element, so no partial experiment is returned.
                        if (label == null || "".equals(label)) {
                            throw new ApptimizeException(strings[20]);
                        }

                        labels.add(label);
                        ++index;
                        if (breakLoops) {
                            break;
                        }
                    }

                    // Catches an empty labels array, which gets through the loop without any
                    // check.
                    if (labels.size() == 0) {
                        throw new ApptimizeException(strings[15]);
                    }

                    // Both parsers receive the whole experiment object rather than a nested field,
                    // so their fields sit alongside this object's own.
                    Targeting targeting = Targeting.fromJson(data, lifecycleHost);
                    Metadata rules = Metadata.fromJson(data, lifecycleHost);
                    ArrayList variantsList = new ArrayList();
                    // Each optional child array is parsed element by element with its type's
                    // fromJson; an element that is not an object makes getJSONObject throw.
                    JSONArray variantArray = data.optJSONArray(strings[19]);
                    int jItem;
                    if (variantArray != null) {
                        jItem = 0;

                        do {
                            if (jItem == variantArray.length()) {
                                break;
                            }

                            variantsList.add(ExperimentEvent.fromJson(variantArray.getJSONObject(jItem), lifecycleHost));
                            ++jItem;
                        } while (!breakLoops);
                    }

                    ArrayList triggers = new ArrayList();
                    JSONArray triggerArray = data.optJSONArray(strings[18]);
                    if (triggerArray != null) {
                        jItem = 0;

                        do {
                            if (jItem == triggerArray.length()) {
                                break;
                            }

                            triggers.add(ActionEvent.fromJson(triggerArray.getJSONObject(jItem), lifecycleHost));
                            ++jItem;
                        } while (!breakLoops);
                    }

                    ArrayList segments = new ArrayList();
                    JSONArray segmentArray = data.optJSONArray(strings[13]);
                    if (segmentArray != null) {
                        jItem = 0;

                        do {
                            if (jItem == segmentArray.length()) {
                                break;
                            }

                            segments.add(ErrorEvent.fromJson(segmentArray.getJSONObject(jItem), lifecycleHost));
                            ++jItem;
                        } while (!breakLoops);
                    }

                    ArrayList metrics = new ArrayList();
                    JSONArray metricArray = data.optJSONArray(strings[17]);
                    if (metricArray != null) {
                        jItem = 0;

                        do {
                            if (jItem >= metricArray.length()) {
                                break;
                            }

                            metrics.add(ExperimentRule.fromJson(metricArray.getJSONObject(jItem), lifecycleHost));
                            ++jItem;
                        } while (!breakLoops);
                    }

                    // Raw ArrayLists are passed here; the constructor copies them into typed
                    // unmodifiable lists.
                    return new Experiment(type, key, rank, tags, labels, targeting, rules, variantsList, triggers, segments, metrics);
                } else {
                    throw new ApptimizeException(strings[14]);
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns. Its RuntimeException return type only lets this line be a
            // throw statement, so the compiler sees the method end here, and the original
            // throwable, checked or not, reaches the caller unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            boolean breakLoops = Flags.breakLoops;
            // Type, key and rank are written first, then tags only when non-empty, and labels
            // always. Targeting and rules write their fields into this same object rather than a
            // nested one.
            JSONObject json = new JSONObject();
            json.put(strings[4], this.type);
            json.put(strings[7], this.key);
            json.put(strings[2], this.rank);
            if (!this.tags.isEmpty()) {
                JSONArray tagArray = new JSONArray();
                for (String tag : this.tags) {
                    tagArray.put(tag);
                    if (breakLoops) {
                        break;
                    }
                }
                json.put(strings[6], tagArray);
            }

            JSONArray labelArray = new JSONArray();
            for (String label : this.labels) {
                labelArray.put(label);
                if (breakLoops) {
                    break;
                }
            }
            json.put(strings[3], labelArray);

            this.targeting.writeTo(json);
            this.rules.writeTo(json);
            // Optional lists are skipped when empty, matching their absence in the input; variants
            // use toJson while the other children use serialize.
            if (!this.variantsList.isEmpty()) {
                JSONArray variantArray = new JSONArray();
                for (ExperimentEvent variant : this.variantsList) {
                    variantArray.put(variant.toJson());
                    if (breakLoops) {
                        break;
                    }
                }
                json.put(strings[1], variantArray);
            }

            if (!this.triggers.isEmpty()) {
                JSONArray triggerArray = new JSONArray();
                for (ActionEvent trigger : this.triggers) {
                    triggerArray.put(trigger.serialize());
                    if (breakLoops) {
                        break;
                    }
                }
                json.put(strings[8], triggerArray);
            }

            if (!this.segments.isEmpty()) {
                JSONArray segmentArray = new JSONArray();
                for (ErrorEvent segment : this.segments) {
                    segmentArray.put(segment.serialize());
                    if (breakLoops) {
                        break;
                    }
                }
                json.put(strings[0], segmentArray);
            }

            if (!this.metrics.isEmpty()) {
                JSONArray metricArray = new JSONArray();
                for (ExperimentRule metric : this.metrics) {
                    metricArray.put(metric.serialize());
                    if (breakLoops) {
                        break;
                    }
                }
                json.put(strings[5], metricArray);
            }

            return json;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public int getRank() {
        return this.rank;
    }

    @Override
    public List<String> getLabels() {
        // Returns the stored unmodifiable list, so callers cannot change it.
        return this.labels;
    }

    @Override
    public List<TriggerCondition> getTargets() {
        return this.targeting.getTargets();
    }

    @Override
    public List<TriggerCondition> getFilters() {
        return this.rules.getFilters();
    }

    public List<ExperimentRule> getMetrics() {
        return this.metrics;
    }

    public List<ActionEvent> getTriggers() {
        return this.triggers;
    }

    public DecisionEvent findVariant(final long variantID) {
        // The AtomicReference starts empty, so null is returned when VariantFinder stores no
        // match; AcceptAllVisitor wraps the finder for the traversal.
        final AtomicReference result = new AtomicReference();
        this.traverse(new AcceptAllVisitor(new VariantFinder(this, variantID, result)));
        return (DecisionEvent) result.get();
    }

    @Override
    public List<ImageRequest> getConditions() {
        // Builds a fresh mutable list on each call by traversing again; unlike getLabels, the
        // returned list is not wrapped unmodifiable.
        final ArrayList result = new ArrayList();
        this.traverse(new EventFilterChain(new StyleCollector(this, result)));
        return result;
    }

    public List<ErrorEvent> getSegments() {
        return this.segments;
    }

    public List<DecisionEvent> getVariants() {
        // Same pattern as getConditions but with VariantCollector, so each call rebuilds the list.
        final ArrayList result = new ArrayList();
        this.traverse(new EventFilterChain(new VariantCollector(this, result)));
        return result;
    }

    public List<TrackedEvent> getEvents() {
        final ArrayList result = new ArrayList();
        this.traverse(new EventFilterChain(new TrackedEventCollector(this, result)));
        return result;
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        // The visitor receives this experiment, and its boolean result is returned unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<BaseEvent> getAll() {
        // Concatenates variants, triggers, segments and metrics in that order. Targeting and rules
        // are not included, and the result is a new unmodifiable list.
        ArrayList all = new ArrayList();
        all.addAll(this.variantsList);
        all.addAll(this.triggers);
        all.addAll(this.segments);
        all.addAll(this.metrics);
        return Collections.unmodifiableList(all);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no ClassCastException occurs and the throwable
        // is thrown exactly as received.
        throw (T) thrown;
    }
}
