// Stands in for the host's BlockTags.
package net.minecraft.tags;

public class BlockTags {
}
