package dev.obriro.client;

import dev.obriro.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Splits the phase-sting sound event: instead of one weighted pick, every entry of the event is
 * played in turn, {@link #STEP_TICKS} client ticks apart, at the original sound's position.
 *
 * <p>{@link ModSounds#PHASE_STING} may be null; every sound then passes untouched.
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class PhaseStingClient {
    /** Client ticks between consecutive parts. */
    static final int STEP_TICKS = 6;

    /**
     * Pending parts in the order they were queued; clock counts only unpaused ticks while a level
     * is loaded.
     */
    private static final List<Due> DUE = new ArrayList<>();
    private static long clock;

    private PhaseStingClient() {
    }

    @SubscribeEvent
    public static void onPlay(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // Parts carry the same sound id, so without this check each queued part would be split
        // again. It also keeps DUE untouched while onTick is iterating and plays a part.
        if (sound == null || sound instanceof Part || ModSounds.PHASE_STING == null) {
            return;
        }
        ResourceLocation id = ModSounds.PHASE_STING.getLocation();
        if (!id.equals(sound.getLocation())) {
            return;
        }
        WeighedSoundEvents parts = Minecraft.getInstance().getSoundManager().getSoundEvent(id);
        // With fewer than two entries the sound plays normally.
        if (parts == null || parts.list.size() < 2) {
            return;
        }
        // A null sound cancels the original single pick.
        event.setSound(null);

        RandomSource random = SoundInstance.createUnseededRandom();
        for (int index = 0; index < parts.list.size(); index++) {
            @SuppressWarnings("unchecked")
            Weighted<Sound> part = (Weighted<Sound>) parts.list.get(index);
            // With three entries at clock 100, parts are due at 100, 106 and 112. Because clock is
            // incremented before the check, they play on ticks 101, 107 and 113.
            DUE.add(new Due(clock + (long) index * STEP_TICKS,
                    new Part(id, part.getSound(random), sound.getSource(),
                            sound.getX(), sound.getY(), sound.getZ(), random)));
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world drops any pending parts.
        if (mc.level == null) {
            DUE.clear();
            return;
        }
        // While paused, clock and all pending parts hold still.
        if (mc.isPaused()) {
            return;
        }
        clock++;
        Iterator<Due> it = DUE.iterator();
        while (it.hasNext()) {
            Due due = it.next();
            if (due.tick() >= clock) {
                continue;
            }
            it.remove();
            mc.getSoundManager().play(due.part());
        }
    }

    /** A queued part: when, and what. */
    private record Due(long tick, Part part) {
    }

    /**
     * One part of the sound event, pinned to its entry so resolving does not roll a new pick.
     */
    static final class Part extends AbstractSoundInstance {
        private final Sound fixed;

        Part(ResourceLocation id, Sound fixed, SoundSource source, double x, double y, double z, RandomSource random) {
            super(id, source, random);
            this.fixed = fixed;
            this.x = x;
            this.y = y;
            this.z = z;
            // Fixed volume with linear falloff, at a world position.
            this.volume = 12.5F;
            this.pitch = 1.0F;
            this.attenuation = Attenuation.LINEAR;
            this.relative = false;
        }

        @Override
        public float getVolume() {
            return this.volume;
        }

        @Override
        public WeighedSoundEvents resolve(SoundManager manager) {
            WeighedSoundEvents events = manager.getSoundEvent(getLocation());
            // Pins the entry chosen at queue time instead of letting resolve roll a new weighted
            // pick.
            this.sound = this.fixed;
            return events;
        }
    }
}
