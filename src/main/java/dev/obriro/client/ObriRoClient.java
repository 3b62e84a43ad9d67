/*
 * Wires the client side of the mod at startup: a config screen, item model predicates, the message
 * capsule screen, a resource reload listener, block and item tints, entity and block entity
 * renderers, extra render layers, particle providers, two HUD layers, client behaviour for two mob
 * effects and the gas mask armour model. Each handler runs once when NeoForge fires its
 * registration event on the mod bus, and nothing is kept between them. The only drawing code here
 * is the HUD layer that hands off to MadnessClient and the inventory text for the insanity effect.
 */
package dev.obriro.client;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.item.CoreSpawnEggItem;
import dev.obriro.item.GasMaskItem;
import dev.obriro.registry.ModBlockEntities;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModMenus;
import dev.obriro.registry.ModParticles;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.CompassItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.GrassColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client-only setup: screens, renderers, colours, particles and GUI layers. */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ObriRoClient {

    private ObriRoClient() {}

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // When the mod container is found, its config screen is built by NeoForge's generic
        // ConfigurationScreen; when it is absent, nothing is registered.
        ModList.get().getModContainerById("core_colony").ifPresent(container ->
                container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new));
        // Item model predicate: 1 for the grey infested ground variant.
        event.enqueueWork(() -> ItemProperties.register(ModBlocks.INFESTED_GROUND_ITEM,
                ObriRoMod.id("dead"), (stack, level, entity, seed) ->
                        ModBlocks.greyInfestedGround(stack) ? 1.0f : 0.0f));
        // The detector's needle points like a compass at its lodestone tracker's target.
        event.enqueueWork(() -> ItemProperties.register(ModBlocks.CORE_DETECTOR,
                ResourceLocation.withDefaultNamespace("angle"),
                new CompassItemPropertyFunction((level, stack, entity) -> {
                    // Yields null when the stack has no lodestone tracker or the tracker holds no
                    // target, so the needle then has no position to aim at.
                    LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
                    return tracker == null ? null : tracker.target().orElse(null);
                })));
    }

    @SubscribeEvent
    public static void menuScreens(RegisterMenuScreensEvent event) {
        // The message capsule menu opens on the client as a MessageCapsuleScreen.
        event.register(ModMenus.MESSAGE_CAPSULE, MessageCapsuleScreen::new);
    }

    @SubscribeEvent
    public static void reloadListeners(RegisterClientReloadListenersEvent event) {
        // Registered as a reload listener so SporeGasMaskLook is rebuilt each time resources load
        // or reload.
        event.registerReloadListener(new SporeGasMaskLook());
    }

    @SubscribeEvent
    public static void blockColors(RegisterColorHandlersEvent.Block event) {
        // The silk lid takes the biome-averaged grass colour at its position, and falls back to
        // the default grass colour when the level or position is null; the tint index is ignored.
        event.register((state, level, pos, tint) ->
                        level != null && pos != null ? BiomeColors.getAverageGrassColor(level, pos)
                                : GrassColor.getDefaultColor(),
                ModBlocks.SILK_LID);
    }

    @SubscribeEvent
    public static void itemColors(RegisterColorHandlersEvent.Item event) {
        for (CoreSpawnEggItem egg : CoreSpawnEggItem.all()) {
            // One handler for each spawn egg, passing the tint index on to the egg's own colour;
            // opaque() forces full alpha so the colour is never drawn see-through.
            event.register((stack, tint) -> FastColor.ARGB32.opaque(egg.color(tint)), egg);
        }
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.BRUTE, BruteRenderer::new);
        event.registerEntityRenderer(ModEntities.BARGE, BargeRenderer::new);
        event.registerEntityRenderer(ModEntities.WORKER, WorkerRenderer::new);
        event.registerEntityRenderer(ModEntities.TURRET, TurretRenderer::new);
        event.registerEntityRenderer(ModEntities.BOLT, BoltRenderer::new);
        event.registerEntityRenderer(ModEntities.METEOR, MeteorRenderer::new);
        event.registerEntityRenderer(ModEntities.MESSAGE_CAPSULE_FALL, MessageCapsuleRenderer::new);
        event.registerEntityRenderer(ModEntities.GROWTH, GrowthRenderer::new);
        event.registerEntityRenderer(ModEntities.HEART, HeartRenderer::new);
        // The sub core reuses the heart's renderer, built with its extra flag set to true.
        event.registerEntityRenderer(ModEntities.SUB_CORE, context -> new HeartRenderer<>(context, true));
        event.registerEntityRenderer(ModEntities.WORM, WormRenderer::new);
        event.registerEntityRenderer(ModEntities.OFFERING_TENDRIL, OfferingTendrilRenderer::new);
        event.registerEntityRenderer(ModEntities.MITE, MiteRenderer::new);
        event.registerEntityRenderer(ModEntities.WRAPPING_VINE, VineRenderer::new);
        event.registerEntityRenderer(ModEntities.GUARDIAN, GuardianRenderer::new);
        event.registerEntityRenderer(ModEntities.INFECTED_CARCASS, InfectedCarcassRenderer::new);
        // Sap globs are drawn as their item at 0.85 scale and not full-bright.
        event.registerEntityRenderer(ModEntities.SAP_GLOB, context
                -> new ThrownItemRenderer<>(context, 0.85f, false));
        // The thrown herbicide canister is drawn as its item.
        event.registerEntityRenderer(ModEntities.HERBICIDE, ThrownItemRenderer::new);
        // The infested chest's block entity renderer sits with the entity renderers because both
        // come from the same event.
        event.registerBlockEntityRenderer(ModBlockEntities.INFESTED_CHEST, InfestedChestRenderer::new);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each helper adds its layers through the same event, to the renderers it chooses.
        ThrallLayer.addToAll(event);
        CapturedLook.addToAll(event);
    }

    @SubscribeEvent
    public static void particles(RegisterParticleProvidersEvent event) {
        // Sprite-set providers, so each particle type gets its sprites from its particle
        // definition.
        event.registerSpriteSet(ModParticles.MIASMA_SEED, MiasmaSeedParticle.Provider::new);
        event.registerSpriteSet(ModParticles.THORN, ThornParticle.Provider::new);
    }

    @SubscribeEvent
    public static void guiLayers(RegisterGuiLayersEvent event) {
        // The insanity tint is drawn above the vanilla camera overlays, so it colours the screen
        // below the rest of the HUD.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, ObriRoMod.id("insanity_tint"),
                ObriRoClient::insanityTint);
        // Above the action bar layer.
        event.registerAbove(VanillaGuiLayers.OVERLAY_MESSAGE, ObriRoMod.id("detector_readout"),
                DetectorReadoutClient::render);
    }

    /** Alpha of the insanity tint. */
    static final int INSANITY_ALPHA = 48;

    static void insanityTint(GuiGraphics graphics, DeltaTracker delta) {
        // All tint drawing lives in MadnessClient, which gets the same graphics and frame timing.
        MadnessClient.overlay(graphics, delta);
    }

    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        // The hidden effect answers false to both checks, so it gets no inventory entry and no HUD
        // icon.
        event.registerMobEffect(new IClientMobEffectExtensions() {
            @Override
            public boolean isVisibleInInventory(MobEffectInstance instance) {
                return false;
            }

            @Override
            public boolean isVisibleInGui(MobEffectInstance instance) {
                return false;
            }
        }, CoreMustGrow.HIDDEN_EFFECT);

        // The insanity effect draws its own text in the inventory.
        event.registerMobEffect(new IClientMobEffectExtensions() {
            // Returning true tells the inventory screen the text is already drawn, so vanilla
            // skips its own name and duration; false leaves the vanilla text in place.
            @Override
            public boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
                    GuiGraphics graphics, int x, int y, int blitOffset) {
                return insanityText(instance, graphics, x, y);
            }
        }, ColonyInsanity.INSANITY_EFFECT);

        // Gas masks use their own armor model.
        event.registerItem(new IClientItemExtensions() {
            // Both the full and the empty gas mask share this model hook.
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(
                    LivingEntity entity, ItemStack stack,
                    EquipmentSlot slot,
                    HumanoidModel<?> original) {
                // With a spore look present, the original model is kept.
                if (GasMaskItem.sporeLook() != null) return original;
                // The boolean tells the model whether the stack is the empty mask.
                return GasMaskModel.model(stack.is(ModBlocks.EMPTY_GAS_MASK));
            }
        }, ModBlocks.GAS_MASK, ModBlocks.EMPTY_GAS_MASK);

    }

    /** The effect's lines and remaining time, drawn in place of the vanilla text. */
    static boolean insanityText(MobEffectInstance instance, GuiGraphics graphics, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level there is no tick rate for the duration, so this returns false and
        // vanilla draws its usual text.
        if (minecraft.level == null) return false;
        Font font = minecraft.font;

        // The translated lines, drawn small above the duration.
        final float scale = 0.75f;
        // The translate comes before the scale, so the lines start at x+28, y+3 on screen while
        // their own spacing shrinks.
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(x + 28.0f, y + 3.0f, 0.0f);
        pose.scale(scale, scale, 1.0f);
        // Each key becomes one line, 10 units apart before scaling, so 7.5 pixels on screen: the
        // first at y+3, the second at y+10.5.
        String[] lines = ColonyInsanity.LINE_KEYS;
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(font, Component.translatable(lines[i]),
                    0, i * 10, 0xFFFFFF);
        }
        // The pose is popped first so the duration below is drawn at full size and is not shifted
        // by the scaled lines.
        pose.popPose();
        // The duration is formatted with the level's current tick rate, so the remaining time
        // still matches when the tick rate differs from the default; it is drawn in grey at y+19,
        // under the white lines.
        graphics.drawString(font, MobEffectUtil.formatDuration(instance, 1.0f,
                minecraft.level.tickRateManager().tickrate()), x + 28, y + 19, 0x7F7F7F);
        return true;
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each layer location is given the method that builds its model, so the renderers and
        // layers that use these locations can bake their models later.
        event.registerLayerDefinition(WorkerRenderer.WORKER_LAYER, WorkerModel::createBodyLayer);
        event.registerLayerDefinition(BruteBackpackLayer.BRUTE_BACKPACK_LAYER, BruteBackpackLayer::createBodyLayer);
        event.registerLayerDefinition(BoltRenderer.BOLT_LAYER, BoltRenderer::createLayer);
        event.registerLayerDefinition(GuardianModel.LAYER, GuardianModel::createBodyLayer);
    }
}
