package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.entity.MeteorEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** The natural arrival: the first meteor that comes down near a player on its own. */
public final class NaturalArrival {
    /** The root advancement; it is awarded through its own criterion, "arrived". */
    public static final ResourceLocation ADVANCEMENT = ColonyAdvancements.id(ColonyAdvancements.NEW_INFESTATION);

    /** The schedule starts once a player can be chosen; the meteor comes one to three days later. */
    static final long EARLIEST_TICKS = 24000L;
    static final long LATEST_TICKS = 3 * 24000L;
    /** How far from the chosen player the meteor comes down, in blocks. */
    static final int NEAREST = 24;
    static final int FARTHEST = 48;
    /** The schedule is looked at once a second. */
    private static final int CHECK_EVERY = 20;
    /** Another meteor this close to the chosen player counts as one already falling. */
    private static final double FALLING_NEAR = 256.0;

    private NaturalArrival() {}

    /** Registers the natural arrival's schedule; called from the mod constructor. */
    public static void registerRule() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            if (event.getServer().getTickCount() % CHECK_EVERY == 0) {
                tick(event.getServer().overworld());
            }
        });
    }

    /** Starts the schedule when a player can first be chosen, and brings the meteor when it is due. */
    static void tick(ServerLevel level) {
        Schedule schedule = Schedule.get(level);
        if (schedule.came()) {
            return;
        }
        long now = level.getGameTime();
        if (schedule.dueAt < 0) {
            if (level.players().stream().anyMatch(NaturalArrival::canBeChosen)) {
                schedule.dueAt = now + EARLIEST_TICKS + (long) (level.random.nextDouble() * (LATEST_TICKS - EARLIEST_TICKS));
                schedule.setDirty();
            }
            return;
        }
        if (now < schedule.dueAt) {
            return;
        }
        // When it is due and nobody can be chosen, it waits for the next player who can.
        ServerPlayer player = pickPlayer(level.players(), level.random);
        if (player != null && !falling(level, schedule, player)) {
            BlockPos column = come(level, schedule, player, level.random, "naturally");
            ObriRoMod.LOGGER.info("The natural arrival comes: a meteor near {}, at {} {}",
                    player.getGameProfile().getName(), column.getX(), column.getZ());
        }
    }

    /** Whether the natural arrival could choose this player as its target. */
    public static boolean canBeChosen(ServerPlayer player) {
        // A living player who takes part in the world, standing where a Core may stand.
        return player.isAlive() && !player.isSpectator() && CoreBlock.canHostCore(player.level());
    }

    /** Picks the player the meteor comes down near, or null when none can be chosen. */
    public static @Nullable ServerPlayer pickPlayer(List<ServerPlayer> players, RandomSource random) {
        List<ServerPlayer> choosable = players.stream().filter(NaturalArrival::canBeChosen).toList();
        return choosable.isEmpty() ? null : choosable.get(random.nextInt(choosable.size()));
    }

    /**
     * Brings the meteor down near the player now and returns the column it falls on, or null
     * when a meteor is already falling. The natural one does not come after this.
     */
    public static @Nullable BlockPos force(ServerLevel level, ServerPlayer player, RandomSource random) {
        Schedule schedule = Schedule.get(level);
        if (falling(level, schedule, player)) {
            return null;
        }
        return come(level, schedule, player, random, "forced");
    }

    /** Status lines of the natural arrival. */
    public static List<String> status(ServerLevel level) {
        Schedule schedule = Schedule.get(level);
        long now = level.getGameTime();
        List<String> lines = new ArrayList<>();
        if (schedule.came()) {
            lines.add("Natural arrival: came (" + schedule.how + ") at game time " + schedule.cameAt
                    + ", near " + schedule.target + " at " + schedule.column.getX() + " " + schedule.column.getZ()
                    + "; it will not come again");
        } else if (schedule.dueAt < 0) {
            lines.add("Natural arrival: not scheduled yet; it is set when a player can be chosen in the Overworld");
        } else if (now < schedule.dueAt) {
            lines.add("Natural arrival: due at game time " + schedule.dueAt + ", in " + (schedule.dueAt - now) / 20 + " s");
        } else {
            lines.add("Natural arrival: due since game time " + schedule.dueAt + ", waiting for a player who can be chosen");
        }
        Entity meteor = schedule.meteor == null ? null : level.getEntity(schedule.meteor);
        lines.add(meteor != null && meteor.isAlive()
                ? "Its meteor is falling at " + meteor.blockPosition().toShortString()
                : "No meteor of the arrival is falling");
        long choosable = level.players().stream().filter(NaturalArrival::canBeChosen).count();
        lines.add("Players who can be chosen: " + choosable + " of " + level.players().size());
        return lines;
    }

    /** The arrival's own meteor, or any meteor near the player, is still coming down. */
    private static boolean falling(ServerLevel level, Schedule schedule, ServerPlayer player) {
        Entity own = schedule.meteor == null ? null : level.getEntity(schedule.meteor);
        if (own != null && own.isAlive()) {
            return true;
        }
        return !level.getEntitiesOfClass(MeteorEntity.class, new AABB(player.blockPosition()).inflate(FALLING_NEAR),
                Entity::isAlive).isEmpty();
    }

    /** Calls the meteor down on a column near the player and records that the arrival came. */
    private static BlockPos come(ServerLevel level, Schedule schedule, ServerPlayer player, RandomSource random,
                                 String how) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        double distance = NEAREST + random.nextDouble() * (FARTHEST - NEAREST);
        int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
        int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
        BlockPos surface = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        MeteorEntity.Landing landing = MeteorEntity.callDown(level, surface);
        schedule.meteor = landing.meteor() == null ? null : landing.meteor().getUUID();
        schedule.column = landing.spot().immutable();
        schedule.cameAt = level.getGameTime();
        schedule.target = player.getGameProfile().getName();
        schedule.how = how;
        schedule.setDirty();
        return landing.spot();
    }

    /** The arrival's saved schedule, kept with the Overworld. */
    static final class Schedule extends SavedData {
        /** Game time the natural meteor is due; below zero while not scheduled. */
        long dueAt = -1L;
        /** Game time it came (naturally or forced); below zero until then. */
        long cameAt = -1L;
        @Nullable UUID meteor;
        BlockPos column = BlockPos.ZERO;
        String target = "";
        String how = "";

        static Schedule get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(new Factory<>(Schedule::new, (tag, registries) -> load(tag)),
                    "core_colony_arrival");
        }

        boolean came() {
            return cameAt >= 0;
        }

        private static Schedule load(CompoundTag tag) {
            Schedule schedule = new Schedule();
            schedule.dueAt = tag.getLong("due_at");
            schedule.cameAt = tag.getLong("came_at");
            schedule.meteor = tag.hasUUID("meteor") ? tag.getUUID("meteor") : null;
            schedule.column = NbtUtils.readBlockPos(tag, "column").orElse(BlockPos.ZERO);
            schedule.target = tag.getString("target");
            schedule.how = tag.getString("how");
            return schedule;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putLong("due_at", dueAt);
            tag.putLong("came_at", cameAt);
            if (meteor != null) {
                tag.putUUID("meteor", meteor);
            }
            tag.put("column", NbtUtils.writeBlockPos(column));
            tag.putString("target", target);
            tag.putString("how", how);
            return tag;
        }
    }
}
