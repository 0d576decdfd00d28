/*
 * Carries rule matching down a tree one level at a time. Each evaluate() call consumes one path
 * element: partly matched rules move one level deeper with their specificity summed, and rules
 * whose path ends move into the matched list. The messages and records of the matched rules are
 * gathered once, when the child Payload is built.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state a view node is given by the rules that match it: the rules whose path goes on below
 * it, the rules that reached it (least specific first), their messages and records, and the
 * version of the rules.
 */
public class Payload {

	/** Rules partly matched, with their specificity so far. */
	private final Map<Match, Integer> pending;
	private final List<Match> matched;
	private final List<RuleMessage> messages = new ArrayList<RuleMessage>();
	private final List<BaseRecord> records = new ArrayList<BaseRecord>();
	private final Integer version;

	/** The state at the top of a tree: none of the rules has matched yet. */
	public Payload(List<Match> rules, Integer version) {
		this.pending = new LinkedHashMap<Match, Integer>();
		for (Match rule : rules) {
			// Every rule starts at specificity 0 and depth 0.
			pending.put(rule, 0);
		}
		this.matched = Collections.emptyList();
		this.version = version;
	}

	private Payload(Map<Match, Integer> pending, List<Match> matched, Integer version) {
		this.pending = pending;
		this.matched = matched;
		this.version = version;
		for (Match match : matched) {
			messages.addAll(match.messages);
			records.addAll(match.records);
		}
	}

	public static Payload empty() {
		return new Payload(Collections.<Match>emptyList(), null);
	}

	public boolean isEmpty() {
		return pending.isEmpty() && matched.isEmpty();
	}

	/**
	 * The state of a child whose path element is the property: each pending rule whose next pattern
	 * matches goes one level on; those whose path ends there have matched, and their values are
	 * recorded in the context, the most specific last so that it wins.
	 */
	public Payload evaluate(Child property, ViewContext context) {
		Map<Match, Integer> next = new LinkedHashMap<Match, Integer>();
		Map<Match, Integer> complete = new LinkedHashMap<Match, Integer>();
		for (Map.Entry<Match, Integer> entry : pending.entrySet()) {
			int specificity = entry.getKey().matchNext(property);
			// A rule that fails at this level is left out of the child's state, so it cannot match
			// anywhere further down this branch.
			if (specificity < 0) {
				continue;
			}
			Match advanced = entry.getKey().advance();
			(advanced.isComplete() ? complete : next).put(advanced, entry.getValue() + specificity);
		}
		List<Match> matches = new ArrayList<Match>(complete.keySet());
		// The comparator is given this payload and the complete map, so its ordering can use the
		// summed specificities.
		Collections.sort(matches, new SpecificityComparator(this, complete));
		for (Match match : matches) {
			for (Map.Entry<String, Object> value : match.values.entrySet()) {
				context.setValue(value.getKey(), value.getValue());
			}
		}
		// The matched list holds only rules completed at this level; rules matched at the parent
		// are not carried into the child.
		return new Payload(next, matches, version);
	}

	public List<RuleMessage> getMessages() {
		return messages;
	}

	public List<BaseRecord> getRecords() {
		return records;
	}

	public Integer getVersion() {
		return version;
	}
}
