/*
 * Appends every decision event passed to accept onto the caller's list, in call order, keeping
 * duplicates.
 */
package com.apptimize;

import java.util.List;

// Visitor that collects all the variant information.
class VariantCollector extends ConfigVisitor {
	final List variants;
	final Experiment experiment;

	VariantCollector(Experiment experiment, List variants) {
		this.experiment = experiment;
		this.variants = variants;
	}

	@Override
	public boolean accept(DecisionEvent ev) {
		// The event itself is stored, not a copy.
		variants.add(ev);
		return true;
	}
}
