/*
 * Creates a ViewTreeNode for each tracked view and remembers it in a weak map keyed by view.
 * Hooked setter calls and child changes are routed back to the node through that map, and a node
 * stops being found once its view is collected. Each tree hangs off a private Root, which supplies
 * the path elements above the view and whatever rules setRules last installed. A rule change
 * therefore reaches new evaluations without rebuilding the factory.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the view nodes of a tree and hands them what they share: the selector engine, the UI
 * thread dispatcher, the event sink and the rules (the root state). As a ViewTracker listener it
 * hands a hooked setter call or a change of a group's children to the node of that view.
 * debugDisabled is one of the obfuscator's guard fields.
 */
public class NodeFactory implements ViewTrackerListener {

	static boolean debugDisabled;

	private final UiThreadDispatcher dispatcher;
	private final SelectorEngine selectors;
	private final EventSink eventSink;
	/**
	 * Every access locks the map itself, because WeakHashMap is not synchronised on its own.
	 */
	private final Map<View, ViewNode> nodes = new WeakHashMap<View, ViewNode>();
	private Payload rules = Payload.empty();

	public NodeFactory(UiThreadDispatcher dispatcher, SelectorEngine selectors, EventSink eventSink) {
		this.dispatcher = dispatcher;
		this.selectors = selectors;
		this.eventSink = eventSink;
	}

	public SelectorEngine getSelectorEngine() {
		return selectors;
	}

	public UiThreadDispatcher getDispatcher() {
		return dispatcher;
	}

	public EventSink getEventSink() {
		return eventSink;
	}

	/** Views that are gone take no space and are not tracked. */
	public boolean shouldTrack(View view) {
		return view != null && view.getVisibility() != View.GONE;
	}

	/** A node for the view at that position of its parent, with its children attached. */
	public ViewNode createNode(View view, ConfigNode parent, int position) {
		ViewTreeNode node = new ViewTreeNode(view, parent, position, this);
		synchronized (nodes) {
			// The node is registered before its children are attached, so a callback for this view
			// during attachChildren() can already find it.
			nodes.put(view, node);
		}
		node.attachChildren();
		return node;
	}

	/** The root node of a tree over the view, under the given path elements (e.g. its activity's). */
	public ViewNode createRoot(View view, List<Child> properties) {
		// A root has no parent to be positioned in, so it takes position 0.
		return createNode(view, new Root(properties), 0);
	}

	public ViewNode getNode(View view) {
		synchronized (nodes) {
			return nodes.get(view);
		}
	}

	/** Sets the rules that new evaluations of the trees start from. */
	public void setRules(Payload rules) {
		this.rules = rules;
	}

	@Override
	public void onMethodCalled(View view, Method method) {
		ViewNode node = getNode(view);
		PropertyKey property = selectors.getProperty(view, method);
		// The call is ignored when the view has no node or the method is not a known property
		// setter.
		if (node != null && property != null) {
			node.recordMethod(property, method);
		}
	}

	@Override
	public void onChildrenChanged(ViewGroup group) {
		ViewNode node = getNode(group);
		if (node != null) {
			node.refreshChildren();
		}
	}

	/** The source of a root node: the path above the view, and the rules. */
	private final class Root implements ConfigNode {
		private final List<Child> properties;

		Root(List<Child> properties) {
			this.properties = properties;
		}

		@Override
		public List<Child> getProperties() {
			// Returns a fresh copy, so callers that modify the list do not change the root's path.
			return new ArrayList<Child>(properties);
		}

		@Override
		public List<Child> getChildren() {
			return getProperties();
		}

		@Override
		public Payload getState() {
			// Reads the field on every call, so state and payload follow the latest setRules()
			// rather than the rules in force when the root was created.
			return rules;
		}

		@Override
		public Payload getPayload() {
			return rules;
		}

		@Override
		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("path", Child.describe(properties));
		}

		// The root stands above the tree: its node is not one of its children.
		@Override
		public void collect(Set<ConfigNode> items) {
		}

		@Override
		public void resolve(boolean flag, Set<ConfigNode> results) {
		}
	}
}
