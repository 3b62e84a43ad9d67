package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The death of a colony: its death line, the units that die out after it, and the withering
 * of each of its bodies (read on the client too, to draw them grey and still).
 *
 * A death line opens when the colony dies and counts down; while it counts, a Worker may rebuild
 * the Core (ColonyCoreRebuild). When the countdown is over, every body of the colony withers and
 * crumbles. Bodies that wither in every stage (SubCores) wither as soon as the line opens.
 */
public final class ColonyWithering {
    /** The countdown before the units die out, before the difficulty scales it: ten minutes. */
    static final long COUNTDOWN_TICKS = 10 * 60 * 20L;
    /** How long a body withers before it crumbles, before the difficulty scales it: one minute. */
    static final long WITHER_TICKS = 60 * 20L;
    /** Ticks over which a withering body's animation slows to a stop. */
    private static final float STOP_TICKS = 40.0F;

    private ColonyWithering() {}

    /**
     * A dead colony's death line: where its Core stood, whether it still counts down toward its
     * units dying out, when that countdown ends, and the SubCores lost since it opened.
     */
    public record Death(BlockPos core, boolean counting, long endsAt, List<BlockPos> lostSubCores) {
        /** Whether the countdown has run out by this game time. */
        public boolean over(long now) {
            return now >= endsAt;
        }

        /** Game time the last body of the colony has crumbled by. */
        long goneAt() {
            return endsAt + witherTicks();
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
        private final Map<UUID, Death> lines = new HashMap<>();

        /** The death line of that colony, if it has one. */
        public Optional<Death> death(UUID coreId) {
            return coreId == null ? Optional.empty() : Optional.ofNullable(lines.get(coreId));
        }

        /** Opens the colony's death line, unless it has one already; the countdown starts now. */
        Death open(UUID coreId, BlockPos core, long now) {
            Death had = lines.get(coreId);
            if (had != null) {
                return had;
            }
            Death death = new Death(core.immutable(), true, now + countdownTicks(), List.of());
            lines.put(coreId, death);
            setDirty();
            return death;
        }

        /** A SubCore of the colony was lost while its line counted down. */
        void lose(UUID coreId, BlockPos subCore) {
            Death death = lines.get(coreId);
            if (death == null || !death.counting() || death.lostSubCores().contains(subCore)) {
                return;
            }
            List<BlockPos> lost = new ArrayList<>(death.lostSubCores());
            lost.add(subCore.immutable());
            lines.put(coreId, new Death(death.core(), true, death.endsAt(), List.copyOf(lost)));
            setDirty();
        }

        @Nullable Death end(UUID coreId) {
            Death death = lines.remove(coreId);
            if (death != null) {
                setDirty();
            }
            return death;
        }

        /** A line whose countdown has run out stops counting: the colony cannot be rebuilt any more. */
        void settle(long now) {
            lines.replaceAll((id, death) -> {
                if (death.counting() && death.over(now)) {
                    setDirty();
                    return new Death(death.core(), false, death.endsAt(), death.lostSubCores());
                }
                return death;
            });
        }

        Map<UUID, Death> all() {
            return lines;
        }

        private static Lines load(CompoundTag tag) {
            Lines data = new Lines();
            ListTag list = tag.getList("lines", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag line = list.getCompound(i);
                if (!line.hasUUID("core_id")) {
                    continue;
                }
                List<BlockPos> lost = new ArrayList<>();
                ListTag lostTag = line.getList("lost_subcores", Tag.TAG_LONG);
                for (int j = 0; j < lostTag.size(); j++) {
                    lost.add(BlockPos.of(((LongTag) lostTag.get(j)).getAsLong()));
                }
                data.lines.put(line.getUUID("core_id"), new Death(BlockPos.of(line.getLong("core")),
                        line.getBoolean("counting"), line.getLong("ends_at"), List.copyOf(lost)));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            lines.forEach((id, death) -> {
                CompoundTag line = new CompoundTag();
                line.putUUID("core_id", id);
                line.putLong("core", death.core().asLong());
                line.putBoolean("counting", death.counting());
                line.putLong("ends_at", death.endsAt());
                ListTag lost = new ListTag();
                death.lostSubCores().forEach(pos -> lost.add(LongTag.valueOf(pos.asLong())));
                line.put("lost_subcores", lost);
                list.add(line);
            });
            tag.put("lines", list);
            return tag;
        }
    }

    /** One body's withering clock, bound to a synced flag. */
    public static final class Clock {
        private final LivingEntity owner;
        private final EntityDataAccessor<Boolean> flag;
        /** Ticks the body has withered (server). */
        private long withered;
        /** The body's tick count when its withering began, or below zero while it does not wither. */
        private float since = -1.0F;

        public Clock(LivingEntity owner, EntityDataAccessor<Boolean> flag) {
            this.owner = owner;
            this.flag = flag;
        }

        /** Advances the clock; true while withering, when the normal tick is skipped. */
        public boolean tick() {
            if (!(owner.level() instanceof ServerLevel level)) {
                return on();
            }
            if (!on()) {
                UUID coreId = colonyOf(level, owner);
                Lines lines = coreId == null ? null : get(level);
                Death death = lines == null ? null : lines.death(coreId).orElse(null);
                if (death == null) {
                    return false;
                }
                long now = level.getGameTime();
                boolean every = owner instanceof Withers withers && withers.obriRo$withersInEveryStage();
                if (!every && !death.over(now)) {
                    return false; // the units live on while the colony may still be rebuilt
                }
                if (every && !death.over(now)) {
                    lines.lose(coreId, owner.blockPosition());
                }
                start();
            }
            withered++;
            if (withered >= witherTicks() && owner.isAlive()) {
                owner.kill();
            }
            return true;
        }

        private void start() {
            withered = 0;
            since = owner.tickCount;
            owner.getEntityData().set(flag, true);
        }

        /** Whether the body is withering now. */
        public boolean on() {
            return Boolean.TRUE.equals(owner.getEntityData().get(flag));
        }

        /** Reacts to a synced data update: a client notes when the withering began. */
        public void synced(EntityDataAccessor<?> key) {
            if (flag.equals(key)) {
                since = on() ? (since >= 0 ? since : owner.tickCount) : -1.0F;
            }
        }

        public void save(CompoundTag tag) {
            if (on()) {
                tag.putLong("Withered", withered);
            }
        }

        public void load(CompoundTag tag) {
            if (tag.contains("Withered")) {
                start();
                withered = tag.getLong("Withered");
            }
        }

        /** Age in ticks for the animation: it slows to a stop over STOP_TICKS after withering began. */
        float age(float partialTick) {
            float now = owner.tickCount + partialTick;
            if (!on() || since < 0) {
                return now;
            }
            float elapsed = Math.min(STOP_TICKS, Math.max(0.0F, now - since));
            return since + elapsed - elapsed * elapsed / (2.0F * STOP_TICKS);
        }
    }

    /** The colony a body belongs to: its own link, or the Core standing where it is linked. */
    private static @Nullable UUID colonyOf(ServerLevel level, LivingEntity body) {
        if (!(body instanceof CoreLinked linked)) {
            return null;
        }
        if (linked.obriRo$getCoreId() != null) {
            return linked.obriRo$getCoreId();
        }
        BlockPos at = linked.obriRo$getCorePos();
        return at != null && level.hasChunkAt(at) && level.getBlockEntity(at) instanceof CoreBlockEntity core
                ? core.coreId() : null;
    }

    /** The countdown of a death line, scaled by the difficulty. */
    static long countdownTicks() {
        return ColonyDifficulty.revivalTicks(COUNTDOWN_TICKS);
    }

    /** How long a body withers before it crumbles, scaled by the difficulty. */
    static long witherTicks() {
        return ColonyDifficulty.smotherTicks(WITHER_TICKS);
    }

    /** The level's death lines. */
    public static Lines get(ServerLevel level) {
        Lines lines = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Lines::new, (tag, registries) -> Lines.load(tag)), "core_colony_deaths");
        lines.settle(level.getGameTime());
        return lines;
    }

