package dev.obriro.colony;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The death of a colony: its death line, the units that die out after it, and the withering
 * of each of its bodies (read on the client too, to draw them grey and still).
 */
public final class ColonyWithering {
    private ColonyWithering() {}

    /** A dead colony's death line. */
    public record Death(BlockPos core, boolean counting, List<BlockPos> lostSubCores) {
        /** Whether the countdown has run out by this game time. */
        public boolean over(long now) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** A killed colony whose units are dying out, and the seconds until they are gone. */
    public record DieOut(BlockPos core, long seconds) {
    }

    /** A body that withers with its colony. */
    public interface Withers {
        Clock obriRo$wither();

        /** Whether it withers whatever its stage; bodies that only wither in some stages say false. */
        default boolean obriRo$withersInEveryStage() {
            return false;
        }
    }

    /** The death lines of one level, kept as saved data. */
    public static final class Lines extends SavedData {
        /** The death line of that colony, if it has one. */
        public Optional<Death> death(UUID coreId) {
            throw new UnsupportedOperationException("not written yet");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** One body's withering clock, bound to a synced flag. */
    public static final class Clock {
        private final LivingEntity owner;
        private final EntityDataAccessor<Boolean> flag;

        public Clock(LivingEntity owner, EntityDataAccessor<Boolean> flag) {
            this.owner = owner;
            this.flag = flag;
        }

        /** Advances the clock; true while withering, when the normal tick is skipped. */
        public boolean tick() {
            throw new UnsupportedOperationException("not written yet");
        }

        /** Whether the body is withering now. */
        public boolean on() {
            throw new UnsupportedOperationException("not written yet");
        }

        /** Reacts to a synced data update. */
        public void synced(EntityDataAccessor<?> key) {
            throw new UnsupportedOperationException("not written yet");
        }

        public void save(CompoundTag tag) {
            throw new UnsupportedOperationException("not written yet");
        }

        public void load(CompoundTag tag) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** The level's death lines. */
    public static Lines get(ServerLevel level) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ends the death line because the core was rebuilt, and returns it. */
    public static Optional<Death> rebuilt(ServerLevel level, UUID coreId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The nearest killed colony in range whose units are dying out. */
    public static Optional<DieOut> dieOut(ServerLevel level, BlockPos from, int range) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the entity is withering (its colony died); works on the client too. */
    public static boolean withering(Entity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Age in ticks for the model's animation, slowed and stopped while withering. */
    public static float bob(LivingEntity body, float partialTick) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The partial tick to draw with, held still while withering. */
    public static float drawTick(LivingEntity body, float partialTick) {
        throw new UnsupportedOperationException("not written yet");
    }
}
