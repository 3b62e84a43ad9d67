package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Brings new bodies of the colony into the world: placed on a free spot near the Core,
 *  or grown inside a growth entity. Bodies that find no spot are kept saved and retried
 *  every tick. */
public final class ColonyPopulation {
    /** Saved NBT of bodies still waiting for a spot. Flags: "PhaseOneReplacement",
     *  "Grows" (grown in a growth entity) and "PhaseTwoCrew" (uses the phase-two birth
     *  ground rules). */
    private final List<CompoundTag> pending = new ArrayList<>();

    /**
     * Places the body beside the Core without growing it, as a fresh body rather than a phase-one
     * replacement.
     */
    public void introduce(CoreBlockEntity core, ServerLevel level, Entity entity,
                          BlockPos preferred) {
        introduce(core, level, entity, preferred, false, false);
    }

    public void introduce(CoreBlockEntity core, ServerLevel level, Entity entity,
                          BlockPos preferred, boolean phaseOneReplacement) {
        introduce(core, level, entity, preferred, phaseOneReplacement, false);
    }

    public void introduce(CoreBlockEntity core, ServerLevel level, Entity entity,
                          BlockPos preferred, boolean phaseOneReplacement, boolean grows) {
        introduce(core, level, entity, preferred, phaseOneReplacement, grows, false);
    }
    public void introduce(CoreBlockEntity core, ServerLevel level, Entity entity,
                          BlockPos preferred, boolean phaseOneReplacement, boolean grows,
                          boolean phaseTwoCrew) {
        // Anything that is not a Mob linked to a Core is ignored outright and never queued.
        if (!(entity instanceof Mob mob) || !(entity instanceof CoreLinked linked)) return;
        // The body is made adult before any spot is searched, because the search measures the
        // mob's current bounding box.
        mob.setBaby(false);
        linked.obriRo$setCorePos(core.getBlockPos());
        // place and plant both search around the mob's own block position, so this move makes the
        // preferred spot the centre of the search.
        mob.moveTo(Vec3.atBottomCenterOf(preferred));
        if (grows) {
            // No spot to grow the body: keep it saved and retry later.
            if (!plant(core, level, mob, phaseTwoCrew)) {
                // Moved back so the saved egg holds the preferred position, and the retry in tick
                // searches around the same centre.
                mob.moveTo(Vec3.atBottomCenterOf(preferred));
                CompoundTag egg = new CompoundTag();
                // When save returns false, nothing is queued and the body is lost.
                if (mob.save(egg)) {
                    egg.putBoolean("PhaseOneReplacement", phaseOneReplacement);
                    if (grows) egg.putBoolean("Grows", true);
                    if (phaseTwoCrew) egg.putBoolean("PhaseTwoCrew", true);
                    pending.add(egg);
                }
            }
            // Marked changed on success as well as failure.
            core.setChanged();
            return;
        }
        if (!place(level, mob)) {
            // No place to stand: keep the body saved and retry later.
            mob.moveTo(Vec3.atBottomCenterOf(preferred));
            CompoundTag egg = new CompoundTag();
            if (mob.save(egg)) {
                egg.putBoolean("PhaseOneReplacement", phaseOneReplacement);
                if (phaseTwoCrew) egg.putBoolean("PhaseTwoCrew", true);
                pending.add(egg);
            }
        }
        core.setChanged();
    }

    /** The nearest spot around the preferred one where the body can stand without
     *  overlapping a living body. */
    @Nullable
    public static BlockPos findSpot(ServerLevel level, Mob mob, BlockPos preferred,
                                    @Nullable Entity except) {
        // Without the growth flag, the surroundings are not checked, only standing room and
        // overlap.
        return findSpot(level, mob, preferred, except, false);
    }

