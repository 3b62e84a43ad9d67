// Stands in for the host's AdvancementProgress.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

// Which criteria of one advancement a player has met.
public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = criteria;
    }

    /**
     * Every criterion must be met here; the real class checks requirement groups, where any one
     * criterion of a group suffices.
     */
    public boolean isDone() {
        return !criteria.isEmpty() && done.containsAll(criteria);
    }

    public boolean hasProgress() {
        return !done.isEmpty();
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return done.remove(criterion);
    }

    public Iterable<String> getCompletedCriteria() {
        return done;
    }

    public Iterable<String> getRemainingCriteria() {
        Set<String> remaining = new LinkedHashSet<>(criteria);
        remaining.removeAll(done);
        return remaining;
    }
}
