// Stands in for the host's Level.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentHolder;

// A dimension: block states by chunk, block entities, entities, time and a random source.
// Sounds, particles and level events are recorded as text lines, not played.
public abstract class Level extends AttachmentHolder implements LevelAccessor {
    private static final ResourceKey<net.minecraft.core.Registry<Level>> DIMENSION_REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_nether"));
    private static final int RECORD_LIMIT = 1000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final int minBuildHeight;
    private final int height;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<String> recorded = new ArrayList<>();
    @Nullable
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, RegistryAccess registryAccess, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    // A client-side overworld view with no registries, for a client level that does not pass its own values.
    protected Level() {
        this(OVERWORLD, true, new RegistryAccess(List.of()), -64, 384);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public boolean isDay() {
        // The game decides day from the sky darkness (under 4) and whether the dimension has fixed
        // time; here only dayTime modulo 24000 counts, e.g. 12999 is day, 13000 night, 23000 day
        // again.
        long time = dayTime % 24000L;
        return time < 13000L || time >= 23000L;
    }

    public boolean isNight() {
        return !isDay();
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getHeight() {
        return height;
    }

    // Chunks and blocks

    // What a position holds before anything is placed there; the base level is empty.
    public BlockState generatedState(int x, int y, int z) {
        return Blocks.AIR.defaultBlockState();
    }

    // Every chunk of the stand-in world is made on first use and stays loaded.
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public java.util.Collection<LevelChunk> loadedChunks() {
        return Collections.unmodifiableCollection(chunks.values());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state);
        if (old == null) return false;
        // Of the flags only the piston bit is read: unlike the game, no neighbour or shape updates
        // follow and nothing is sent to clients.
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        old.onRemove(this, pos, state, moved);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = chunk.getBlockEntity(pos);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) chunk.setBlockEntity(created);
            } else {
                existing.setBlockState(state);
            }
        }
        state.onPlace(this, pos, old, moved);
        // A mob whose way the block now blocks or opens plans it again.
        if (!isClientSide && old.getCollisionShape(this, pos).isEmpty() != state.getCollisionShape(this, pos).isEmpty()) {
            for (Entity entity : entities.values()) {
                if (entity instanceof Mob mob && mob.getNavigation().shouldRecomputePath(pos)) mob.getNavigation().recomputePath();
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, legacyBlock(getFluidState(pos)), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // The game also fires a block-destroy game event here; this stub records only the level
        // event.
        levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), entity, ItemStack.EMPTY);
        }
        return setBlock(pos, legacyBlock(getFluidState(pos)), Block.UPDATE_ALL);
    }

    // The block that holds a fluid on its own: water or lava for a source, else air.
    private static BlockState legacyBlock(FluidState fluid) {
        if (fluid.isSource() && fluid.is(Fluids.WATER)) return Blocks.WATER.defaultBlockState();
        if (fluid.isSource() && fluid.is(Fluids.LAVA)) return Blocks.LAVA.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        getChunkAt(pos).removeBlockEntity(pos);
    }

    // The y just above the highest block of the column that counts for the heightmap.
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, getMaxBuildHeight() - 1, z);
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(pos.setY(y)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    // Brightness from the sky when the position sees it, else from the light sources around it:
    // light loses one level per block it travels through blocks that are not full.
    @Override
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        // Unlike the game's light engine, sky light here is all or nothing per column and never
        // spreads sideways; block light is stopped only by full collision cubes, with no other
        // light-blocking.
        int sky = canSeeSky(pos) ? Math.max(0, 15 - skyDarken) : 0;
        return blockLight(pos, sky);
    }

    // The brightest of the given level and the block light reaching a position.
    private int blockLight(BlockPos pos, int atLeast) {
        int best = Math.max(atLeast, getLightEmission(pos));
        Map<BlockPos, Integer> seen = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.put(pos.immutable(), 0);
        queue.add(pos.immutable());
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            int distance = seen.get(at) + 1;
            if (distance >= 15 - best) continue;
            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                if (seen.putIfAbsent(next, distance) != null) continue;
                BlockState state = getBlockState(next);
                best = Math.max(best, state.getLightEmission() - distance);
                if (!state.isCollisionShapeFullBlock(this, next)) queue.add(next);
            }
        }
        return best;
    }

    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance();
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    // Shapes of the blocks a box overlaps that block the entity.
    public Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        // Only blocks in the box's own floored range are checked; the game's search also looks one
        // block further out for shapes taller than a block, such as fences, and adds the world
        // border.
        for (BlockPos pos : BlockPos.betweenClosed((int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
                (int) Math.floor(box.maxX), (int) Math.floor(box.maxY), (int) Math.floor(box.maxZ))) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context).move(pos.getX(), pos.getY(), pos.getZ());
            if (shape.toAabbs().stream().anyMatch(box::intersects)) shapes.add(shape);
        }
        return shapes;
    }

    public boolean noBlockCollision(@Nullable Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // Entity collisions and the world border are not checked here, unlike the game's
        // noCollision.
        return noBlockCollision(entity, box);
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        // On the server, listeners of the join event may keep the entity out.
        if (!isClientSide && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    // Live entities in the order they were added.
    public List<Entity> allEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return new ArrayList<>(entities.values());
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            // Parts of multipart entities are not added here, while the game's getEntities also
            // returns them.
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    // Sounds, particles and events: recorded, not played

    protected void record(String line) {
        if (recorded.size() >= RECORD_LIMIT) recorded.remove(0);
        recorded.add(line);
        if (recordSink != null) recordSink.accept(this, line);
    }

    // Where the launcher prints each recorded line as it happens (null: only recorded).
    public static java.util.function.BiConsumer<Level, String> recordSink;

    // The recorded sound, particle and event lines, oldest first.
    public List<String> recorded() {
        return Collections.unmodifiableList(recorded);
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        record("sound " + sound + " " + source + " at " + x + " " + y + " " + z + " volume " + volume + " pitch " + pitch);
    }

    public void playSound(@Nullable Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        // The game's base Level ignores local sounds and only the client level plays them; here
        // each one is recorded as a sound, whatever the side, and distanceDelay is ignored.
        playSound(null, x, y, z, sound, source, volume, pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        record("particle " + particle + " at " + x + " " + y + " " + z);
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    public void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    public void levelEvent(@Nullable Player except, int type, BlockPos pos, int data) {
        record("levelEvent " + type + " at " + pos.toShortString() + " data " + data);
    }

    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
        // No listener hears the event here, while the game passes game events on to listeners such
        // as vibration sensors.
        record("gameEvent " + event.value() + " at " + pos.toShortString());
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        record("destroyBlockProgress " + breakerId + " at " + pos.toShortString() + " " + progress);
    }
}
