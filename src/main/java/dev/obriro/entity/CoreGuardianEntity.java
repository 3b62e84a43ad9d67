package dev.obriro.entity;

import dev.obriro.block.LargeSapWebBlock;
import dev.obriro.block.SapWebBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.Stun;
import dev.obriro.colony.UnitMind;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * The Phase-8 Guardian, levels I to IV.
 *
 * It is made at level 0: it eats what is brought to it while FEEDING, and its CHRYSALIS decides its
 * level from the meals. From then on it lives at HOME and leaves it to SPIN Sap Webs (level I),
 * DIG its pit trap (level II), HUNT what its webs and lid catch, POUNCE, FIGHT, DRAG the beaten body
 * home and cocoon it there, and FORAGE for a meal when hurt. A lethal blow leaves it DOWNED; a
 * colony worker who tends it in time starts its REVIVING chrysalis.
 */
public class CoreGuardianEntity extends PathfinderMob implements CoreLinked, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STATE = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DATA_STATE_AT = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> DATA_POSE = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.FLOAT);
    /** The 3D data value of the clung face, -1 for none. */
    private static final EntityDataAccessor<Byte> DATA_CLIMB = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_PINNED = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DATA_PINNED_AT = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_HELD = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_HUB = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /** The first few stuck items, for the client to draw round the hub. */
    @SuppressWarnings("unchecked")
    private static final EntityDataAccessor<ItemStack>[] DATA_STUCK = new EntityDataAccessor[]{
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.ITEM_STACK)};

    /** Normal bite damage; the brute bites twice as hard. */
    static final double BITE = 6.0;
    /** Ticks between bites. */
    static final int BITE_EVERY = 20;
    /** Reach of a bite, from its middle to the body's. */
    static final double BITE_REACH = 3.0;
    /** How far it leaps from. */
    static final double POUNCE_FROM = 4.0;
    /** A body at or below this share of its health is beaten: dragged home and cocooned. */
    static final double BEATEN = 0.35;
    /** How long a meal takes while being made. */
    static final int FEED_TICKS = 1200;
    /** A full cocoon wrap. */
    static final int COCOON_TICKS = 100;
    /** Ticks a downed Guardian waits for a worker to tend it. */
    static final int REVIVE_WINDOW = 1200;
    /** Tending a revival needs. */
    static final int REVIVE_TEND = 100;
    /** The revival chrysalis. */
    static final int REVIVE_CHRYSALIS = 400;
    /** Ticks a meal heals it over, to full. */
    static final int HEAL_TICKS = 100;
    /** How long a touched large web stays shown. */
    static final int WEB_SHOWN_TICKS = 200;
    /** Gap between two spinning trips. */
    static final int SPIN_EVERY = 600;
    /** How far out from the Core its Sap Webs go. */
    static final int WEB_BAND_IN = 6, WEB_BAND_OUT = 14;
    /** Gap between two plans of a pit. */
    static final int PIT_EVERY = 400;
    /** Ticks per cut while digging. */
    static final int DIG_EVERY = 8;
    /** A sprung lid is spun again this long after, once the pit is empty. */
    static final int RELID_TICKS = 200;
    /** Steps of the stair down to its lair. */
    static final int LAIR_DEPTH = 6;
    /** Length of the lair chamber, enough floor for a pit beside it. */
    static final int LAIR_LENGTH = 6;
    /** A hunt gives up after this long. */
    static final int HUNT_TICKS = 1200;
    /** The farthest it follows a quarry or an opponent. */
    static final double GIVE_UP = 48.0;
    /** How far a web it did not spin still reaches a Guardian. */
    static final double STRAY_WEB_REACH = 24.0;
    /** Reach of the block hooks' owner search. */
    static final double OWNER_REACH = 64.0;
    /** The most stuck items its web keeps. */
    static final int STUCK_CAP = 8;

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    private int stateTicks;
    private int eaten;
    private int target = 1;
    private int goal = goalFor(1);
    private int mealsWanted;
    private int healLeft;
    private boolean reviveBegun;
    private int tended;

    @Nullable private BlockPos home;
    @Nullable private Vec3 homeSpot;
    @Nullable private BlockPos lairChamber;
    /** The cells still to cut for its lair, in cutting order; empty when none is planned. */
    private final List<BlockPos> lairCells = new ArrayList<>();
    @Nullable private BlockPos pendingLair;
    @Nullable private BlockPos restTree;
    @Nullable private BlockPos lastTree;
    private long restSince;

    @Nullable private LivingEntity pinned;
    @Nullable private LivingEntity held;
    @Nullable private LivingEntity fighting;
    @Nullable private Entity quarry;
    private boolean quarryOnSight;
    private boolean quarryFromPit;
    @Nullable private Entity prey;
    @Nullable private Entity meal;

    private final List<BlockPos> largeWeb = new ArrayList<>();
    private final List<BlockPos> webs = new ArrayList<>();
    private final List<ItemStack> stuckItems = new ArrayList<>();
    private long webShownUntil;
    @Nullable private BlockPos spinAt;
    private long nextSpin;

    @Nullable private GuardianPit.Pit pit;
    @Nullable private BlockPos pitDigging;
    private int lidsSprung;
    private long relidAt = Long.MAX_VALUE;
    private long nextPit;

    private final GuardianWarden warden = new GuardianWarden(this);

    public CoreGuardianEntity(EntityType<? extends CoreGuardianEntity> type, Level level) {
        super(type, level);
    }

    /** Its own spawn egg, as the template CoreSubCoreEntity gives. */
    @Override
    public ItemStack getPickResult() {
        return ModEntities.eggOf(getType());
    }

    /** A big walker; GuardianBrute.applyBody sets the knockback resistances per level. */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 150.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_LEVEL, 0);
        builder.define(DATA_STATE, State.FEEDING.ordinal());
        builder.define(DATA_STATE_AT, 0L);
        builder.define(DATA_POSE, -1.0F);
        builder.define(DATA_CLIMB, (byte) -1);
        builder.define(DATA_PINNED, -1);
        builder.define(DATA_PINNED_AT, 0L);
        builder.define(DATA_HELD, -1);
        builder.define(DATA_HUB, Optional.empty());
        for (EntityDataAccessor<ItemStack> slot : DATA_STUCK) builder.define(slot, ItemStack.EMPTY);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Runs during the super constructor, before the clock exists.
        if (wither != null) wither.synced(key);
    }

    /** Summoned or hatched from an egg, it joins the nearest Core. */
    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason,
            @Nullable net.minecraft.world.entity.SpawnGroupData data) {
        obriRo$joinOnSpawn(level, reason);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return wither;
    }

    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        this.corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(level());
    }

    @Override
    public UUID obriRo$getCoreId() {
        return coreId;
    }

    @Override
    public void obriRo$setCoreId(UUID id) {
        this.coreId = id;
    }

    /** What the Guardian is doing. */
    public enum State {
        FEEDING,
        CHRYSALIS,
        HOME,
        POUNCE,
        DRAG,
        FIGHT,
        FORAGE,
        SPIN,
        HUNT,
        DIG,
        DOWNED,
        REVIVING
    }

    /** Roman numeral of a level, e.g. 4 gives IV. */
    public static String roman(int level) {
        String[] ones = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};
        String[] tens = {"", "X", "XX", "XXX", "XL", "L", "LX", "LXX", "LXXX", "XC"};
        return level >= 1 && level < 100 ? tens[level / 10] + ones[level % 10] : Integer.toString(level);
    }

    /** Chrysalis length for the level being made: 40 s for I, 10 s more per level above. */
    public static int chrysalisTicks(int level) {
        return 20 * (30 + 10 * Math.max(1, level));
    }

    /** Meals needed to be made at a level: 1, 3, 5, 7. */
    static int goalFor(int level) {
        return 2 * level - 1;
    }

    /** Most Sap Webs it keeps. */
    public static int webCap() {
        return 6;
    }

    /** Normal bite damage. */
    static double biteDamage() {
        return BITE;
    }

    /** The standable open cell in the column within reach, or null. */
    @Nullable
    static BlockPos groundCell(ServerLevel level, BlockPos around, int reach) {
        // Nearest first: 0, +1, -1, +2, -2 ...
        for (int i = 0; i <= 2 * reach; i++) {
            int dy = (i + 1) / 2 * (i % 2 == 1 ? 1 : -1);
            BlockPos cell = around.above(dy);
            if (!level.isLoaded(cell)) continue;
            BlockState here = level.getBlockState(cell);
            BlockState head = level.getBlockState(cell.above());
            BlockPos floor = cell.below();
            if (GuardianLair.dug(here) && here.getFluidState().isEmpty() && GuardianLair.dug(head)
                    && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                return cell.immutable();
            }
        }
        return null;
    }

    /** Guardians loaded within reach of a spot. */
    private static List<CoreGuardianEntity> near(ServerLevel level, Vec3 at, double reach) {
        return level.getEntitiesOfClass(CoreGuardianEntity.class, new AABB(at, at).inflate(reach), Entity::isAlive);
    }

    /** The Guardian pinning this body, or null. */
    @Nullable
    public static CoreGuardianEntity pinnedBy(LivingEntity body) {
        if (!(body.level() instanceof ServerLevel level)) return null;
        for (CoreGuardianEntity g : near(level, body.position(), 8.0)) {
            if (g.pinned == body) return g;
        }
        return null;
    }

    /** A body touched a large web: the web shows and its owner wakes to the prey. */
    public static void largeWebTouched(ServerLevel level, BlockPos pos, LivingEntity body) {
        for (CoreGuardianEntity g : near(level, Vec3.atCenterOf(pos), OWNER_REACH)) {
            if (!g.largeWeb.contains(pos)) continue;
            g.showWeb(level);
            if (g.mayPrey(body) && g.idle()) {
                g.prey = body;
                g.enter(State.POUNCE);
                UnitMind.think(g, "Something touched its web: leaping at " + body.getName().getString(), pos);
            }
            return;
        }
    }

    /** A body is stuck in a small Sap Web: the colony is told and the web's Guardian hunts it. */
    public static void webTouched(ServerLevel level, BlockPos pos, LivingEntity body) {
        CoreGuardianEntity owner = null;
        for (CoreGuardianEntity g : near(level, Vec3.atCenterOf(pos), OWNER_REACH)) {
            if (g.webs.contains(pos)) {
                owner = g;
                break;
            }
        }
        // A web it did not spin (one laid by hand) tells the nearest web-spinning Guardian close by.
        if (owner == null) {
            owner = near(level, Vec3.atCenterOf(pos), STRAY_WEB_REACH).stream().filter(CoreGuardianEntity::spinsWebs)
                    .min(Comparator.comparingDouble(g -> g.distanceToSqr(Vec3.atCenterOf(pos)))).orElse(null);
        }
        if (owner == null) return;
        CoreGuardianEntity g = owner;
        g.obriRo$getCore(level).ifPresent(core -> core.breaches().webCatch(core, level, pos, body));
        if (g.quarry != body && g.mayPrey(body) && g.idle()) {
            g.hunt(body, false, false);
            UnitMind.think(g, body.getName().getString() + " is caught in its Sap Web", pos);
        }
    }

    /** A large web cell was removed. */
    public static void largeWebBroken(ServerLevel level, BlockPos pos) {
        for (CoreGuardianEntity g : near(level, Vec3.atCenterOf(pos), OWNER_REACH)) {
            if (g.largeWeb.remove(pos) && g.largeWeb.isEmpty()) {
                // The last cell gone: what stuck to it falls off at the hub.
                BlockPos hub = g.webHub().orElse(pos);
                for (ItemStack stack : g.stuckItems) {
                    level.addFreshEntity(new ItemEntity(level, hub.getX() + 0.5, hub.getY() + 0.2, hub.getZ() + 0.5, stack));
                }
                g.stuckItems.clear();
                g.syncStuck();
                g.entityData.set(DATA_HUB, Optional.empty());
            }
        }
    }

    /** A body stands fully on a silk lid: the pit springs and its Guardian hunts what fell in. */
    public static void lidStepped(ServerLevel level, BlockPos pos, LivingEntity body) {
        for (CoreGuardianEntity g : near(level, Vec3.atCenterOf(pos), OWNER_REACH)) {
            GuardianPit.Pit p = g.pit;
            if (p == null || !p.lidCell(pos)) continue;
            List<LivingEntity> on = GuardianPit.onLid(level, p);
            if (GuardianPit.open(level, p.lid()) == 0) return;
            GuardianPit.dropIn(p, on.isEmpty() ? List.of(body) : on);
            g.lidsSprung++;
            g.relidAt = level.getGameTime() + RELID_TICKS;
            UnitMind.think(g, "Its pit sprang under " + body.getName().getString(), pos);
            if (g.mayPrey(body) && g.idle()) g.hunt(body, false, true);
            return;
        }
    }

    /** A lid block was removed: its pit is spun again once it stands empty. */
    public static void lidBroken(ServerLevel level, BlockPos pos) {
        for (CoreGuardianEntity g : near(level, Vec3.atCenterOf(pos), OWNER_REACH)) {
            if (g.pit != null && g.pit.lidCell(pos)) {
                g.relidAt = Math.min(g.relidAt, level.getGameTime() + RELID_TICKS);
                return;
            }
        }
    }

    // --- readouts

    /** Its level, 0 while still being made. */
    public int guardianLevel() {
        return entityData.get(DATA_LEVEL);
    }

    /** Its state. */
    public State state() {
        int i = entityData.get(DATA_STATE);
        return i >= 0 && i < State.values().length ? State.values()[i] : State.HOME;
    }

    /** Server ticks in the current state. */
    public int stateTicks() {
        return stateTicks;
    }

    /** Game time the state began. */
    public long stateAt() {
        return entityData.get(DATA_STATE_AT);
    }

    /** Held display pose while downed; below 0 for none. */
    public double poseHold() {
        return entityData.get(DATA_POSE);
    }

    /** The wall face it clings to, or null. */
    @Nullable
    public Direction climbingFace() {
        byte face = entityData.get(DATA_CLIMB);
        return face < 0 ? null : Direction.from3DDataValue(face);
    }

    /** Id of the body being cocooned, -1 for none. */
    public int pinnedEntityId() {
        return entityData.get(DATA_PINNED);
    }

    /** Game time the pin started. */
    public long pinnedAt() {
        return entityData.get(DATA_PINNED_AT);
    }

    /** Ticks a full cocoon wrap takes. */
    public int cocoonTicks() {
        return COCOON_TICKS;
    }

    /** Ticks pinned so far. */
    public int pinTicksNow() {
        return pinned == null ? 0 : (int) Math.max(0, level().getGameTime() - pinnedAt());
    }

    /** The pinned body, or null. */
    @Nullable
    public LivingEntity pinned() {
        return pinned;
    }

    /** The body being dragged, or null. */
    @Nullable
    public LivingEntity held() {
        return held;
    }

    /** Synced id of the dragged body. */
    public int heldEntityId() {
        return entityData.get(DATA_HELD);
    }

    /** Its opponent, or null. */
    @Nullable
    public LivingEntity fighting() {
        return fighting;
    }

    /** Its hunt target, or null. */
    @Nullable
    public LivingEntity hunting() {
        return quarry instanceof LivingEntity body && state() == State.HUNT ? body : null;
    }

    /** Its hunt quarry, or null. */
    @Nullable
    public Entity quarry() {
        return quarry;
    }

    /** Whether it hunts a quarry it sees. */
    public boolean quarryOnSightNow() {
        return quarry != null && quarryOnSight;
    }

    /** Whether its quarry fell into its pit. */
    public boolean quarryFromPitNow() {
        return quarry != null && quarryFromPit;
    }

    /** What it pounces on, or null. */
    @Nullable
    public Entity preyNow() {
        return state() == State.POUNCE ? prey : null;
    }

    /** What it forages, or null. */
    @Nullable
    public Entity mealNow() {
        return state() == State.FORAGE ? meal : null;
    }

    /** Meals eaten while being made. */
    public int eaten() {
        return eaten;
    }

    /** Meals needed for the target level. */
    public int goal() {
        return goal;
    }

    /** The level it feeds toward. */
    public int target() {
        return target;
    }

    /** How long feeding takes. */
    public int feedTicks() {
        return FEED_TICKS;
    }

    /** Meals it wants to heal. */
    public int mealsWanted() {
        return mealsWanted;
    }

    /** Whether it is healing. */
    public boolean healing() {
        return healLeft > 0;
    }

    /** Whether its revival has begun. */
    public boolean reviveBegun() {
        return reviveBegun;
    }

    /** Tending time a revival needs. */
    public int reviveTendTicks() {
        return REVIVE_TEND;
    }

    /** Tending time done. */
    public int tendedTicks() {
        return tended;
    }

    /** Window before a downed Guardian dies. */
    public int reviveWindowTicks() {
        return REVIVE_WINDOW;
    }

    /** Chrysalis time of a revival. */
    public int reviveChrysalisTicks() {
        return REVIVE_CHRYSALIS;
    }

    /** Its home cell, or null. */
    @Nullable
    public BlockPos home() {
        return home;
    }

    /** The point it rests at. */
    public Vec3 homeSpot() {
        return homeSpot != null ? homeSpot : home != null ? Vec3.atBottomCenterOf(home) : position();
    }

    /** Whether it is at home. */
    public boolean atHome() {
        return home != null && position().distanceToSqr(homeSpot()) <= 1.5 * 1.5;
    }

    /** Its lair chamber under the Core, or null. */
    @Nullable
    public BlockPos lairChamber() {
        return lairChamber;
    }

    /** Whether it walks down to its lair. */
    public boolean descendingNow() {
        return lairChamber != null && home != null && !atHome() && getY() > home.getY() + 0.5
                && (state() == State.HOME || state() == State.DRAG);
    }

    /** Its rest tree, or null. */
    @Nullable
    public BlockPos restTree() {
        return restTree;
    }

    /** Its previous rest tree, or null. */
    @Nullable
    public BlockPos lastTree() {
        return lastTree;
    }

    /** Whether it reached its rest tree. */
    public boolean restReached() {
        return restTree != null && restSince > 0;
    }

    /** Whether it is by its rest tree. */
    public boolean byRestTree() {
        return restTree != null && position().distanceToSqr(Vec3.atBottomCenterOf(restTree)) <= 4.0 * 4.0;
    }

    /** Its level III healer state. */
    GuardianWarden warden() {
        return warden;
    }

    /** Cells of its Large Sap Web. */
    public Collection<BlockPos> largeWeb() {
        return largeWeb;
    }

    /** Whether its web is shown after a touch. */
    public boolean webShown() {
        return level().getGameTime() < webShownUntil;
    }

    /** Hub of its large web. */
    public Optional<BlockPos> webHub() {
        return entityData.get(DATA_HUB);
    }

    /** Items stuck to its web. */
    public List<ItemStack> stuckItems() {
        return stuckItems;
    }

    /** The synced copy of the stuck items. */
    public List<ItemStack> stuckShown() {
        List<ItemStack> out = new ArrayList<>();
        for (EntityDataAccessor<ItemStack> slot : DATA_STUCK) {
            ItemStack stack = entityData.get(slot);
            if (!stack.isEmpty()) out.add(stack);
        }
        return out;
    }

    /** Whether it lays Sap Webs. */
    public boolean spinsWebs() {
        return guardianLevel() == 1;
    }

    /** Its Sap Webs. */
    public Collection<BlockPos> webs() {
        return webs;
    }

    /** Whether it lives in caves. */
    public boolean livesInCaves() {
        return guardianLevel() == 2;
    }

    /** Where it digs its pit, or null. */
    @Nullable
    public BlockPos pitDiggingAt() {
        return state() == State.DIG ? pitDigging : null;
    }

    /** Lid cells of its pit. */
    public List<BlockPos> pitLid() {
        return pit == null || pitDigging != null ? List.of() : pit.lid();
    }

    /** Times its lid sprang. */
    public int lidsSprung() {
        return lidsSprung;
    }

    /** Whether it lies in wait, hidden. */
    public boolean lyingInWait() {
        return isInvisible() && state() == State.HOME;
    }

    /** Whether the cell is part of its colony's shell. */
    public boolean shellAt(BlockPos pos, BlockState state) {
        if (!(state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH) || state.is(ModBlocks.GLOW_POD))) return false;
        // Its own colony's: the Core nearest to the cell is its Core.
        return level() instanceof ServerLevel server && obriRo$getCore(server)
                .map(core -> core.getBlockPos().distSqr(pos) <= 48 * 48).orElse(false);
    }

    // --- the state machine

    private void enter(State next) {
        entityData.set(DATA_STATE, next.ordinal());
        entityData.set(DATA_STATE_AT, level().getGameTime());
        stateTicks = 0;
        getNavigation().stop();
        if (next != State.HOME) setInvisible(false);
        entityData.set(DATA_POSE, next == State.DOWNED ? 1.0F : -1.0F);
    }

    /** Whether it may drop what it does for prey: at rest or on a chore, never while made or downed. */
    private boolean idle() {
        State s = state();
        return guardianLevel() > 0 && (s == State.HOME || s == State.SPIN || s == State.DIG || s == State.FORAGE)
                && held == null;
    }

    /** Whether a body is prey: alive, not the colony's, no spectator or creative player. */
    boolean mayPrey(@Nullable Entity body) {
        return body instanceof LivingEntity living && living.isAlive() && living != this
                && !(living instanceof CoreLinked) && !ColonyThralls.is(living)
                && !(living instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    private void hunt(LivingEntity body, boolean onSight, boolean fromPit) {
        quarry = body;
        quarryOnSight = onSight;
        quarryFromPit = fromPit;
        enter(State.HUNT);
    }

    private void showWeb(ServerLevel level) {
        boolean was = webShown();
        webShownUntil = level.getGameTime() + WEB_SHOWN_TICKS;
        if (!was) setWebShown(level, true);
    }

    private void setWebShown(ServerLevel level, boolean shown) {
        for (BlockPos cell : largeWeb) {
            BlockState state = level.getBlockState(cell);
            if (state.getBlock() instanceof LargeSapWebBlock && state.getValue(LargeSapWebBlock.SHOWN) != shown) {
                level.setBlock(cell, state.setValue(LargeSapWebBlock.SHOWN, shown), 2);
            }
        }
    }

    private void syncStuck() {
        for (int i = 0; i < DATA_STUCK.length; i++) {
            entityData.set(DATA_STUCK[i], i < stuckItems.size() ? stuckItems.get(i).copy() : ItemStack.EMPTY);
        }
    }

    private void setLevel(int lvl) {
        entityData.set(DATA_LEVEL, lvl);
        GuardianBrute.applyBody(this);
    }

    @Override
    public void tick() {
        if (wither.tick()) return; // withering replaces the normal tick
        super.tick();
        if (level() instanceof ServerLevel level && isAlive()) think(level);
    }

    private void think(ServerLevel level) {
        stateTicks++;
        long now = level.getGameTime();
        if (webShownUntil > 0 && now >= webShownUntil) {
            webShownUntil = 0;
            setWebShown(level, false);
        }
        if (healLeft > 0) {
            healLeft--;
            heal(getMaxHealth() / HEAL_TICKS);
        }
        keepPinned(level, now);
        climb();
        switch (state()) {
            case FEEDING -> feeding(level);
            case CHRYSALIS -> {
                if (stateTicks >= chrysalisTicks(guardianLevel())) {
                    UnitMind.think(this, "Out of its chrysalis: Guardian " + roman(guardianLevel()), blockPosition());
                    enter(State.HOME);
                }
            }
            case HOME -> atHomeTick(level, now);
            case SPIN -> spin(level, now);
            case DIG -> dig(level);
            case HUNT -> huntTick(level);
            case POUNCE -> pounce();
            case FIGHT -> fight(level);
            case DRAG -> drag(level);
            case FORAGE -> forage(level);
            case DOWNED -> downed(level);
            case REVIVING -> {
                if (stateTicks >= REVIVE_CHRYSALIS) {
                    setHealth(getMaxHealth());
                    reviveBegun = false;
                    tended = 0;
                    UnitMind.think(this, "Revived", blockPosition());
                    enter(State.HOME);
                }
            }
        }
        if (guardianLevel() == 2 && state() != State.DOWNED && state() != State.REVIVING) {
            GuardianBrute.shove(this, level);
            GuardianBrute.breakWeak(this, level, obriRo$getCore(level).orElse(null));
        }
    }

    /** Clings to a wall it walks into and climbs it. */
    private void climb() {
        boolean walking = !getNavigation().isDone() || state() == State.DRAG;
        Direction face = horizontalCollision && walking ? Direction.fromYRot(getYRot()) : null;
        entityData.set(DATA_CLIMB, face == null ? (byte) -1 : (byte) face.get3DDataValue());
        if (face != null) setDeltaMovement(getDeltaMovement().x, 0.2, getDeltaMovement().z);
    }

    @Override
    public boolean onClimbable() {
        return climbingFace() != null;
    }

    /** Being made: eats the bodies brought beside it, then goes into its chrysalis. */
    private void feeding(ServerLevel level) {
        if (stateTicks % 10 == 0) {
            for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(1.5),
                    b -> mayPrey(b) && !(b instanceof Player))) {
                if (!body.hurt(damageSources().mobAttack(this), Float.MAX_VALUE)) continue;
                eaten++;
                playSound(SoundEvents.GENERIC_EAT, 1.0F, 0.6F);
                if (eaten >= goal && target < 4) {
                    target++;
                    goal = goalFor(target);
                }
                UnitMind.think(this, "Ate " + body.getName().getString() + " (" + eaten + " meals)", blockPosition());
            }
        }
        if (stateTicks >= FEED_TICKS) {
            // The highest level whose meals it had: the target itself when its goal is met.
            int made = eaten >= goal ? target : Math.max(1, target - 1);
            setLevel(made);
            enter(State.CHRYSALIS);
        }
    }

    private void walkTo(Vec3 to, double speed) {
        if (getNavigation().isDone() || stateTicks % 20 == 0) getNavigation().moveTo(to.x, to.y, to.z, speed);
    }

    private void atHomeTick(ServerLevel level, long now) {
        if (home == null) pickHome(level);
        if (home == null) return;
        if (pinned != null) return; // cocooning keeps it home
        if (!atHome()) {
            setInvisible(false);
            walkTo(homeSpot(), 1.0);
            return;
        }
        getNavigation().stop();
        if (guardianLevel() == 1 && largeWeb.isEmpty()) layLargeWeb(level);
        if (guardianLevel() == 1) setInvisible(true); // hides on its web
        if (stateTicks % 20 == 0) catchItems(level);
        if (now >= relidAt && pit != null && !pit.whole(level) && GuardianPit.bodies(level, pit, b -> true).isEmpty()) {
            GuardianPit.spin(level, pit, GuardianPit.rimGround(level, pit));
            relidAt = Long.MAX_VALUE;
        }
        // Hurt: out for a meal.
        if (getHealth() < getMaxHealth() * 0.5F && healLeft == 0) {
            mealsWanted = 1;
            enter(State.FORAGE);
            return;
        }
        LivingEntity near = nearestPrey(level, guardianLevel() == 3 ? 16.0 : 3.0);
        if (near != null) {
            if (guardianLevel() == 3) hunt(near, true, false);
            else startFight(near);
            return;
        }
        if (guardianLevel() == 3) {
            warden.tick(level);
            return;
        }
        if (spinsWebs() && now >= nextSpin) {
            nextSpin = now + SPIN_EVERY;
            pruneWebs(level);
            if (webs.size() < webCap()) {
                spinAt = webSpot(level);
                if (spinAt != null) enter(State.SPIN);
            }
        } else if (livesInCaves() && now >= nextPit && (pit == null || lairChamber == null)) {
            nextPit = now + PIT_EVERY;
            Optional<CoreBlockEntity> core = obriRo$getCore(level);
            if (lairChamber == null && lairCells.isEmpty() && core.isPresent() && planLair(level, core.get())) {
                enter(State.DIG);
                return;
            }
            if (pit != null) return;
            GuardianPit.Planned planned = GuardianPit.inCave(level, obriRo$getCore(level).orElse(null), home);
            if (planned.pit() != null) {
                pit = planned.pit();
                pitDigging = pit.next(level);
                enter(State.DIG);
            } else {
                UnitMind.think(this, "No pit here: " + planned.why(), home);
            }
        }
    }

    @Nullable
    private LivingEntity nearestPrey(ServerLevel level, double reach) {
        return level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach),
                b -> mayPrey(b) && hasLineOfSight(b)).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    /** Picks a home for its level: by the heart for IV, near its Core otherwise, or where it stands. */
    private void pickHome(ServerLevel level) {
        if (guardianLevel() == 3) {
            warden.pickTree(level);
            return;
        }
        BlockPos at = blockPosition();
        Optional<CoreBlockEntity> core = obriRo$getCore(level);
        if (guardianLevel() == 4 && core.isPresent()) {
            BlockPos by = groundCell(level, core.get().getBlockPos().relative(Direction.fromYRot(getYRot()), 3), 3);
            if (by != null) at = by;
        }
        BlockPos cell = groundCell(level, at, 3);
        setHome(cell != null ? cell : at);
    }

    void setHome(BlockPos cell) {
        home = cell.immutable();
        homeSpot = Vec3.atBottomCenterOf(home);
        UnitMind.think(this, "Made its home", home);
    }

    /** Lays the 5x5 large web flat over open ground round its home. */
    private void layLargeWeb(ServerLevel level) {
        for (int dx = -LargeSapWebBlock.RADIUS; dx <= LargeSapWebBlock.RADIUS; dx++) {
            for (int dz = -LargeSapWebBlock.RADIUS; dz <= LargeSapWebBlock.RADIUS; dz++) {
                BlockPos cell = home.offset(dx, 0, dz);
                if (level.getBlockState(cell).isAir() && level.getBlockState(cell.below()).isFaceSturdy(level, cell.below(), Direction.UP)) {
                    level.setBlock(cell, LargeSapWebBlock.laid(dx, dz), 3);
                    largeWeb.add(cell.immutable());
                }
            }
        }
        if (!largeWeb.isEmpty()) {
            entityData.set(DATA_HUB, Optional.of(home));
            level.playSound(null, home, SoundEvents.COBWEB_PLACE, net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.6F);
        }
    }

    /** Items lying on its large web stick to it. */
    private void catchItems(ServerLevel level) {
        for (BlockPos cell : largeWeb) {
            if (stuckItems.size() >= STUCK_CAP) break;
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(cell))) {
                if (stuckItems.size() >= STUCK_CAP) break;
                stuckItems.add(item.getItem().copy());
                item.discard();
                syncStuck();
            }
        }
    }

    private void pruneWebs(ServerLevel level) {
        webs.removeIf(cell -> level.isLoaded(cell) && !SapWebBlock.sapWeb(level.getBlockState(cell)));
    }

    /** An open cell on the ground in the band round its Core (or its home), not a web yet. */
    @Nullable
    private BlockPos webSpot(ServerLevel level) {
        BlockPos center = corePos != null ? corePos : home;
        for (int tries = 0; tries < 16; tries++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            int r = WEB_BAND_IN + random.nextInt(WEB_BAND_OUT - WEB_BAND_IN + 1);
            BlockPos around = center.offset((int) Math.round(Math.cos(angle) * r), 0, (int) Math.round(Math.sin(angle) * r));
            BlockPos cell = groundCell(level, around, 4);
            if (cell != null && level.getBlockState(cell).isAir() && !webs.contains(cell) && !largeWeb.contains(cell)) return cell;
        }
        return null;
    }

    private void spin(ServerLevel level, long now) {
        if (spinAt == null || stateTicks > 600) {
            enter(State.HOME);
            return;
        }
        if (position().distanceToSqr(Vec3.atBottomCenterOf(spinAt)) > 2.5 * 2.5) {
            walkTo(Vec3.atBottomCenterOf(spinAt), 1.0);
            return;
        }
        getNavigation().stop();
        if (level.getBlockState(spinAt).isAir()) {
            level.setBlock(spinAt, ModBlocks.SAP_WEB.defaultBlockState(), 3);
            webs.add(spinAt);
            level.playSound(null, spinAt, SoundEvents.COBWEB_PLACE, net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.8F);
            UnitMind.think(this, "Spun a Sap Web (" + webs.size() + " of " + webCap() + ")", spinAt);
        }
        spinAt = null;
        enter(State.HOME);
    }

    /** Plans a stair from outside the dome down toward its Core, and a chamber at its foot under the Core.
     *  False when the ground will not have it. */
    private boolean planLair(ServerLevel level, CoreBlockEntity core) {
        Direction out = Direction.fromYRot(getYRot());
        Direction way = out.getOpposite();
        BlockPos top = groundCell(level, core.getBlockPos().relative(out, LAIR_DEPTH + LAIR_LENGTH), 4);
        if (top == null) return false;
        List<BlockPos> cells = new ArrayList<>();
        Direction side = way.getClockWise();
        BlockPos step = top;
        // Two wide, for its broad body.
        for (int i = 1; i <= LAIR_DEPTH; i++) {
            step = step.relative(way).below();
            for (BlockPos at : List.of(step, step.relative(side))) {
                cells.add(at.above());
                cells.add(at);
            }
        }
        for (int f = 1; f <= LAIR_LENGTH; f++) {
            for (int s = -1; s <= 1; s++) {
                BlockPos cell = step.relative(way, f).relative(side, s);
                cells.add(cell.above());
                cells.add(cell);
            }
        }
        for (BlockPos cell : cells) {
            if (!level.hasChunkAt(cell) || !GuardianLair.diggable(level, core, cell, level.getBlockState(cell))) {
                UnitMind.think(this, "No lair here: it may not dig " + cell.toShortString(), cell);
                return false;
            }
        }
        lairCells.clear();
        lairCells.addAll(cells);
        // The chamber's floor cell by the stair's foot becomes home.
        lairChamber = null;
        pendingLair = step.relative(way, 1).immutable();
        UnitMind.think(this, "Digging its lair under the Core", pendingLair);
        return true;
    }

    private void digLair(ServerLevel level) {
        if (stateTicks % DIG_EVERY != 0) return;
        while (!lairCells.isEmpty() && GuardianLair.dug(level.getBlockState(lairCells.get(0)))) lairCells.remove(0);
        if (lairCells.isEmpty()) {
            if (pendingLair != null) {
                lairChamber = pendingLair;
                setHome(pendingLair);
                pendingLair = null;
            }
            enter(State.HOME);
            return;
        }
        BlockPos next = lairCells.get(0);
        if (position().distanceToSqr(Vec3.atCenterOf(next)) > 3.0 * 3.0) {
            walkTo(Vec3.atBottomCenterOf(next), 1.0);
            if (stateTicks < 600) return;
            // It cannot get to the next cell: the lair is given up and planned anew later.
            UnitMind.think(this, "Cannot reach its lair's next cell " + next.toShortString(), next);
            lairCells.clear();
            pendingLair = null;
            enter(State.HOME);
            return;
        }
        level.destroyBlock(next, false, this);
        lairCells.remove(0);
    }

    private void dig(ServerLevel level) {
        if (!lairCells.isEmpty() || pendingLair != null) {
            digLair(level);
            return;
        }
        if (pit == null) {
            enter(State.HOME);
            return;
        }
        Vec3 stand = Vec3.atBottomCenterOf(pit.stand());
        if (position().distanceToSqr(stand) > 2.0 * 2.0 && stateTicks < 200) {
            walkTo(stand, 1.0);
            return;
        }
        if (stateTicks % DIG_EVERY != 0) return;
        pitDigging = pit.next(level);
        if (pitDigging != null) {
            BlockState state = level.getBlockState(pitDigging);
            if (!GuardianPit.diggable(level, obriRo$getCore(level).orElse(null), pitDigging, state)) {
                UnitMind.think(this, "Gave up its pit: it may not dig " + pitDigging.toShortString(), pitDigging);
                pit = null;
                pitDigging = null;
                enter(State.HOME);
                return;
            }
            level.destroyBlock(pitDigging, false, this);
            return;
        }
        GuardianPit.spin(level, pit, GuardianPit.rimGround(level, pit));
        UnitMind.think(this, "Spun the lid over its pit", pit.northWest());
        enter(State.HOME);
    }

    private boolean lost(@Nullable Entity body) {
        return body == null || !body.isAlive() || body.isRemoved() || body.level() != level()
                || distanceToSqr(body) > GIVE_UP * GIVE_UP;
    }

    private void huntTick(ServerLevel level) {
        if (lost(quarry) || stateTicks > HUNT_TICKS || !mayPrey(quarry)) {
            quarry = null;
            enter(State.HOME);
            return;
        }
        double d = Math.sqrt(distanceToSqr(quarry));
        if (inReach(quarry)) {
            startFight((LivingEntity) quarry);
        } else if (d <= POUNCE_FROM && onGround() && !quarryFromPit) {
            prey = quarry;
            enter(State.POUNCE);
        } else {
            walkTo(quarry.position(), 1.2);
        }
    }

    private void pounce() {
        if (lost(prey)) {
            prey = null;
            enter(State.HOME);
            return;
        }
        if (stateTicks == 1) {
            Vec3 to = prey.position().subtract(position());
            double flat = Math.max(0.1, Math.sqrt(to.x * to.x + to.z * to.z));
            setDeltaMovement(to.x / flat * 0.6, 0.45, to.z / flat * 0.6);
            hasImpulse = true;
            playSound(SoundEvents.SPIDER_AMBIENT, 1.0F, 0.5F);
        }
        if (distanceToSqr(prey) <= BITE_REACH * BITE_REACH) {
            LivingEntity body = (LivingEntity) prey;
            prey = null;
            startFight(body);
            bite(body);
        } else if (stateTicks > 20) {
            LivingEntity body = (LivingEntity) prey;
            prey = null;
            hunt(body, quarryOnSight, false);
        }
    }

    /** Within a bite: close by, or down in its own pit under it. */
    private boolean inReach(Entity body) {
        if (distanceToSqr(body) <= BITE_REACH * BITE_REACH) return true;
        double dx = body.getX() - getX(), dz = body.getZ() - getZ();
        return pit != null && pit.holds(body) && dx * dx + dz * dz <= BITE_REACH * BITE_REACH;
    }

    private void startFight(LivingEntity body) {
        fighting = body;
        quarry = null;
        enter(State.FIGHT);
    }

    /** Its bite: acidic at I, the brute's at II, stunning at IV. */
    boolean bite(LivingEntity body) {
        swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (GuardianBrute.is(this)) return GuardianBrute.bite(this, body);
        if (!body.hurt(damageSources().mobAttack(this), (float) biteDamage())) return false;
        playSound(SoundEvents.SPIDER_HURT, 1.0F, 0.5F);
        if (guardianLevel() == 1) AcidicSap.dose(body);
        if (guardianLevel() == 4 && !Stun.coolingDown(body)) Stun.stun(body);
        return true;
    }

    private void fight(ServerLevel level) {
        if (lost(fighting) || stateTicks > HUNT_TICKS) {
            fighting = null;
            enter(State.HOME);
            return;
        }
        getLookControl().setLookAt(fighting, 30.0F, 30.0F);
        if (!inReach(fighting)) {
            walkTo(fighting.position(), 1.2);
            return;
        }
        getNavigation().stop();
        if (stateTicks % BITE_EVERY == 0) bite(fighting);
        if (fighting.isAlive() && fighting.getHealth() <= fighting.getMaxHealth() * BEATEN) {
            held = fighting;
            fighting = null;
            entityData.set(DATA_HELD, held.getId());
            UnitMind.think(this, "Beat " + held.getName().getString() + ": dragging it home", blockPosition());
            enter(State.DRAG);
        }
    }

    /** Drags the beaten body behind it to its home, then pins it there for the cocoon. */
    private void drag(ServerLevel level) {
        if (held == null || !held.isAlive() || held.isRemoved()) {
            releaseHeld();
            enter(State.HOME);
            return;
        }
        if (home == null) pickHome(level);
        Vec3 behind = position().add(Vec3.directionFromRotation(0, getYRot()).scale(-1.2));
        held.teleportTo(behind.x, getY(), behind.z);
        held.setDeltaMovement(Vec3.ZERO);
        held.hurtMarked = true;
        if (home == null || atHome() || stateTicks > 400) {
            LivingEntity body = held;
            releaseHeld();
            pin(body, level.getGameTime());
            enter(State.HOME);
        } else {
            walkTo(homeSpot(), 0.8);
        }
    }

    private void releaseHeld() {
        held = null;
        entityData.set(DATA_HELD, -1);
    }

    private void pin(LivingEntity body, long now) {
        pinned = body;
        entityData.set(DATA_PINNED, body.getId());
        entityData.set(DATA_PINNED_AT, now);
        UnitMind.think(this, "Cocooning " + body.getName().getString(), blockPosition());
    }

    private void unpin() {
        pinned = null;
        entityData.set(DATA_PINNED, -1);
    }

    /** Holds the pinned body still beside it until the wrap is done; the wrapped body is its meal. */
    private void keepPinned(ServerLevel level, long now) {
        if (pinned == null) return;
        if (!pinned.isAlive() || pinned.isRemoved() || pinned.level() != level || distanceToSqr(pinned) > 8 * 8) {
            unpin();
            return;
        }
        pinned.setDeltaMovement(Vec3.ZERO);
        pinned.hurtMarked = true;
        if (now - pinnedAt() >= COCOON_TICKS) {
            LivingEntity body = pinned;
            unpin();
            body.hurt(damageSources().mobAttack(this), Float.MAX_VALUE);
            eat();
        }
    }

    /** A meal: heals it to full over a few seconds. */
    private void eat() {
        playSound(SoundEvents.GENERIC_EAT, 1.0F, 0.6F);
        if (mealsWanted > 0 || getHealth() < getMaxHealth()) {
            mealsWanted = 0;
            healLeft = HEAL_TICKS;
        }
    }

    private void forage(ServerLevel level) {
        if (lost(meal)) {
            meal = level.getEntitiesOfClass(Entity.class, getBoundingBox().inflate(24.0),
                    e -> (e instanceof InfectedCarcassEntity tree && coreId != null && coreId.equals(tree.coreId()))
                            || (e instanceof Mob mob && mayPrey(mob))).stream()
                    .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            if (meal == null) {
                if (stateTicks > 200) enter(State.HOME);
                return;
            }
        }
        if (distanceToSqr(meal) > BITE_REACH * BITE_REACH) {
            walkTo(meal.position(), 1.0);
            return;
        }
        // An Ascended Tree feeds it without dying; a mob is eaten.
        if (meal instanceof LivingEntity body) body.hurt(damageSources().mobAttack(this), Float.MAX_VALUE);
        UnitMind.think(this, "Ate " + meal.getName().getString() + " to heal", blockPosition());
        meal = null;
        eat();
        enter(State.HOME);
    }

    private void downed(ServerLevel level) {
        setDeltaMovement(0, getDeltaMovement().y, 0);
        boolean tending = !level.getEntitiesOfClass(CoreWorkerEntity.class, getBoundingBox().inflate(3.0),
                w -> w.isAlive() && coreId != null && coreId.equals(w.obriRo$getCoreId())).isEmpty();
        if (tending) {
            reviveBegun = true;
            tended++;
        }
        if (reviveBegun && tended >= REVIVE_TEND) {
            enter(State.REVIVING);
        } else if (!reviveBegun && stateTicks >= REVIVE_WINDOW) {
            UnitMind.think(this, "Nobody tended it in time", blockPosition());
            setHealth(0.0F);
            super.die(damageSources().generic());
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level() instanceof ServerLevel level && source.getEntity() instanceof Player player) {
            obriRo$getCore(level).ifPresent(core -> core.onUnitAttacked(player));
        }
        boolean hit = super.hurt(source, amount);
        State s = state();
        if (hit && isAlive() && source.getEntity() instanceof LivingEntity attacker && mayPrey(attacker)
                && s != State.DOWNED && s != State.REVIVING && s != State.CHRYSALIS && s != State.FIGHT && guardianLevel() > 0) {
            unpin();
            releaseHeld();
            startFight(attacker);
        }
        return hit;
    }

    /** A made Guardian of a living colony is downed, not killed, the first time. */
    @Override
    public void die(DamageSource source) {
        State s = state();
        if (guardianLevel() > 0 && s != State.DOWNED && s != State.REVIVING && level() instanceof ServerLevel level
                && obriRo$getCore(level).map(core -> !core.colonyOver()).orElse(false)) {
            setHealth(1.0F);
            unpin();
            releaseHeld();
            fighting = null;
            quarry = null;
            reviveBegun = false;
            tended = 0;
            UnitMind.think(this, "Downed", blockPosition());
            enter(State.DOWNED);
            return;
        }
        super.die(source);
    }

    @Override
    public void remove(RemovalReason reason) {
        unpin();
        releaseHeld();
        super.remove(reason);
    }

    // --- saving

    private static long[] longs(List<BlockPos> cells) {
        return cells.stream().mapToLong(BlockPos::asLong).toArray();
    }

    private static void cells(CompoundTag tag, String key, List<BlockPos> into) {
        into.clear();
        for (long l : tag.getLongArray(key)) into.add(BlockPos.of(l));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) tag.putLong("CorePos", corePos.asLong());
        if (coreId != null) tag.putUUID("CoreIdentity", coreId);
        tag.putInt("GuardianLevel", guardianLevel());
        tag.putString("State", state().name());
        tag.putInt("StateTicks", stateTicks);
        tag.putInt("Eaten", eaten);
        tag.putInt("Target", target);
        tag.putInt("MealsWanted", mealsWanted);
        tag.putInt("HealLeft", healLeft);
        tag.putBoolean("ReviveBegun", reviveBegun);
        tag.putInt("Tended", tended);
        if (home != null) tag.putLong("Home", home.asLong());
        if (lairChamber != null) tag.putLong("Lair", lairChamber.asLong());
        if (pendingLair != null) tag.putLong("LairDigging", pendingLair.asLong());
        tag.put("LairCells", new LongArrayTag(longs(lairCells)));
        if (restTree != null) tag.putLong("RestTree", restTree.asLong());
        if (lastTree != null) tag.putLong("LastTree", lastTree.asLong());
        tag.putLong("RestSince", restSince);
        tag.put("LargeWeb", new LongArrayTag(longs(largeWeb)));
        tag.put("Webs", new LongArrayTag(longs(webs)));
        webHub().ifPresent(hub -> tag.putLong("Hub", hub.asLong()));
        ListTag stuck = new ListTag();
        for (ItemStack stack : stuckItems) stuck.add(stack.save(registryAccess()));
        tag.put("Stuck", stuck);
        if (pit != null) tag.put("Pit", pit.save());
        tag.putInt("LidsSprung", lidsSprung);
        tag.putLong("RelidAt", relidAt);
        tag.putLong("WebShownUntil", webShownUntil);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        setLevel(tag.getInt("GuardianLevel"));
        State s = State.FEEDING;
        for (State each : State.values()) if (each.name().equals(tag.getString("State"))) s = each;
        // A body held or pinned is not saved, so those states resume at home.
        if (s == State.DRAG || s == State.FIGHT || s == State.HUNT || s == State.POUNCE || s == State.FORAGE || s == State.SPIN) s = State.HOME;
        entityData.set(DATA_STATE, s.ordinal());
        stateTicks = tag.getInt("StateTicks");
        entityData.set(DATA_STATE_AT, level().getGameTime() - stateTicks);
        entityData.set(DATA_POSE, s == State.DOWNED ? 1.0F : -1.0F);
        eaten = tag.getInt("Eaten");
        target = Math.max(1, tag.getInt("Target"));
        goal = goalFor(target);
        mealsWanted = tag.getInt("MealsWanted");
        healLeft = tag.getInt("HealLeft");
        reviveBegun = tag.getBoolean("ReviveBegun");
        tended = tag.getInt("Tended");
        home = tag.contains("Home", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("Home")) : null;
        homeSpot = home == null ? null : Vec3.atBottomCenterOf(home);
        lairChamber = tag.contains("Lair", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("Lair")) : null;
        pendingLair = tag.contains("LairDigging", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("LairDigging")) : null;
        cells(tag, "LairCells", lairCells);
        restTree = tag.contains("RestTree", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("RestTree")) : null;
        lastTree = tag.contains("LastTree", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("LastTree")) : null;
        restSince = tag.getLong("RestSince");
        cells(tag, "LargeWeb", largeWeb);
        cells(tag, "Webs", webs);
        entityData.set(DATA_HUB, tag.contains("Hub", Tag.TAG_LONG) ? Optional.of(BlockPos.of(tag.getLong("Hub"))) : Optional.empty());
        stuckItems.clear();
        for (Tag each : tag.getList("Stuck", Tag.TAG_COMPOUND)) {
            if (each instanceof CompoundTag item) {
                ItemStack stack = ItemStack.parseOptional(registryAccess(), item);
                if (!stack.isEmpty()) stuckItems.add(stack);
            }
        }
        syncStuck();
        pit = tag.contains("Pit", Tag.TAG_COMPOUND) ? GuardianPit.Pit.load(tag.getCompound("Pit")) : null;
        lidsSprung = tag.getInt("LidsSprung");
        relidAt = tag.contains("RelidAt", Tag.TAG_LONG) ? tag.getLong("RelidAt") : Long.MAX_VALUE;
        webShownUntil = tag.getLong("WebShownUntil");
        wither.load(tag);
    }

    // --- for the warden

    void setRestTree(@Nullable BlockPos tree, long now) {
        if (restTree != null && !restTree.equals(tree)) lastTree = restTree;
        restTree = tree == null ? null : tree.immutable();
        restSince = 0;
        if (tree != null) setHome(tree);
    }

    void restReachedAt(long now) {
        if (restSince == 0) restSince = now;
    }

    long restSince() {
        return restSince;
    }

    void walkHome() {
        if (home != null && !atHome()) walkTo(homeSpot(), 1.0);
    }
}
