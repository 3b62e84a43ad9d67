package dev.obriro.colony;

import net.minecraft.network.chat.Component;

/** The colony's life phases, numbered 1 to 8; saved by name. */
public enum ColonyPhase {
    DEVELOPMENT(1, "Rooting"),
    INCUBATION(2, "Budding"),
    AWAKENING(3, "Awakening"),
    REVELATION(4, "Revelation"),
    HATCHING(5, "Hatching"),
    SPREADING(6, "Spreading"),
    SEEDING(7, "Seeding"),
    GUARDIANS(8, "Guardians");

    private final int number;
    private final String title;

    ColonyPhase(int number, String title) {
        this.number = number;
        this.title = title;
    }

    /** The 1-based phase number. */
    public int number() {
        return number;
    }

    /** From Revelation on the colony is revealed. */
    public boolean revealed() {
        return number >= REVELATION.number;
    }

    /** Player-facing phase name. */
    public Component component() {
        return Component.literal(title);
    }

    /** The phase with this number, 1 to 8. */
    public static ColonyPhase byNumber(int number) {
        for (ColonyPhase phase : values()) {
            if (phase.number == number) {
                return phase;
            }
        }
        throw new IllegalArgumentException("No colony phase " + number);
    }
}
