// Stands in for the host's MemoryModuleType.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    /**
     * Gives the bare name, where the game gives its namespaced registry key.
     */
    @Override
    public String toString() {
        return name;
    }
}
