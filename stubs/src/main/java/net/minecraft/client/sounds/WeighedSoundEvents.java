// Stands in for the host's WeighedSoundEvents.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

/** A sound event's entries; a play picks one by weight. */
public class WeighedSoundEvents implements Weighted<Sound> {
    public final List<Weighted<Sound>> list = new ArrayList<>();

    public void addSound(Weighted<Sound> entry) {
        list.add(entry);
    }

    @Override
    public int getWeight() {
        int total = 0;
        for (Weighted<Sound> entry : list) total += entry.getWeight();
        return total;
    }

    @Override
    public Sound getSound(RandomSource random) {
        int total = getWeight();
        // Gives null here where the game gives its shared empty sound.
        if (list.isEmpty() || total == 0) return null;
        int pick = random.nextInt(total);
        for (Weighted<Sound> entry : list) {
            pick -= entry.getWeight();
            if (pick < 0) return entry.getSound(random);
        }
        throw new IllegalStateException("weights changed while picking");
    }
}
