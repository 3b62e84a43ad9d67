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
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new FMLClientSetupEvent(container));
        client.overlay = Overlay.load(plugins, true, Map.of());
        return client;
    }

    /** Joins the server's player: a client level and local player, and the in-process connection. */
    void join(ServerPlayer serverPlayer) {
        Level server = serverPlayer.level();
        ClientLevel level = new ClientLevel(server.dimension(), server.registryAccess(),
                server.getMinBuildHeight(), server.getHeight());
        LocalPlayer local = new LocalPlayer(level, serverPlayer.getGameProfile());
        local.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        minecraft.level = level;
        minecraft.player = local;
        PacketDistributor.connect(serverPlayer, local);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
    }

    /** One client tick: the local player follows the server's, then the client tick events. */
    void tick(ServerPlayer serverPlayer) {
        follow(serverPlayer);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    void leave() {
        if (minecraft.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        PacketDistributor.connect(null, null);
    }

    private void follow(ServerPlayer serverPlayer) {
        LocalPlayer local = minecraft.player;
        local.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        local.setHealth(serverPlayer.getHealth());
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
        camera.set(minecraft.player, serverPlayer.getEyePosition(), serverPlayer.getYRot(), serverPlayer.getXRot(), FogType.NONE, false);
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
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            buffers.clearRecord();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new LevelRenderer(), new PoseStack(), 0,
                    DeltaTracker.ONE, camera, frustum));
            buffers.endBatch();
            if (!buffers.drawn().isEmpty()) print("stage " + stage, "level", buffers);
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
