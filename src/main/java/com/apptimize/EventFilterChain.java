package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a filter with some number of typed event stacks that can be pushed and popped.
 */
public class EventFilterChain extends BinaryNode {
	List<TypedEventStack<?, ?>> filters;


	/**
	 * Terminates the filter with the given handler.
	 */
	public EventFilterChain(EventVisitor handler) {
		super(null, null);
		final boolean shortCircuit = TypedEventStack.shortCircuit;

		filters = new ArrayList<>();
		left = new BinaryNode(new PrimaryHandler(this), handler);
		right = new BinaryNode(new ChildTargetVisitable(this), new PopAllDispatcher(this));
		if (ControlState.value != 0) {
			TypedEventStack.shortCircuit = !shortCircuit;
		}
	}

	/**
	 * Add a filter to the chain.
	 *
	 * @return this filter chain
	 */
	public EventFilterChain addFilter(TypedEventStack<?, ?> stack) {
		filters.add(stack);
		return this;
	}
}
