// Stands in for the host's Codec.
package com.mojang.serialization;

public class Codec<T> {
}
