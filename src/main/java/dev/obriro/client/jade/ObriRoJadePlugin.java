/*
 * Adds Jade tooltip lines for the mod's growth, guardian and vine entities. On the common side,
 * guardians and vines get a server data provider that stores Phase8Readout lines as a string list
 * under LINES. On the client side, growth entities get brewing lines computed for the viewing
 * player. Guardians and vines get lines read back from that synced list. After each tooltip is
 * collected, a callback drops the spawn egg icon for the matching creatures and titles unnamed
 * ones by their kind. The server provider and the creature component share the CREATURES uid and
 * the LINES key.
 */
package dev.obriro.client.jade;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.Phase8Readout;
import dev.obriro.item.CoreSpawnEggItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.entity.PartEntity;

import snownee.jade.api.Accessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.theme.IThemeHelper;
import snownee.jade.api.ui.IBoxElement;

/**
 * Thin Jade integration for the player-facing colony readouts. Server-authoritative
 * values are synced through Jade's server-data path and rendered by client providers.
 */
@WailaPlugin
public final class ObriRoJadePlugin implements IWailaPlugin {

    /**
     * Uid of the growth brewing component, which has no server data counterpart.
     */
    static final ResourceLocation GROWTH = ObriRoMod.id("growth_brewing");

    /**
     * Returned by both CreatureData and CreatureLines, so the server data and the client lines for
     * guardians and vines share one id.
     */
    static final ResourceLocation CREATURES = ObriRoMod.id("phase8_creatures");
    /**
     * Tag key that appendServerData writes and lines() reads; the two must match or the client
     * falls back to its own path.
     */
    static final String LINES = "ObriRoLines";

    @Override
    public void register(IWailaCommonRegistration registration) {
        // Only guardians and vines get server data; growth entities get none and compute their
        // lines on the client.
        registration.registerEntityDataProvider(CreatureData.INSTANCE, CoreGuardianEntity.class);
        registration.registerEntityDataProvider(CreatureData.INSTANCE, CoreVineEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerEntityComponent(GrowthBrewing.INSTANCE, CoreGrowthEntity.class);
        registration.registerEntityComponent(CreatureLines.INSTANCE, CoreGuardianEntity.class);
        registration.registerEntityComponent(CreatureLines.INSTANCE, CoreVineEntity.class);
        // Runs after every tooltip is built, so collected can replace the title and remove the
        // icon that Jade's core providers added.
        registration.addTooltipCollectedCallback(ObriRoJadePlugin::collected);
    }

    /** Growth brewing lines, computed client-side for the viewing player. */
    enum GrowthBrewing implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            if (accessor.getEntity() instanceof CoreGrowthEntity growth) {
                // Lines depend on the viewing player, so they are computed per viewer and not
                // synced.
                for (Component line : growth.brewing(accessor.getPlayer())) tooltip.add(line);
            }
        }

        @Override
        public ResourceLocation getUid() {
            return GROWTH;
        }
    }

    /** Server readout for Phase 8 entities, copied to clients by Jade. */
    enum CreatureData implements IServerDataProvider<EntityAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, EntityAccessor accessor) {
            // Each readout string becomes one StringTag, kept in readout order; put replaces any
            // earlier value under LINES.
            ListTag lines = new ListTag();
            for (String line : Phase8Readout.lines(accessor.getEntity())) {
                lines.add(StringTag.valueOf(line));
            }
            data.put(LINES, lines);
        }

        @Override
        public ResourceLocation getUid() {
            return CREATURES;
        }
    }

    /** Creature headline + rows; falls back to the local readout without a server. */
    enum CreatureLines implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            Entity entity = accessor.getEntity();
            String kind = Phase8Readout.kind(entity);
            // A null kind means no lines at all, even when server data is present.
            if (kind == null) return;
            // A custom name replaces the kind title, so keep the kind as its own line.
            if (entity.hasCustomName()) tooltip.add(Component.literal(kind));
            for (String line : lines(accessor, entity)) tooltip.add(Component.literal(line));
        }

        private static List<String> lines(EntityAccessor accessor, Entity entity) {
            CompoundTag data = accessor.getServerData();
            // The list is used only when the key holds a list tag; each element is read back with
            // getString in order.
            if (data.contains(LINES, Tag.TAG_LIST)) {
                List<String> lines = new ArrayList<>();
                ListTag list = data.getList(LINES, Tag.TAG_STRING);
                for (int i = 0; i < list.size(); i++) lines.add(list.getString(i));
                return lines;
            }
            // With a server connected but no list sent, nothing is shown. Lines are computed from
            // the client's entity only when no server connection exists.
            return accessor.isServerConnected() ? List.of() : Phase8Readout.lines(entity);
        }

        @Override
        public ResourceLocation getUid() {
            return CREATURES;
        }
    }

    /**
     * Drops the spawn egg icon for colony creatures and titles unnamed creatures by
     * their kind.
     */
    static void collected(IBoxElement root, Accessor<?> accessor) {
        // Only entity tooltips are changed; any other accessor returns at once.
        if (!(accessor instanceof EntityAccessor entityAccessor)) return;
        Entity entity = entityAccessor.getEntity();
        // The icon test uses the item the accessor reports as the picked result for that entity.
        if (eggIconGoes(entity, entityAccessor.getPickedResult().getItem())) removeEggIcon(root);
        String kind = Phase8Readout.kind(entity);
        // A custom-named creature keeps its name as the title, and CreatureLines adds the kind as
        // a separate line instead.
        if (kind != null && !entity.hasCustomName()) {
            root.getTooltip().replace(
                    JadeIds.CORE_OBJECT_NAME,
                    IThemeHelper.get().title(kind));
        }
    }

    /**
     * True when the picked result is a spawn egg and the creature (or the parent of a
     * part entity) belongs to this mod.
     */
    static boolean eggIconGoes(Entity entity, Item picked) {
        // A part entity is resolved to its parent, so the namespace test uses the whole creature's
        // type.
        Entity creature = entity instanceof PartEntity<?> part ? part.getParent() : entity;
        // The namespace is compared with the literal "core_colony"; for example, a type key
        // core_colony:guardian passes, and an egg item then removes the icon.
        return "core_colony".equals(BuiltInRegistries.ENTITY_TYPE.getKey(creature.getType()).getNamespace())
                && (picked instanceof CoreSpawnEggItem || picked instanceof SpawnEggItem);
    }

    private static void removeEggIcon(IBoxElement root) {
        // Both the root's icon and the tooltip element keyed CORE_ROOT_ICON are cleared.
        root.setIcon(null);
        root.getTooltip().remove(JadeIds.CORE_ROOT_ICON);
    }
}
