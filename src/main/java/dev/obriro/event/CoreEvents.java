package dev.obriro.event;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ChestOwnership;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyCraftRecipe;
import dev.obriro.colony.ColonyGiftBlocks;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyLitter;
import dev.obriro.colony.ColonyMiasmaWarnings;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.CoreChunkResidency;
import dev.obriro.colony.CoreInfection;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.Stun;
import dev.obriro.entity.ai.GrowthHuntGoal;
import dev.obriro.registry.ModBlocks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The mod's game-bus listeners. */
public final class CoreEvents {

    /** How often, in server ticks, chunk residency drops cores that are gone. */
    private static final int VALIDATE_TICKS = 20;

    private CoreEvents() {
    }

    /** Adds the game event listeners. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(CoreEvents::blockBroken);
        NeoForge.EVENT_BUS.addListener(CoreEvents::blockPlaced);
        NeoForge.EVENT_BUS.addListener(CoreEvents::rightClickBlock);
        NeoForge.EVENT_BUS.addListener(CoreEvents::itemUseFinished);
        NeoForge.EVENT_BUS.addListener(CoreEvents::incomingDamage);
        NeoForge.EVENT_BUS.addListener(CoreEvents::died);
        NeoForge.EVENT_BUS.addListener(CoreEvents::drops);
        NeoForge.EVENT_BUS.addListener(CoreEvents::joined);
        NeoForge.EVENT_BUS.addListener(CoreEvents::effectAdded);
        NeoForge.EVENT_BUS.addListener(CoreEvents::levelTick);
        NeoForge.EVENT_BUS.addListener(CoreEvents::serverTick);
        NeoForge.EVENT_BUS.addListener(CoreEvents::loggedOut);
        NeoForge.EVENT_BUS.addListener(CoreEvents::serverStarted);
        NeoForge.EVENT_BUS.addListener(CoreEvents::serverStopped);
    }

    /** The nearest loaded Core within radius blocks of center. */
    public static Optional<CoreBlockEntity> findNearestCore(ServerLevel level, BlockPos center, int radius) {
        return LoadedCoreIndex.nearest(level, center, radius);
    }

    /** A mad player may not mine the colony's blocks; breaking a colony's cord or vein is a breach. */
    private static void blockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        if (ColonyInsanity.has(player) && ColonyInsanity.mayNotMine(event.getState())) {
            event.setCanceled(true);
            return;
        }
        BlockPos pos = event.getPos();
        ColonyBreaches.ownerOf(level, pos).ifPresent(core -> core.breaches().broken(core, level, pos, player));
    }

    /**
     * Stuck or pinned bodies place nothing. A player's placed chest is theirs, a gift block or ore
     * near a colony is offered to it, and a SubCore egg goes to the Core that can take it.
     */
    private static void blockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (AcidicSap.placeBlocked(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof Player player)) return;
        BlockPos pos = event.getPos();
        BlockState state = event.getPlacedBlock();
        ChestOwnership.placed(level, pos, player);
        if (ColonyGiftBlocks.takes(state)) {
            for (CoreBlockEntity core : LoadedCoreIndex.loaded(level)) {
                if (!core.colonyOver()) core.giftBlocks().placed(core, pos, state, player);
            }
        }
        if (state.is(ModBlocks.SUB_CORE_EGG)) {
            ColonySubCores.takerOf(level, pos).ifPresent(core -> core.subCores().adoptEgg(core, pos));
        }
    }

    /** A chest a live colony has claimed for its loot stays shut; any other chest opened may get its owner. */
    private static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        Player player = event.getEntity();
        for (CoreBlockEntity core : LoadedCoreIndex.loaded(level)) {
            if (!core.colonyOver() && core.structureLoot().claimedLoot(level, pos)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                ColonyStructureLoot.refused(level, pos);
                return;
            }
        }
        // Sneaking with something in hand uses the item instead of opening the block.
        if (player.isShiftKeyDown() && !player.getMainHandItem().isEmpty()) return;
        ChestOwnership.opened(level, pos, player);
    }

    /** Milk halves the sap and sends madness into hiding. */
    private static void itemUseFinished(LivingEntityUseItemEvent.Finish event) {
        if (!event.getItem().is(Items.MILK_BUCKET)) return;
        LivingEntity body = event.getEntity();
        AcidicSap.drankMilk(body);
        if (body instanceof Player player) ColonyInsanity.drankMilk(player);
    }

    /** A stuck attacker hits softer. */
    private static void incomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        event.setAmount(AcidicSap.hitDamage(source.getEntity(), source, event.getAmount()));
    }

    /**
     * A death the colony answers (a thrall, a tree, madness) does not happen. Otherwise a player who
     * died of The Core Must Grow, or a body that died of the Mites, leaves a carcass.
     */
    private static void died(LivingDeathEvent event) {
        LivingEntity body = event.getEntity();
        if (!(body.level() instanceof ServerLevel)) return;
        DamageSource source = event.getSource();
        if (CoreMustGrow.died(body, source)) {
            event.setCanceled(true);
            return;
        }
        // A colony unit that dies is owed a rebuild by its Core.
        if (body instanceof CoreLinked linked) {
            linked.obriRo$getCore((ServerLevel) body.level()).ifPresent(core -> core.reinforcements().died(core, body));
        }
        if (body instanceof Player player && CoreMustGrow.diesOfIt(player, source)) {
            CoreMustGrow.diedOfIt(player, source);
        } else if (CoreInfection.infected(body) || source.is(CoreInfection.DAMAGE)) {
            CoreInfection.diedOfMites(body, source);
        }
    }

    /** The colony's kills away from players leave no litter. */
    private static void drops(LivingDropsEvent event) {
        ColonyLitter.litterLeftOut(event.getEntity(), event.getSource(), event.getDrops());
    }

    /** Monsters that join a level learn to hunt the Growth; a thrall loaded from a save gets its goal back. */
    private static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel) {
            GrowthHuntGoal.addTo(event.getEntity());
            ColonyThralls.joined(event.getEntity());
        }
    }

    private static void effectAdded(MobEffectEvent.Added event) {
        if (event.getEntity().level() instanceof ServerLevel) {
            ColonyAdvancements.effectAdded(event.getEntity(), event.getEffectInstance());
        }
    }

    /** Sightings and awards, stun holds, and the miasma fog shift every SYNC_TICKS. */
    private static void levelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ColonyAdvancements.tick(level);
        Stun.tick(level);
        if (level.getGameTime() % ColonyMiasmaWarnings.SYNC_TICKS == 0) ColonyMiasmaWarnings.sync(level);
    }

    /** Levels with cores keep ticking; cores that are gone give up their chunks. */
    private static void serverTick(ServerTickEvent.Post event) {
        boolean validate = event.getServer().getTickCount() % VALIDATE_TICKS == 0;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            CoreChunkResidency residency = CoreChunkResidency.get(level);
            residency.keepTicking(level);
            if (validate) residency.validateLoaded(level);
        }
    }

    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        ColonyMiasmaWarnings.left(event.getEntity().getUUID());
    }

    /** The mod's recipes, once its blocks exist; and the chunk tickets, which are not saved. */
    private static void serverStarted(ServerStartedEvent event) {
        ColonyCraftRecipe.registerModRecipes();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            CoreChunkResidency.get(level).restore(level);
        }
    }

    private static void serverStopped(ServerStoppedEvent event) {
        ColonyChunkTickets.clear();
    }
}
