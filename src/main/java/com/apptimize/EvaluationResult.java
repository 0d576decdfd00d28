/*
 * Turns three enum states into three flags, each true only for its one positive constant; initial
 * gives the state where all three are false.
 */
package com.apptimize;

/**
 * The state a RuleEvaluator keeps for each rule set it has entered.
 */
public final class EvaluationResult {
    final boolean enabled;
    final boolean matched;
    final boolean forced;

    EvaluationResult(SamplingMode sampling, TargetMatch match, ForceState force) {
        // Any value other than ENABLED, including null, gives false, and the same holds for the
        // other two flags.
        enabled = sampling == SamplingMode.ENABLED;
        matched = match == TargetMatch.MATCHED;
        forced = force == ForceState.FORCED;
    }

    /** The state outside any rule set: nothing enabled, matched or forced. */
    static EvaluationResult initial() {
        return new EvaluationResult(SamplingMode.DISABLED, TargetMatch.UNMATCHED, ForceState.NOT_FORCED);
    }
}
