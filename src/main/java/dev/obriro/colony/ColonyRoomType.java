package dev.obriro.colony;

/** Room types, each with the player-facing name of its main object. */
public enum ColonyRoomType {
    /**
     * The label names the room's main object, not the room itself.
     */
    STORAGE("Bulb");

    private final String label;

    ColonyRoomType(String label) {
        this.label = label;
    }

    /** Player-facing name of the room's main object. */
    public String label() {
        return label;
    }
}
