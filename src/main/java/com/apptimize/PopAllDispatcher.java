/*
 * Pops the chain's filters for the dispatched event, each filter only if the event matches its
 * type. With shortCircuit set, only the first filter is popped.
 */
package com.apptimize;

class PopAllDispatcher extends AbstractEventVisitor {
	final EventFilterChain chain;

	PopAllDispatcher(EventFilterChain chain) {
		this.chain = chain;
	}

	@Override
	public void dispatch(BaseEvent t) {
		final boolean shortCircuit = TypedEventStack.shortCircuit;
		for (TypedEventStack<?, ?> filter : chain.filters) {
			filter.pop(t);
			if (shortCircuit) { break; }
		}
	}
}
