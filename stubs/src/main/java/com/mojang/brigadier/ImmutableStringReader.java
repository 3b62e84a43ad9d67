// Stands in for the host's ImmutableStringReader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    int getRemainingLength();

    String getRemaining();

    String getRead();

    boolean canRead();

    boolean canRead(int length);

    char peek();
}
