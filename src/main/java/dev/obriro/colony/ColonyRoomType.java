package dev.obriro.colony;

/** Room types, each with the player-facing name of its main object. */
public enum ColonyRoomType {
    /**
     * The label names the room's main object, not the room itself.
     */
    STORAGE("Bulb"),
    BEDROOM("Bed"),
    TREE_FARM("Tree"),
    FARM("Field");

    private final String label;

    ColonyRoomType(String label) {
        this.label = label;
    }

    /** Player-facing name of the room's main object. */
    public String label() {
        return label;
    }

    /** Plot rooms are tended: saplings or crops grow in them. */
    public boolean plot() {
        return this == TREE_FARM || this == FARM;
    }
}
