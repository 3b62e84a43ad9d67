// Stands in for the host's launcher: the client half, started in the same process as the server with --client.
package launcher;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Optional;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.world.level.Level;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.Overlay;
import snownee.jade.api.WailaPlugin;

/** The client: its subscribers, its registration events, the overlay plugins, and the local player. */
public final class ClientSide {
    static final List<Class<? extends Annotation>> CLIENT_ANNOTATIONS = List.of(EventBusSubscriber.class, WailaPlugin.class);

    public final Minecraft minecraft = new Minecraft();
    public final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
    public final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();
    public final Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions = new LinkedHashMap<>();
    public final Map<Block, BlockColor> blockColors = new HashMap<>();
    public final Map<Item, ItemColor> itemColors = new HashMap<>();
    public final List<RegisterGuiLayersEvent.NamedLayer> guiLayers = new ArrayList<>();
    public final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
    public Overlay overlay;

    private ClientSide() {
    }

    static ClientSide start(ModContainer container, List<Class<?>> annotated) {
        ClientSide client = new ClientSide();
        IEventBus modBus = container.getEventBus();
        List<IWailaPlugin> plugins = new ArrayList<>();
        for (Class<?> type : annotated) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT)
                    && (subscriber.modid().isEmpty() || subscriber.modid().equals(container.getModId()))) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
            if (type.isAnnotationPresent(WailaPlugin.class)) {
                try {
                    plugins.add((IWailaPlugin) type.getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("overlay plugin " + type.getName(), e);
                }
            }
        }
        Language.getInstance().loadFromClasspath(container.getModId(), "en_us");
        Minecraft mc = client.minecraft;
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(client.layerDefinitions));
        client.layerDefinitions.forEach((layer, definition) -> mc.getEntityModels().register(layer, definition.get()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(client.entityRenderers, client.blockEntityRenderers));
        // The game itself has a renderer for every entity type, misc ones included, and fails at
        // start-up when a type has none; here only the game's own non-misc types get a
        // PlainRenderer, and only where no mod registered a renderer for them.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) { // the game's own living creatures
            if (type.getCategory() != MobCategory.MISC && EntityType.getKey(type).getNamespace().equals("minecraft")) {
                client.entityRenderers.putIfAbsent(type, (EntityRendererProvider<LivingEntity>) context -> new PlainRenderer(context, type));
            }
        }
        mc.getEntityRenderDispatcher().createRenderers(client.entityRenderers, new EntityRendererProvider.Context(
                mc.getEntityRenderDispatcher(), mc.getItemRenderer(), mc.getBlockRenderer(),
                new ItemInHandRenderer(mc.getItemRenderer()), mc.getEntityModels(), mc.font));
        modBus.post(new EntityRenderersEvent.AddLayers(mc.getEntityRenderDispatcher().renderers(), mc.getEntityModels()));
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        modBus.post(new RegisterColorHandlersEvent.Block(client.blockColors));
        modBus.post(new RegisterColorHandlersEvent.Item(client.itemColors));
        modBus.post(new RegisterMenuScreensEvent());
        // The game's own HUD layers come first; of them the stand-in draws only the action-bar message.
        for (ResourceLocation vanilla : VanillaGuiLayers.ORDER) {
            client.guiLayers.add(new RegisterGuiLayersEvent.NamedLayer(vanilla, (graphics, delta) -> {
                if (vanilla.equals(VanillaGuiLayers.OVERLAY_MESSAGE) && mc.gui.overlayMessage() != null) {
                    graphics.drawCenteredString(mc.font, mc.gui.overlayMessage(), graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFF);
                }
            }));
        }
        modBus.post(new RegisterGuiLayersEvent(client.guiLayers));
        modBus.post(new RegisterClientReloadListenersEvent(client.reloadListeners));
        MultiPackResourceManager assets = new MultiPackResourceManager("assets");
        client.reloadListeners.forEach(listener -> listener.onResourceManagerReload(assets));
        client.loadSounds(assets);
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new FMLClientSetupEvent(container));
        client.overlay = Overlay.load(plugins, true, Map.of());
        return client;
    }

    /** The sound events of each namespace's sounds.json, as the sound manager loads them; an entry names its file or event. */
    private void loadSounds(MultiPackResourceManager assets) {
        for (String namespace : assets.getNamespaces()) {
            assets.getResource(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json")).ifPresent(resource -> {
                try (var reader = resource.openAsReader()) {
                    for (var event : com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        WeighedSoundEvents sounds = new WeighedSoundEvents();
                        for (var entry : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                            var fields = entry.isJsonObject() ? entry.getAsJsonObject() : new com.google.gson.JsonObject();
                            String name = entry.isJsonObject() ? fields.get("name").getAsString() : entry.getAsString();
                            // Reads only name, volume, pitch and weight, where the game's
                            // sounds.json also gives each entry type, stream, attenuation_distance
                            // and preload, and each event replace and subtitle; those keys are
                            // ignored here.
                            sounds.addSound(new Sound(ResourceLocation.parse(name.contains(":") ? name : namespace + ":" + name),
                                    fields.has("volume") ? fields.get("volume").getAsFloat() : 1.0F,
                                    fields.has("pitch") ? fields.get("pitch").getAsFloat() : 1.0F,
                                    fields.has("weight") ? fields.get("weight").getAsInt() : 1));
                        }
                        minecraft.getSoundManager().register(ResourceLocation.fromNamespaceAndPath(namespace, event.getKey()), sounds);
                    }
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
    }

    /** A sound the server sent to the player: the client plays it at its place. */
    void playSound(ResourceLocation id, SoundSource source, double atX, double atY, double atZ, float loud, float tone, long seed) {
        minecraft.getSoundManager().play(new AbstractSoundInstance(id, source, RandomSource.create(seed)) {
            {
                x = atX;
                y = atY;
                z = atZ;
                volume = loud;
                pitch = tone;
            }
        });
    }

    /** An action-bar message the server sent: the client's listeners see it first, then the HUD keeps it. */
    void overlayMessage(Component message) {
        if (!NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, true)).isCanceled()) {
            minecraft.gui.setOverlayMessage(message, false);
        }
    }

    private static final int LEFT_BUTTON = 0;

    /** The attack button pressed with the mouse, as the game posts it: the raw press, then the attack key's trigger. */
    void attack() {
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(LEFT_BUTTON, InputConstants.PRESS, 0));
        if (minecraft.screen != null) {
            System.out.println("[client] attack clicks on the open screen " + minecraft.screen.getClass().getSimpleName());
            return;
        }
        var trigger = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
                LEFT_BUTTON, minecraft.options.keyAttack, InteractionHand.MAIN_HAND));
        System.out.println("[client] attack " + (trigger.isCanceled() ? "cancelled" : "goes through")
                + (trigger.shouldSwingHand() ? ", the hand swings" : ", no swing"));
    }

    /** Joins the server's player: a client level and local player, and the in-process connection. */
    void join(ServerPlayer serverPlayer) {
        Level server = serverPlayer.level();
        ClientLevel level = new ClientLevel(server.dimension(), server.registryAccess(),
                server.getMinBuildHeight(), server.getHeight());
        level.show(server);
        LocalPlayer local = new LocalPlayer(level, serverPlayer.getGameProfile());
        // As on a real connection, the client's player carries the server's entity id.
        local.setId(serverPlayer.getId());
        local.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        // A world joined starts with no screen open.
        minecraft.setScreen(null);
        minecraft.level = level;
        minecraft.player = local;
        minecraft.setConnection(new ClientPacketListener());
        PacketDistributor.connect(serverPlayer, local);
        serverPlayer.connection.setOverlayReceiver(this::overlayMessage);
        ServerLevel.particleReceiver = this::particles;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
    }

    /** One client tick: the local player follows the server's, then the client tick events, then the particles move. */
    void tick(ServerPlayer serverPlayer) {
        follow(serverPlayer);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        minecraft.particleEngine.tick();
    }

    /**
     * Particles the server sent within 32 blocks of the player, added to the client level as the game's particle packet
     * does: with no count one particle moving by the offsets times the speed, else count particles spread by the offsets.
     */
    private void particles(ServerLevel from, ParticleOptions particle, double x, double y, double z, int count,
                           double dx, double dy, double dz, double speed) {
        LocalPlayer local = minecraft.player;
        // The game also sends particles to players up to 512 blocks away when the sender forces
        // them; this receiver has no force option, so anything beyond 32 blocks is dropped.
        if (local == null || from.dimension() != minecraft.level.dimension() || local.distanceToSqr(x, y, z) > 32 * 32) return;
        RandomSource random = minecraft.level.getRandom();
        if (count == 0) {
            minecraft.level.addParticle(particle, x, y, z, dx * speed, dy * speed, dz * speed);
            return;
        }
        for (int i = 0; i < count; i++) {
            minecraft.level.addParticle(particle, x + random.nextGaussian() * dx, y + random.nextGaussian() * dy,
                    z + random.nextGaussian() * dz, random.nextGaussian() * speed, random.nextGaussian() * speed,
                    random.nextGaussian() * speed);
        }
    }

    void leave() {
        if (minecraft.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        PacketDistributor.connect(null, null);
        minecraft.setConnection(null);
        ServerLevel.particleReceiver = null;
    }

    private void follow(ServerPlayer serverPlayer) {
        LocalPlayer local = minecraft.player;
        local.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        local.setHealth(serverPlayer.getHealth());
        // So do the items in its hands.
        for (InteractionHand hand : InteractionHand.values()) {
            if (!ItemStack.matches(local.getItemInHand(hand), serverPlayer.getItemInHand(hand))) {
                local.setItemInHand(hand, serverPlayer.getItemInHand(hand).copy());
            }
        }
        // The effects the server's player has reach the client's, as the effect packets carry them.
        for (MobEffectInstance effect : new ArrayList<>(local.getActiveEffects())) {
            if (!serverPlayer.hasEffect(effect.getEffect())) local.removeEffect(effect.getEffect());
        }
        for (MobEffectInstance effect : serverPlayer.getActiveEffects()) {
            MobEffectInstance shown = local.getEffect(effect.getEffect());
            if (shown == null || shown.getDuration() != effect.getDuration() || shown.getAmplifier() != effect.getAmplifier()) {
                local.removeEffect(effect.getEffect());
                local.addEffect(new MobEffectInstance(effect));
            }
        }
    }

    /** The server opened a menu: the client makes its own menu of that type and opens the screen registered for it. */
    void openScreen(net.minecraft.network.protocol.game.ClientboundOpenScreenPacket packet) {
        LocalPlayer local = minecraft.player;
        var menu = packet.getType().create(packet.getContainerId(), local.getInventory());
        Screen screen = net.minecraft.client.gui.screens.MenuScreens.create(packet.getType(), menu, local.getInventory(),
                packet.getTitle());
        if (screen == null) {
            System.out.println("[client] no screen is registered for the menu " + packet.getTitle().getString());
            return;
        }
        local.containerMenu = menu;
        minecraft.setScreen(screen);
    }

    void printScreen() {
        Screen screen = minecraft.screen;
        System.out.println(screen == null ? "[screen] closed"
                : "[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
    }

    /** Opens the mod's config screen as the mod list's Config button does, and prints what it lists. */
    void config(ModContainer container) {
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow(() -> new IllegalStateException(container.getModId() + " offers no config screen"));
        Screen screen = factory.createScreen(container, null);
        minecraft.setScreen(screen);
        if (screen instanceof ConfigurationScreen listing) {
            listing.lines().forEach(line -> System.out.println("[screen] " + line));
        }
    }

    /** Prints the overlay box of the entity the player looks at (within 20 blocks). */
    void overlay(ServerPlayer serverPlayer, Level level) {
        Vec3 eye = serverPlayer.getEyePosition();
        Vec3 reach = eye.add(serverPlayer.getViewVector(1.0F).scale(20.0));
        Entity target = null;
        Vec3 hitAt = null;
        for (Entity entity : level.allEntities()) {
            if (entity == serverPlayer) continue;
            Optional<Vec3> hit = entity.getBoundingBox().clip(eye, reach);
            if (hit.isPresent() && (hitAt == null || hit.get().distanceToSqr(eye) < hitAt.distanceToSqr(eye))) {
                target = entity;
                hitAt = hit.get();
            }
        }
        if (target == null) {
            System.out.println("[overlay] (no entity in view)");
            return;
        }
        // As the overlay host does, an entity without a pick result shows an empty stack.
        ItemStack picked = target.getPickResult() == null ? ItemStack.EMPTY : target.getPickResult();
        EntityHitResult hit = new EntityHitResult(target, hitAt);
        CompoundTag data = overlay.serverData(new Overlay.Looked(level, serverPlayer, target, hit, new CompoundTag(), true, picked));
        Overlay.Box box = overlay.collect(new Overlay.Looked(level, minecraft.player, target, hit, data, true, picked),
                target.getDisplayName(), new Overlay.ItemIcon(picked));
        for (Component line : box.getTooltip().lines()) System.out.println("[overlay] " + line.getString());
    }

    /**
     * Draws one frame as the player sees it: every entity and block entity within 64 blocks that has a renderer,
     * the level stages, then the GUI layers; prints what each drew.
     */
    void frame(ServerPlayer serverPlayer, Level level) {
        follow(serverPlayer);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // The camera looks where the client's player looks, which its frame listeners may have turned.
        LocalPlayer local = minecraft.player;
        camera.set(local, serverPlayer.getEyePosition(), local.getYRot(), local.getXRot(), FogType.NONE, false);
        view(camera, serverPlayer);
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.prepare(camera);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        Vec3 cam = camera.getPosition();
        int drawn = 0;
        for (Entity entity : level.allEntities()) {
            if (entity == serverPlayer || entity.distanceToSqr(cam) > RANGE * RANGE || dispatcher.getRenderer(entity) == null) continue;
            buffers.clearRecord();
            dispatcher.render(entity, entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z, entity.getYRot(),
                    1.0F, new PoseStack(), buffers, LevelRenderer.getLightColor(level, entity.blockPosition()));
            buffers.endBatch();
            print(dispatcher.getRenderer(entity).getClass().getSimpleName(), BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                    + " #" + entity.getId(), buffers);
            drawn++;
        }
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(minecraft.getBlockRenderer(),
                minecraft.getItemRenderer(), dispatcher, minecraft.getEntityModels(), minecraft.font);
        for (LevelChunk chunk : level.loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                BlockEntityRenderer<BlockEntity> renderer = blockEntityRenderer(blockEntity, context);
                if (renderer == null || !blockEntity.getBlockPos().closerToCenterThan(cam, RANGE)) continue;
                buffers.clearRecord();
                PoseStack pose = new PoseStack();
                BlockPos pos = blockEntity.getBlockPos();
                pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
                renderer.render(blockEntity, 1.0F, pose, buffers, LevelRenderer.getLightColor(level, pos), OverlayTexture.NO_OVERLAY);
                buffers.endBatch();
                print(renderer.getClass().getSimpleName(), BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType())
                        + " at " + pos.toShortString(), buffers);
                drawn++;
            }
        }
        Frustum frustum = new Frustum(cam, RANGE);
        MultiBufferSource.BufferSource.frame = buffers;
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            buffers.clearRecord();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new LevelRenderer(), new PoseStack(), 0,
                    DeltaTracker.ONE, camera, frustum));
            buffers.endBatch();
            if (!buffers.drawn().isEmpty()) print("stage " + stage, "level", buffers);
        }
        MultiBufferSource.BufferSource.frame = null;
        // The live particles, each drawn by its own render call.
        Map<String, long[]> particles = new java.util.TreeMap<>();
        for (Particle particle : minecraft.particleEngine.particles()) {
            MultiBufferSource.CountingConsumer out = new MultiBufferSource.CountingConsumer();
            particle.render(out, camera, 1.0F);
            long[] seen = particles.computeIfAbsent(particle.getClass().getSimpleName(), name -> new long[2]);
            seen[0]++;
            seen[1] += out.vertices() / 4;
        }
        if (!particles.isEmpty()) {
            StringBuilder line = new StringBuilder("[frame] particles:");
            particles.forEach((name, seen) -> line.append(" ").append(seen[0]).append(" ").append(name)
                    .append(" (").append(seen[1]).append(" quads)"));
            System.out.println(line);
        }
        for (RegisterGuiLayersEvent.NamedLayer layer : guiLayers) {
            GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
            layer.layer().render(graphics, DeltaTracker.ONE);
            if (!graphics.drawn().isEmpty()) System.out.println("[frame] gui " + layer.name() + ": " + String.join("; ", graphics.drawn()));
        }
        if (minecraft.screen != null) {
            GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
            minecraft.screen.render(graphics, 0, 0, 1.0F);
            System.out.println("[frame] screen " + minecraft.screen.getClass().getSimpleName() + ": " + String.join("; ", graphics.drawn()));
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(DeltaTracker.ONE));
        System.out.println("[frame] " + drawn + " renderers drew");
    }

    /**
     * The view of this frame as the game renderer asks the listeners for it: camera angles, field of view, fog
     * colour (the plains' fog, 0xC0D8FF) and terrain fog distances; prints each value a listener changed (the camera
     * against the look of the server's player).
     */
    private void view(Camera camera, ServerPlayer serverPlayer) {
        var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 1.0, camera.getYRot(), camera.getXRot(), 0.0F));
        if (angles.getYaw() != serverPlayer.getYRot() || angles.getPitch() != serverPlayer.getXRot() || angles.getRoll() != 0.0F) {
            System.out.printf(java.util.Locale.ROOT, "[frame] camera yaw %.2f pitch %.2f roll 0.00 -> yaw %.2f pitch %.2f roll %.2f%n", serverPlayer.getYRot(),
                    serverPlayer.getXRot(), angles.getYaw(), angles.getPitch(), angles.getRoll());
        }
        var fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, 1.0, 70.0, true));
        if (fov.getFOV() != 70.0) System.out.printf(java.util.Locale.ROOT, "[frame] fov 70.00 -> %.2f%n", fov.getFOV());
        float red = 0xC0 / 255.0F, green = 0xD8 / 255.0F, blue = 1.0F;
        var colour = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, 1.0F, red, green, blue));
        if (colour.getRed() != red || colour.getGreen() != green || colour.getBlue() != blue) {
            System.out.printf(java.util.Locale.ROOT, "[frame] fog colour %.3f %.3f %.3f -> %.3f %.3f %.3f%n", red, green, blue,
                    colour.getRed(), colour.getGreen(), colour.getBlue());
        }
        float far = minecraft.gameRenderer.getRenderDistance(), near = far - Math.max(4.0F, Math.min(64.0F, far / 10.0F));
        var fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(camera, 1.0F, camera.getFluidInCamera(), far, near));
        // As in the game, changed distances count only when a listener cancels the event.
        if (fog.isCanceled()) {
            System.out.printf(java.util.Locale.ROOT, "[frame] fog %.1f..%.1f -> %.1f..%.1f%n", near, far, fog.getNearPlaneDistance(), fog.getFarPlaneDistance());
        }
    }

    private static final double RANGE = 64.0;
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> builtBlockEntityRenderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    private BlockEntityRenderer<BlockEntity> blockEntityRenderer(BlockEntity blockEntity, BlockEntityRendererProvider.Context context) {
        BlockEntityRendererProvider<BlockEntity> provider =
                (BlockEntityRendererProvider<BlockEntity>) blockEntityRenderers.get(blockEntity.getType());
        if (provider == null) return null;
        return (BlockEntityRenderer<BlockEntity>) builtBlockEntityRenderers.computeIfAbsent(blockEntity.getType(),
                type -> provider.create(context));
    }

    private static void print(String renderer, String what, MultiBufferSource.BufferSource buffers) {
        StringBuilder line = new StringBuilder("[frame] " + renderer + " drew " + what + ":");
        if (buffers.drawn().isEmpty()) line.append(" nothing");
        buffers.drawn().forEach((type, vertices) -> line.append(" ").append(vertices / 4).append(" quads ").append(type));
        System.out.println(line);
    }
}
