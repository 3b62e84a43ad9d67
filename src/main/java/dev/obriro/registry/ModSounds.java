package dev.obriro.registry;

import dev.obriro.ObriRoMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

/** Sound events. The fields stay null until the sound registry event runs. */
public final class ModSounds {

    public static SoundEvent HEARTBEAT;
    /** May be null; every sound then passes untouched on the client. */
    @Nullable
    public static SoundEvent PHASE_STING;
    public static SoundEvent CORE_CRACK;
    public static SoundEvent MESSAGE_CAPSULE_FALLING;

    private ModSounds() {
    }

    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            HEARTBEAT = sound(helper, "heartbeat");
            PHASE_STING = sound(helper, "phase_sting");
            CORE_CRACK = sound(helper, "core_crack");
            MESSAGE_CAPSULE_FALLING = sound(helper, "message_capsule_falling");
        });
    }

    /** A variable-range sound event under its own id. */
    private static SoundEvent sound(RegisterEvent.RegisterHelper<SoundEvent> helper, String name) {
        SoundEvent sound = SoundEvent.createVariableRangeEvent(ObriRoMod.id(name));
        helper.register(ObriRoMod.id(name), sound);
        return sound;
    }
}
