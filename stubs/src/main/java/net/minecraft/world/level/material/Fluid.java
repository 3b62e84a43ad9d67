// Stands in for the host's Fluid.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

// A fluid kind; a source has amount 8, a flowing fluid less. It keeps the tags it belongs to.
public class Fluid {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);

    private final String name;
    private final boolean empty;
    private final Set<TagKey<Fluid>> tags;
    protected final StateDefinition<Fluid, FluidState> stateDefinition;

    @SafeVarargs
    protected Fluid(String name, boolean empty, TagKey<Fluid>... tags) {
        this.name = name;
        this.empty = empty;
        this.tags = Set.of(tags);
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        // Source and flowing share this one fluid, told apart by LEVEL 8; the game uses separate
        // fluids, with LEVEL only on the flowing one.
        if (!empty) builder.add(LEVEL);
        this.stateDefinition = builder.create(FluidState::new);
    }

    public FluidState defaultFluidState() {
        return empty ? stateDefinition.any() : stateDefinition.any().setValue(LEVEL, 8);
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "Fluid{minecraft:" + name + "}";
    }
}
