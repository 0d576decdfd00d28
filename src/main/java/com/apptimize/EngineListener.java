/*
 * Both methods read or replace the evaluator's snapshot field directly.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Joins the engine to the evaluator: hands it the results stored by an earlier run and gives the engine its results to store. */
class EngineListener {

    private final ExperimentEvaluator evaluator;

    EngineListener(ExperimentEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /** Takes the stored results into the evaluator's snapshot; results it already holds win. */
    void onResultsLoaded(Map<String, Boolean> stored) {
        final Map<String, Boolean> values = new HashMap<String, Boolean>(stored);
        // For example, stored {a: true, b: false} with the snapshot {b: true} gives {a: true, b:
        // true}.
        values.putAll(evaluator.snapshot.getValues());
        // A new snapshot is built instead of changing the old one.
        evaluator.snapshot = new ResultSnapshot(values);
    }

    /** The results to store. */
    Map<String, Boolean> getResults() {
        return evaluator.snapshot.getValues();
    }
}
