// Stands in for the host's RenderSystem.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
