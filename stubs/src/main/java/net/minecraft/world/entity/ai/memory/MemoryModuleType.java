// Stands in for the host's MemoryModuleType.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
