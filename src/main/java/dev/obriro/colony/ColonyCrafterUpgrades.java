package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * <b>The Grafting Root, spent.</b> Once revealed, a colony can graft its crafter up ONCE,
 * for biomass beyond the sub-Core pool; and then, one at a time, buy unit upgrades:
 *
 * <ul>
 *   <li><b>TURRET_BURST</b>--the turret fires a burst of bolts</li>
 *   <li><b>BIGGER_PACKS</b>--unit packs grow by {@link #biggerPack}</li>
 * </ul>
 *
 * <p>{@link #colonyHas} is where units read their linked Core's upgrades. The state rides
 * the {@link CoreBlockEntity} save.
 */
public final class ColonyCrafterUpgrades {
    /** The biomass the graft is ripe at, in tenths (config {@link ColonyConfig#CRAFTER_UPGRADE_AT}). */
    public static long upgradeAt() {
        // Returned in tenths of biomass, like every cost here.
        return ColonyConfig.tenths(ColonyConfig.CRAFTER_UPGRADE_AT);
    }

    /**
     * What the graft costs beyond the sub-Core pool
     * (config {@link ColonyConfig#CRAFTER_UPGRADE_COST}).
     */
    public static long upgradeCost() {
        return ColonyConfig.tenths(ColonyConfig.CRAFTER_UPGRADE_COST);
    }

    /**
     * What one unit upgrade costs beyond the sub-Core pool
     * (config {@link ColonyConfig#UNIT_UPGRADE_COST}).
     */
    public static long unitUpgradeCost() {
        return ColonyConfig.tenths(ColonyConfig.UNIT_UPGRADE_COST);
    }

    /**
     * The turret burst's bolt count and gap (configs {@link ColonyConfig#TURRET_BURST_BOLTS} /
     * {@link ColonyConfig#TURRET_BURST_GAP_TICKS}).
     */
    public static int burstBolts() {
        return ColonyConfig.get(ColonyConfig.TURRET_BURST_BOLTS);
    }

    public static int burstGapTicks() {
        return ColonyConfig.get(ColonyConfig.TURRET_BURST_GAP_TICKS);
    }

    /** The unit upgrades, in the order they're auto-bought. */
    public enum Upgrade {
        TURRET_BURST("turret burst"),
        BIGGER_PACKS("bigger packs");
        public final String label;

        Upgrade(String label) {
            this.label = label;
        }
    }

    private boolean upgraded;
    private final EnumSet<Upgrade> made = EnumSet.noneOf(Upgrade.class);

    /** Whether the crafter has been grafted up. */
    public boolean upgraded() {
        return upgraded;
    }

    public boolean has(Upgrade upgrade) {
        return made.contains(upgrade);
    }

    /** The next unit upgrade the colony can buy, if any (one at a time, in enum order). */
    @Nullable
    public Upgrade next() {
        // Enum order decides the purchase order: TURRET_BURST before BIGGER_PACKS.
        for (Upgrade u : Upgrade.values()) {
            if (!made.contains(u)) {
                return u;
            }
        }
        return null;
    }

    /**
     * The one tick spend: graft the crafter once, then buy the next unit upgrade if biomass
     * runs deep enough--at most one purchase per tick.
     */
    public void plan(CoreBlockEntity core) {
        // Nothing is spent until the colony is revealed, not over, and has a crafter for rebuilds.
        if (core.colonyOver() || !core.phase().revealed() || core.crafterForRebuilds() == null) {
            return;
        }
        if (!upgraded) {
            // Needs both the upgradeAt threshold and a successful spend; the flag flips only when
            // the spend reports success.
            if (core.biomass().tenths() >= upgradeAt() && core.spendBiomassBeyondSubCore(upgradeCost())) {
                upgraded = true;
                core.setChanged();
                ObriRoMod.LOGGER.info("Core at {}: its Grafting Root is upgraded for {} biomass",
                    core.getBlockPos().toShortString(), ColonyBiomass.whole(upgradeCost()));
            }
            // Returning here keeps the graft tick from also buying a unit upgrade, and nothing
            // else is bought before the graft.
            return;
        }
        Upgrade next = next();
        // Unit upgrades check no threshold, only whether the spend succeeds.
        if (next != null && core.spendBiomassBeyondSubCore(unitUpgradeCost())) {
            made.add(next);
            core.setChanged();
            ObriRoMod.LOGGER.info("Core at {}: its Grafting Root made the {} upgrade ({} biomass)",
                core.getBlockPos().toShortString(), next.label, ColonyBiomass.whole(unitUpgradeCost()));
        }
    }

    public String status() {
        if (!upgraded) {
            return "not upgraded (at " + ColonyBiomass.whole(upgradeAt()) + " biomass, for "
                + ColonyBiomass.whole(upgradeCost()) + ")";
        }
        StringBuilder s = new StringBuilder("upgraded");
        List<String> done = made.stream().map(u -> u.label).toList();
        Upgrade next = next();
        if (!done.isEmpty() || next != null) {
            s.append(" (");
            if (!done.isEmpty()) {
                s.append("made: ").append(String.join(", ", done));
            }
            if (next != null) {
                s.append(done.isEmpty() ? "" : "; ")
                    .append("next: ").append(next.label).append(", ")
                    .append(ColonyBiomass.whole(unitUpgradeCost())).append(" biomass");
            }
            s.append(")");
        }
        return s.toString();
    }

    /** A pack's size with the BIGGER_PACKS upgrade: half again the base. */
    public static int biggerPack(int base) {
        // Integer halving rounds down: base 9 gives 13, base 1 gives 1.
        return base + base / 2;
    }

    /**
     * Every 40 ticks (staggered by entity id), grows {@code unit}'s pack to the bigger size
     * if its colony has BIGGER_PACKS; otherwise hands the pack back unchanged.
     */
    public static SimpleContainer pack(Mob unit, SimpleContainer pack, int base) {
        // Only one tick in 40 does the colony lookup; adding the entity id staggers units across
        // those ticks.
        if ((unit.tickCount + unit.getId()) % 40 != 0 || !colonyHas(unit, Upgrade.BIGGER_PACKS)) {
            return pack;
        }
        return grown(pack, biggerPack(base));
    }

    /** Loading a pack: grows it so every saved stack fits. */
    public static SimpleContainer forLoad(SimpleContainer pack, int savedStacks) {
        return grown(pack, savedStacks);
    }

    /** {@code pack} grown to {@code size} slots with its contents kept, or itself if already big enough. */
    public static SimpleContainer grown(SimpleContainer pack, int size) {
        // Never shrinks a pack; slots keep their index and added slots start empty.
        if (pack.getContainerSize() >= size) {
            return pack;
        }
        SimpleContainer bigger = new SimpleContainer(size);
        for (int i = 0; i < pack.getContainerSize(); i++) {
            bigger.setItem(i, pack.getItem(i));
        }
        return bigger;
    }

    /** Tests: write a crafter-upgrade state without a full colony. */
    public void setForTest(boolean crafterUpgraded, Upgrade... madeUpgrades) {
        this.upgraded = crafterUpgraded;
        made.clear();
        made.addAll(List.of(madeUpgrades));
    }

    public void save(CompoundTag tag) {
        // No tag until grafted; load() likewise ignores unit upgrades unless upgraded is set.
        if (!upgraded) {
            return;
        }
        CompoundTag u = new CompoundTag();
        u.putBoolean("upgraded", true);
        for (Upgrade m : made) {
            u.putBoolean(m.name(), true);
        }
        tag.put("crafterUpgrades", u);
    }

    public void load(CompoundTag tag) {
        CompoundTag u = tag.getCompound("crafterUpgrades");
        // A missing tag reads as not upgraded with nothing made.
        this.upgraded = u.getBoolean("upgraded");
        made.clear();
        for (Upgrade m : Upgrade.values()) {
            if (upgraded && u.getBoolean(m.name())) {
                made.add(m);
            }
        }
    }

    /**
     * Whether {@code unit}'s linked Core has {@code upgrade} bought; false when the unit has
     * no linked Core on a server level.
     */
    public static boolean colonyHas(Mob unit, Upgrade upgrade) {
        // False off a server level, for a unit that isn't CoreLinked, or when its Core lookup
        // comes back empty.
        return unit.level() instanceof ServerLevel level
            && unit instanceof CoreLinked link
            && link.obriRo$getCore(level).map(core -> core.crafterUpgrades().has(upgrade)).orElse(false);
    }
}
