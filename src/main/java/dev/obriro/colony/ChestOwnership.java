package dev.obriro.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Records which player owns a chest or barrel: the player who placed it, or else the
 * first non-spectator to open it, unless it belongs to a nearby loaded colony.
 * Ownership is kept in a serialized block entity attachment.
 */
public final class ChestOwnership {

    /** {@code placed}: whether ownership came from placing rather than opening. */
    public record Owner(UUID player, boolean placed) {
        /**
         * These field names are what gets saved, so renaming them loses existing owners.
         */
        static final Codec<Owner> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Owner::player),
                Codec.BOOL.fieldOf("placed").forGetter(Owner::placed)
        ).apply(i, Owner::new));
    }

    /**
     * getData would create and store this nil-owner default, so readers check hasData first.
     */
    public static final AttachmentType<Owner> OWNER = AttachmentType
            .builder(() -> new Owner(Util.NIL_UUID, false))
            .serialize(Owner.CODEC)
            .build();

    private ChestOwnership() {
    }

    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                h -> h.register(ObriRoMod.id("chest_owner"), OWNER));
    }

    public static boolean kind(@Nullable BlockEntity be) {
        // Vanilla chests and barrels only.
        return be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity;
    }

    public static @Nullable Owner owner(@Nullable BlockEntity be) {
        // A null block entity fails kind(), so hasData is never reached on null.
        return kind(be) && be.hasData(OWNER) ? be.getData(OWNER) : null;
    }

    /** Owner of the container at {@code pos}, or null if unloaded or unowned. */
    public static @Nullable UUID ownerId(ServerLevel level, BlockPos pos) {
        // The chunk check means an unloaded position gives null without loading its chunk.
        Owner o = level.hasChunkAt(pos) ? owner(level.getBlockEntity(pos)) : null;
        return o == null ? null : o.player();
    }

    /** Placing a container always stamps the non-spectator placer as owner. */
    public static void placed(ServerLevel level, BlockPos pos, Player player) {
        BlockEntity be = level.getBlockEntity(pos);
        // Placing overwrites any earlier owner, including one set by opening.
        if (kind(be) && !player.isSpectator()) {
            be.setData(OWNER, new Owner(player.getUUID(), true));
        }
    }

    /**
     * Opening an unowned container stamps the opener as owner, unless a loaded colony
     * within 128 blocks claims that position.
     */
    public static void opened(ServerLevel level, BlockPos pos, Player player) {
        BlockEntity be = level.getBlockEntity(pos);
        // Only the first opener of an unowned container is recorded; any stored owner is kept.
        if (!kind(be) || be.hasData(OWNER) || player.isSpectator()) return;
        for (CoreBlockEntity core : LoadedCoreIndex.loaded(level)) {  // within 128 blocks
            // 16384 is 128 squared, compared with the squared distance.
            if (core.getBlockPos().distSqr(pos) <= 16384 && colonys(level, core, pos)) return;
        }
        be.setData(OWNER, new Owner(player.getUUID(), false));
    }

    /**
     * Any one of the three claims is enough for the core to hold the position.
     */
    public static boolean colonys(ServerLevel level, CoreBlockEntity core, BlockPos pos) {
        return core.isColonyStorage(pos)
                || core.isColonyRoomBlock(pos)
                || SharedStorage.withinReach(core, pos);
    }
}