    @Nullable
    private static BlockPos findSpot(ServerLevel level, Mob mob, BlockPos preferred,
                                     @Nullable Entity except, boolean growth) {
        List<BlockPos> spots = new ArrayList<>();
        if (mob instanceof CoreTurretEntity) {
            // Turrets only take the preferred spot.
            spots.add(preferred);
        } else {
            // Other bodies search a box around the preferred spot, nearest first.
            for (BlockPos candidate : BlockPos.betweenClosed(
                    preferred.offset(-4, -2, -4), preferred.offset(4, 2, 4))) {
                // betweenClosed reuses one mutable position, so each candidate must be copied, or
                // every list entry would end up as the last position.
                spots.add(candidate.immutable());
            }
        }
        // The box holds 9 x 5 x 9 = 405 candidates. List.sort is stable, so spots at equal squared
        // distance keep the betweenClosed order.
        spots.sort(Comparator.comparingDouble(spot -> preferred.distSqr(spot)));
        return firstFree(level, mob, spots, except, growth);
    }

    /** The first candidate the body can stand on without overlapping a living body;
     *  the order of the list decides the spot. */
    @Nullable
    private static BlockPos firstFree(ServerLevel level, Mob mob, List<BlockPos> candidates,
                                      @Nullable Entity except, boolean growth) {
        for (BlockPos candidate : candidates) {
            if (!CoreMovement.canStandForWork(mob, candidate)) continue;
            // Growth also needs clear surroundings, except for turrets.
            if (growth && !(mob instanceof CoreTurretEntity) && !growthSpotClear(level, candidate, mob)) continue;
            // The box is shifted from the mob's current position to the candidate's bottom centre.
            // Inflating it by 0.05 also counts bodies that only touch as overlapping.
            AABB body = mob.getBoundingBox()
                    .move(Vec3.atBottomCenterOf(candidate).subtract(mob.position()))
                    .inflate(0.05);
            // Dead bodies and the excepted entity never block a spot.
            boolean occupied = !level.getEntitiesOfClass(LivingEntity.class, body,
                    other -> other.isAlive() && other != except).isEmpty();
            if (!occupied) return candidate;
        }
        return null;
    }

    private static boolean place(ServerLevel level, Mob mob) {
        BlockPos spot = findSpot(level, mob, mob.blockPosition(), null);
        if (spot == null) return false;
        mob.moveTo(Vec3.atBottomCenterOf(spot));
        // If the level refuses the entity, the body is queued for a retry, just as when no spot is
        // found.
        return level.addFreshEntity(mob);
    }

    /** Grow the body: find a free spot and enclose it in a growth entity there. */
    private static boolean plant(CoreBlockEntity core, ServerLevel level, Mob mob, boolean phaseTwoCrew) {
        BlockPos spot;
        if (mob instanceof CoreTurretEntity) {
            // A roof turret clears the crown above its spot first.
            if (mob.blockPosition().equals(core.roofTurretSpot())) {
                ColonyDome.clearCrown(core, level, mob.blockPosition(), Mth.ceil(mob.getBbHeight()));
            }
            spot = findSpot(level, mob, mob.blockPosition(), null, true);
        } else {
            // Other bodies follow the colony's birth ground rules.
            ColonyBirthGround.Rule rule = ColonyBirthGround.rule(core, phaseTwoCrew);
            // A closed birth ground keeps the body queued, and it is retried every tick until the
            // rule changes.
            if (rule == ColonyBirthGround.Rule.CLOSED) return false;
            List<BlockPos> candidates = ColonyBirthGround.candidates(core, rule, mob.blockPosition());
            // Drop the spots the birth ground does not allow.
            candidates.removeIf(c -> !ColonyBirthGround.allows(core, level, rule, c));
            spot = firstFree(level, mob, candidates, null, true);
        }
        if (spot == null) return false; // no spot: the body stays saved for a retry
        mob.moveTo(Vec3.atBottomCenterOf(spot));
        CoreGrowthEntity egg = CoreGrowthEntity.enclose(level, mob, core.getBlockPos());
        // A failed enclose or a refused growth counts as no spot, and the caller keeps the body
        // saved.
        return egg != null && level.addFreshEntity(egg);
    }

