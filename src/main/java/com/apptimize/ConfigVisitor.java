/*
 * Lets a decision event pass unless the inherited rejectDecision rejects it. visit delegates to
 * accept, so a subclass can override either one.
 */
package com.apptimize;

/**
 * Base of the collectors handed to an EventFilterChain: takes every event and does nothing with it
 * unless a subclass overrides the visit (or, for decision events, accept) method.
 */
abstract class ConfigVisitor extends NoOpEventVisitor {
    public boolean accept(DecisionEvent event) {
        return !rejectDecision(event);
    }

    @Override
    public boolean visit(DecisionEvent event) {
        return accept(event);
    }
}
