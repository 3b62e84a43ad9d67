package dev.obriro.network;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreVineEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's network channel: five server-to-client payloads and the vine struggle from the
 * client. What the client received is kept in {@link OnClient}.
 */
public final class ColonyNetwork {

    private ColonyNetwork() {
    }

    /** Registers every payload with its handler. */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // Server to client: each handler files what arrived in OnClient, on the client's main thread.
        registrar.playToClient(MadnessSense.TYPE, MadnessSense.STREAM_CODEC, (sense, context) -> context.enqueueWork(() -> {
            OnClient.madness = sense;
            OnClient.madnessAt = OnClient.clientTicks;
        }));
        registrar.playToClient(MiasmaShift.TYPE, MiasmaShift.STREAM_CODEC, (shift, context) -> context.enqueueWork(() ->
                OnClient.miasmaTarget = shift.target()));
        registrar.playToClient(CoreMarker.TYPE, CoreMarker.STREAM_CODEC, (marker, context) -> context.enqueueWork(() -> {
            OnClient.markerDimension = marker.dimension();
            OnClient.markerCore = marker.core();
            OnClient.markerTicksLeft = marker.ticks();
        }));
        registrar.playToClient(ClaimedChests.TYPE, ClaimedChests.STREAM_CODEC, (claimed, context) -> context.enqueueWork(() -> {
            // An empty list clears the core's marks.
            if (claimed.chests().isEmpty()) {
                OnClient.claimedChests.remove(claimed.core());
                OnClient.claimedAt.remove(claimed.core());
            } else {
                OnClient.claimedChests.put(claimed.core(), List.copyOf(claimed.chests()));
                OnClient.claimedAt.put(claimed.core(), OnClient.clientTicks);
            }
        }));
        registrar.playToClient(ScreenShake.TYPE, ScreenShake.STREAM_CODEC, (shake, context) -> context.enqueueWork(() -> {
            OnClient.shakeStrength = shake.strength();
            OnClient.shakeTicks = shake.ticks();
            OnClient.shakeAge = 0;
        }));
        // Client to server: a struggle hit goes to the vine that holds the sender.
        registrar.playToServer(VineStruggle.TYPE, VineStruggle.STREAM_CODEC, (struggle, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            for (CoreVineEntity vine : player.level().getEntitiesOfClass(CoreVineEntity.class,
                    player.getBoundingBox().inflate(STRUGGLE_REACH), vine -> vine.held() == player)) {
                vine.struggle();
            }
        }));
    }

    /** How far from the held player its vine is looked for. */
    private static final double STRUGGLE_REACH = 16.0;

    /** Sends a payload to one player. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** How the colony feels to a player: distance to the core (-1 for none), rooted, hurting. */
    public record MadnessSense(float coreDistance, boolean rooted, boolean hurting) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MadnessSense> TYPE =
                new CustomPacketPayload.Type<>(ObriRoMod.id("madness_sense"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MadnessSense> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, MadnessSense::coreDistance, ByteBufCodecs.BOOL, MadnessSense::rooted,
                ByteBufCodecs.BOOL, MadnessSense::hurting, MadnessSense::new);

        @Override
        public CustomPacketPayload.Type<MadnessSense> type() {
            return TYPE;
        }
    }

    /** The miasma fog shift the client eases toward, 0 or 1. */
    public record MiasmaShift(float target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MiasmaShift> TYPE =
                new CustomPacketPayload.Type<>(ObriRoMod.id("miasma_shift"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MiasmaShift> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, MiasmaShift::target, MiasmaShift::new);

        @Override
        public CustomPacketPayload.Type<MiasmaShift> type() {
            return TYPE;
        }
    }

    /** A locator beam to a core in a dimension, shown for some ticks. */
    public record CoreMarker(ResourceLocation dimension, BlockPos core, int ticks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CoreMarker> TYPE =
                new CustomPacketPayload.Type<>(ObriRoMod.id("core_marker"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CoreMarker> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, CoreMarker::dimension, BlockPos.STREAM_CODEC, CoreMarker::core,
                ByteBufCodecs.VAR_INT, CoreMarker::ticks, CoreMarker::new);

        @Override
        public CustomPacketPayload.Type<CoreMarker> type() {
            return TYPE;
        }
    }

    /** The loot chests a core has claimed; an empty list clears them. */
    public record ClaimedChests(BlockPos core, List<BlockPos> chests) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClaimedChests> TYPE =
                new CustomPacketPayload.Type<>(ObriRoMod.id("claimed_chests"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClaimedChests> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ClaimedChests::core, BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()),
                ClaimedChests::chests, ClaimedChests::new);

        @Override
        public CustomPacketPayload.Type<ClaimedChests> type() {
            return TYPE;
        }
    }

    /** A screen shake of some strength and length. */
    public record ScreenShake(BlockPos at, float strength, int ticks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ScreenShake> TYPE =
                new CustomPacketPayload.Type<>(ObriRoMod.id("screen_shake"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ScreenShake> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ScreenShake::at, ByteBufCodecs.FLOAT, ScreenShake::strength,
                ByteBufCodecs.VAR_INT, ScreenShake::ticks, ScreenShake::new);

        @Override
        public CustomPacketPayload.Type<ScreenShake> type() {
            return TYPE;
        }
    }

    /** Client to server: the held player struggles against the vine holding it. */
    public record VineStruggle() implements CustomPacketPayload {
        public static final VineStruggle INSTANCE = new VineStruggle();
        public static final CustomPacketPayload.Type<VineStruggle> TYPE =
                new CustomPacketPayload.Type<>(ObriRoMod.id("vine_struggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, VineStruggle> STREAM_CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public CustomPacketPayload.Type<VineStruggle> type() {
            return TYPE;
        }
    }

    /** What the client has received, written by the handlers and read by the client code. */
    public static final class OnClient {
        public static Map<BlockPos, List<BlockPos>> claimedChests = new HashMap<>();
        public static Map<BlockPos, Long> claimedAt = new HashMap<>();
        public static long clientTicks;
        @Nullable
        public static MadnessSense madness;
        public static long madnessAt;
        @Nullable
        public static BlockPos markerCore;
        public static ResourceLocation markerDimension;
        public static int markerTicksLeft;
        public static float miasmaShift;
        public static float miasmaTarget;
        public static int shakeTicks;
        public static int shakeAge;
        public static float shakeStrength;

        private OnClient() {
        }
    }
}
