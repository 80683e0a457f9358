package com.jalletix.book;

import com.jalletix.TestHost;
import com.jalletix.example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.world.level.storage.LevelResource;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test-only: the start, with Dev's spell files written as the book saves them, for the book tests. */
final class BookHost {
    /** An action that ends at once. */
    static final String WAIT = "{\"type\":\"wait\",\"seconds\":0.1}";
    final ExampleHost host;

    private BookHost(ExampleHost host) { this.host = host; }

    static BookHost start() throws Exception { return new BookHost(TestHost.start(false)); }

    Path world() { return host.server().m_129843_(LevelResource.f_78182_); }

    /** Dev's spell folder in the world. */
    static Path folder(Path world) { return world.resolve("jalletix").resolve("Dev"); }

    Path folder() { return folder(world()); }

    /** Closes any screen, lets the last requests end and empties the folders. */
    void clean(Path... folders) throws Exception {
        host.minecraft().m_91152_(null);
        host.run("tick 5");
        for (Path folder : folders) {
            if (Files.isDirectory(folder)) try (var files = Files.list(folder)) { for (Path f : files.toList()) Files.delete(f); }
        }
    }

    /** Writes a spell of Dev's to name.json in folder; returns its new id. */
    static UUID write(Path folder, String name, double cooldown, double range, String actions) throws Exception {
        return TestHost.write(folder, UUID.randomUUID(), name, cooldown, range, actions);
    }

    UUID write(String name, double cooldown, double range, String actions) throws Exception {
        return write(folder(), name, cooldown, range, actions);
    }

    /** Runs each line as the user's input and returns the view after the last one. */
    String run(String... lines) { return TestHost.run(host, lines); }

    /** Opens the book, selects the spell and gives it a key; the book stays open. */
    void bind(String name, String key) {
        run("key ]", "click " + name, "click Set key", "key " + key);
    }

    static void has(String view, String text) {
        assertTrue(view.contains(text), view);
    }
}
