// Stands in for the host's StringRepresentable.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
