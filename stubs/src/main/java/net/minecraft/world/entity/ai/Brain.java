// Stands in for the host's Brain.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

// Holds the memories a mob registered; a mob that registers none keeps none.
public class Brain<E extends LivingEntity> {
    /**
     * Values carry no expiry time here, unlike the game's Brain, whose memories can time out.
     */
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public Brain() {
    }

    public void registerMemory(MemoryModuleType<?> type) {
        memories.putIfAbsent(type, Optional.empty());
    }

    @SuppressWarnings("unchecked")
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (memories.containsKey(type)) memories.put(type, Optional.ofNullable(value));
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        setMemory(type, null);
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = memories.get(type);
        if (value == null) return false;
        return status == MemoryStatus.REGISTERED
                || status == MemoryStatus.VALUE_PRESENT && value.isPresent()
                || status == MemoryStatus.VALUE_ABSENT && value.isEmpty();
    }
}
