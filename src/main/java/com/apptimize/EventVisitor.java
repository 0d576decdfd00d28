/*
 * Double dispatch for the event tree: each event's accept calls the visit overload for its own
 * type, and each default visit returns the negation of its matching reject hook.
 */
package com.apptimize;

/**
 * Visits the event types of an experiment tree. Each visit returns whether the visitor took the event;
 * a visitor that only names what it rejects (the reject methods) takes every event it does not reject.
 */
public interface EventVisitor {
    /**
     * Overriding a visit method replaces the reject check entirely. Overriding only a reject hook
     * keeps visit's negation; for example, rejectSession returning true makes visit(SessionEvent)
     * return false.
     */
    default boolean visit(Experiment event) { return !rejectVariant(event); }
    default boolean visit(ActionEvent event) { return !rejectConfig(event); }
    default boolean visit(ExperimentEvent event) { return !rejectExperiment(event); }
    default boolean visit(SessionEvent event) { return !rejectSession(event); }
    default boolean visit(DecisionEvent event) { return !rejectDecision(event); }
    default boolean visit(Flags event) { return !rejectUser(event); }
    default boolean visit(ErrorEvent event) { return !rejectError(event); }
    default boolean visit(ExperimentRule event) { return !rejectMetric(event); }

    /**
     * Every hook defaults to false, so a visitor that overrides nothing accepts every event.
     */
    default boolean rejectVariant(Experiment event) { return false; }
    default boolean rejectConfig(ActionEvent event) { return false; }
    default boolean rejectExperiment(ExperimentEvent event) { return false; }
    default boolean rejectSession(SessionEvent event) { return false; }
    default boolean rejectDecision(DecisionEvent event) { return false; }
    default boolean rejectUser(Flags event) { return false; }
    default boolean rejectError(ErrorEvent event) { return false; }
    default boolean rejectMetric(ExperimentRule event) { return false; }
}
