// Stands in for the host's LootTable.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        throw new UnsupportedOperationException("not written yet");
    }
}
