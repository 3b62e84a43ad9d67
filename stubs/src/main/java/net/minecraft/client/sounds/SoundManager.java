// Stands in for the host's SoundManager.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Knows the sound events by name; a play is posted as {@link PlaySoundEvent}, then recorded and printed. */
public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> events = new HashMap<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public void register(ResourceLocation location, WeighedSoundEvents sounds) {
        events.put(location, sounds);
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return events.get(location);
    }

    /**
     * Records and prints the play instead of sounding it, while the game's manager hands it to its
     * sound engine, which fires the event.
     */
    public void play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        NeoForge.EVENT_BUS.post(event);
        SoundInstance chosen = event.getSound();
        if (chosen == null) return;
        chosen.resolve(this);
        played.add(chosen);
        System.out.println("[sound] " + chosen.getLocation() + " " + chosen.getSource() + " at "
                + chosen.getX() + ", " + chosen.getY() + ", " + chosen.getZ() + " volume " + chosen.getVolume()
                + (chosen.getSound() == null ? "" : " (" + chosen.getSound().getLocation() + ")"));
    }

    public List<SoundInstance> played() {
        return played;
    }
}
