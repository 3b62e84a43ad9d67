package dev.obriro.entity;

import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.UnitMind;

import java.util.Comparator;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The level III Guardian's healer state: it spits sap to heal Ascended Trees. */
final class GuardianWarden {

    /** How far it looks for a hurt body of its colony. */
    static final double PATIENT_REACH = 16.0;
    /** Health one glob gives back. */
    static final float GLOB_HEAL = 4.0F;
    /** Ticks between two globs. */
    static final int SPIT_EVERY = 30;
    /** Misses after which it leaves a patient for a while. */
    static final int MISSES = 3;
    /** How long it rests by one tree: a day. */
    static final long REST_TICKS = 24000;
    /** How far it looks for a rest tree. */
    static final double TREE_REACH = 64.0;

    private final CoreGuardianEntity guardian;
    @Nullable private Entity patient;
    private int misses;
    private long nextSpit;

    GuardianWarden(CoreGuardianEntity guardian) {
        this.guardian = guardian;
    }

    /** Whether the Guardian is a level III warden. */
    static boolean is(CoreGuardianEntity guardian) {
        return guardian.guardianLevel() == 3;
    }

    /** Where a spat glob leaves the Guardian: just ahead of its head. */
    static Vec3 mouth(CoreGuardianEntity guardian) {
        Vec3 ahead = Vec3.directionFromRotation(0.0F, guardian.getYRot()).scale(guardian.getBbWidth() * 0.6);
        return guardian.position().add(ahead.x, guardian.getBbHeight() * 0.7, ahead.z);
    }

    /** A spat glob reached its target: the sap heals a living body. */
    static void landed(ServerLevel level, @Nullable CoreGuardianEntity owner, Entity target, float amount,
                       @Nullable BlockPos tree, boolean relight, @Nullable BlockPos corePos) {
        if (target instanceof LivingEntity body && body.isAlive()) {
            body.heal(amount);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, body.getX(), body.getY() + body.getBbHeight() * 0.6, body.getZ(),
                    6, body.getBbWidth() * 0.4, body.getBbHeight() * 0.3, body.getBbWidth() * 0.4, 0.0);
        }
        if (owner != null) owner.warden().misses = 0;
    }

    /** A spat glob hit something on its way to the target. */
    void missed(ServerLevel level, Entity target) {
        if (++misses >= MISSES && target == patient) {
            UnitMind.think(guardian, "Cannot reach " + target.getName().getString() + " with its sap", target.blockPosition());
            patient = null;
            misses = 0;
            nextSpit = level.getGameTime() + SPIT_EVERY * 10L;
        }
    }

    /** The body being healed now, or null. */
    @Nullable
    Entity patientNow() {
        return patient != null && patient.isAlive() && !patient.isRemoved() ? patient : null;
    }

    /** Picks the nearest Ascended Tree of its colony as its rest tree, the last one only when no other stands. */
    void pickTree(ServerLevel level) {
        BlockPos last = guardian.restTree();
        InfectedCarcassEntity tree = level.getEntitiesOfClass(InfectedCarcassEntity.class,
                        guardian.getBoundingBox().inflate(TREE_REACH), Entity::isAlive).stream()
                .filter(t -> guardian.obriRo$getCoreId() == null || Objects.equals(guardian.obriRo$getCoreId(), t.coreId()))
                .min(Comparator.comparingDouble((InfectedCarcassEntity t) -> last != null && t.blockPosition().equals(last) ? 1 : 0)
                        .thenComparingDouble(guardian::distanceToSqr))
                .orElse(null);
        if (tree != null) {
            guardian.setRestTree(tree.blockPosition(), level.getGameTime());
            UnitMind.think(guardian, "Heads for an Ascended Tree", tree.blockPosition());
        } else if (guardian.home() == null) {
            // No tree: it roams the Sap Web band from where it stands.
            guardian.setHome(guardian.blockPosition());
        }
    }

    /** One tick at home: heal the colony's hurt, and rest a day by each tree. */
    void tick(ServerLevel level) {
        long now = level.getGameTime();
        if (guardian.restTree() != null) {
            if (guardian.byRestTree()) guardian.restReachedAt(now);
            if (guardian.restReached() && now - guardian.restSince() >= REST_TICKS) {
                pickTree(level);
                return;
            }
        }
        if (patientNow() == null || !hurt(patient) || guardian.distanceToSqr(patient) > PATIENT_REACH * PATIENT_REACH) {
            patient = level.getEntitiesOfClass(LivingEntity.class, guardian.getBoundingBox().inflate(PATIENT_REACH),
                            body -> body != guardian && hurt(body) && ours(body)).stream()
                    .min(Comparator.comparingDouble(guardian::distanceToSqr)).orElse(null);
            misses = 0;
        }
        if (patient == null) {
            guardian.walkHome();
            return;
        }
        guardian.getLookControl().setLookAt(patient, 30.0F, 30.0F);
        if (now >= nextSpit) {
            nextSpit = now + SPIT_EVERY;
            SapGlobEntity.spit(level, guardian, patient, GLOB_HEAL, guardian.restTree(), false, guardian.obriRo$getCorePos());
        }
    }

    private static boolean hurt(Entity body) {
        return body instanceof LivingEntity living && living.isAlive() && living.getHealth() < living.getMaxHealth();
    }

    /** One of its colony's bodies: units, vines, worms, other Guardians. */
    private boolean ours(LivingEntity body) {
        return body instanceof CoreLinked linked && guardian.obriRo$getCoreId() != null
                && guardian.obriRo$getCoreId().equals(linked.obriRo$getCoreId());
    }
}
