package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.item.CoreDetectorItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A core's biomass, kept in tenths, and the colony's biomass rules: prices, perk marks and
 * what counts as living matter.
 */
public final class ColonyBiomass {
    /** Where biomass came from. */
    public enum Earned {
        VEINS
    }

    private long tenths;

    /** Stored biomass, in tenths. */
    public long tenths() {
        return tenths;
    }

    /** One status line. */
    public String status() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the biomass has reached the quick-miasma mark. */
    public boolean quickMiasma() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Tenths as a number to show: 70 gives "7", 65 gives "6.5". */
    public static String whole(long tenths) {
        return CoreDetectorItem.whole(tenths);
    }

    /** Like {@link #whole}, with the digits grouped for large prices. */
    public static String grouped(long tenths) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Biomass earned per paved vein block, in tenths. */
    public static long perBlock() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Biomass that stands in for the missing materials of one unit rebuild, in tenths. */
    public static long unitCost() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Price of the stockpile for death, in tenths. */
    public static long stockpileCost() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Charges the core for regrowing a block where this state stands; false when it cannot pay. */
    public static boolean payToRegrow(CoreBlockEntity core, BlockState found) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the stack is living matter (logs, leaves, plants, flesh, bones). */
    public static boolean isLivingMatter(ItemStack stack) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the unit is seeking biomass or healing ground right now. */
    public static boolean seeking(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A hurt unit walks to healing ground within the radius of home; true while it does so. */
    public static boolean seekHealingGround(Mob unit, CoreBlockEntity core, BlockPos home, int radius) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Biomass marks (tenths) that unlock colony perks; 0 or less means switched off. */
    public static long fastRoadsMark() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static long moreHealthMark() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static long healingMark() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static long quickMiasmaMark() {
        throw new UnsupportedOperationException("not written yet");
    }
}
