package com.apptimize;

/**
 * A pass through filter that handles decision events.
 */
class PassThroughFilter extends TypedEventStack<DecisionEvent, DecisionEvent> {

    /**
     * Constructs a pass through event stack.
     */
    public PassThroughFilter() {
        super(DecisionEvent.class, null);
    }

	@Override

    protected DecisionEvent convert(DecisionEvent event) {
        return event;
    }
}
