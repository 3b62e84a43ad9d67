package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.UnitMind;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Behaviour of the level 2 guardian, the brute: a harder bite with knockback, shoving bodies
 * aside while it walks, breaking weak blocks in its way, and full knockback and explosion
 * knockback resistance.
 *
 * @see CoreGuardianEntity
 */
final class GuardianBrute {

    /** Bite damage multiplier over the normal guardian bite. */
    static final double BITE_TIMES = 2.0;
    /** Knockback strength of the bite. */
    static final double KNOCKBACK = 1.0;

    /** How far around and ahead of the brute bodies get shoved. */
    static final double SHOVE_REACH = 0.35;
    /** Horizontal movement per tick below which it does not shove. */
    static final double MOVING = 0.03;
    /** Sideways speed given to a shoved body. */
    static final double SHOVE_SPEED = 0.45;
    /** Forward speed and minimum upward speed given to a shoved body. */
    static final double SHOVE_LIFT = 0.15;
    /** How far ahead of its box it looks for blocks to break. */
    static final double BREAK_AHEAD = 0.6;

    /** Blocks the brute may break when it walks into them. */
    static final TagKey<Block> BREAKS = TagKey.create(Registries.BLOCK, ObriRoMod.id("guardian_breaks"));

    private GuardianBrute() {
    }

    /** Whether the guardian is at the brute level. */
    static boolean is(CoreGuardianEntity guardian) {
        // Only guardian level 2 is the brute.
        return guardian.guardianLevel() == 2;
    }

    /** The normal guardian bite damage times {@link #BITE_TIMES}. */
    static float biteDamage() {
        return (float) (CoreGuardianEntity.biteDamage() * BITE_TIMES);
    }

    /**
     * Bites the target and knocks it back; returns false if the damage did not land.
     */
    static boolean bite(CoreGuardianEntity guardian, LivingEntity target) {
        // No knockback, sound or true result unless the damage landed.
        if (!target.hurt(guardian.damageSources().mobAttack(guardian), biteDamage())) {
            return false;
        }

        // The vector points from the target towards the guardian; knockback moves away from it, so
        // the target is pushed away.
        target.knockback(KNOCKBACK, guardian.getX() - target.getX(), guardian.getZ() - target.getZ());
        // Makes the new velocity reach the client.
        target.hurtMarked = true;
        guardian.playSound(SoundEvents.RAVAGER_ATTACK, 1.0F, 0.7F);

        return true;
    }

