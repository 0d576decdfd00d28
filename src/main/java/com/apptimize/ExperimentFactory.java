/*
 * Static helpers that build experiment groups from override entries and merge an override into a
 * map keyed by experiment id.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Makes config entries out of bare details, and applies overrides to the parsed experiments.
 */
final class ExperimentFactory {
    private ExperimentFactory() {
    }

    /** @return an experiment with the entry's details and no variant list, or null when the entry has no id */
    static ExperimentGroup createExperiment(OverrideEntry entry) {
        // A null entry or a null id gives null, which callers must check.
        if (entry == null || entry.getId() == null) {
            return null;
        }
        return new ExperimentGroup(entry, Collections.<Long>emptyList());
    }

    /** Gives the experiment with the override's id the override's details, keeping its variants. */
    static void applyOverride(OverrideEntry override, Map<Long, ExperimentGroup> experiments) {
        ExperimentGroup current = experiments.get(override.getId());
        // An unknown id gets a new group with no variants; a known one keeps its variant ids and
        // takes the override's details.
        ExperimentGroup replaced = current == null ? createExperiment(override)
                : new ExperimentGroup(override, current.getVariantIds());
        // The result is null only when the override has no id, and the map is then left as it was.
        if (replaced != null) {
            experiments.put(override.getId(), replaced);
        }
    }
}