    /** True when the cells around the spot, from below the feet up to the body's height,
     *  are loaded and hold no fire, campfire, lava, crafting table, Core crafter or
     *  container other than a Core. */
    public static boolean growthSpotClear(Level level, BlockPos spot, Mob mob) {
        // The check spans one layer below the feet up to the top of the body. A height of 1.95
        // gives ceil 2, minus 1, so y runs from -1 to +1 over 27 cells. A height of 0.5 gives y
        // from -1 to 0 over 18 cells.
        int bodyHeight = Math.max(1, Mth.ceil(mob.getBbHeight())) - 1;
        for (BlockPos near : BlockPos.betweenClosed(spot.offset(-1, -1, -1), spot.offset(1, bodyHeight, 1))) {
            // An unloaded cell fails the spot instead of being read.
            if (!level.hasChunkAt(near)) return false;
            BlockState state = level.getBlockState(near);
            if (state.isAir()) continue;
            if (NodeEvaluator.isBurningBlock(state) || state.is(BlockTags.CAMPFIRES)
                    || state.getFluidState().is(FluidTags.LAVA)
                    || state.getBlock() instanceof CraftingTableBlock
                    || state.is(ModBlocks.CORE_CRAFTER)) {
                return false;
            }
            // The Core's own container is exempt, so spots right beside the Core stay usable.
            if (state.hasBlockEntity() && level.getBlockEntity(near) instanceof Container
                    && !(level.getBlockEntity(near) instanceof CoreBlockEntity)) {
                return false;
            }
        }
        return true;
    }

    /** Retries the waiting bodies. A body that is already in the world or carried by a
     *  growth is dropped from the list instead of duplicated. */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        var it = pending.iterator();
        while (it.hasNext()) {
            CompoundTag egg = it.next();
            // Past development, a phase-one replacement becomes phase-two crew.
            if (egg.getBoolean("PhaseOneReplacement")
                    && core.phase() != ColonyPhase.DEVELOPMENT) {
                egg.putBoolean("PhaseOneReplacement", false);
                egg.putBoolean("PhaseTwoCrew", true);
                core.setChanged();
            }
            // This guards against duplicates when the saved body already exists in the level or is
            // being carried by one of this Core's growths.
            if (egg.hasUUID("UUID") && (level.getEntity(egg.getUUID("UUID")) != null
                    || CoreGrowthEntity.carrying(level, core.getBlockPos(), egg.getUUID("UUID")))) {
                it.remove();
                core.setChanged();
                continue;
            }
            // Loading works on a copy so the queued egg stays untouched. The identity function
            // only creates the entity and does not add it to the level.
            Entity returning = EntityType.loadEntityRecursive(egg.copy(), level, e -> e);
            // An egg that fails to load or belongs to another Core is skipped but kept in the
            // list.
            if (!(returning instanceof Mob mob) || !(returning instanceof CoreLinked linked)
                    || !core.coreId().equals(linked.obriRo$getCoreId())) {
                continue;
            }
            boolean grows = egg.getBoolean("Grows");
            // The mob is loaded at the position saved in the egg, so the retry searches around the
            // original preferred spot.
            if (grows ? plant(core, level, mob, egg.getBoolean("PhaseTwoCrew")) : place(level, mob)) {
                it.remove();
                core.setChanged();
            }
        }
    }

    public ListTag save() {
        ListTag list = new ListTag();
        // Copies are written so that the saved list and the queue never share tags.
        pending.forEach(egg -> list.add(egg.copy()));
        return list;
    }

    public void load(ListTag list) {
        pending.clear();
        // At most the first 32 entries are read, and any others are dropped.
        for (int i = 0; i < Math.min(32, list.size()); i++) {
            CompoundTag egg = list.getCompound(i);
            // Only creatures this colony is allowed to make.
            if (Set.of("core_colony:worker", "core_colony:brute", "core_colony:barge",
                    "core_colony:turret").contains(egg.getString("id"))) {
                pending.add(egg.copy());
            }
        }
    }

    /** Number of bodies still waiting for a spot. */
    public int pendingCount() {
        return pending.size();
    }
}
