/*
 * A ConfigVisitor that scans every decision event and stores in the shared reference the one whose
 * variant id equals variantId.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the decision event whose variant id is the one searched for.
 */
class VariantFinder extends ConfigVisitor {
    final Experiment experiment;
    final long variantId;
    final AtomicReference result;

    VariantFinder(Experiment experiment, long variantId, AtomicReference result) {
        this.experiment = experiment;
        this.variantId = variantId;
        this.result = result;
    }

    @Override
    public boolean accept(DecisionEvent event) {
        // The null check guards the unboxing; with several matches the last one visited wins,
        // since visiting always continues.
        if (event.getVariantId() != null && event.getVariantId() == variantId) {
            result.set(event);
        }
        return true;
    }
}
