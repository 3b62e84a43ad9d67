// Stands in for the host's AbstractVillager.
package net.minecraft.world.entity.npc;

public class AbstractVillager {
}
