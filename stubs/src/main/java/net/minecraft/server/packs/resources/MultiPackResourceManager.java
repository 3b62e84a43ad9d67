// Stands in for the host's MultiPackResourceManager.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

// Reads <root>/<namespace>/<path> from the class path, where root is "assets" (client) or "data" (server).
public class MultiPackResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    public MultiPackResourceManager(String root) {
        this(root, MultiPackResourceManager.class.getClassLoader());
    }

    public MultiPackResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String name = root + "/" + location.getNamespace() + "/" + location.getPath();
        // With several class path entries holding the file, the class loader's first match wins;
        // the game picks the copy in the highest pack.
        URL url = loader.getResource(name);
        // Every resource reports the pack id "classpath" here; in the game it names the pack the
        // file came from.
        return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (String file : allFiles()) {
            int slash = file.indexOf('/');
            if (slash > 0) {
                out.add(file.substring(0, slash));
            }
        }
        return out;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (String file : allFiles()) {
            int slash = file.indexOf('/');
            if (slash <= 0) {
                continue;
            }
            String namespace = file.substring(0, slash);
            String rest = file.substring(slash + 1);
            if (!rest.startsWith(path + "/")) {
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + rest);
            if (id != null && filter.test(id)) {
                getResource(id).ifPresent(resource -> out.put(id, resource));
            }
        }
        return out;
    }

    // Every file under the root on the class path, as "<namespace>/<path>".
    private Set<String> allFiles() {
        Set<String> out = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(root + "/");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path dir = Path.of(url.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        walk.filter(Files::isRegularFile)
                                .forEach(p -> out.add(dir.relativize(p).toString().replace('\\', '/')));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith(root + "/") && !name.endsWith("/")) {
                                out.add(name.substring(root.length() + 1));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