    /**
     * While moving, pushes living bodies in front of and beside the brute out to the side of its
     * path, with a small forward and upward push.
     */
    static void shove(CoreGuardianEntity guardian, ServerLevel level) {
        // Horizontal movement since the last tick.
        double mx = guardian.getX() - guardian.xo;
        double mz = guardian.getZ() - guardian.zo;
        double moved = Math.sqrt(mx * mx + mz * mz);

        // Below 0.03 blocks per tick, or without physics, it does not shove; this also keeps moved
        // well above zero for the division below.
        if (moved < MOVING || guardian.noPhysics) {
            return;
        }

        // Unit travel direction, e.g. moving (0.3, 0.4) gives (0.6, 0.8).
        double fx = mx / moved;
        double fz = mz / moved;
        // Grown 0.35 on every horizontal side, then 0.35 further along the travel direction.
        AABB reach = guardian.getBoundingBox().inflate(SHOVE_REACH, 0.0, SHOVE_REACH).expandTowards(fx * SHOVE_REACH, 0.0, fz * SHOVE_REACH);

        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, reach, candidate -> shovable(guardian, candidate))) {
            // 2D cross product: a body right of the travel axis is shoved to the right, left to the left.
            double bx = body.getX() - guardian.getX();
            double bz = body.getZ() - guardian.getZ();
            double side = bx * fz - bz * fx >= 0.0 ? 1.0 : -1.0;
            // Sideways push of 0.45 along (fz, -fx) times side, plus 0.15 forward; e.g. heading
            // (0, 1) with side 1 gives (0.45, 0.15).
            double px = fz * side * SHOVE_SPEED + fx * SHOVE_LIFT;
            double pz = -fx * side * SHOVE_SPEED + fz * SHOVE_LIFT;

            // A faster upward motion is kept; otherwise the body is lifted at 0.15.
            body.setDeltaMovement(px, Math.max(body.getDeltaMovement().y, SHOVE_LIFT), pz);
            // Flags the new velocity so it takes effect and reaches the client.
            body.hasImpulse = true;
            body.hurtMarked = true;
        }
    }

    /**
     * Never itself, another guardian, a spectator, passenger or flying player, the body it holds,
     * pins, fights or hunts, or any body pinnedBy reports a pinner for.
     */
    private static boolean shovable(CoreGuardianEntity guardian, LivingEntity body) {
        return body != guardian
                && body.isAlive()
                && !(body instanceof CoreGuardianEntity)
                && !body.isSpectator()
                && !body.isPassenger()
                && !(body instanceof Player player && player.getAbilities().flying)
                && body != guardian.held()
                && body != guardian.pinned()
                && body != guardian.fighting()
                && body != guardian.hunting()
                && CoreGuardianEntity.pinnedBy(body) == null;
    }

    /**
     * Breaks the breakable blocks just ahead of the brute while it is walking into a wall and mob
     * griefing is allowed. Returns the number of blocks broken.
     */
    static int breakWeak(CoreGuardianEntity guardian, ServerLevel level, @Nullable CoreBlockEntity owner) {
        // Only while actually pressing against something.
        if (!guardian.horizontalCollision) {
            return 0;
        }

        // Honours the mob griefing rule and any event handler that vetoes it.
        if (!EventHooks.canEntityGrief(level, guardian)) {
            return 0;
        }

        // Forward from yaw: yaw 0 gives (0, 1), i.e. +Z; yaw 90 gives (-1, 0).
        float yaw = guardian.getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        AABB box = guardian.getBoundingBox();
        // Shifted 0.6 forward and shrunk by 0.01, so cells the box only touches at an edge are
        // left out.
        AABB ahead = box.move(fx * BREAK_AHEAD, 0.0, fz * BREAK_AHEAD).deflate(0.01);

        int broken = 0;

        // minY is raised another 0.01 so the block under its feet is not included.
        for (BlockPos cell : BlockPos.betweenClosed(
                Mth.floor(ahead.minX), Mth.floor(ahead.minY + 0.01), Mth.floor(ahead.minZ),
                Mth.floor(ahead.maxX), Mth.floor(ahead.maxY), Mth.floor(ahead.maxZ))) {
            BlockState state = level.getBlockState(cell);

            if (!breakable(guardian, owner, cell, state)) {
                continue;
            }

            // betweenClosed reuses one mutable position, so it is copied before being passed on.
            BlockPos at = cell.immutable();

            // Drops the block's items, with the guardian as the breaker.
            if (level.destroyBlock(at, true, guardian)) {
                broken++;
            }
        }

        if (broken > 0) {
            UnitMind.think(guardian, "Broke " + broken + " block(s) in its way", guardian.blockPosition());
        }

        return broken;
    }

    /**
     * Whether the brute may break this block: tagged {@link #BREAKS}, no block entity, not one of
     * this mod's blocks, not unbreakable, not part of its shell, and not kept off by the core's
     * tendrils.
     */
    static boolean breakable(CoreGuardianEntity guardian, @Nullable CoreBlockEntity owner, BlockPos cell, BlockState state) {
        // Air, untagged blocks and blocks with a block entity are never broken.
        if (state.isAir() || !state.is(BREAKS) || state.hasBlockEntity()) {
            return false;
        }

        // Nothing from this mod's namespace is broken.
        if ("core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) {
            return false;
        }

        // A negative destroy speed marks an unbreakable block.
        if (state.getDestroySpeed(guardian.level(), cell) < 0.0F || guardian.shellAt(cell, state)) {
            return false;
        }

        // With no owner core, only the checks above apply.
        return owner == null || !owner.tendrilsKeepOff(cell);
    }

    /**
     * Sets the knockback and explosion knockback resistance for the guardian's level.
     */
    static void applyBody(CoreGuardianEntity guardian) {
        boolean brute = is(guardian);

        // Other levels get 0.8 knockback resistance and no explosion knockback resistance.
        base(guardian.getAttribute(Attributes.KNOCKBACK_RESISTANCE), brute ? 1.0 : 0.8);
        base(guardian.getAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE), brute ? 1.0 : 0.0);
    }

    private static void base(@Nullable AttributeInstance instance, double value) {

        // Writes only when the value differs, so repeated calls change nothing.
        if (instance != null && instance.getBaseValue() != value) {
            instance.setBaseValue(value);
        }
    }
}
