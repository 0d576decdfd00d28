/*
 * Applies a node's update with its collected descendants, then records the view-to-node pairing in
 * a shared weak map. For a view seen for the first time, it adds one detach listener that fires
 * the end events of whichever node the view is paired with when it leaves its window.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Binds a node to its view once its state changed: applies the node's own values, and listens to
 * the view leaving its window, which fires the node's end events.
 */
class BindTask extends Counter {

	/** The node each bound view answers to now; a view gets one listener. */
	private static final Map<View, ViewNode> bound = new WeakHashMap<View, ViewNode>();

	private final ViewNode node;
	private final View view;

	BindTask(ViewNode node, View view) {
		this.node = node;
		this.view = view;
	}

	@Override
	public void run() {
		Set<ConfigNode> descendants = new HashSet<ConfigNode>();
		node.collectDescendants(descendants);
		node.applyUpdate(true, descendants);
		synchronized (bound) {
			// put replaces the pairing in every case, so a rebound view's detach fires the newest
			// node's events. A non-null old value means a listener already exists, and adding
			// another would fire the events twice.
			if (bound.put(view, node) != null) {
				return;
			}
		}
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				ViewNode current;
				synchronized (bound) {
					current = bound.get(v);
				}
				if (current != null) {
					current.fireEndEvents();
				}
			}
		});
	}
}
