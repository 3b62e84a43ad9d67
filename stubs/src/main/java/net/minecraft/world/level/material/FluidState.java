// Stands in for the host's FluidState.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() {
        return owner;
    }

    public boolean isEmpty() {
        return owner.isEmpty();
    }

    public int getAmount() {
        return isEmpty() ? 0 : getValue(Fluid.LEVEL);
    }

    public boolean isSource() {
        // Level 8 means source here; in the game a flowing fluid at 8 is not.
        return !isEmpty() && getAmount() == 8;
    }

    public boolean is(Fluid fluid) {
        return owner == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return owner.is(tag);
    }
}
