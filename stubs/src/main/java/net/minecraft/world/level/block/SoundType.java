// Stands in for the host's SoundType.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType STONE = of("stone");
    /**
     * Pitch is 1.0 here, while the game's metal sound type plays at pitch 1.5.
     */
    public static final SoundType METAL = of("metal");
    public static final SoundType WOOL = of("wool");
    public static final SoundType SAND = of("sand");
    public static final SoundType SNOW = of("snow");
    /**
     * Every event here is block.crop.<action>, while the game's crop type reuses the grass step,
     * hit and fall sounds and places with item.crop.plant.
     */
    public static final SoundType CROP = of("crop");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType AMETHYST = of("amethyst_block");
    public static final SoundType AMETHYST_CLUSTER = of("amethyst_cluster");
    public static final SoundType DRIPSTONE_BLOCK = of("dripstone_block");
    public static final SoundType POINTED_DRIPSTONE = of("pointed_dripstone");
    public static final SoundType DEEPSLATE = of("deepslate");
    public static final SoundType POLISHED_DEEPSLATE = of("polished_deepslate");
    public static final SoundType NETHERRACK = of("netherrack");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");
    public static final SoundType ROOTED_DIRT = of("rooted_dirt");
    public static final SoundType MOSS = of("moss");
    public static final SoundType AZALEA = of("azalea");
    public static final SoundType BIG_DRIPLEAF = of("big_dripleaf");
    public static final SoundType SMALL_DRIPLEAF = of("small_dripleaf");
    public static final SoundType SPORE_BLOSSOM = of("spore_blossom");
    public static final SoundType SCULK = of("sculk");
    public static final SoundType SCULK_VEIN = of("sculk_vein");
    public static final SoundType MUD = of("mud");
    public static final SoundType FROGLIGHT = of("froglight");
    public static final SoundType CHERRY_LEAVES = of("cherry_leaves");
    public static final SoundType SUSPICIOUS_SAND = of("suspicious_sand");
    public static final SoundType SUSPICIOUS_GRAVEL = of("suspicious_gravel");
    public static final SoundType VINE = of("vine");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound,
                     SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    // The five block sounds of a material: block.<name>.break, .step, .place, .hit, .fall.
    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, sound(name, "break"), sound(name, "step"), sound(name, "place"),
                sound(name, "hit"), sound(name, "fall"));
    }

    private static SoundEvent sound(String name, String action) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + action));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
