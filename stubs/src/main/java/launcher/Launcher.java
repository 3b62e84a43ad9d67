// Stands in for the host's launcher: finds the mod, posts the loader's start events, starts a server (and with
// --client the client side) in one process, logs in one operator player and reads its lines from standard input.
package launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModFile;
import net.neoforged.fml.ModFileInfo;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The start: {@code java launcher.Launcher [--client]}, then lines on standard input (see Session). */
public final class Launcher {
    static final String MOD_MANIFEST = "META-INF/neoforge.mods.toml";

    static {
        // The event bus logs through log4j's API; the host's log goes to its simple logger.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        boolean client = List.of(args).contains("--client");
        Session session = start(client);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("> ready (" + (client ? "server and client" : "server") + "); type /commands or actions");
        for (String line; (line = in.readLine()) != null; ) {
            session.run(line);
        }
        session.stop();
    }

    /** Starts the mod, a server and (with client) the client side, in the run folder (-Dlauncher.run, default target/run). */
    public static Session start(boolean client) {
        return start(client, Path.of(System.getProperty("launcher.run", "target/run")));
    }

    /**
     * The mod is constructed and its start events posted once per process (its registries are the host's static
     * ones); every call then starts a fresh server with its own levels and player, as a host starts a new world.
     */
    public static synchronized Session start(boolean client, Path runFolder) {
        if (container == null) {
            container = construct();
            postStartEvents(container, runFolder);
            // The lines printed are what the player reads on the screen, in the mod's language file.
            Language.getInstance().loadFromClasspath(container.getModId(), "en_us");
        }
        if (client && clientSide == null) {
            clientSide = ClientSide.start(container, scan(container, ClientSide.CLIENT_ANNOTATIONS));
        }
        // As a host does before it starts another world, the player leaves the one it is in.
        if (current != null) current.leave();
        current = new Session(container, client ? clientSide : null, runFolder);
        return current;
    }

    private static Session current;
    private static ModContainer container;
    private static ClientSide clientSide;

    private static void postStartEvents(ModContainer container, Path runFolder) {
        postRegistryEvents(container.getEventBus());
        EntityAttributeCreationEvent attributes = container.getEventBus().post(new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            container.getEventBus().post(new BuildCreativeModeTabContentsEvent(tab.getValue(), tab.getKey()));
        }
        container.getEventBus().post(new RegisterPayloadHandlersEvent());
        // Startup, common and client configs load now; server configs load with each server (Session).
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != ModConfig.Type.SERVER) config.load(runFolder.resolve("config"));
        }
        container.getEventBus().post(new FMLCommonSetupEvent(container));
    }

    /**
     * The loader's first step, before any host class is loaded: the mod's accessor mixins are applied to their
     * targets. start() does it too; a test run calls it before its test classes are even looked at.
     */
    public static void applyMixins() {
        URL manifest = Launcher.class.getClassLoader().getResource(MOD_MANIFEST);
        if (manifest == null) throw new IllegalStateException("no " + MOD_MANIFEST + " on the class path");
        MixinAccessors.apply(rootOf(manifest));
    }

    // The loader's part: read the manifest, find the @Mod class, build its bus and container, construct it.
    private static ModContainer construct() {
        URL manifest = Launcher.class.getClassLoader().getResource(MOD_MANIFEST);
        if (manifest == null) throw new IllegalStateException("no " + MOD_MANIFEST + " on the class path");
        Path root = rootOf(manifest);
        // The loader applies the mod's accessor mixins before any of their host classes is loaded.
        MixinAccessors.apply(root);
        String modId = modIdOf(root.resolve(MOD_MANIFEST));
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, modBus, new ModFileInfo(new ModFile(root)));
        ModList.install(new ModList(List.of(container)));
        Class<?> modClass = null;
        for (Class<?> type : scanClasses(root, List.of(Mod.class))) {
            if (modId.equals(type.getAnnotation(Mod.class).value())) modClass = type;
        }
        if (modClass == null) throw new IllegalStateException("no class annotated @Mod(\"" + modId + "\")");
        try {
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("constructing " + modClass.getName() + " failed", e.getCause() != null ? e.getCause() : e);
        }
        return container;
    }

    // One RegisterEvent per registry, in the order the registries were made: blocks, then items, and so on.
    private static void postRegistryEvents(IEventBus modBus) {
        NeoForgeRegistries.ATTACHMENT_TYPES.size();
        Blocks.AIR.defaultBlockState();
        Items.AIR.getDefaultInstance();
        for (Registry<?> registry : new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList())) {
            modBus.post(new RegisterEvent(registry));
        }
    }

    static List<Class<?>> scan(ModContainer container, List<Class<? extends Annotation>> annotations) {
        return scanClasses(container.getModFileInfo().getFile().findResource(), annotations);
    }

    // The classes under the mod's root that carry one of the annotations (read from the class bytes first, so
    // only those classes are loaded, and none is initialised here).
    private static List<Class<?>> scanClasses(Path root, List<Class<? extends Annotation>> annotations) {
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                boolean candidate = false;
                for (Class<? extends Annotation> annotation : annotations) {
                    candidate |= bytes.contains("L" + annotation.getName().replace('.', '/') + ";");
                }
                if (!candidate) continue;
                String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false,
                        Launcher.class.getClassLoader());
                for (Class<? extends Annotation> annotation : annotations) {
                    if (type.isAnnotationPresent(annotation)) {
                        found.add(type);
                        break;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static Path rootOf(URL manifest) {
        try {
            if (manifest.getProtocol().equals("jar")) {
                String jar = manifest.toString().substring("jar:".length(), manifest.toString().indexOf("!/"));
                FileSystem fs = FileSystems.newFileSystem(Path.of(new URL(jar).toURI()));
                return fs.getPath("/");
            }
            Path file = Path.of(manifest.toURI());
            return file.getParent().getParent();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    // The modId of the first [[mods]] entry.
    private static String modIdOf(Path manifest) {
        try {
            boolean inMods = false;
            for (String line : Files.readAllLines(manifest)) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[")) inMods = trimmed.equals("[[mods]]");
                else if (inMods && trimmed.startsWith("modId")) {
                    String value = trimmed.substring(trimmed.indexOf('=') + 1).trim();
                    return value.replace("\"", "").replace("'", "");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("no modId in " + manifest);
    }
}
