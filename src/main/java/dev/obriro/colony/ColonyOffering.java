package dev.obriro.colony;

import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Units holding food offerings up to the core, on the server and as the client sees them. */
public final class ColonyOffering {
    private ColonyOffering() {}

    /** Server: whether the unit should stand still holding its offering up. */
    public static boolean holdUp(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Server: whether the unit holds an offering. */
    public static boolean holding(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Client: whether the worker is seen holding an offering up. */
    public static boolean holdingUp(CoreWorkerEntity worker) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Client: the unit with this network id was seen holding an offering at this game time. */
    public static void seenHolding(int entityId, long gameTime) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where the unit's hands are, to the frame. */
    public static Vec3 hands(Entity unit, float partialTick) {
        throw new UnsupportedOperationException("not written yet");
    }
}
