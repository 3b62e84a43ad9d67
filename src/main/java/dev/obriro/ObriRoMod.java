package dev.obriro;

import dev.obriro.colony.ChestOwnership;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.NaturalArrival;
import dev.obriro.command.CoreCommands;
import dev.obriro.config.ColonyConfig;
import dev.obriro.event.CoreEvents;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlockEntities;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEffects;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModMenus;
import dev.obriro.registry.ModParticles;
import dev.obriro.registry.ModSounds;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point. Wires every registry and listener onto the mod bus.
 *
 * Nothing in this class contains game logic.
 */
@Mod(ObriRoMod.MOD_ID)
public final class ObriRoMod {

    public static final String MOD_ID = "core_colony";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public ObriRoMod(IEventBus modBus, ModContainer container) {
        // The colony settings are a server config, read on load and on reload.
        container.registerConfig(ModConfig.Type.SERVER, ColonyConfig.SPEC);
        // Loading and Reloading both hand the config to ColonyConfig.loaded, so values read
        // elsewhere follow edits made while the server runs.
        modBus.addListener((ModConfigEvent.Loading event) -> ColonyConfig.loaded(event.getConfig()));
        modBus.addListener((ModConfigEvent.Reloading event) -> ColonyConfig.loaded(event.getConfig()));

        // Content registries.
        modBus.addListener(ModBlocks::register);
        // Each listener's event type is taken from the referenced method's parameter, so one class
        // can add several listeners, as ModEntities does here.
        modBus.addListener(ModEntities::register);
        modBus.addListener(ModBlockEntities::register);
        modBus.addListener(ModMenus::register);
        modBus.addListener(ModSounds::register);
        modBus.addListener(ModEffects::register);
        modBus.addListener(ModParticles::register);

        // Attachments (colony chests).
        modBus.addListener(ChestOwnership::register);

        // The ants that hold the ground.
        modBus.addListener(ColonyThralls::register);

        // The network channel.
        modBus.addListener(ColonyNetwork::register);

        // Entity wiring lives on the mod bus too: attributes and creative tabs.
        modBus.addListener(ModEntities::registerAttributes);
        modBus.addListener(ModEntities::fillCreativeTabs);

        // Natural spawning rule.
        NaturalArrival.registerRule();

        // Game event listeners and commands.
        CoreEvents.register();
        CoreCommands.register();

        LOGGER.info("Core Colony initialized");
    }

    /**
     * Builds an id in this mod's namespace, for example id("sap_web") gives core_colony:sap_web.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
