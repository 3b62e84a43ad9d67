// Stands in for the host's MinecraftServer.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

// The server: its levels, command tree, registries and data, and the tick counter.
public class MinecraftServer implements CommandSource {
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess;
    private final ResourceManager resourceManager;
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final PlayerList playerList = new PlayerList(this);
    private Thread serverThread;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() {
        this(defaultRegistryAccess(), new MultiPackResourceManager("data"));
    }

    // The built-in registries plus empty data-driven ones, which the data load fills.
    public static RegistryAccess defaultRegistryAccess() {
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList());
        registries.add(new Registry<>(Registries.DAMAGE_TYPE));
        registries.add(new Registry<>(Registries.ENCHANTMENT));
        registries.add(new Registry<>(Registries.STRUCTURE));
        registries.add(new Registry<>(Registries.STRUCTURE_SET));
        registries.add(new Registry<>(Registries.LOOT_TABLE));
        return new RegistryAccess(registries);
    }

    public MinecraftServer(RegistryAccess registryAccess, ResourceManager resourceManager) {
        this.registryAccess = registryAccess;
        this.resourceManager = resourceManager;
        this.serverThread = Thread.currentThread();
    }

    // The data load: the built-in damage types and those the data packs define, every registry's tags, the
    // advancements.
    public void loadData() {
        Registry<net.minecraft.world.damagesource.DamageType> damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
        net.minecraft.world.damagesource.DamageTypes.bootstrap(damageTypes);
        net.minecraft.world.item.enchantment.Enchantments.bootstrap(registryAccess.registryOrThrow(Registries.ENCHANTMENT));
        resourceManager.listResources("damage_type", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring("damage_type/".length(), file.getPath().length() - ".json".length());
            try (java.io.Reader reader = resource.openAsReader()) {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                Registry.register(damageTypes, ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path),
                        new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString(),
                                json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        // The entity and chest loot tables: loot_table/entities/<id>.json under the key <ns>:entities/<id>, and so on.
        for (String tables : java.util.List.of("loot_table/entities", "loot_table/chests"))
        resourceManager.listResources(tables, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            // Only the entities and chests folders are read, so any other loot table key, such as
            // a block's, gets the empty table; the game reads every loot table.
            String path = file.getPath().substring("loot_table/".length(), file.getPath().length() - ".json".length());
            try (java.io.Reader reader = resource.openAsReader()) {
                reloadableRegistries.putLootTable(
                        ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path)),
                        net.minecraft.world.level.storage.loot.LootTable.fromJson(
                                com.google.gson.JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        for (Registry<?> registry : registryAccess.registries()) {
            registry.loadTags(resourceManager);
        }
        advancements.reload(resourceManager);
    }

    public void addLevel(ResourceKey<Level> key, ServerLevel level) {
        levels.put(key, level);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        for (Map.Entry<ResourceKey<Level>, ServerLevel> entry : levels.entrySet()) {
            if (entry.getKey().location().equals(OVERWORLD)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void tickServer() {
        tickServer(() -> true);
    }

    // One server tick: the counter moves on, every level ticks, then the tick's end is posted.
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // Only the Post tick event is posted here, whereas the game also posts ServerTickEvent.Pre
        // before the levels tick.
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick(hasTimeLeft);
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(hasTimeLeft, this));
    }

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public boolean isRunning() {
        return running;
    }

    // The server stops: it stops running, then the stop is posted.
    public void halt() {
        running = false;
        // The stopped event is posted at once here, whereas in the game halt only ends the loop
        // and the event follows once the server has shut down.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.server.ServerStoppedEvent(this));
    }

    public boolean isDedicatedServer() {
        // Always false in this stub; in the game a dedicated server answers true.
        return false;
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Prints to standard output, where the game writes the message to its log.
        System.out.println("[Server] " + message.getString());
    }
}
