package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBruteEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Kolonian helmenmetsästys: kun kolonia haluaa enderin helmen, se lähettää öisin Brute Guard
 * -partion metsästämään alueellaan liikkuvaa enderiä.
 *
 * Ehdot, kaikki kerrallaan: yö, ender pearl halutaan, {@value #PARTY} terveeksi laskettua
 * Brutea (vähintään 90 % elämistä) ja enderi kolonian claimilla. Jos partion jäsen katoaa
 * tai putoaa alle puoleen elämistään, metsästys keskeytetään. Kun enderi kaatuu, partio
 * hakee pudonneen helmen.
 */
public final class ColonyPearlHunt {
    /** Kuinka monta Brutea yhdessä lähtee helmelle. */
    public static final int PARTY = 3;
    /** Terveys-osuus, jonka alta Brute ei lähde metsästämään. */
    public static final float HEALTHY = 0.9f;
    /** Alle tämän keskeytetään metsästys. */
    public static final float HURT = 0.5f;

    /** Kuinka kauan pudonnutta helmeä kävellään hakemaan, ennen kuin hunt on loppu. */
    static final int FETCH_TICKS = 200;
    /** Kuinka laajalta pudotuspaikan ympäriltä helmeä etsitään. */
    static final double FETCH_RADIUS = 4.0;
    /** Kuinka usein kolonia etsii sopivaa enderiä. */
    static final int LOOK_TICKS = 100;

    /** Nykyinen saalis, null kun ei metsästetä. */
    @Nullable private EnderMan quarry;
    /** Partion jäsenet Brute-UUID:ina. */
    private final List<UUID> party = new ArrayList<>();
    /** Minne pudonnutta helmeä haetaan, sitten kun enderi on kaadettu. */
    @Nullable private BlockPos fetchAt;
    private long fetchUntil;
    private long nextLook;
    private long updated = Long.MIN_VALUE;
    private String status = "no hunt yet";

    /**
     * Kokoaa partion, kun ehdot täyttyvät: enderiä lähimmät terveet Brutet kolonian
     * keskustaa lähimmän enderin perään.
     */
    public void plan(CoreBlockEntity core, ServerLevel level) {
        update(core, level);
        // This returns before nextLook is advanced, so the search can start right after a hunt or
        // fetch ends.
        if (quarry != null || fetchAt != null) {
            return;
        }
        long now = level.getGameTime();
        if (now < nextLook) {
            return;
        }
        // Advanced before the night and demand checks, so a failed check is retried only after
        // LOOK_TICKS.
        nextLook = now + LOOK_TICKS;
        if (!level.isNight()) {
            status = "waits for night";
            return;
        }
        if (!core.wantsEnderPearl()) {
            status = "no ender pearl wanted now";
            return;
        }
        List<CoreBruteEntity> healthy = level.getEntitiesOfClass(CoreBruteEntity.class,
                new AABB(core.getBlockPos()).inflate(96.0),
                brute -> brute.isAlive() && core.ownsUnit(brute) && !brute.isBaby() && healthy(brute));
        if (healthy.size() < PARTY) {
            status = "waits for " + PARTY + " " + ColonyNames.plural("Brute Guard") + " at full health ("
                    + healthy.size() + " now)";
            return;
        }
        EnderMan target = level.getEntitiesOfClass(EnderMan.class, CoreTargeting.claimedArea(level, core),
                enderman -> enderman.isAlive() && core.claims().claimed(enderman.blockPosition())).stream()
                .min(Comparator.comparingDouble(enderman -> enderman.distanceToSqr(core.getBlockPos().getCenter())))
                .orElse(null);
        if (target == null) {
            status = "waits for an enderman in the colony's land";
            return;
        }
        // The size check above guarantees at least PARTY entries, so the loop below cannot run
        // past the list; the Brutes closest to the enderman join.
        healthy.sort(Comparator.comparingDouble(brute -> brute.distanceToSqr(target)));
        party.clear();
        for (int index = 0; index < PARTY; index++) {
            party.add(healthy.get(index).getUUID());
        }
        quarry = target;
        status = PARTY + " " + ColonyNames.plural("Brute Guard") + " hunt an enderman at "
                + target.blockPosition().toShortString();
        ObriRoMod.LOGGER.info("Pearl hunt: {}", status);
    }

    /** Onko Brutella vähintään {@link #HEALTHY}-osuus elämistään. */
    public static boolean healthy(LivingEntity brute) {
        // For example, a max health of 20 needs at least 18.
        return brute.getHealth() >= HEALTHY * brute.getMaxHealth();
    }

    /** Metsästyksen nykyinen tila tekstinä, esim. "waits for night" tai "no hunt yet". */
    public String status() {
        return status;
    }

    @Nullable
    public EnderMan quarry() {
        return quarry;
    }

    public List<UUID> party() {
        // This returns a copy, so callers cannot change the party through it.
        return List.copyOf(party);
    }

    /**
     * Saaliin kohdalla {@code true} partion jäsenelle ja {@code false} muille;
     * muissa kohteissa {@code null}.
     */
    @Nullable
    public Boolean attackRule(Mob attacker, LivingEntity target) {
        // Null means no opinion about this target; other attackers are kept off the quarry with
        // false.
        if (quarry == null || target != quarry) {
            return null;
        }
        return party.contains(attacker.getUUID());
    }

    /**
     * Yksi Brute, jos hän kuuluu partioon. {@code true} = metsästyskäyttäytyminen
     * hoiti hänen juttunsa tältä tickiltä.
     */
    public boolean tick(CoreBruteEntity brute, CoreBlockEntity core) {
        if (party.isEmpty() || !party.contains(brute.getUUID())
                || !(brute.level() instanceof ServerLevel level)) {
            return false;
        }
        update(core, level);
        if (quarry != null) {
            if (brute.getTarget() != quarry) {
                brute.setTarget(quarry);
            }
            UnitMind.think(brute, "Hunting an enderman for its ender pearl, with the other Brutes of its party",
                    quarry.blockPosition());
            return true;
        }
        if (fetchAt == null) {
            return false;
        }
        ItemEntity pearl = pearlAt(level);
        // Returning false lets the Brute's normal behaviour run when the pearl is gone or its
        // inventory cannot take it.
        if (pearl != null && brute.inventory().canAddItem(pearl.getItem())) {
            UnitMind.think(brute, "Picking up the enderman's ender pearl", pearl.blockPosition());
            brute.getNavigation().moveTo(pearl, 1.1);
            return true;
        }
        return false;
    }

    private void update(CoreBlockEntity core, ServerLevel level) {
        long now = level.getGameTime();
        // plan() and every party member's tick() call this, so the guard makes state changes run
        // at most once per game tick.
        if (updated == now) {
            return;
        }
        updated = now;
        if (quarry != null) {
            // Checked before isRemoved(): a killed enderman stays in the world briefly while
            // dying, and catching it here records the drop spot instead of ending the hunt as
            // "gone".
            if (quarry.isDeadOrDying()) {
                // The party is kept, so its members walk to the drop spot in tick().
                fetchAt = quarry.blockPosition();
                fetchUntil = now + FETCH_TICKS;
                status = "the enderman is dead: the party fetches its pearl";
                quarry = null;
                ObriRoMod.LOGGER.info("Pearl hunt: {} at {}", status, fetchAt.toShortString());
                return;
            }
            if (quarry.isRemoved()) {
                end(level, "the enderman is gone");
            } else if (!level.isNight()) {
                end(level, "day came before the enderman was killed: the party comes home");
            } else if (!core.claims().claimed(quarry.blockPosition())) {
                end(level, "the enderman left the colony's land: the party comes home");
            } else {
                for (UUID id : party) {
                    if (!(level.getEntity(id) instanceof LivingEntity brute) || !brute.isAlive()) {
                        // gone, or dead
                        end(level, "a Brute of the party is gone: the party comes home");
                        // end() clears the party list being iterated here, so the loop must break
                        // at once; another pass would make the iterator throw
                        // ConcurrentModificationException.
                        break;
                    } else if (brute.getHealth() < HURT * brute.getMaxHealth()) {
                        end(level, "the hunt failed: a Brute is hurt below half, and the party comes home");
                        break;
                    }
                }
            }
        } else if (fetchAt != null && (now > fetchUntil || pearlAt(level) == null)) {
            fetchAt = null;
            party.clear();
            status = "the last hunt is over";
        }
    }

    private void end(ServerLevel level, String why) {
        for (UUID id : party) {
            // Only targets still aimed at the quarry are cleared, so this must run before quarry
            // is set to null.
            if (level.getEntity(id) instanceof Mob brute && quarry != null && brute.getTarget() == quarry) {
                brute.setTarget(null);
            }
        }
        quarry = null;
        fetchAt = null;
        party.clear();
        status = why;
        ObriRoMod.LOGGER.info("Pearl hunt: {}", why);
    }

    @Nullable
    private ItemEntity pearlAt(ServerLevel level) {
        if (fetchAt == null) {
            return null;
        }
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(fetchAt).inflate(FETCH_RADIUS),
                item -> item.isAlive() && item.getItem().is(Items.ENDER_PEARL)).stream()
                .min(Comparator.comparingDouble(item -> item.distanceToSqr(fetchAt.getCenter())))
                .orElse(null);
    }
}
