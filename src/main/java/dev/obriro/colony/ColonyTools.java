package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.CoreWormEntity;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The handful of counter-seeds that are not blocks.
 *
 * <p>The <b>Herbicide Sprayer</b> is the widest of the lot: a thrown bottle
 * that bursts on impact, greying every living vein in that patch and hurting
 * every organism of the colony standing in it. All the balance numbers below
 * are config values so a pack can rebalance the mod without editing a switch.
 */
public final class ColonyTools {

    private ColonyTools() {}

    /**
     * greyed counts veins turned dead; hit counts only organisms whose hurt call returned true.
     * Bodies that were merely slowed are not counted.
     */
    public record Splash(int greyed, int hit) {}

    // ==== Balance (config-backed) ===========================================

    public static int herbicideRadius() {
        return ColonyConfig.get(ColonyConfig.HERBICIDE_RADIUS);
    }

    public static float herbicideDamage() {
        return (float) ColonyConfig.get(ColonyConfig.HERBICIDE_DAMAGE);
    }

    public static int herbicideSlowTicks() {
        return ColonyConfig.ticks(ColonyConfig.HERBICIDE_SLOW_SECONDS);
    }

    public static long torchTicks() {
        return ColonyConfig.ticks(ColonyConfig.SAP_TORCH_SECONDS);
    }

    public static int torchRadius() {
        return ColonyConfig.get(ColonyConfig.SAP_TORCH_RADIUS);
    }

    public static int smokerRadius() {
        return ColonyConfig.get(ColonyConfig.SMOKER_RADIUS);
    }

    public static long smokerTicks() {
        return ColonyConfig.ticks(ColonyConfig.SMOKER_SECONDS);
    }

    /** True for the colony's own organisms. */
    public static boolean organism(Entity body) {
        return body instanceof CoreVineEntity
                || body instanceof CoreGuardianEntity
                || body instanceof CoreWormEntity
                || body instanceof CoreMiteEntity
                || body instanceof CoreSubCoreEntity;
    }

