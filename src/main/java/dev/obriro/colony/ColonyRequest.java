/*
 * Keeps a request for an item as an immutable record, checks its fields when it is built, and
 * writes it to and reads it back from NBT; save stores the requester only when there is one, and
 * load restores it only when that key is present.
 */
package dev.obriro.colony;

import dev.obriro.colony.job.ColonyActor;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** A saved request for a number of an item, with a priority, a reason and an optional
 *  requester. */
public record ColonyRequest(
        ResourceLocation itemId,
        int targetCount,
        Priority priority,
        String reason,
        ColonyActor requester) {
    /**
     * Leaves the requester null, so save writes no "requester" key for this request.
     */
    public ColonyRequest(ResourceLocation itemId, int targetCount, Priority priority, String reason) {
        this(itemId, targetCount, priority, reason, null);
    }
    public ColonyRequest {
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(priority, "priority");
        Objects.requireNonNull(reason, "reason");
        // Rejects a zero or negative count; load clamps a saved target to at least 1, so a stored
        // 0 still loads as 1.
        if (targetCount < 1) throw new IllegalArgumentException("targetCount must be positive");
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("item", itemId.toString());
        tag.putInt("target", targetCount);
        tag.putString("priority", priority.name());
        tag.putString("reason", reason);
        if (requester != null) tag.put("requester", requester.save());
        return tag;
    }

    public static ColonyRequest load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("item"));
        // An unparsable item id throws rather than loading a request without an item.
        if (id == null) throw new IllegalArgumentException("Invalid wanted item id: " + tag.getString("item"));
        Priority priority;
        try {
            priority = Priority.valueOf(tag.getString("priority"));
        } catch (IllegalArgumentException ignored) {
            // A missing or unknown priority name falls back to DEVELOPMENT instead of failing the
            // load.
            priority = Priority.DEVELOPMENT;
        }
        return new ColonyRequest(id, Math.max(1, tag.getInt("target")),
                priority, tag.getString("reason"),
                tag.contains("requester") ? ColonyActor.load(tag.getCompound("requester")) : null);
    }

    public enum Priority { CRITICAL, DEVELOPMENT, CONVENIENCE }
}
