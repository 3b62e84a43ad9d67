// Stands in for the game's Mth (math helpers).
package net.minecraft.util;

public final class Mth {
  private Mth() {}
}
