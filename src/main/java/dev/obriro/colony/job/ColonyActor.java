/*
 * Identifies a colony participant by UUID and kind, and saves it to and loads it from an NBT
 * compound under "id" and "type". Loading rejects a tag with no UUID but maps an unrecognised type
 * name to UNKNOWN.
 */
package dev.obriro.colony.job;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record ColonyActor(UUID id, Type type) {
    public ColonyActor {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        // Stored by enum constant name, so renaming a constant turns saved actors of that kind
        // into UNKNOWN on the next load.
        tag.putString("type", type.name());
        return tag;
    }

    public static ColonyActor load(CompoundTag tag) {
        if (!tag.hasUUID("id")) {
            throw new IllegalArgumentException("Colony actor is missing its UUID");
        }
        Type type;
        try {
            type = Type.valueOf(tag.getString("type"));
        } catch (IllegalArgumentException ignored) {
            // Unknown or missing actor types fall back instead of breaking the load
            type = Type.UNKNOWN;
        }
        return new ColonyActor(tag.getUUID("id"), type);
    }

    public enum Type {
        CORE,
        BRUTE,
        BARGE,
        WORKER,
        TURRET,
        PLAYER,
        SYSTEM,
        UNKNOWN
    }
}
