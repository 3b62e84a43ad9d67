package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * <b>What the colony leaves for you.</b>
 *
 * <p>A mob the colony killed away from any player does not scatter its plain drops on the ground. Stacks with
 * data components stay, and so does anything the hunter's Core still has an unfulfilled request for. A player
 * within {@link ColonyConfig#KILL_DROPS_NEAR_PLAYER_BLOCKS} of the body turns the rule off, because a player is
 * there to collect it.
 */
public final class ColonyLitter {

    private ColonyLitter() {}

    /**
     * Whether a living, non-spectating player is within {@code blocks} of {@code at}. A reach of zero or less
     * always counts as a player being near.
     */
    public static boolean playerNear(ServerLevel level, Vec3 at, int blocks) {
        // So a configured reach of 0 means a player always counts as near: colony kills keep every
        // drop and slain worms always drop.
        if (blocks <= 0) return true;
        // Squared so no square root is needed. The cast comes before the multiply so a large reach
        // cannot overflow int; 16 blocks gives 256.0.
        double reach2 = (double) blocks * (double) blocks;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) continue;
            if (player.distanceToSqr(at) <= reach2) return true;
        }
        return false;
    }

    /**
     * Whether a slain worm drops its loot at {@code cell}: only with a player within
     * {@link ColonyConfig#WORM_DROPS_NEAR_PLAYER_BLOCKS} of it.
     */
    public static boolean wormDropsHere(ServerLevel level, BlockPos cell) {
        return playerNear(level, Vec3.atCenterOf(cell), ColonyConfig.get(ColonyConfig.WORM_DROPS_NEAR_PLAYER_BLOCKS));
    }

    /** Who killed this body, for {@link #litterLeftOut}. */
    private record Killer(@Nullable CoreBlockEntity huntersCore) {}

    /** A kill by the colony's side with no Core to credit. */
    private static final Killer NOT_A_UNIT = new Killer(null);

    /**
     * Whether the colony made this kill.
     *
     * @return the killer with its Core, if any, or {@code null} when the colony had no part in the kill
     */
    @Nullable
    private static Killer killer(ServerLevel level, LivingEntity victim, DamageSource source) {
        // The attacker first, then whatever dealt the hit directly.
        for (var by : new Entity[] { source.getEntity(), source.getDirectEntity() }) {
            // Skip the victim itself, so damage credited to the victim never makes this a colony
            // kill.
            if (by == null || by == victim) continue;
            if (by instanceof CoreLinked home) {
                // A unit whose Core is not loaded still makes this a colony kill, with no Core to
                // credit. Then only stacks with components survive.
                return new Killer(ColonyLookup.findCore(level, home.obriRo$getCorePos()).orElse(null));
            }
            if (ColonyThralls.is(by) || PleasantSmell.colonyOwn(by)) return NOT_A_UNIT;
        }
        // The colony's own kinds of damage count as its kills too.
        if (source.is(CoreMustGrow.DAMAGE) || source.is(CoreInfection.DAMAGE) || source.is(AcidicSap.DAMAGE)) {
            // Colony damage with no unit behind it gets no Core, so no request can save a drop.
            return NOT_A_UNIT;
        }
        return null;
    }

    /**
     * Removes the plain drops of a colony kill made away from players. A drop with data components on it
     * stays, and so does a drop the hunter's Core has an unfulfilled request for.
     *
     * @return whether no drops are left
     */
    public static boolean litterLeftOut(LivingEntity victim, DamageSource source, Collection<ItemEntity> drops) {
        // An empty drop list, or a client level, removes nothing and reports false.
        if (drops.isEmpty() || !(victim.level() instanceof ServerLevel level)) return false;
        // Players, colony units and the colony's own keep their drops.
        if (victim instanceof Player || victim instanceof CoreLinked || PleasantSmell.colonyOwn(victim)) return false;
        Killer killer = killer(level, victim, source);
        if (killer == null) return false; // not the colony's kill
        // Spore deaths keep their drops even when the colony made the kill.
        if (SporeRules.sporesDeath(victim)) return false;
        if (playerNear(level, victim.position(), ColonyConfig.get(ColonyConfig.KILL_DROPS_NEAR_PLAYER_BLOCKS)))
            return false; // a player is there: let everything lie for them to pick up where they fell
        CoreBlockEntity core = killer.huntersCore();
        for (Iterator<ItemEntity> each = drops.iterator(); each.hasNext(); ) {
            var drop = each.next();
            ItemStack stack = drop.getItem();
            // Any component patch keeps the stack, not only a name or enchantment.
            if (!stack.getComponentsPatch().isEmpty()) continue; // named, enchanted, someone's
            // With no Core credited, every plain stack is removed.
            if (core == null || !core.hasUnfulfilledRequestFor(stack.getItem()))
                // Nobody at the hunter's Core asked for it.
                each.remove();
        }
        // True only when every drop was removed here.
        return drops.isEmpty();
    }
}
