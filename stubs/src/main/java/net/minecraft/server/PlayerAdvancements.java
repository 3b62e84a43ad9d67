// Stands in for the host's PlayerAdvancements.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

// One player's progress on each advancement; completing one is announced in one printed line.
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.criteria()));
    }

    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress current = getOrStartProgress(holder);
        boolean wasDone = current.isDone();
        boolean granted = current.grantProgress(criterion);
        if (granted && !wasDone && current.isDone()) {
            // Only prints a line here; the game also grants the advancement's rewards and may
            // announce it in chat.
            System.out.println("[advancement] " + player.getGameProfile().getName() + " has made the advancement " + holder.id());
        }
        return granted;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }

    // The met criteria by advancement id, for saving with the player.
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<AdvancementHolder, AdvancementProgress> entry : progress.entrySet()) {
            ListTag done = new ListTag();
            for (String criterion : entry.getValue().getCompletedCriteria()) {
                done.add(StringTag.valueOf(criterion));
            }
            if (!done.isEmpty()) {
                tag.put(entry.getKey().id().toString(), done);
            }
        }
        return tag;
    }

    public void load(CompoundTag tag, ServerAdvancementManager manager) {
        progress.clear();
        for (String key : tag.getAllKeys()) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(key);
            AdvancementHolder holder = id == null ? null : manager.get(id);
            if (holder == null) {
                continue;
            }
            ListTag done = tag.getList(key, Tag.TAG_STRING);
            for (int i = 0; i < done.size(); i++) {
                getOrStartProgress(holder).grantProgress(done.getString(i));
            }
        }
    }
}
