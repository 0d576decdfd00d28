/*
 * Carries one evaluator reference for the code that refreshes evaluation to reach; it is set at
 * construction and never changed.
 */
package com.apptimize;

/**
 * Holds the evaluator that a refresh of the evaluation reaches (RefreshTask, which runs only while
 * the core is enabled); a TimingRecord names the tracker it timed.
 */
public class EnvironmentTracker {

	final ExperimentEvaluator evaluator;

	public EnvironmentTracker(ExperimentEvaluator evaluator) {
		this.evaluator = evaluator;
	}
}
