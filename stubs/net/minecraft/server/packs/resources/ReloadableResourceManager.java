// Stand-in for Minecraft's ReloadableResourceManager: resources read from the class path under a root ("assets" or "data").
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.LinkedHashMap;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public class ReloadableResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    /** Reads classpath files root/namespace/path, e.g. root "assets" for client resources, "data" for server data. */
    public ReloadableResourceManager(String root) {
        this.root = root;
        this.loader = ReloadableResourceManager.class.getClassLoader();
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Runs every registered listener over these resources, in order, each to its end before the next. */
    public void reload() {
        ProfilerFiller profiler = new ProfilerFiller() {
        };
        for (PreparableReloadListener listener : listeners) {
            // Minecraft starts all listeners together on background and game executors, so every
            // preparation meets at the barrier before any applies; here the barrier completes at
            // once and both executors run inline on the calling thread.
            listener.reload(CompletableFuture::completedFuture, this, profiler, profiler, Runnable::run, Runnable::run).join();
        }
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        // Uses the first match the class loader finds, where Minecraft picks from the highest pack
        // that has the file.
        URL url = loader.getResource(root + "/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(root + "/");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path base = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        files.filter(Files::isRegularFile)
                                .forEach(file -> offer(found, base.relativize(file).toString().replace('\\', '/'), folder, filter));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        jar.stream().filter(entry -> !entry.isDirectory() && entry.getName().startsWith(root + "/"))
                                .forEach(entry -> offer(found, entry.getName().substring(root.length() + 1), folder, filter));
                    }
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } catch (URISyntaxException error) {
            throw new IllegalStateException(error);
        }
        return found;
    }

    private void offer(Map<ResourceLocation, Resource> found, String relative, String folder, Predicate<ResourceLocation> filter) {
        int slash = relative.indexOf('/');
        if (slash <= 0 || !relative.startsWith(folder + "/", slash + 1)) {
            return;
        }
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(relative.substring(0, slash), relative.substring(slash + 1));
        if (filter.test(location)) {
            getResource(location).ifPresent(resource -> found.put(location, resource));
        }
    }
}
