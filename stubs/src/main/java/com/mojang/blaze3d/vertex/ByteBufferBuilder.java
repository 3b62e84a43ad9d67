// Stands in for the host's ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
}