    /**
     * Bursts an herbicide cloud at {@code at}: greys every living vein in the
     * radius, angers the owning core when a player threw it, and hurts and
     * slows every organism of the colony standing in it.
     */
    public static Splash herbicide(ServerLevel level, Vec3 at, @Nullable Entity thrower, Entity canister) {
        int radius = herbicideRadius();
        BlockPos centre = BlockPos.containing(at);
        int greyed = 0;
        BlockPos first = null;

        // A radius of zero or less greys nothing, but organisms at the impact point are still hurt
        // and slowed below.
        if (radius > 0) {
            for (BlockPos cell : BlockPos.betweenClosed(centre.offset(-radius, -radius, -radius),
                    centre.offset(radius, radius, radius))) {
                // Trims the cube to a sphere. With radius 2, 125 cells are scanned and those with
                // squared distance over 4 are skipped.
                if (cell.distSqr(centre) > (double) radius * radius) continue;
                // Cells in unloaded chunks are skipped, so a burst never loads chunks.
                if (!level.hasChunkAt(cell)) continue;
                BlockState state = level.getBlockState(cell);
                if (!InfestedGroundBlock.living(state)) continue;

                // betweenClosed reuses one mutable position, so the first hit must be copied
                // before the loop moves on.
                if (first == null) first = cell.immutable();
                // Only clients are told about the change; neighbours get no block update.
                level.setBlock(cell, state.setValue(InfestedGroundBlock.DEAD, true), Block.UPDATE_CLIENTS);
                // Puffs mark every third vein (the 1st, 4th, 7th, and so on), so 7 greyed veins
                // give 3 puffs.
                if (greyed % 3 == 0) {
                    level.sendParticles(ParticleTypes.WHITE_ASH, cell.getX() + 0.5, cell.getY() + 1.05,
                            cell.getZ() + 0.5, 2, 0.3, 0.05, 0.3, 0.0);
                }
                greyed++;
            }
        }

        // A player greying a vein angers the core that owns it.
        if (first != null && thrower instanceof Player player) {
            BlockPos vein = first;
            java.util.Optional<CoreBlockEntity> owner = ColonyVeinAnger.ownerOf(level, vein);
            owner.ifPresent(core -> core.veinAnger().hurt(core, level, vein, player,
                    "sprayed Herbicide on"));
        }

        // Then the organisms: hurt (if there is any damage set) and slowed.
        int hit = 0;
        float damage = herbicideDamage();
        int slow = herbicideSlowTicks();
        // Reach is at least 1, so a radius of 0 still catches organisms right at the impact point.
        double reach = Math.max(1.0, radius);
        // A body counts if its feet are within reach or if its slightly grown box holds the impact
        // point. The second test catches large organisms hit directly. The search box is one block
        // wider than reach to allow for that.
        List<LivingEntity> bodies = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(reach + 1.0),
                candidate -> candidate.isAlive() && organism(candidate)
                        && (candidate.position().distanceToSqr(at) <= reach * reach
                        || candidate.getBoundingBox().inflate(0.5).contains(at)));
        for (LivingEntity body : bodies) {
            boolean hurt = damage > 0.0F
                    && body.hurt(level.damageSources().indirectMagic(canister, thrower), damage);
            // The slowdown goes on only to bodies that survived the damage.
            if (slow > 0 && body.isAlive()) {
                body.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slow, 0), thrower);
            }
            if (hurt) hit++;
        }

        level.levelEvent(2002, BlockPos.containing(at), 9411126);
        ObriRoMod.LOGGER.info("A Herbicide Sprayer burst at {}{}: {} living vein(s) grey, "
                        + "{} of the colony's organism(s) hurt",
                centre.toShortString(),
                thrower == null ? "" : " (" + thrower.getName().getString() + "'s)",
                greyed, hit);
        return new Splash(greyed, hit);
    }

    // ==== Sap Torch aura ====================================================

    private static final Map<ServerLevel, Long2LongOpenHashMap> TORCHES = new WeakHashMap<>();

    /**
     * Records a freshly placed Sap Torch and sets fire to the air above every
     * living vein around it. Returns how many fires were lit.
     */
    public static int torchPlaced(ServerLevel level, BlockPos pos) {
        // A torch time of zero or less turns the aura off: nothing is recorded and no fires are
        // lit.
        if (torchTicks() <= 0L) return 0;
        // Keyed by packed position with the placement game time. Placing again at the same spot
        // restarts its window.
        TORCHES.computeIfAbsent(level, key -> new Long2LongOpenHashMap())
                .put(pos.asLong(), level.getGameTime());
        int radius = torchRadius();
        int lit = 0;
        // Unlike the herbicide sphere, this scans the full cube.
        for (BlockPos cell : BlockPos.betweenClosed(pos.offset(-radius, -radius, -radius),
                pos.offset(radius, radius, radius))) {
            // The torch's own cell is never set alight.
            if (cell.equals(pos)) continue;
            if (!level.hasChunkAt(cell) || !level.getBlockState(cell).isAir()) continue;
            if (!InfestedGroundBlock.living(level.getBlockState(cell.below()))) continue;
            BlockState fire = BaseFireBlock.getState(level, cell);
            if (!fire.canSurvive(level, cell)) continue;
            level.setBlock(cell, fire, Block.UPDATE_ALL_IMMEDIATE);
            lit++;
        }
        if (lit > 0) {
            level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.8F, 0.6F);
        }
        return lit;
    }

    /** Forgets a torch that has been removed. */
    public static void torchGone(ServerLevel level, BlockPos pos) {
        Long2LongOpenHashMap torches = TORCHES.get(level);
        if (torches != null) torches.remove(pos.asLong());
    }

    public static void torchPlacedBy(ServerLevel level, BlockPos pos, Player player) {
        ColonyVeinAnger.lit(level, pos, player);
    }

    /**
     * True when a still-burning torch lies within the torch radius of
     * {@code pos}. Torches that have gone out are dropped from that level's
     * map as they are met.
     */
    public static boolean torchNear(BlockGetter getter, BlockPos pos) {
        // Torches are tracked per server level only, so client or other getters always report
        // none.
        if (!(getter instanceof ServerLevel level)) return false;
        Long2LongOpenHashMap torches = TORCHES.get(level);
        if (torches == null || torches.isEmpty()) return false;
        long now = level.getGameTime();
        long window = torchTicks();
        int radius = torchRadius();
        boolean near = false;
        it.unimi.dsi.fastutil.longs.Long2LongMap.FastEntrySet entries = torches.long2LongEntrySet();
        ObjectIterator<Long2LongMap.Entry> entry = entries.fastIterator();
        // The loop does not stop at the first match, so every expired entry is pruned on each
        // call.
        while (entry.hasNext()) {
            Long2LongMap.Entry torch = entry.next();
            long placed = torch.getLongValue();
            // With a window of 200 and placement at 1000, the torch is gone from 1200. A game time
            // earlier than placement also drops it.
            if (now - placed >= window || now < placed) {
                entry.remove();
                continue;
            }
            BlockPos at = BlockPos.of(torch.getLongKey());
            // The check is a cube, edges inclusive, matching the area torchPlaced lights.
            if (Math.abs(at.getX() - pos.getX()) <= radius
                    && Math.abs(at.getY() - pos.getY()) <= radius
                    && Math.abs(at.getZ() - pos.getZ()) <= radius) {
                near = true;
            }
        }
        return near;
    }

    // ==== Sap Smoker ========================================================

    /** Carries the seeds and is neither insane nor a thrall. */
    public static boolean seeded(LivingEntity body) {
        return CoreMustGrow.has(body) && !ColonyInsanity.has(body) && !ColonyThralls.is(body);
    }

    /**
     * Each body maps to {start of current exposure, last pass it was seen}. Weak keys let unloaded
     * bodies drop out.
     */
    private static final Map<LivingEntity, long[]> SMOKED = new WeakHashMap<>();

    /**
     * Burns the seeds out of everyone breathing smoke at {@code smoker}.
     * Standing in the smoke for {@link #smokerTicks()} does it - a sweep is not
     * a cure. Returns how many were cured on this pass.
     */
    public static int smoke(ServerLevel level, BlockPos smoker) {
        int radius = smokerRadius();
        Vec3 middle = Vec3.atCenterOf(smoker);
        // Squared reach: a radius of 3 gives 3.5 squared, which is 12.25.
        double reach = (radius + 0.5) * (radius + 0.5);
        long now = level.getGameTime();
        long need = smokerTicks();
        int cleared = 0;

        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(smoker).inflate(radius),
                candidate -> candidate.isAlive() && seeded(candidate)
                        && candidate.position().distanceToSqr(middle) <= reach)) {

            long[] time = SMOKED.computeIfAbsent(body, key -> new long[]{now, now});
            // A gap of more than 40 ticks since the last sighting restarts the clock. Last seen at
            // 100 and met again at 141 starts over. Time running backwards also restarts it.
            if (now - time[1] > 40L || now < time[1]) time[0] = now;
            time[1] = now;
            // With need 100 and exposure starting at 500, the cure lands on the first pass at 600
            // or later. A need of 0 or less cures on the first pass.
            if (now - time[0] < need) continue;

            // The entry is dropped so a body that is seeded again later starts a fresh exposure.
            SMOKED.remove(body);
            body.removeEffect(CoreMustGrow.effect());
            // The effect and its stored tag are both cleared.
            body.getPersistentData().remove("core_colony_must_grow");

            level.sendParticles(ParticleTypes.FLAME, body.getX(), body.getY() + body.getBbHeight() * 0.6,
                    body.getZ(), 8, body.getBbWidth() * 0.4, body.getBbHeight() * 0.3,
                    body.getBbWidth() * 0.4, 0.01);
            level.playSound(null, body.getX(), body.getY(), body.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 0.5F, 1.4F);
            if (body instanceof Player player) {
                player.displayClientMessage(Component.translatable("message.core_colony.smoked_out"), true);
            }
            ObriRoMod.LOGGER.info("A Sap Smoker at {} burnt the seeds out of {} at {}",
                    smoker.toShortString(), body.getName().getString(), body.blockPosition().toShortString());
            cleared++;
        }
        return cleared;
    }
}
