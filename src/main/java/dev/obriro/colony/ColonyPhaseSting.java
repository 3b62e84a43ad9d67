package dev.obriro.colony;

import dev.obriro.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Plays the Core Tree's phase sting from the centre of the core block, sent as a
 * direct sound packet to every player within RANGE blocks so it carries further
 * than a normally played sound.
 */
public final class ColonyPhaseSting {

    /** Block radius within which a player is sent the sting. */
    public static final int RANGE = 200;
    /** Volume passed in the sound packet. */
    public static final float VOLUME = 12.5F;

    private ColonyPhaseSting() {
    }

    /**
     * Plays the sting from `core` to every player within RANGE of it. Players
     * without a connection are skipped. Returns the number of players it was sent to.
     */
    public static int sting(ServerLevel level, BlockPos core) {
        Holder<SoundEvent> sound = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(ModSounds.PHASE_STING);
        // The sound plays from the block's centre: a core at 10, 64, -3 plays from 10.5, 64.5,
        // -2.5.
        double x = core.getX() + 0.5D;
        double y = core.getY() + 0.5D;
        double z = core.getZ() + 0.5D;
        int sent = 0;
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, so no square root is taken. RANGE is widened to
            // double before squaring, giving 40000, and a player exactly RANGE blocks away still
            // hears it.
            if (player.connection == null || player.distanceToSqr(x, y, z) > (double) RANGE * RANGE) {
                continue;
            }
            // A new seed is drawn for every player, so each packet carries its own seed.
            player.connection.send(new ClientboundSoundPacket(
                    sound, SoundSource.BLOCKS, x, y, z, VOLUME, 1.0F, level.random.nextLong()));
            sent++;
        }
        return sent;
    }
}
