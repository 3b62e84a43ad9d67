package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;
import dev.obriro.network.ColonyNetwork;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.EffectCure;

import org.jetbrains.annotations.Nullable;

/**
 * The Guardian's stun: a living body is held in place with its look locked
 * for a few seconds, and any item in use is interrupted.
 *
 * <p>Players are not held by motion but get their look locked and a screen
 * shake. The cooldown is counted from the start of a stun, so the same body
 * can't be stunned again right away.
 */
public final class Stun {
    /**
     * The registry key for the stun effect; effect() looks the effect up by this key, so STUNNED
     * has to be registered under it.
     */
    public static final ResourceKey<MobEffect> EFFECT = ResourceKey.create(Registries.MOB_EFFECT,
            ObriRoMod.id("stunned"));
    /** Swirl color of the potion particles. */
    public static final int COLOR = 0xCFC6A8;

    /** The shake sent with the stun when the stunned body is a player. */
    public static final float SHAKE_STRENGTH = 0.8F;
    /**
     * Length of that shake in ticks: 10 is half a second at 20 ticks per second.
     */
    public static final int SHAKE_TICKS = 10;

    /** The stun effect itself. */
    public static final Stunned STUNNED = new Stunned();

    /** Stunned bodies mid-lock, until when. Weak so an unloaded body isn't kept alive. */
    private static final Map<LivingEntity, Lock> LOCKS = new WeakHashMap<>();
    /** Last stun time per body, pruned every 100 ticks once the cooldown has passed. */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /**
     * The look captured when the stun began, and the game time at which the hold ends; the lock is
     * released on the first tick where the time is at or past until.
     */
    private record Lock(float yaw, float pitch, long until) {}

    private Stun() {}

    /** The stun's hold in ticks, from config. */
    public static int ticks() {
        return ColonyConfig.ticks(ColonyConfig.GUARDIAN_STUN_SECONDS);
    }

    /** The cooldown between stuns, counted from the start of the last one, in ticks. */
    public static int cooldownTicks() {
        return ColonyConfig.ticks(ColonyConfig.GUARDIAN_STUN_COOLDOWN_SECONDS);
    }

    public static Holder<MobEffect> effect() {
        // Throws if nothing is registered under EFFECT.
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
    }

    /** Is this body stunned right now? Null is never stunned. */
    public static boolean stunned(@Nullable Entity body) {
        return body instanceof LivingEntity living && living.hasEffect(effect());
    }

    /** Inside the post-stun cooldown? */
    public static boolean coolingDown(LivingEntity body) {
        Long last = LAST.get(body.getUUID());
        // Counted from the start of the last stun. With a 200-tick cooldown and a stun at 1000,
        // this is true through 1199 and false from 1200.
        return last != null && body.level().getGameTime() - last < cooldownTicks();
    }

