package dev.obriro.colony.job;

/** Life cycle of a colony job; saved by name. */
public enum ColonyJobState {
    PENDING,
    BLOCKED,
    CLAIMED,
    IN_PROGRESS,
    COMPLETED,
    FAILED,
    CANCELLED;

    /** Completed, failed and cancelled jobs are history: they are never worked again. */
    public boolean isTerminal() {
        return this == COMPLETED || this == FAILED || this == CANCELLED;
    }

    /** A claimed job and a job in progress both hold a claim. */
    public boolean hasActiveClaim() {
        return this == CLAIMED || this == IN_PROGRESS;
    }
}
