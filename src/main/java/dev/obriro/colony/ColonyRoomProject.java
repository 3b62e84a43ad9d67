/*
 * Holds the saved record of one colony room as it moves through planning, building, damage, repair
 * and relocation. The record covers the room's identity, its layout (center, bounds, entrances,
 * road connections, storage spots), its palette, its construction state and its counters. A
 * blueprint cache maps absolute block cells to placement indexes. cachedBlueprint hands it back
 * only while center, palette and blueprintVersion still match the values captured by
 * cacheBlueprint. A bitset marks which placement indexes the colony placed itself, and a set holds
 * retired road cells; relocateTo clears both. save writes the record to NBT, and load rebuilds it,
 * taking any missing or unreadable layout from a blueprint recomputed by
 * ColonyStructurePlanner.baseBlueprint.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ColonyRoomProject {
  /**
   * Looks the position up in retiredRoads by its coordinates, so a mutable position with the same
   * coordinates also matches.
   */
  public boolean roadRetired(BlockPos pos) {
    return retiredRoads.contains(pos);
  }

  /**
   * Stores an immutable copy, so a caller that later moves a mutable position cannot change a key
   * that is already hashed in the set.
   */
  public void retireRoad(BlockPos pos) {
    retiredRoads.add(pos.immutable());
  }

  /**
   * Removing a position that was never retired does nothing.
   */
  public void renewRoad(BlockPos pos) {
    retiredRoads.remove(pos);
  }

  public int blueprintVersion() {
    return blueprintVersion;
  }

  // Transient blueprint cache, valid while `center`, `palette` and `blueprintVersion` are unchanged.
  // The cells map indexes placements by their absolute world position.
  private dev.obriro.colony.RoomBlueprint blueprintCache;
  private BlockPos blueprintCenter;
  private RoomMaterialPalette blueprintPalette;
  private int blueprintCacheVersion;
  /**
   * Each value holds indexes into the cached blueprint's placements(). A cell can hold more than
   * one index when a bed head from one placement lands on a cell that another placement also uses.
   */
  private it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<int[]> blueprintCells;

  /**
   * Compares palette by identity, which is enough because palettes are enum constants parsed by
   * name. A null result means the caller must build the blueprint again and pass it to
   * cacheBlueprint.
   */
  RoomBlueprint cachedBlueprint() {
    return blueprintCache != null
        && blueprintCacheVersion == blueprintVersion
        && blueprintPalette == palette
        && center.equals(blueprintCenter)
      ? blueprintCache
      : null;
  }

  void cacheBlueprint(RoomBlueprint blueprint) {
    // The capacity is twice the placement count, which leaves room for the extra bed-head keys as
    // well as each placement's own cell.
    var cells = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<int[]>(
      blueprint.placements().size() * 2);
    for (int index = 0; index < blueprint.placements().size(); index++) {
      var placement = blueprint.placements().get(index);
      index(cells, placement.pos().asLong(), index);
      // A bed fills two cells, so the head cell is indexed as well; a lookup at either half then
      // finds the same placement index.
      BlockPos head = ColonyStructurePlanner.bedHead(placement.pos(), placement.state());
      if (head != null) {
        index(cells, head.asLong(), index);
      }
    }
    blueprintCells = cells;
    blueprintCache = blueprint;
    // Records the center, palette and version current at this call. A later relocateTo changes
    // these, so cachedBlueprint returns null until the blueprint is cached again.
    blueprintCenter = center;
    blueprintPalette = palette;
    blueprintCacheVersion = blueprintVersion;
  }

  /**
   * Appends the index to the array stored for the cell. For example, index 7 stores {7}, and a
   * later 12 on the same cell replaces it with {7, 12}.
   */
  private static void index(
    it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<int[]> cells, long cell, int index
  ) {
    int[] known = cells.get(cell);
    if (known == null) {
      cells.put(cell, new int[] { index });
    } else {
      int[] grown = java.util.Arrays.copyOf(known, known.length + 1);
      grown[known.length] = index;
      cells.put(cell, grown);
    }
  }

  /**
   * Returns either the map's own array or the shared empty constant, so callers must not write
   * into the result.
   */
  int[] cachedPlacementsAt(BlockPos pos) {
    int[] indexes = blueprintCells == null ? null : blueprintCells.get(pos.asLong());
    return indexes == null ? NO_PLACEMENTS : indexes;
  }

  private static final int[] NO_PLACEMENTS = new int[0];
  /**
   * Set by beginRepairs and cleared by markComplete and relocateTo. It is written to NBT only when
   * true.
   */
  private boolean repairing;
  /**
   * Written under "version" by save; load does not read it back.
   */
  private static final int DATA_VERSION = 1;

  private final UUID id;
  private final BlockPos corePos;
  private final ColonyRoomType type;
  private BlockPos center;
  private RoomBounds bounds;
  private Map<Direction, BlockPos> entrances;
  private Map<Direction, BlockPos> roadConnections;
  private List<BlockPos> storagePositions;
  private RoomMaterialPalette palette;
  private RoomConstructionState state;
  private int progress;
  private int damage;
  private int relocationAttempts;
  private BlockPos lastObstruction;
  /**
   * Bit i stands for placement index i of the current blueprint.
   */
  private final BitSet placedByColony;
  /**
   * create and relocateTo overwrite this with 3 or 5 through versionOf, and load uses the saved
   * value or 1 when none is saved. grown() counts 4 and above, so among the values set here only 5
   * counts as grown.
   */
  private int blueprintVersion = 2;
  private final java.util.Set<BlockPos> retiredRoads = new java.util.HashSet<>();

  private ColonyRoomProject(
    UUID id,
    BlockPos corePos,
    ColonyRoomType type,
    BlockPos center,
    RoomBounds bounds,
    Map<Direction, BlockPos> entrances,
    Map<Direction, BlockPos> roadConnections,
    List<BlockPos> storagePositions,
    RoomMaterialPalette palette,
    RoomConstructionState state,
    int progress,
    int damage,
    int relocationAttempts,
    BlockPos lastObstruction,
    BitSet placedByColony
  ) {
    // Every reference argument except lastObstruction must be non-null. Positions are stored as
    // immutable copies, copyDirections requires all four horizontal directions, negative counters
    // are clamped to zero, and the bitset is cloned so the caller's instance is not shared.
    this.id = Objects.requireNonNull(id, "id");
    this.corePos = Objects.requireNonNull(corePos, "corePos").immutable();
    this.type = Objects.requireNonNull(type, "type");
    this.center = Objects.requireNonNull(center, "center").immutable();
    this.bounds = Objects.requireNonNull(bounds, "bounds");
    this.entrances = copyDirections(entrances);
    this.roadConnections = copyDirections(roadConnections);
    this.storagePositions = copyPositions(storagePositions);
    this.palette = Objects.requireNonNull(palette, "palette");
    this.state = Objects.requireNonNull(state, "state");
    this.progress = Math.max(0, progress);
    this.damage = Math.max(0, damage);
    this.relocationAttempts = Math.max(0, relocationAttempts);
    this.lastObstruction = lastObstruction == null ? null : lastObstruction.immutable();
    this.placedByColony = (BitSet) Objects.requireNonNull(placedByColony, "placedByColony").clone();
  }

  static ColonyRoomProject create(BlockPos corePos, RoomBlueprint blueprint) {
    // A new project gets a random id, starts PLANNED with all counters at zero, and has an empty
    // placement bitset.
    ColonyRoomProject created = new ColonyRoomProject(UUID.randomUUID(), corePos, blueprint.type(),
      blueprint.center(), blueprint.bounds(), blueprint.entrances(), blueprint.roadConnections(),
      blueprint.storagePositions(), blueprint.palette(), RoomConstructionState.PLANNED, 0, 0, 0,
      null, new BitSet());
    created.blueprintVersion = versionOf(blueprint);
    return created;
  }

  private static int versionOf(RoomBlueprint blueprint) {
    // Maps grown blueprints to 5 and all others to 3; grown() relies on this split.
    return blueprint.grown()
    ? 5
    : 3;
  }

  /**
   * Whether this room was planned from a grown blueprint.
   */
  public boolean grown() {
    return blueprintVersion >= 4;
  }

  public UUID id() {
    return id;
  }

  public BlockPos corePos() {
    return corePos;
  }

  public ColonyRoomType type() {
    return type;
  }

  public BlockPos center() {
    return center;
  }

  public RoomBounds bounds() {
    return bounds;
  }

  public Map<Direction, BlockPos> entrances() {
    return entrances;
  }

  public Map<Direction, BlockPos> roadConnections() {
    return roadConnections;
  }

  public List<BlockPos> storagePositions() {
    return storagePositions;
  }

  public RoomMaterialPalette palette() {
    return palette;
  }

  public RoomConstructionState state() {
    return state;
  }

  public int progress() {
    return progress;
  }

  public int damage() {
    return damage;
  }

  public int relocationAttempts() {
    return relocationAttempts;
  }

  public BlockPos lastObstruction() {
    return lastObstruction;
  }

  public boolean wasPlacedByColony(int placementIndex) {
    // A negative index answers false, where BitSet.get would throw.
    return placementIndex >= 0 && placedByColony.get(placementIndex);
  }

  /**
   * Turn the room back into a construction order that is being repaired. Progress and damage are reset.
   */
  public void beginRepairs() {
    // The placement bitset, retired roads and layout are kept. Only the build counters and the
    // obstruction are reset.
    progress = 0;
    damage = 0;
    lastObstruction = null;
    state = RoomConstructionState.BUILDING;
    repairing = true;
  }

  public boolean repairing() {
    return repairing;
  }

  void setProgress(int progress) {
    this.progress = Math.max(0, progress);
  }

  void markPlacedByColony(int placementIndex) {
    // Rejects negative indexes. Any non-negative index grows the bitset as needed.
    if (placementIndex < 0) {
      throw new IllegalArgumentException("placementIndex must not be negative");
    }
    placedByColony.set(placementIndex);
  }

  void markBuilding() {
    state = RoomConstructionState.BUILDING;
    // Unlike the waiting states, resuming the build forgets the last obstruction.
    lastObstruction = null;
  }

  void markWaitingForResources() {
    state = RoomConstructionState.WAITING_FOR_RESOURCES;
  }

  void markWaitingForChunk() {
    state = RoomConstructionState.WAITING_FOR_CHUNK;
  }

  void markRelocating(BlockPos obstruction) {
    state = RoomConstructionState.RELOCATING;
    // A null obstruction is allowed and clears the stored one.
    lastObstruction = obstruction == null ? null : obstruction.immutable();
  }

  void markBlocked(BlockPos obstruction) {
    state = RoomConstructionState.BLOCKED;
    lastObstruction = obstruction == null ? null : obstruction.immutable();
  }

  void markComplete(int placementCount) {
    repairing = false;
    // Completing the room sets progress to the full placement count, clamped at zero.
    progress = Math.max(0, placementCount);
    damage = 0;
    lastObstruction = null;
    state = RoomConstructionState.COMPLETE;
  }

  void updateDamage(int damagedBlocks) {
    damage = Math.max(0, damagedBlocks);
    // The state changes only between COMPLETE and DAMAGED. For example, COMPLETE with 3 damaged
    // blocks becomes DAMAGED, and a later count of 0 returns it to COMPLETE. In any other state
    // only the count is stored.
    if (state == RoomConstructionState.COMPLETE || state == RoomConstructionState.DAMAGED) {
      state = damage == 0 ? RoomConstructionState.COMPLETE : RoomConstructionState.DAMAGED;
    }
  }

  /**
   * The id, core position and type survive a relocation. Placement-indexed data (bitset, retired
   * roads, counters, cache key version) is reset because the old indexes no longer describe the
   * new layout.
   */
  void relocateTo(RoomBlueprint blueprint) {
    if (blueprint.type() != type) {
      throw new IllegalArgumentException("Cannot relocate a room to a different functional type");
    }
    center = blueprint.center();
    bounds = blueprint.bounds();
    entrances = copyDirections(blueprint.entrances());
    roadConnections = copyDirections(blueprint.roadConnections());
    storagePositions = copyPositions(blueprint.storagePositions());
    palette = blueprint.palette();
    progress = 0;
    damage = 0;
    // A successful move counts as an attempt, just like a failure in noteRelocationFailure.
    relocationAttempts = incrementWithoutOverflow(relocationAttempts);
    lastObstruction = null;
    placedByColony.clear();
    retiredRoads.clear();
    blueprintVersion = versionOf(blueprint);
    repairing = false;
    state = RoomConstructionState.PLANNED;
  }

  void noteRelocationFailure(BlockPos obstruction) {
    // Counts the failed attempt and leaves the room BLOCKED at the obstruction.
    relocationAttempts = incrementWithoutOverflow(relocationAttempts);
    markBlocked(obstruction);
  }

  /**
   * lastObstruction and repairing are written only when set; load reads their absence as null and
   * false.
   */
  public CompoundTag save() {
    CompoundTag tag = new CompoundTag();
    tag.putInt("version", DATA_VERSION);
    tag.putInt("blueprintVersion", blueprintVersion);
    tag.putLongArray("retiredRoads",
      retiredRoads.stream().mapToLong(BlockPos::asLong).toArray());
    tag.putUUID("id", id);
    tag.putLong("core", corePos.asLong());
    tag.putString("type", type.name());
    tag.putLong("center", center.asLong());
    tag.put("bounds", bounds.save());
    tag.put("entrances", saveDirections(entrances));
    tag.put("roadConnections", saveDirections(roadConnections));
    long[] storage = new long[storagePositions.size()];
    for (int index = 0; index < storagePositions.size(); index++) {
      storage[index] = storagePositions.get(index).asLong();
    }
    tag.putLongArray("storage", storage);
    tag.putString("palette", palette.name());
    tag.putString("state", state.name());
    tag.putInt("progress", progress);
    tag.putInt("damage", damage);
    tag.putInt("relocationAttempts", relocationAttempts);
    tag.putLongArray("placedByColony", placedByColony.toLongArray());
    if (lastObstruction != null) {
      tag.putLong("lastObstruction", lastObstruction.asLong());
    }
    if (repairing) {
      tag.putBoolean("repairing", true);
    }
    return tag;
  }

  public static ColonyRoomProject load(CompoundTag tag) {
    // A missing id gets a fresh random one. Unknown or missing enum names fall back to STORAGE,
    // CORE and PLANNED.
    UUID id = tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID();
    BlockPos core = BlockPos.of(tag.getLong("core"));
    ColonyRoomType type = parseEnum(ColonyRoomType.class, tag.getString("type"),
      ColonyRoomType.STORAGE);
    RoomMaterialPalette palette = parseEnum(RoomMaterialPalette.class, tag.getString("palette"),
      RoomMaterialPalette.CORE);
    BlockPos center = BlockPos.of(tag.getLong("center"));
    int blueprintVersion =
      tag.contains("blueprintVersion") ? tag.getInt("blueprintVersion") : 1;
    // The fallback blueprint is built first so that any missing or invalid piece of the layout
    // below can be taken from it.
    RoomBlueprint fallback = ColonyStructurePlanner.baseBlueprint(type, center, palette,
      blueprintVersion, core);
    RoomBounds bounds = fallback.bounds();
    if (tag.contains("bounds", Tag.TAG_COMPOUND)) {
      try {
        bounds = RoomBounds.load(tag.getCompound("bounds"));
      } catch (IllegalArgumentException ignored) {
        // Keep the bounds of the fallback blueprint.
      }
    }
    Map<Direction, BlockPos> entrances = loadDirections(tag, "entrances", fallback.entrances());
    Map<Direction, BlockPos> roadConnections = loadDirections(tag, "roadConnections",
      fallback.roadConnections());
    List<BlockPos> storagePositions = new ArrayList<>();
    for (long packed : tag.getLongArray("storage")) {
      storagePositions.add(BlockPos.of(packed));
    }
    // Only STORAGE rooms get fallback storage spots; other types keep an empty list.
    if (storagePositions.isEmpty() && type == ColonyRoomType.STORAGE) {
      storagePositions = fallback.storagePositions();
    }
    RoomConstructionState state = parseEnum(RoomConstructionState.class, tag.getString("state"),
      RoomConstructionState.PLANNED);
    BlockPos obstruction = tag.contains("lastObstruction", Tag.TAG_LONG)
    ? BlockPos.of(tag.getLong("lastObstruction"))
    : null;

    // Missing integer keys read as 0, and the constructor clamps any negative counters.
    ColonyRoomProject loaded = new ColonyRoomProject(id, core, type, center, bounds, entrances,
      roadConnections, storagePositions, palette, state, tag.getInt("progress"),
      tag.getInt("damage"), tag.getInt("relocationAttempts"), obstruction,
      BitSet.valueOf(tag.getLongArray("placedByColony")));
    // The blueprint version and repair flag are not constructor parameters, so they are set after
    // construction.
    loaded.blueprintVersion = blueprintVersion;
    loaded.repairing = tag.getBoolean("repairing");
    for (long pos : tag.getLongArray("retiredRoads")) {
      loaded.retiredRoads.add(BlockPos.of(pos));
    }
    return loaded;
  }

  private static ListTag saveDirections(Map<Direction, BlockPos> positions) {
    ListTag list = new ListTag();
    // Expects a position for every horizontal direction. The constructor and relocateTo build
    // these maps through copyDirections, which requires all four.
    for (Direction direction : Direction.Plane.HORIZONTAL) {
      CompoundTag entry = new CompoundTag();
      entry.putString("direction", direction.name());
      entry.putLong("pos", positions.get(direction).asLong());
      list.add(entry);
    }
    return list;
  }

  private static Map<Direction, BlockPos> loadDirections(
    CompoundTag parent, String key, Map<Direction, BlockPos> fallback) {
    EnumMap<Direction, BlockPos> result = new EnumMap<>(Direction.class);
    ListTag list = parent.getList(key, Tag.TAG_COMPOUND);
    for (Tag raw : list) {
      // The list was read with the compound element type, so each element can be cast to
      // CompoundTag.
      CompoundTag entry = (CompoundTag) raw;
      try {
        Direction direction = Direction.valueOf(entry.getString("direction"));
        if (direction.getAxis().isHorizontal()) {
          result.put(direction, BlockPos.of(entry.getLong("pos")));
        }
      } catch (IllegalArgumentException ignored) {
        // Skip entries with an unknown direction; the fallback fills the gap below.
      }
    }
    for (Direction direction : Direction.Plane.HORIZONTAL) {
      result.putIfAbsent(direction, fallback.get(direction));
    }
    return Map.copyOf(result);
  }

  private static Map<Direction, BlockPos> copyDirections(Map<Direction, BlockPos> source) {
    // Returns an unmodifiable map of immutable positions and throws if any horizontal direction
    // lacks a position.
    EnumMap<Direction, BlockPos> copy = new EnumMap<>(Direction.class);
    for (Direction direction : Direction.Plane.HORIZONTAL) {
      BlockPos pos = Objects.requireNonNull(source.get(direction), "Missing " + direction + " position");
      copy.put(direction, pos.immutable());
    }
    return Map.copyOf(copy);
  }

  /**
   * Returns an unmodifiable list of immutable positions, so the list the getter exposes cannot be
   * changed.
   */
  private static List<BlockPos> copyPositions(List<BlockPos> source) {
    List<BlockPos> copy = new ArrayList<>(source.size());
    for (BlockPos pos : source) {
      copy.add(pos.immutable());
    }
    return List.copyOf(copy);
  }

  /**
   * Enum.valueOf throws IllegalArgumentException for any name that is not a constant, such as a
   * missing key, and that case yields the fallback.
   */
  private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback) {
    try {
      return Enum.valueOf(type, value);
    } catch (IllegalArgumentException ignored) {
      return fallback;
    }
  }

  private static int incrementWithoutOverflow(int value) {
    // A saturating increment, so the counter stops at Integer.MAX_VALUE instead of wrapping to a
    // negative value.
    return value == Integer.MAX_VALUE ? Integer.MAX_VALUE : value + 1;
  }
}
