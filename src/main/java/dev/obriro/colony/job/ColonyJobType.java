/*
 * Enumerates the kinds of work a colony job can describe.
 */
package dev.obriro.colony.job;

public enum ColonyJobType {
    ITEM,
    BUILD,
    MINE,
    HAUL,
    CRAFT,
    SMELT
}
