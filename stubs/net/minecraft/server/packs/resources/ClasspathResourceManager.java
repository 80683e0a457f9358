// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Plain: a resource manager over the classpath, for one root ("assets" on the client, "data" on
 * the server). Lists folders and jars on the classpath.
 */
public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    public ClasspathResourceManager(String root) {
        this(root, ClasspathResourceManager.class.getClassLoader());
    }

    public ClasspathResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    private String path(ResourceLocation id) {
        return root + "/" + id.m_135827_() + "/" + id.m_135815_();
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        URL url = loader.getResource(path(id));
        return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
    }

    /** Plain: every copy of a resource on the classpath (for merging tags). */
    public List<Resource> all(ResourceLocation id) {
        try {
            List<Resource> out = new java.util.ArrayList<>();
            Enumeration<URL> urls = loader.getResources(path(id));
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                out.add(new Resource(url.toString(), url::openStream));
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (String entry : entries()) {
            // entry = ns/path...
            int slash = entry.indexOf('/');
            if (slash <= 0) continue;
            String ns = entry.substring(0, slash);
            String path = entry.substring(slash + 1);
            // Entries with a namespace or path that is not valid are skipped silently here, where
            // the game logs a warning for each one it ignores.
            if (!path.startsWith(folder + "/") || !ResourceLocation.validNamespace(ns) || !ResourceLocation.validPath(path)) continue;
            ResourceLocation id = new ResourceLocation(ns, path);
            if (filter.test(id) && !out.containsKey(id)) {
                // Each id gets only the first copy the class loader finds, whichever folder or jar
                // listed the entry, while the game keeps the copy from its highest-priority pack.
                URL url = loader.getResource(root + "/" + entry);
                if (url != null) out.put(id, new Resource("classpath", url::openStream));
            }
        }
        return new LinkedHashMap<>(out);
    }

    /** Plain: every file below the root, as "ns/path". */
    public Set<String> entries() {
        Set<String> out = new LinkedHashSet<>();
        Set<String> seenRoots = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) scanUrl(roots.nextElement(), out, seenRoots);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String cp = System.getProperty("java.class.path", "");
        for (String part : cp.split(java.io.File.pathSeparator)) {
            if (part.isEmpty()) continue;
            Path p = Paths.get(part);
            if (Files.isDirectory(p)) scanDir(p.resolve(root), out, seenRoots);
            else if (part.endsWith(".jar") && Files.isRegularFile(p)) scanJar(p.toString(), out, seenRoots);
        }
        return out;
    }

    private void scanUrl(URL url, Set<String> out, Set<String> seen) throws IOException {
        if ("file".equals(url.getProtocol())) {
            try {
                scanDir(Paths.get(url.toURI()), out, seen);
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
        } else if ("jar".equals(url.getProtocol())) {
            URLConnection c = url.openConnection();
            if (c instanceof JarURLConnection j) scanJar(j.getJarFileURL().getPath(), out, seen);
        }
    }

    private void scanDir(Path dir, Set<String> out, Set<String> seen) {
        if (!Files.isDirectory(dir) || !seen.add(dir.toAbsolutePath().normalize().toString())) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(f -> out.add(dir.relativize(f).toString().replace('\\', '/')));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void scanJar(String jarPath, Set<String> out, Set<String> seen) {
        if (!seen.add("jar:" + jarPath)) return;
        try (JarFile jar = new JarFile(jarPath)) {
            Enumeration<JarEntry> e = jar.entries();
            String prefix = root + "/";
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(prefix)) out.add(entry.getName().substring(prefix.length()));
            }
        } catch (IOException ignored) {
            // unreadable jar: nothing from it
        }
    }
}
