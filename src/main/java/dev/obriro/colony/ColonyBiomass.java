package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.item.CoreDetectorItem;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A core's biomass, kept in tenths, and the colony's biomass rules: prices, perk marks and
 * what counts as living matter.
 */
public final class ColonyBiomass {
    /** Where biomass came from. */
    public enum Earned {
        VEINS
    }

    /** Perk marks and prices, in whole biomass; the code works in tenths. */
    private static final long FAST_ROADS_AT = 100;
    private static final long MORE_HEALTH_AT = 250;
    private static final long HEALING_AT = 400;
    private static final long QUICK_MIASMA_AT = 600;
    private static final long UNIT_COST = 10;
    private static final long STOCKPILE_COST = 100;
    /** Tenths earned per paved vein block: a tenth of a biomass. */
    private static final long PER_BLOCK_TENTHS = 1;

    /** A unit on healing ground mends this much health once a second. */
    private static final float HEAL_PER_SECOND = 1.0F;
    /** A unit counts as seeking for this long after its last seeking tick. */
    private static final long SEEK_HOLD_TICKS = 40;
    /** How often a seeking unit looks again for the nearest healing ground. */
    private static final int LOOK_EVERY = 40;
    /** Healing ground is looked for this many blocks above and below home. */
    private static final int LOOK_HEIGHT = 3;

    /** When each seeking unit last sought, and the healing ground it walks to. */
    private static final Map<Mob, Seek> SEEKING = new WeakHashMap<>();

    private record Seek(long lastTick, @Nullable BlockPos ground, long lookedAt) {}

    private long tenths;

    /** Stored biomass, in tenths. */
    public long tenths() {
        return tenths;
    }

    /** Sets the stored biomass; it never goes below zero. */
    public void set(long tenths) {
        this.tenths = Math.max(0L, tenths);
    }

    /** One status line: the amount, the perks it has reached and the next mark. */
    public String status() {
        StringBuilder line = new StringBuilder(whole(tenths));
        List<String> reached = new ArrayList<>();
        String next = null;
        long nextAt = Long.MAX_VALUE;
        for (Perk perk : Perk.values()) {
            long mark = perk.mark();
            if (mark <= 0) {
                continue;
            }
            if (tenths >= mark) {
                reached.add(perk.label);
            } else if (mark < nextAt) {
                nextAt = mark;
                next = perk.label;
            }
        }
        line.append(" (perks: ").append(reached.isEmpty() ? "none" : String.join(", ", reached));
        if (next != null) {
            line.append("; next: ").append(next).append(" at ").append(whole(nextAt));
        }
        return line.append(')').toString();
    }

    /** Whether the biomass has reached the quick-miasma mark. */
    public boolean quickMiasma() {
        long mark = quickMiasmaMark();
        return mark > 0 && tenths >= mark;
    }

    /** The perks the marks unlock, for the status line. */
    private enum Perk {
        FAST_ROADS("fast roads"),
        MORE_HEALTH("more health"),
        HEALING("healing ground"),
        QUICK_MIASMA("quick miasma");

        private final String label;

        Perk(String label) {
            this.label = label;
        }

        long mark() {
            return switch (this) {
                case FAST_ROADS -> fastRoadsMark();
                case MORE_HEALTH -> moreHealthMark();
                case HEALING -> healingMark();
                case QUICK_MIASMA -> quickMiasmaMark();
            };
        }
    }

    /** Tenths as a number to show: 70 gives "7", 65 gives "6.5". */
    public static String whole(long tenths) {
        return CoreDetectorItem.whole(tenths);
    }

    /** Like {@link #whole}, with the digits grouped for large prices: 12345670 gives "1,234,567". */
    public static String grouped(long tenths) {
        String sign = tenths < 0 ? "-" : "";
        long size = Math.abs(tenths);
        String units = String.format(Locale.ROOT, "%,d", size / 10);
        return sign + (size % 10 == 0 ? units : units + "." + size % 10);
    }

    /** Biomass earned per paved vein block, in tenths. */
    public static long perBlock() {
        return PER_BLOCK_TENTHS;
    }

    /** Biomass that stands in for the missing materials of one unit rebuild, in tenths. */
    public static long unitCost() {
        return UNIT_COST * 10;
    }

    /** Price of the stockpile for death, in tenths. */
    public static long stockpileCost() {
        return STOCKPILE_COST * 10;
    }

