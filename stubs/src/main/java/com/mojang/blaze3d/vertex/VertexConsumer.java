// Stands in for the host's VertexConsumer.
package com.mojang.blaze3d.vertex;

public class VertexConsumer {
}
