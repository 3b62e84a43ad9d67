// Stands in for the host's MemoryStatus.
package net.minecraft.world.entity.ai.memory;

public class MemoryStatus {
}
