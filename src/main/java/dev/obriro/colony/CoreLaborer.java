package dev.obriro.colony;

import net.minecraft.world.SimpleContainer;

/** A colony body that carries an inventory for its work. */
public interface CoreLaborer extends CoreLinked {
    /**
     * The container the body works from, the kind CoreItemPickup fills.
     */
    SimpleContainer inventory();
}
