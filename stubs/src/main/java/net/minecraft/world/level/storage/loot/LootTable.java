// Stands in for the host's LootTable.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