    /**
     * Charges the core for regrowing a block where this state stands; false when it cannot pay.
     * An open cell is grown from nothing at a grown block's full price; a solid block found there
     * is taken into the growth and halves the price.
     */
    public static boolean payToRegrow(CoreBlockEntity core, BlockState found) {
        long price = ColonyRoomGrower.growCost();
        if (!found.isAir() && !found.canBeReplaced() && found.getFluidState().isEmpty()) {
            price = (price + 1) / 2;
        }
        return core.spendBiomass(price);
    }

    /** Whether the stack is living matter (logs, leaves, plants, flesh, bones). */
    public static boolean isLivingMatter(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.is(ItemTags.LOGS) || FLESH_AND_PLANTS.contains(stack.getItem())) {
            return true;
        }
        if (stack.getItem() instanceof BlockItem item) {
            BlockState state = item.getBlock().defaultBlockState();
            return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.SAPLINGS)
                    || state.is(BlockTags.FLOWERS) || item.getBlock() instanceof BushBlock;
        }
        return false;
    }

    /** Items that are living matter without a plant block behind them. */
    private static final Set<Item> FLESH_AND_PLANTS = Set.of(Items.ROTTEN_FLESH, Items.BONE, Items.BONE_MEAL,
            Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON, Items.WHEAT);

    /** Whether the unit is seeking biomass or healing ground right now. */
    public static boolean seeking(Mob unit) {
        Seek seek = SEEKING.get(unit);
        return seek != null && unit.level().getGameTime() - seek.lastTick() <= SEEK_HOLD_TICKS;
    }

    /**
     * A hurt unit walks to healing ground within the radius of home; true while it does so. Once
     * the core holds the healing mark, the colony's infested ground mends a unit that stands on it.
     */
    public static boolean seekHealingGround(Mob unit, CoreBlockEntity core, BlockPos home, int radius) {
        long mark = healingMark();
        if (mark <= 0 || core.biomass().tenths() < mark || unit.getHealth() >= unit.getMaxHealth()
                || !(unit.level() instanceof ServerLevel level)) {
            SEEKING.remove(unit);
            return false;
        }
        long now = level.getGameTime();
        if (healing(level, unit.blockPosition())) {
            unit.getNavigation().stop();
            if (unit.tickCount % 20 == 0) {
                unit.heal(HEAL_PER_SECOND);
            }
            SEEKING.put(unit, new Seek(now, unit.blockPosition(), now));
            return true;
        }
        Seek seek = SEEKING.get(unit);
        BlockPos ground = seek == null ? null : seek.ground();
        long lookedAt = seek == null ? Long.MIN_VALUE : seek.lookedAt();
        if (seek == null || now - lookedAt >= LOOK_EVERY || ground != null && !healing(level, ground)) {
            ground = nearestHealing(level, unit, home, radius);
            lookedAt = now;
        }
        if (ground == null) {
            SEEKING.put(unit, new Seek(Long.MIN_VALUE / 2, null, lookedAt));
            return false;
        }
        SEEKING.put(unit, new Seek(now, ground, lookedAt));
        if (unit.getNavigation().isDone() || unit.tickCount % 20 == 0) {
            unit.getNavigation().moveTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5, 1.0);
        }
        return true;
    }

    /** A cell a unit can stand in, over the colony's infested ground. */
    private static boolean healing(ServerLevel level, BlockPos feet) {
        return level.getBlockState(feet.below()).is(ModBlocks.INFESTED_GROUND)
                && !level.getBlockState(feet).blocksMotion() && !level.getBlockState(feet.above()).blocksMotion();
    }

    private static @Nullable BlockPos nearestHealing(ServerLevel level, Mob unit, BlockPos home, int radius) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                for (int dy = -LOOK_HEIGHT; dy <= LOOK_HEIGHT; dy++) {
                    at.set(home.getX() + dx, home.getY() + dy, home.getZ() + dz);
                    if (!level.hasChunkAt(at) || !healing(level, at)) {
                        continue;
                    }
                    double distance = unit.distanceToSqr(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = at.immutable();
                    }
                }
            }
        }
        return best;
    }

    /** Biomass marks (tenths) that unlock colony perks; 0 or less means switched off. */
    public static long fastRoadsMark() {
        return FAST_ROADS_AT * 10;
    }

    public static long moreHealthMark() {
        return MORE_HEALTH_AT * 10;
    }

    public static long healingMark() {
        return HEALING_AT * 10;
    }

    public static long quickMiasmaMark() {
        return QUICK_MIASMA_AT * 10;
    }
}