    /** Stun a body. False when it is gone, cooling down, in creative or spectator, or stun is off. */
    public static boolean stun(LivingEntity body) {
        // Locks are only kept and ticked on the server, so client-side bodies are refused.
        if (!(body.level() instanceof ServerLevel level) || !body.isAlive() || body.isRemoved()) return false;
        if (body instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        int ticks = ticks();
        // Zero or fewer ticks means the stun is switched off in config; that is checked before the
        // cooldown.
        if (ticks <= 0 || coolingDown(body)) return false;
        long now = level.getGameTime();
        // Recorded before anything else, so the cooldown starts at the stun's start.
        LAST.put(body.getUUID(), now);
        // One lock per body: a later stun replaces the lock with the look at that moment.
        LOCKS.put(body, new Lock(body.getYRot(), body.getXRot(), now + ticks));
        // One effect instance, one hold: refresh, don't stack. The +1 keeps the
        // effect alive until the lock itself runs out.
        body.removeEffect(effect());
        // The effect hides its own particles but shows its icon; the stars below stand in for the
        // particles.
        body.addEffect(new MobEffectInstance(effect(), ticks + 1, 0, false, false, true));
        // Interrupt any item in use.
        body.stopUsingItem();
        // Held at once, so the body stops on this tick rather than the next.
        hold(body);
        // A soft clang and drifting stars: the stun is audible and readable.
        level.playSound(null, body.getX(), body.getY(), body.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.5F, 1.7F);
        // A burst of 10 at the start; while held, tick() adds 3 every fourth tick.
        stars(level, body, 10);
        // Stunned players get a screen shake.
        if (body instanceof ServerPlayer player) {
            ColonyNetwork.send(player, new ColonyNetwork.ScreenShake(BlockPos.containing(body.position()),
                    SHAKE_STRENGTH, SHAKE_TICKS));
        }
        return true;
    }

    /** Hold the stunned and release the bodies whose stun ran out. */
    public static void tick(ServerLevel level) {
        long now = level.getGameTime();
        if (!LOCKS.isEmpty()) {
            List<LivingEntity> free = new ArrayList<>();
            // Iterates a snapshot, so LOCKS can change during the pass. A body collected after the
            // snapshot was taken reads as a null key.
            for (Map.Entry<LivingEntity, Lock> entry : new ArrayList<>(LOCKS.entrySet())) {
                LivingEntity body = entry.getKey();
                if (body == null || body.level() != level) continue; // other-dimension bodies wait here
                Lock lock = entry.getValue();
                // Dead or removed bodies are freed early, and so is any body whose lock has run
                // out.
                if (!body.isAlive() || body.isRemoved() || now >= lock.until()) {
                    free.add(body);
                    continue;
                }
                hold(body);
                face(body, lock);
                // Counted down from until, so stars fall on the ticks 4, 8, 12 and so on before
                // the release.
                if ((lock.until() - now) % 4 == 0) stars(level, body, 3);
            }
            for (LivingEntity body : free) {
                LOCKS.remove(body);
                // The effect was given one spare tick, so it is still present here and this
                // removal is what ends it.
                body.removeEffect(effect());
            }
        }
        // Drop expired cooldowns every five seconds.
        if (now % 100 == 0 && !LAST.isEmpty()) {
            int cooldown = cooldownTicks();
            LAST.entrySet().removeIf(entry -> now - entry.getValue() >= cooldown);
        }
    }

    /** Freeze in place: stop paths and horizontal drift, but let falls continue. */
    private static void hold(LivingEntity body) {
        Vec3 motion = body.getDeltaMovement();
        // A player's motion is driven by its client, so setting it here would not hold it; players
        // are slowed only by the effect's attribute modifiers.
        if (body instanceof Player) {
            // Players' motion is left to their client.
        } else {
            // Keep any fall in progress — only horizontal drift gets stopped.
            body.setDeltaMovement(0, Math.min(motion.y, 0), 0);
        }
        // The path is stopped as well, so path following doesn't push the body again on the next
        // tick.
        if (body instanceof Mob mob) mob.getNavigation().stop();
    }

    /** Look pinning: players are reset through a teleport packet, other bodies directly. */
    private static void face(LivingEntity body, Lock lock) {
        if (body instanceof ServerPlayer player) {
            // The 0.01-degree tolerance avoids sending a teleport packet every tick once the look
            // already matches.
            if (Math.abs(player.getYRot() - lock.yaw()) > 0.01F
                    || Math.abs(player.getXRot() - lock.pitch()) > 0.01F) {
                // Position is sent relative, so only the rotation snaps back.
                player.connection.teleport(player.getX(), player.getY(), player.getZ(), lock.yaw(), lock.pitch(), RELATIVE_PLACE);
            }
        } else {
            body.setYRot(lock.yaw());
            // Each previous-tick value is set along with the current one, so client interpolation
            // shows no turn between the two.
            body.yRotO = lock.yaw();
            body.setXRot(lock.pitch());
            body.xRotO = lock.pitch();
            body.setYHeadRot(lock.yaw());
            body.yHeadRotO = lock.yaw();
            body.setYBodyRot(lock.yaw());
            body.yBodyRotO = lock.yaw();
        }
    }

    /** Relative position flags, so the look-lock teleport leaves the player where it is. */
    private static final Set<RelativeMovement> RELATIVE_PLACE =
            EnumSet.of(
                    RelativeMovement.X,
                    RelativeMovement.Y,
                    RelativeMovement.Z);

    /**
     * Stars appear 0.3 above the head, spread over 0.4 of the body's width on each side.
     */
    private static void stars(ServerLevel level, LivingEntity body, int count) {
        level.sendParticles(ParticleTypes.CRIT, body.getX(), body.getY() + body.getBbHeight() + 0.3,
                body.getZ(), count, body.getBbWidth() * 0.4, 0.05, body.getBbWidth() * 0.4, 0.02);
    }

    /** The stun effect: movement, jump and flying speed all go to zero. */
    public static final class Stunned extends MobEffect {
        Stunned() {
            super(MobEffectCategory.HARMFUL, COLOR);
            // A -1 total multiplier scales the final value by (1 - 1) = 0. Jump strength and
            // flying speed are zeroed the same way.
            addAttributeModifier(Attributes.MOVEMENT_SPEED, ObriRoMod.id("stunned_speed"), -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.JUMP_STRENGTH, ObriRoMod.id("stunned_jump"), -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.FLYING_SPEED, ObriRoMod.id("stunned_flying"), -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        /** No cures: milk and other curative items don't end the stun early. */
        @Override
        public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) {
            // Deliberately empty.
        }
    }
}
