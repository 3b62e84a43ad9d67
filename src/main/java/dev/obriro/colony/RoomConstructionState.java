/*
 * Names the build states a colony room can report.
 */
package dev.obriro.colony;

public enum RoomConstructionState {
    PLANNED,
    BUILDING,
    WAITING_FOR_RESOURCES,
    WAITING_FOR_CHUNK,
    RELOCATING,
    BLOCKED,
    COMPLETE,
    DAMAGED
}
