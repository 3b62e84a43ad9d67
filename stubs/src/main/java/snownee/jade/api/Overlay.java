// Stands in for the host's Overlay.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

import snownee.jade.api.callback.JadeTooltipCollectedCallback;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.IBoxElement;
import snownee.jade.api.ui.IElement;

/**
 * The overlay's registry and tooltip builder: plugins register their providers here, the server side
 * gathers an entity's data, and the client side turns it into the lines of the box.
 */
public final class Overlay implements IWailaCommonRegistration, IWailaClientRegistration {
    private final List<Registered<IServerDataProvider<EntityAccessor>>> dataProviders = new ArrayList<>();
    private final List<Registered<IEntityComponentProvider>> components = new ArrayList<>();
    private final List<JadeTooltipCollectedCallback> collectedCallbacks = new ArrayList<>();
    private final IPluginConfig config;

    public Overlay(IPluginConfig config) {
        this.config = config;
    }

    /** Registers each plugin's common half, and its client half when the client runs. */
    public static Overlay load(List<IWailaPlugin> plugins, boolean client, Map<ResourceLocation, Boolean> options) {
        Overlay overlay = new Overlay(key -> options.getOrDefault(key, true));
        for (IWailaPlugin plugin : plugins) {
            plugin.register(overlay);
            if (client) plugin.registerClient(overlay);
        }
        return overlay;
    }

    @Override
    public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> provider,
                                           Class<? extends Entity> entityClass) {
        dataProviders.add(new Registered<>(entityClass, provider));
    }

    @Override
    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        components.add(new Registered<>(entityClass, provider));
    }

    @Override
    public void addTooltipCollectedCallback(JadeTooltipCollectedCallback callback) {
        collectedCallbacks.add(callback);
    }

    /** The server's half: what every data provider for this entity writes. */
    public CompoundTag serverData(EntityAccessor accessor) {
        CompoundTag data = new CompoundTag();
        // Data providers run in the order they were registered, and getDefaultPriority is never
        // read here, whereas Jade orders providers by priority.
        for (Registered<IServerDataProvider<EntityAccessor>> entry : dataProviders) {
            if (entry.type().isInstance(accessor.getEntity()) && entry.provider().shouldRequestData(accessor)) {
                entry.provider().appendServerData(data, accessor);
            }
        }
        return data;
    }

    /** The client's half: the name line, each component's lines, then the collected callbacks. */
    public Box collect(EntityAccessor accessor, Component name, IElement icon) {
        Box box = new Box(new Tooltip(), icon);
        box.getTooltip().add(name, JadeIds.CORE_OBJECT_NAME);
        // Components also run in registration order regardless of priority, unlike Jade. A uid
        // missing from the options map passed to load counts as enabled, so such a component still
        // adds its lines.
        for (Registered<IEntityComponentProvider> entry : components) {
            if (entry.type().isInstance(accessor.getEntity()) && config.get(entry.provider().getUid())) {
                entry.provider().appendTooltip(box.getTooltip(), accessor, config);
            }
        }
        for (JadeTooltipCollectedCallback callback : collectedCallbacks) {
            callback.onTooltipCollected(box, accessor);
        }
        return box;
    }

    private record Registered<P>(Class<? extends Entity> type, P provider) {
    }

    /** Lines in order; a tagged line can be replaced or removed by its tag. */
    public static final class Tooltip implements ITooltip {
        private final List<Component> lines = new ArrayList<>();
        private final List<ResourceLocation> tags = new ArrayList<>();

        @Override
        public void add(Component line) {
            add(line, null);
        }

        @Override
        public void add(Component line, ResourceLocation tag) {
            lines.add(line);
            tags.add(tag);
        }

        @Override
        public void replace(ResourceLocation tag, Component line) {
            for (int i = 0; i < tags.size(); i++) {
                if (tag.equals(tags.get(i))) lines.set(i, line);
            }
        }

        @Override
        public boolean remove(ResourceLocation tag) {
            boolean removed = false;
            for (int i = tags.size() - 1; i >= 0; i--) {
                if (tag.equals(tags.get(i))) {
                    tags.remove(i);
                    lines.remove(i);
                    removed = true;
                }
            }
            return removed;
        }

        @Override
        public List<Component> lines() {
            return List.copyOf(lines);
        }
    }

    /** The box: its lines and its icon. */
    public static final class Box implements IBoxElement {
        private final Tooltip tooltip;
        private IElement icon;

        Box(Tooltip tooltip, IElement icon) {
            this.tooltip = tooltip;
            this.icon = icon;
        }

        @Override
        public ITooltip getTooltip() {
            return tooltip;
        }

        @Override
        public IElement getIcon() {
            return icon;
        }

        @Override
        public void setIcon(IElement icon) {
            this.icon = icon;
        }
    }

    /** An item shown as the box's icon. */
    public record ItemIcon(ItemStack stack) implements IElement {
    }

    /** The looked-at entity, from a player, with the data the server sent (none without a server). */
    public record Looked(Level level, Player player, Entity entity, EntityHitResult hit, CompoundTag serverData,
                         boolean serverConnected, ItemStack pickedResult) implements EntityAccessor {
        @Override
        public Level getLevel() {
            return level;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public CompoundTag getServerData() {
            return serverData;
        }

        @Override
        public EntityHitResult getHitResult() {
            return hit;
        }

        @Override
        public boolean isServerConnected() {
            return serverConnected;
        }

        @Override
        public ItemStack getPickedResult() {
            return pickedResult;
        }

        @Override
        public Object getTarget() {
            return entity;
        }

        @Override
        public Entity getEntity() {
            return entity;
        }

        @Override
        public Entity getRawEntity() {
            return entity;
        }
    }
}
