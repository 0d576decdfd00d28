/*
 * Offers the event to each filter stack in chain order. When TypedEventStack.shortCircuit is set,
 * only the first filter gets it; the flag is read once per dispatch.
 */
package com.apptimize;

/**
 * Pushes each event on every filter of the chain before the chain's handler sees it;
 * PopAllDispatcher pops them again once the event's children are done.
 */
class PrimaryHandler extends AbstractEventVisitor {
    final EventFilterChain chain;

    PrimaryHandler(EventFilterChain chain) {
        this.chain = chain;
    }

    @Override
    public void dispatch(BaseEvent event) {
        final boolean shortCircuit = TypedEventStack.shortCircuit;
        for (TypedEventStack<?, ?> filter : chain.filters) {
            filter.push(event);
            if (shortCircuit) { break; }
        }
    }
}
