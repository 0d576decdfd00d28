/*
 * A task that copies a node's stored value for one property back onto a view.
 */
package com.apptimize;

import android.view.View;

/** After the app set a property that a node overrides, posts the node's value back to the view. */
class ScheduleTask extends Counter {

	private final ViewTreeNode node;
	private final PropertyKey property;
	private final View view;

	ScheduleTask(ViewTreeNode node, PropertyKey property, View view) {
		this.node = node;
		this.property = property;
		this.view = view;
	}

	@Override
	public void run() {
		// The node's value is read when this task runs, and is then applied later from the view's
		// own message queue.
		view.post(new ValueUpdateTask(node, property, view, node.values.get(property)));
	}
}
