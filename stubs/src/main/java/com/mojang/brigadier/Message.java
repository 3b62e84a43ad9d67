// Stands in for the host's Message.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
