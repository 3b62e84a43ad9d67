// Stands in for the host's DimensionDataStorage.
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
