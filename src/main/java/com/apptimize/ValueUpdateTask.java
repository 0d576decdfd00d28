/*
 * A Counter task that writes one property value into a view, logging a ValueException instead of
 * throwing it.
 */
package com.apptimize;

import android.view.View;

/** Sets a property of a node's view to the node's value, marking the node as updating meanwhile. */
class ValueUpdateTask extends Counter {

	private final ViewTreeNode node;
	private final PropertyKey property;
	private final View view;
	private final Object value;

	ValueUpdateTask(ViewTreeNode node, PropertyKey property, View view, Object value) {
		this.node = node;
		this.property = property;
		this.view = view;
		this.value = value;
	}

	@Override
	public void run() {
		// Saves and restores the previous flag instead of clearing it, so a nested update does not
		// end an outer one early.
		boolean wasUpdating = node.updating;
		node.updating = true;
		try {
			property.setValue(view, value);
		} catch (ValueException e) {
			Logger.error(ViewTreeNode.LOG_TAG, String.valueOf(property), e);
		} finally {
			// The finally block restores the flag even when setValue throws an unchecked
			// exception.
			node.updating = wasUpdating;
		}
	}
}
