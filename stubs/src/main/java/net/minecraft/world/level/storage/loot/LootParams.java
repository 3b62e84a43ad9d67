// Stands in for the host's LootParams.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

// The level and named values a loot roll reads.
public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    /**
     * Unlike the game's LootParams, this keeps no luck and no dynamic drops, only the level and
     * the parameter map.
     */
    public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.params = params;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParam<T> param, @Nullable T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        public LootParams create(LootContextParamSet set) {
            for (LootContextParam<?> required : set.required()) {
                if (!params.containsKey(required)) throw new IllegalArgumentException("Missing required parameter " + required);
            }
            for (LootContextParam<?> given : params.keySet()) {
                if (!set.allowed().contains(given)) throw new IllegalArgumentException("Parameter not allowed here: " + given);
            }
            return new LootParams(level, Map.copyOf(params));
        }
    }
}
