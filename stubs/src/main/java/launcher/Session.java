// Stands in for the host's launcher: the running server, its one operator player, and the lines typed at it.
package launcher;

import com.mojang.authlib.GameProfile;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * One started game. {@link #run(String...)} feeds lines as if typed: "/..." is a command the player runs; the
 * rest are host actions (see {@link #action(String)}). It returns what was printed for those lines.
 */
public final class Session {
    public static final BlockPos SPAWN = new BlockPos(0, 64, 0);

    public final ModContainer container;
    public final ClientSide client;
    public final MinecraftServer server;
    public final ServerPlayer player;
    private final Path runFolder;
    private final Map<String, Map<String, CompoundTag>> savedData = new HashMap<>();
    private PrintStream out = System.out;

    Session(ModContainer container, ClientSide client, Path runFolder) {
        this.container = container;
        this.client = client;
        this.runFolder = runFolder;
        Level.recordSink = (level, line) -> out.println("[" + level.dimension().location().getPath() + "] " + line);
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        for (var key : java.util.List.of(Level.OVERWORLD, Level.NETHER)) {
            server.addLevel(key, new ServerLevel(server, key, server.registryAccess(), new GameRules(),
                    savedData.computeIfAbsent(key.location().toString(), k -> new HashMap<>())));
        }
        server.loadData();
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) config.load(runFolder.resolve("world/serverconfig"));
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // Only ServerStartedEvent is posted for the start, after RegisterCommandsEvent; NeoForge
        // also posts ServerAboutToStartEvent and ServerStartingEvent during a real start, so
        // handlers of those two never run here.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel overworld = server.overworld();
        player = new ServerPlayer(server, overworld, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev"));
        player.connection = new ServerGamePacketListenerImpl(server, player);
        player.connection.setClientReceiver(new PlayerScreen(player, client)::receive);
        player.moveTo(SPAWN.getX() + 0.5, SPAWN.getY(), SPAWN.getZ() + 0.5, 0.0F, 0.0F);
        server.getPlayerList().addPlayer(player);
        overworld.addNewPlayer(player);
        if (client != null) client.join(player);
    }

    public ServerLevel level() {
        return player.serverLevel();
    }

    /** Feeds the lines in order and returns what was printed for them (it is printed as well). */
    public String run(String... lines) {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream before = System.out;
        PrintStream tee = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                before.write(b);
                captured.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                before.write(b, off, len);
                captured.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8);
        System.setOut(tee);
        out = tee;
        try {
            for (String line : lines) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                Object screen = client == null ? null : client.minecraft.screen;
                try {
                    if (line.startsWith("/")) command(line);
                    else action(line);
                    if (client != null && client.minecraft.screen != screen) client.printScreen();
                } catch (RuntimeException e) {
                    System.out.println("[error] " + line + ": " + e);
                    StackTraceElement[] trace = e.getStackTrace();
                    for (int i = 0; i < Math.min(6, trace.length); i++) System.out.println("[error]   at " + trace[i]);
                }
            }
        } finally {
            System.setOut(before);
            out = before;
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** The player's own command source: operator level, feedback printed as chat to the player. */
    public CommandSourceStack source() {
        CommandSource chat = player::sendSystemMessage;
        return new CommandSourceStack(chat, player.position(), level(), 4, player.getGameProfile().getName(),
                player.getName(), server, player);
    }

    private void command(String line) {
        server.getCommands().performPrefixedCommand(source(), line);
    }

    /** The host actions the jobs need; each prints one line saying what it did. */
    private void action(String line) {
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    server.tickServer();
                    if (client != null) client.tick(player);
                }
                System.out.println("[host] ticked " + n + " (game time " + level().getGameTime() + ")");
            }
            case "give" -> {
                ItemStack stack = new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                // A copy goes into the inventory, and what does not fit is simply not given, while
                // the printed count is still the full requested count; the /give command instead
                // drops what does not fit as an item on the ground.
                player.getInventory().add(stack.copy());
                System.out.println("[host] gave " + stack.getCount() + " " + a[1]);
            }
            case "hold" -> {
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1));
                System.out.println("[host] holding " + a[1]);
            }
            case "drop" -> {
                // As the player throws it: the stack out in front, owned by the player.
                ItemStack stack = new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                player.drop(stack, false);
                System.out.println("[host] dropped " + stack.getCount() + " " + a[1]);
            }
            case "put" -> {
                // As the player moves a stack from the inventory into the container's first empty slot.
                BlockPos pos = pos(a, 1);
                if (!(level().getBlockEntity(pos) instanceof net.minecraft.world.Container container)) throw new IllegalArgumentException("no container at " + pos.toShortString());
                int slot = 0;
                while (slot < container.getContainerSize() && !container.getItem(slot).isEmpty()) slot++;
                if (slot == container.getContainerSize()) throw new IllegalArgumentException("the container at " + pos.toShortString() + " is full");
                // The stack is made new: nothing is taken from the player's inventory and no menu
                // is opened. It also never merges with a matching stack already there, so it only
                // fills the first empty slot, where a player moving items could top up an existing
                // stack.
                container.setItem(slot, new ItemStack(item(a[4]), a.length > 5 ? Integer.parseInt(a[5]) : 1));
                System.out.println("[host] put " + container.getItem(slot).getCount() + " " + a[4] + " into the container at " + pos.toShortString());
            }
            case "wear" -> {
                Item item = item(a[1]);
                EquipmentSlot slot = a.length > 2 ? EquipmentSlot.valueOf(a[2].toUpperCase())
                        : item instanceof ArmorItem armor ? armor.getType().getSlot() : EquipmentSlot.HEAD;
                player.setItemSlot(slot, new ItemStack(item));
                System.out.println("[host] wearing " + a[1] + " (" + slot.name().toLowerCase() + ")");
            }
            case "use" -> use(a);
            case "place" -> {
                // As the player places it: its block item used on that spot.
                BlockPos pos = pos(a, 1);
                Block block = BuiltInRegistries.BLOCK.get(id(a[4]));
                if (!(block.asItem() instanceof BlockItem item)) throw new IllegalArgumentException("no item places " + a[4]);
                ItemStack stack = new ItemStack(item);
                InteractionResult result = item.useOn(new UseOnContext(level(), player, InteractionHand.MAIN_HAND, stack,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
                System.out.println("[host] place " + a[4] + " at " + pos.toShortString() + ": " + result
                        + " (now " + BuiltInRegistries.BLOCK.getKey(level().getBlockState(pos).getBlock()) + ")");
            }
            case "break" -> {
                BlockPos pos = pos(a, 1);
                BlockState state = level().getBlockState(pos);
                boolean broken = player.gameMode.destroyBlock(pos);
                System.out.println("[host] " + (broken ? "broke " : "could not break ") + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos.toShortString());
            }
            case "tp" -> {
                player.connection.teleport(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        player.getYRot(), player.getXRot());
                System.out.println("[host] at " + player.getX() + " " + player.getY() + " " + player.getZ());
            }
            case "look" -> {
                player.connection.teleport(player.getX(), player.getY(), player.getZ(), Float.parseFloat(a[1]), Float.parseFloat(a[2]));
                System.out.println("[host] looking yaw " + player.getYRot() + " pitch " + player.getXRot());
            }
            case "summon" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(a[1]));
                if (type == null) throw new IllegalArgumentException("unknown entity type " + a[1]);
                Entity entity = type.create(level());
                entity.moveTo(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), 0.0F, 0.0F);
                // As the summon command does: a mob is finalised as a command spawn before it is added.
                if (entity instanceof net.minecraft.world.entity.Mob mob) {
                    mob.finalizeSpawn(level(), level().getCurrentDifficultyAt(entity.blockPosition()),
                            net.minecraft.world.entity.MobSpawnType.COMMAND, null);
                }
                level().addFreshEntity(entity);
                System.out.println("[host] summoned " + a[1] + " id " + entity.getId() + " at " + entity.position());
            }
            case "save" -> save();
            case "reload" -> reload();
            case "overlay" -> {
                if (client == null) throw new IllegalStateException("the overlay needs the client (--client)");
                client.overlay(player, level());
            }
            case "frame" -> {
                if (client == null) throw new IllegalStateException("drawing needs the client (--client)");
                client.frame(player, level());
            }
            case "attack" -> {
                if (client == null) throw new IllegalStateException("pressing attack needs the client (--client)");
                client.attack();
            }
            case "config" -> {
                if (client == null) throw new IllegalStateException("the config screen needs the client (--client)");
                client.config(container);
            }
            default -> System.out.println("[host] unknown action: " + line
                    + " (tick N, give ITEM [N], hold ITEM, wear ITEM [SLOT], use [X Y Z [FACE]], drop ITEM [N], put X Y Z ITEM [N], place X Y Z BLOCK,"
                    + " break X Y Z, tp X Y Z, look YAW PITCH, summon ENTITY X Y Z, save, reload, overlay, frame, config, attack)");
        }
    }

    private void use(String[] a) {
        ItemStack held = player.getMainHandItem();
        ResourceLocation used = BuiltInRegistries.ITEM.getKey(held.getItem());
        if (a.length == 1) {
            // Item.use is called directly, past the game mode's item-use path, which in the game
            // also refuses an item on cooldown.
            InteractionResultHolder<ItemStack> result = held.getItem().use(level(), player, InteractionHand.MAIN_HAND);
            if (result.getObject() != held) player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
            System.out.println("[host] used " + used + ": " + result.getResult());
            return;
        }
        BlockPos pos = pos(a, 1);
        Direction face = a.length > 4 ? Direction.byName(a[4].toLowerCase()) : Direction.UP;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        InteractionResult result = player.gameMode.useItemOn(player, level(), held, InteractionHand.MAIN_HAND, hit);
        System.out.println("[host] used " + used + " on " + pos.toShortString() + ": " + result);
    }

    // Saves every level's blocks, block entities, entities and saved data to world/<dimension>.dat.
    private void save() {
        // Only the levels are written; the player's inventory, position and other player data are
        // not saved, unlike a real world save, which writes player data as well, so reload keeps
        // the live player object as it stands.
        Path world = runFolder.resolve("world");
        try {
            Files.createDirectories(world);
            for (ServerLevel level : server.getAllLevels()) {
                CompoundTag tag = level.saveLevel();
                CompoundTag data = new CompoundTag();
                level.getDataStorage().stored().forEach(data::put);
                tag.put("Data", data);
                NbtIo.writeCompressed(tag, world.resolve(level.dimension().location().getPath() + ".dat"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("[host] saved the world to " + world);
    }

    // Unloads every level and loads it again from what save wrote; the player comes back where it stood.
    private void reload() {
        Path world = runFolder.resolve("world");
        ResourceKey<Level> playerLevel = player.level().dimension();
        for (ResourceKey<Level> key : new ArrayList<>(server.levelKeys())) {
            ServerLevel old = server.getLevel(key);
            CompoundTag tag;
            try {
                tag = NbtIo.readCompressed(world.resolve(key.location().getPath() + ".dat"));
            } catch (IOException e) {
                throw new UncheckedIOException("no saved world (run save first)", e);
            }
            for (LevelChunk chunk : old.loadedChunks()) {
                for (BlockPos pos : new ArrayList<>(chunk.getBlockEntities().keySet())) chunk.removeBlockEntity(pos);
            }
            for (Entity entity : old.allEntities()) {
                if (entity != player) entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            }
            Map<String, CompoundTag> data = new HashMap<>();
            CompoundTag stored = tag.getCompound("Data");
            for (String name : stored.getAllKeys()) data.put(name, stored.getCompound(name));
            ServerLevel level = new ServerLevel(server, key, server.registryAccess(), old.getGameRules(), data);
            server.addLevel(key, level);
            level.loadLevel(tag);
        }
        ServerLevel level = server.getLevel(playerLevel);
        player.setLevel(level);
        level.addNewPlayer(player);
        System.out.println("[host] reloaded the world from " + world);
    }

    /** The player logs out; the client, if any, leaves the world. */
    void leave() {
        // Only the logout event is posted; the player is not removed from the player list or its
        // level here, as a real logout would do.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (client != null) client.leave();
    }

    public void stop() {
        leave();
        // NeoForge posts ServerStoppingEvent before ServerStoppedEvent when a server stops; here
        // only the stopped event is posted, so stopping handlers never run.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        server.halt();
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static ResourceLocation id(String text) {
        return ResourceLocation.parse(text.contains(":") ? text : "minecraft:" + text);
    }

    private static Item item(String text) {
        ResourceLocation id = id(text);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("unknown item " + text);
        return BuiltInRegistries.ITEM.get(id);
    }
}