    /**
     * The colony of that Core died: its death line opens and counts down, and the dead Core's chunk
     * stays loaded while it waits to be rebuilt.
     */
    public static Death died(ServerLevel level, UUID coreId, BlockPos core) {
        Death death = get(level).open(coreId, core, level.getGameTime());
        CoreChunkResidency.get(level).waitForRevival(level, coreId, core);
        return death;
    }

    /** Ends the death line because the core was rebuilt, and returns it. */
    public static Optional<Death> rebuilt(ServerLevel level, UUID coreId) {
        return Optional.ofNullable(get(level).end(coreId));
    }

    /** The nearest killed colony in range (range 0 or less: the whole dimension) whose units are dying out. */
    public static Optional<DieOut> dieOut(ServerLevel level, BlockPos from, int range) {
        long now = level.getGameTime();
        double reach = range > 0 ? (double) range * range : Double.MAX_VALUE;
        return get(level).all().values().stream()
                .filter(death -> now < death.goneAt() && death.core().distSqr(from) <= reach)
                .min(Comparator.comparingDouble(death -> death.core().distSqr(from)))
                .map(death -> new DieOut(death.core(), (death.goneAt() - now + 19) / 20));
    }

    /** Whether the entity is withering (its colony died); works on the client too. */
    public static boolean withering(Entity entity) {
        return entity instanceof Withers withers && withers.obriRo$wither() != null && withers.obriRo$wither().on();
    }

    /** Age in ticks for the model's animation, slowed and stopped while withering. */
    public static float bob(LivingEntity body, float partialTick) {
        return body instanceof Withers withers && withers.obriRo$wither() != null
                ? withers.obriRo$wither().age(partialTick) : body.tickCount + partialTick;
    }

    /** The partial tick to draw with, held still while withering. */
    public static float drawTick(LivingEntity body, float partialTick) {
        return withering(body) ? 0.0F : partialTick;
    }
}
