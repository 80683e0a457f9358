// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.resources;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client's resource manager: each classpath entry (directory or jar, following jar manifest
 * Class-Path) is a pack, and a file assets/&lt;ns&gt;/&lt;path&gt; is the resource ns:path. An earlier
 * classpath entry wins. Files whose names are no valid id are skipped.
 */
public final class ClasspathResources implements ResourceManager {
    private final String root;
    private final Map<ResourceLocation, Resource> files = new LinkedHashMap<>();

    /** Plain: resources under root ("assets" for the client). */
    public ClasspathResources(String root) {
        this.root = root;
        reload();
    }

    /** Plain: scan the classpath again. */
    public void reload() {
        files.clear();
        for (File pack : packs()) {
            try {
                if (pack.isDirectory()) scanDirectory(pack); else if (pack.isFile()) scanJar(pack);
            } catch (IOException exception) {
                System.err.println("Could not read pack " + pack + ": " + exception);
            }
        }
    }

    /** Plain: every namespace with at least one file. */
    public Set<String> namespaces() {
        Set<String> namespaces = new TreeSet<>();
        for (ResourceLocation id : files.keySet()) namespaces.add(id.m_135827_());
        return namespaces;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        return Optional.ofNullable(files.get(location));
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        String prefix = path.isEmpty() || path.endsWith("/") ? path : path + "/";
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        files.forEach((id, resource) -> {
            if (id.m_135815_().startsWith(prefix) && filter.test(id)) found.put(id, resource);
        });
        return found;
    }

    private void add(String relative, String pack, URL url) {
        int slash = relative.indexOf('/');
        if (slash <= 0 || slash == relative.length() - 1) return;
        try {
            // putIfAbsent keeps the first file seen for an id, so a pack scanned later never
            // replaces it, unlike the game's resource manager, where the pack added last takes
            // precedence.
            files.putIfAbsent(new ResourceLocation(relative.substring(0, slash), relative.substring(slash + 1)), new Resource(pack, url::openStream));
        } catch (RuntimeException invalid) {
            // Not a valid id: the game skips such files too.
        }
    }

    private void scanDirectory(File pack) throws IOException {
        Path base = pack.toPath().resolve(root);
        if (!Files.isDirectory(base)) return;
        try (Stream<Path> walk = Files.walk(base)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                add(base.relativize(file).toString().replace(File.separatorChar, '/'), pack.getName(), file.toUri().toURL());
            }
        }
    }

    private void scanJar(File pack) throws IOException {
        try (JarFile jar = new JarFile(pack)) {
            String prefix = root + "/";
            for (Enumeration<java.util.jar.JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                java.util.jar.JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
                add(entry.getName().substring(prefix.length()), pack.getName(),
                        new URL("jar:" + pack.toURI().toURL() + "!/" + entry.getName()));
            }
        }
    }

    /** Classpath entries in order, then any other root the class loader knows holding the folder. */
    private List<File> packs() {
        Set<File> packs = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) addPack(new File(entry), packs);
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ClasspathResources.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources(root))) {
                String text = url.toString();
                if (text.startsWith("file:")) {
                    packs.add(new File(url.toURI()).getParentFile());
                } else if (text.startsWith("jar:file:")) {
                    addPack(new File(new URL(text.substring(4, text.indexOf("!/"))).toURI()), packs);
                }
            }
        } catch (IOException | java.net.URISyntaxException | IllegalArgumentException exception) {
            // Only the class path entries then.
        }
        return new ArrayList<>(packs);
    }

    private static void addPack(File file, Set<File> packs) {
        if (!packs.add(file) || !file.isFile() || !file.getName().endsWith(".jar")) return;
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath == null) return;
            for (String item : classPath.trim().split("\\s+")) {
                if (item.isEmpty()) continue;
                try {
                    URL url = new URL(file.toURI().toURL(), item);
                    if ("file".equals(url.getProtocol())) addPack(new File(url.toURI()), packs);
                } catch (MalformedURLException | java.net.URISyntaxException | IllegalArgumentException ignored) {
                    // Not a local file.
                }
            }
        } catch (IOException ignored) {
            // Not a readable jar.
        }
    }
}
