// Stands in for the host's GoalSelector.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// Runs its goals by priority: a goal starts when it can be used and each of its flags is free or held
// by a goal it may replace; running goals are ticked each tick.
public class GoalSelector {
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public GoalSelector() {
    }

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public void tick() {
        for (WrappedGoal goal : availableGoals) {
            if (goal.isRunning() && !goal.canContinueToUse()) goal.stop();
        }
        lockedFlags.values().removeIf(holder -> !holder.isRunning());
        for (WrappedGoal goal : availableGoals.stream().sorted(java.util.Comparator.comparingInt(WrappedGoal::getPriority)).toList()) {
            if (!goal.isRunning() && flagsFree(goal) && goal.canUse()) {
                for (Goal.Flag flag : goal.getFlags()) {
                    WrappedGoal holder = lockedFlags.put(flag, goal);
                    if (holder != null && holder != goal) holder.stop();
                }
                goal.start();
            }
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal goal : availableGoals) {
            if (goal.isRunning() && (tickAll || goal.requiresUpdateEveryTick())) goal.tick();
        }
    }

    private boolean flagsFree(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder != goal && holder.isRunning() && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }
}
