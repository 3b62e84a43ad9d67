/*
 * Ranks job priorities, where a lower sortOrder is claimed first, and maps each legacy request
 * priority onto the job priority with the same name.
 */
package dev.obriro.colony.job;

import dev.obriro.colony.ColonyRequest;

public enum ColonyJobPriority {
    CRITICAL(0),
    DEVELOPMENT(1),
    CONVENIENCE(2);

    private final int sortOrder;

    ColonyJobPriority(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int sortOrder() {
        return sortOrder;
    }

    /**
     * The switch expression must cover every legacy constant, so a new one without a case fails
     * compilation.
     */
    public static ColonyJobPriority fromLegacy(ColonyRequest.Priority priority) {
        return switch (priority) {
            case CRITICAL -> CRITICAL;
            case DEVELOPMENT -> DEVELOPMENT;
            case CONVENIENCE -> CONVENIENCE;
        };
    }
}
