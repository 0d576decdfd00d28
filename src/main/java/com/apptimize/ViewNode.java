/*
 * Declares the work a tracked view node does: attaching, refreshing and updating children,
 * freezing, re-applying values, recording setter calls, and firing start and end events. Its
 * default methods map ConfigNode's generic calls onto these operations. Children become the node's
 * property list, collecting and resolving go to descendant collection and update application, and
 * the payload is the node's current state.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * A config node that tracks one view of a hierarchy (ViewTreeNode). It answers ConfigNode's calls
 * under the names the view tree uses.
 */
public interface ViewNode extends ConfigNode {

	void attachChildren();

	void update(ConfigNode parent, Integer position);

	void freeze();

	void refresh();

	void refreshChildren();

	void collectDescendants(Set<ConfigNode> descendants);

	void applyUpdate(boolean expected, Set<ConfigNode> updateTargets);

	void recordMethod(PropertyKey property, Method method);

	void fireStartEvents();

	void fireEndEvents();

	@Override
	default List<Child> getChildren() {
		return getProperties();
	}

	@Override
	default void collect(Set<ConfigNode> items) {
		collectDescendants(items);
	}

	@Override
	default void resolve(boolean flag, Set<ConfigNode> results) {
		applyUpdate(flag, results);
	}

	@Override
	default Payload getPayload() {
		return getState();
	}
}
