/*
 * Answers every EventVisitor check shown here with false, so no variant, config, experiment,
 * session, decision, user, error or metric event is rejected; a subclass overrides only the checks
 * it needs.
 */
package com.apptimize;

public class NoOpEventVisitor implements EventVisitor {

  @Override
  public boolean rejectVariant(Experiment variant) {
    return false;
  }

  @Override
  public boolean rejectConfig(ActionEvent event) {
    return false;
  }

  @Override
  public boolean rejectExperiment(ExperimentEvent event) {
    return false;
  }

  @Override
  public boolean rejectSession(SessionEvent event) {
    return false;
  }

  @Override
  public boolean rejectDecision(DecisionEvent event) {
    return false;
  }

  @Override
  public boolean rejectUser(Flags event) {
    return false;
  }

  @Override
  public boolean rejectError(ErrorEvent event) {
    return false;
  }

  @Override
  public boolean rejectMetric(ExperimentRule event) {
    return false;
  }
}
