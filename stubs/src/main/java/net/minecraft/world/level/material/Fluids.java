// Stands in for the host's Fluids.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

/**
 * Unlike the game, no flowing water or lava.
 */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", true);
    public static final Fluid WATER = new Fluid("water", false, FluidTags.WATER);
    public static final Fluid LAVA = new Fluid("lava", false, FluidTags.LAVA);

    private Fluids() {
    }
}
