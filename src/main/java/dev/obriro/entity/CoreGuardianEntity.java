package dev.obriro.entity;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** The Phase-8 Guardian, levels I to IV. */
public class CoreGuardianEntity extends PathfinderMob implements CoreLinked, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    public CoreGuardianEntity(EntityType<? extends CoreGuardianEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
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

    /** Chrysalis length for the level being made. */
    public static int chrysalisTicks(int level) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Most Sap Webs it keeps. */
    public static int webCap() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Normal bite damage. */
    static double biteDamage() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The standable open cell in the column within reach, or null. */
    @Nullable
    static BlockPos groundCell(ServerLevel level, BlockPos around, int reach) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The Guardian pinning this body, or null. */
    @Nullable
    public static CoreGuardianEntity pinnedBy(LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A body touched a large web. */
    public static void largeWebTouched(ServerLevel level, BlockPos pos, LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A body is stuck in a small Sap Web. */
    public static void webTouched(ServerLevel level, BlockPos pos, LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A large web cell was removed. */
    public static void largeWebBroken(ServerLevel level, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A body stands fully on a silk lid. */
    public static void lidStepped(ServerLevel level, BlockPos pos, LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A lid block was removed. */
    public static void lidBroken(ServerLevel level, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its level, 0 while still being made. */
    public int guardianLevel() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its state. */
    public State state() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Server ticks in the current state. */
    public int stateTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Game time the state began. */
    public long stateAt() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Held display pose while downed; below 0 for none. */
    public double poseHold() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The wall face it clings to, or null. */
    @Nullable
    public Direction climbingFace() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Id of the body being cocooned, -1 for none. */
    public int pinnedEntityId() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Game time the pin started. */
    public long pinnedAt() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ticks a full cocoon wrap takes. */
    public int cocoonTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ticks pinned so far. */
    public int pinTicksNow() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The pinned body, or null. */
    @Nullable
    public LivingEntity pinned() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The body being dragged, or null. */
    @Nullable
    public LivingEntity held() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Synced id of the dragged body. */
    public int heldEntityId() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its opponent, or null. */
    @Nullable
    public LivingEntity fighting() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its hunt target, or null. */
    @Nullable
    public LivingEntity hunting() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its hunt quarry, or null. */
    @Nullable
    public Entity quarry() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it hunts a quarry it sees. */
    public boolean quarryOnSightNow() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether its quarry fell into its pit. */
    public boolean quarryFromPitNow() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What it pounces on, or null. */
    @Nullable
    public Entity preyNow() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What it forages, or null. */
    @Nullable
    public Entity mealNow() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Meals eaten while being made. */
    public int eaten() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Meals needed for the target level. */
    public int goal() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The level it feeds toward. */
    public int target() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** How long feeding takes. */
    public int feedTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Meals it wants to heal. */
    public int mealsWanted() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it is healing. */
    public boolean healing() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether its revival has begun. */
    public boolean reviveBegun() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Tending time a revival needs. */
    public int reviveTendTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Tending time done. */
    public int tendedTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Window before a downed Guardian dies. */
    public int reviveWindowTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Chrysalis time of a revival. */
    public int reviveChrysalisTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its home cell, or null. */
    @Nullable
    public BlockPos home() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The point it rests at. */
    public Vec3 homeSpot() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it is at home. */
    public boolean atHome() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its lair chamber under the Core, or null. */
    @Nullable
    public BlockPos lairChamber() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it walks down to its lair. */
    public boolean descendingNow() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its rest tree, or null. */
    @Nullable
    public BlockPos restTree() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its previous rest tree, or null. */
    @Nullable
    public BlockPos lastTree() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it reached its rest tree. */
    public boolean restReached() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it is by its rest tree. */
    public boolean byRestTree() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its level III healer state. */
    GuardianWarden warden() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Cells of its Large Sap Web. */
    public Collection<BlockPos> largeWeb() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether its web is shown after a touch. */
    public boolean webShown() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Hub of its large web. */
    public Optional<BlockPos> webHub() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Items stuck to its web. */
    public List<ItemStack> stuckItems() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The synced copy of the stuck items. */
    public List<ItemStack> stuckShown() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it lays Sap Webs. */
    public boolean spinsWebs() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its Sap Webs. */
    public Collection<BlockPos> webs() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it lives in caves. */
    public boolean livesInCaves() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where it digs its pit, or null. */
    @Nullable
    public BlockPos pitDiggingAt() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Lid cells of its pit. */
    public List<BlockPos> pitLid() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Times its lid sprang. */
    public int lidsSprung() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it lies in wait, hidden. */
    public boolean lyingInWait() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the cell is part of its colony's shell. */
    public boolean shellAt(BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }
}
