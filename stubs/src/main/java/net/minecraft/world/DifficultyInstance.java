// Stands in for the host's DifficultyInstance.
package net.minecraft.world;

/** The local difficulty handed to a mob when it is spawned; the stand-in's world has one plain level. */
public class DifficultyInstance {
    public DifficultyInstance() {
    }
}
