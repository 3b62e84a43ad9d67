package dev.obriro.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.obriro.ObriRoMod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Thralls: mobs that died of The Core Must Grow and now hold the ground for the colony. Players
 * carry the same mark while the madness lasts.
 */
public final class ColonyThralls {
    /** The mark: when the thrall becomes a tree, and the colony it belongs to. */
    public record Thrall(long turnsAt, Optional<BlockPos> core, Optional<UUID> coreId) {
        /** These field names are what gets saved. */
        static final Codec<Thrall> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("turns_at").forGetter(Thrall::turnsAt),
                BlockPos.CODEC.optionalFieldOf("core").forGetter(Thrall::core),
                UUIDUtil.CODEC.optionalFieldOf("core_id").forGetter(Thrall::coreId)
        ).apply(i, Thrall::new));
    }

    /** getData would create and store this empty default, so readers check hasData first. */
    public static final AttachmentType<Thrall> THRALL = AttachmentType
            .builder(() -> new Thrall(0L, Optional.empty(), Optional.empty()))
            .serialize(Thrall.CODEC)
            .build();

    /** Colour of the madness screen tint (RGB). */
    public static final int TINT = 0x2B0F33;

    private ColonyThralls() {}

    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                h -> h.register(ObriRoMod.id("thrall"), THRALL));
    }

    /** The mark, or null when the body carries none. */
    public static @Nullable Thrall of(LivingEntity body) {
        return body.hasData(THRALL) ? body.getData(THRALL) : null;
    }

    /** Whether the entity is a thrall. */
    public static boolean is(Entity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the body is a colony pet. */
    public static boolean pet(LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether this kind of mob can become a thrall. */
    public static boolean mayBecome(Mob mob) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Live thralls of that colony. */
    public static int aliveOf(ServerLevel level, @Nullable BlockPos core, @Nullable UUID coreId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The cap on live thralls of one colony. */
    public static int maxAlive() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a tree may still be made for that colony. */
    public static boolean treeRoom(ServerLevel level, @Nullable BlockPos core, @Nullable UUID coreId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Turns the dying mob into a tree now; false when that cannot be done. */
    public static boolean treeAtOnce(ServerLevel level, Mob mob, @Nullable BlockPos core, @Nullable UUID coreId,
                                     String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Turns the dying mob into a thrall of that colony instead of letting it die. */
    public static void make(ServerLevel level, Mob mob, @Nullable BlockPos core, @Nullable UUID coreId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What the thrall is attacking, or null. */
    public static @Nullable LivingEntity preyOf(Mob thrall) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** How far a thrall sees its prey, in blocks. */
    public static double sight() {
        throw new UnsupportedOperationException("not written yet");
    }
}
