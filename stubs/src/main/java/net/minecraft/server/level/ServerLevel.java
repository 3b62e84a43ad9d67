// Stands in for the host's ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

// A server dimension over a flat world: bedrock at the bottom, then stone, dirt and a grass top
// (netherrack in the nether).
public class ServerLevel extends Level implements ServerLevelAccessor {
    /**
     * Fixed here; the game reads the randomTickSpeed game rule instead, whose default is 3.
     */
    private static final int RANDOM_TICKS_PER_SECTION = 3;

    private final MinecraftServer server;
    private final GameRules gameRules;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final int surfaceY;
    private int emptyTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                       GameRules gameRules, Map<String, CompoundTag> savedData) {
        // Every dimension but the nether gets the overworld range here, the end included, which in
        // the game starts at 0 and is 256 high.
        super(dimension, false, registryAccess, dimension == NETHER ? 0 : -64, dimension == NETHER ? 256 : 384);
        this.server = server;
        this.gameRules = gameRules;
        this.dataStorage = new DimensionDataStorage(savedData, registryAccess);
        this.surfaceY = dimension == NETHER ? 31 : 63;
    }

    @Override
    public BlockState generatedState(int x, int y, int z) {
        if (y == getMinBuildHeight()) return Blocks.BEDROCK.defaultBlockState();
        if (y > surfaceY) return Blocks.AIR.defaultBlockState();
        if (dimension() == NETHER) return Blocks.NETHERRACK.defaultBlockState();
        if (y == surfaceY) return Blocks.GRASS_BLOCK.defaultBlockState();
        return y >= surfaceY - 3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    // Every chunk of the stand-in world is loaded and ticking.
    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public void resetEmptyTime() {
        emptyTime = 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) super.players();
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    // Every entity the level holds.
    public Iterable<Entity> getAllEntities() {
        return allEntities();
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity entity : allEntities()) {
            if (entity.getUUID().equals(id)) return entity;
        }
        return null;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        record("particles " + particle + " x" + count + " at " + x + " " + y + " " + z);
        if (particleReceiver != null) particleReceiver.receive(this, particle, x, y, z, count, dx, dy, dz, speed);
        // Returns the particle count here; the game returns how many players the particles were
        // sent to.
        return count;
    }

    // Where the launcher hands the particles sent to the players on to the client side (null: only recorded).
    public static ParticleReceiver particleReceiver;

    public interface ParticleReceiver {
        void receive(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count,
                     double dx, double dy, double dz, double speed);
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        record("particles " + particle + " x" + count + " at " + x + " " + y + " " + z + " to " + player.getUUID());
        if (particleReceiver != null) particleReceiver.receive(this, particle, x, y, z, count, dx, dy, dz, speed);
        // Always true here; the game sends only to a player in this level within 512 blocks with
        // longDistance, 32 without, and returns false otherwise.
        return true;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    // One game tick: time moves on, block entities with a ticker tick, then entities, then random block ticks.
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Advances every tick here; the game leaves it still while the doDaylightCycle rule is
        // off.
        dayTime++;
        // Only counted here; the game stops ticking entities once the level has had no players and
        // no forced chunks for 300 ticks.
        emptyTime = players().isEmpty() ? emptyTime + 1 : 0;
        // Block entities tick first here; the game does random block ticks, then entities, then
        // block entities.
        for (LevelChunk chunk : new ArrayList<>(loadedChunks())) {
            for (BlockEntity blockEntity : new ArrayList<>(chunk.getBlockEntities().values())) {
                tickBlockEntity(blockEntity);
            }
        }
        for (Entity entity : allEntities()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            entity.tick();
            // Its riders ride along, on top of it.
            for (Entity rider : entity.getPassengers()) {
                // Set directly on the box top here; the game places each rider at its mount's
                // passenger attachment point.
                rider.setPos(entity.getX(), entity.getY() + entity.getBbHeight(), entity.getZ());
            }
        }
        for (LevelChunk chunk : new ArrayList<>(loadedChunks())) {
            tickChunkRandomly(chunk);
        }
        // Only Post is posted here; NeoForge also posts LevelTickEvent.Pre before each level tick.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(hasTimeLeft, this));
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (blockEntity.isRemoved() || !(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    // A few random positions of each 16-block section get a random tick.
    private void tickChunkRandomly(LevelChunk chunk) {
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        for (int sectionY = getMinBuildHeight(); sectionY < getMaxBuildHeight(); sectionY += 16) {
            for (int i = 0; i < RANDOM_TICKS_PER_SECTION; i++) {
                BlockPos pos = new BlockPos(minX + random.nextInt(16), sectionY + random.nextInt(16), minZ + random.nextInt(16));
                BlockState state = getBlockState(pos);
                if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
            }
        }
    }

    // The level as it goes to disk: its placed blocks, block entities and entities (players aside); the saved data
    // is written into the storage's stored tags, which a new level starts from.
    public CompoundTag saveLevel() {
        dataStorage.save();
        net.minecraft.nbt.ListTag blocks = new net.minecraft.nbt.ListTag();
        net.minecraft.nbt.ListTag blockEntities = new net.minecraft.nbt.ListTag();
        net.minecraft.nbt.ListTag entities = new net.minecraft.nbt.ListTag();
        for (LevelChunk chunk : loadedChunks()) {
            for (long packed : chunk.placedPositions()) {
                CompoundTag block = net.minecraft.nbt.NbtUtils.writeBlockState(chunk.getBlockState(BlockPos.of(packed)));
                block.putLong("Pos", packed);
                blocks.add(block);
            }
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                blockEntities.add(blockEntity.saveWithFullMetadata(registryAccess()));
            }
        }
        for (Entity entity : allEntities()) {
            CompoundTag tag = new CompoundTag();
            if (!(entity instanceof net.minecraft.world.entity.player.Player) && !entity.isPassenger() && entity.save(tag)) {
                entities.add(tag);
            }
        }
        CompoundTag level = new CompoundTag();
        level.put("Blocks", blocks);
        level.put("BlockEntities", blockEntities);
        level.put("Entities", entities);
        level.putLong("Time", gameTime);
        level.putLong("DayTime", dayTime);
        return level;
    }

    // Loads what saveLevel wrote into this new level: blocks first (no placement side effects), then their block
    // entities, then the entities, which join as loaded ones do.
    public void loadLevel(CompoundTag level) {
        gameTime = level.getLong("Time");
        dayTime = level.getLong("DayTime");
        net.minecraft.nbt.ListTag blocks = level.getList("Blocks", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            BlockPos pos = BlockPos.of(block.getLong("Pos"));
            getChunkAt(pos).setBlockState(pos, net.minecraft.nbt.NbtUtils.readBlockState(
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), block));
        }
        net.minecraft.nbt.ListTag blockEntities = level.getList("BlockEntities", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag tag = blockEntities.getCompound(i);
            BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock block) {
                BlockEntity blockEntity = block.newBlockEntity(pos, state);
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(tag, registryAccess());
                    getChunkAt(pos).setBlockEntity(blockEntity);
                }
            }
        }
        net.minecraft.nbt.ListTag entities = level.getList("Entities", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            net.minecraft.world.entity.EntityType.create(entities.getCompound(i), this).ifPresent(this::addFreshEntity);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
