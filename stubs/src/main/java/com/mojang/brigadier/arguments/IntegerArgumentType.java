// Stands in for the host's IntegerArgumentType.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
