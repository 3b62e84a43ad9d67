// Stands in for the host's SynchedEntityData.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
