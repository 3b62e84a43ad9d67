package dev.obriro.colony;

import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;

/**
 * What kind of job a unit leans toward.  Roles steer job choice, never exclude any kind of job.
 */
public enum WorkerRole {
    /**
     * No preference: takes any job.
     */
    GENERAL,
    /**
     * Prefers planting, building and room salvage ({@link ColonyRoomSalvage}).
     */
    GROWER,
    /**
     * Prefers harvest jobs and jobs for food or crop items (wheat, wheat seeds, carrot, potato, beetroot).
     */
    HARVESTER,
    /**
     * Prefers jobs for logs.
     */
    TREE_CUTTER,
    /**
     * Prefers hauling.
     */
    COURIER;

    /**
     * Whether this role leans its units toward {@code job} — a bonus, never an exclusion.
     */
    public boolean prefers(ColonyJob job) {
        // Plant and harvest jobs are settled first, so no other role ever prefers them, whatever
        // their type or item.
        if (ColonyGrove.isPlantJob(job)) {
            return this == GROWER;
        }
        if (ColonyGrove.isHarvestJob(job)) {
            return this == HARVESTER;
        }
        // Beyond planting, GROWER prefers only BUILD and room salvage jobs, never item jobs.
        if (this == GROWER) {
            return job.type() == ColonyJobType.BUILD || ColonyRoomSalvage.isJob(job);
        }
        if (this == COURIER) {
            return job.type() == ColonyJobType.HAUL;
        }
        // TREE_CUTTER and HARVESTER are judged only on ITEM jobs that name an item. GENERAL
        // reaches the default case and prefers nothing.
        if (job.type() != ColonyJobType.ITEM || job.itemId() == null) {
            return false;
        }
        // Judged by the item the job asks for.
        net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(job.itemId());
        // The item is wrapped in a stack so the logs tag can be tested.
        boolean logs = new net.minecraft.world.item.ItemStack(item).is(net.minecraft.tags.ItemTags.LOGS);
        boolean crop = item == net.minecraft.world.item.Items.WHEAT || item == net.minecraft.world.item.Items.WHEAT_SEEDS
                || item == net.minecraft.world.item.Items.CARROT || item == net.minecraft.world.item.Items.POTATO
                || item == net.minecraft.world.item.Items.BEETROOT;
        return switch (this) {
            case TREE_CUTTER -> logs;
            // Any item with a food component counts, plus the listed crop items.
            case HARVESTER -> item.components().has(net.minecraft.core.component.DataComponents.FOOD) || crop;
            default -> false;
        };
    }

    /**
     * Reads a persisted role tolerantly: old labels map to their successors, unknown names to {@code GENERAL}.
     */
    public static WorkerRole parse(String name) {
        // Legacy names: a persisted MINER reads as HARVESTER and BUILDER as GROWER.
        if ("MINER".equals(name)) {
            return HARVESTER;
        }
        if ("BUILDER".equals(name)) {
            return GROWER;
        }
        try {
            // The match is case-sensitive, so a differently cased name falls back to GENERAL.
            return valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return GENERAL;
        }
    }
}
