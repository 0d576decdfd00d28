/*
 * Tracks one rule's progress down a view tree as an immutable cursor. Depth counts the path levels
 * matched so far. advance() returns a copy one level deeper that shares the same lists, and
 * isComplete() becomes true once every level has matched.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One rule that matched a view; a SpecificityComparator orders matches by how specific they are.
 * A rule is a path of patterns, one per level from the root view down, and what it does to the
 * view its path reaches: values to set, messages to send and records of start and end events.
 */
class Match {
	private static final DefaultComparator COMPARATOR = new DefaultComparator();

	final List<Child> path;
	final Map<String, Object> values;
	final List<RuleMessage> messages;
	final List<BaseRecord> records;
	/** How many patterns of the path have matched so far. */
	final int depth;

	Match(List<Child> path, Map<String, Object> values, List<RuleMessage> messages, List<BaseRecord> records) {
		// Copies the caller's collections into unmodifiable ones, so later changes by the caller
		// do not reach the rule and advanced copies can share them. Depth starts at 0.
		this(Collections.unmodifiableList(new ArrayList<Child>(path)),
				Collections.unmodifiableMap(new LinkedHashMap<String, Object>(values)),
				Collections.unmodifiableList(new ArrayList<RuleMessage>(messages)),
				Collections.unmodifiableList(new ArrayList<BaseRecord>(records)), 0);
	}

	private Match(List<Child> path, Map<String, Object> values, List<RuleMessage> messages,
			List<BaseRecord> records, int depth) {
		this.path = path;
		this.values = values;
		this.messages = messages;
		this.records = records;
		this.depth = depth;
	}

	/** How many entries of the next pattern the path element matches, or -1 if it does not match. */
	int matchNext(Child property) {
		// Past the end of the path nothing more can match, so the result is -1. For example, a
		// two-level path at depth 2 returns -1 for any property.
		return depth < path.size() ? path.get(depth).compare(property, COMPARATOR) : -1;
	}

	Match advance() {
		return new Match(path, values, messages, records, depth + 1);
	}

	boolean isComplete() {
		return depth == path.size();
	}
}
