package com.jalletix;

import com.jalletix.example.ExampleHost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Starts the example host as a user would, in a fresh world folder. */
public final class TestHost {
    /** The player Dev of the start, who owns the spells. */
    public static final UUID DEV = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));

    private TestHost() {}

    /** The host in this JVM; the game's state is static, so one host per test class. */
    public static ExampleHost start(boolean irons) throws Exception {
        return ExampleHost.start(Files.createTempDirectory("jalletix").resolve("world"), irons);
    }

    /** Runs the start command in a new JVM on world, feeding it lines; returns what it printed. */
    public static String process(Path world, boolean irons, String... lines) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ExampleHost.class.getName(), "--world", world.toString()));
        if (irons) command.add("--irons");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        return output;
    }

    /** Runs each line as the user's input and returns the view after the last one. */
    public static String run(ExampleHost host, String... lines) {
        String view = "";
        for (String line : lines) {
            view = host.run(line);
            if (view.startsWith("no widget")) throw new AssertionError(line + ": " + view);
        }
        return view;
    }

    /** A spell file's JSON. */
    public static String json(UUID id, String name, double cooldown, double range, String actions, UUID owner) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"cooldownSeconds\":" + cooldown + ",\"rangeBlocks\":"
                + range + ",\"actions\":[" + actions + "],\"ownerUuid\":\"" + owner + "\"}";
    }

    /** Writes a spell of Dev's to name.json in folder, as the book saves it; returns its id. */
    public static UUID write(Path folder, UUID id, String name, double cooldown, double range, String actions) throws IOException {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(name + ".json"), json(id, name, cooldown, range, actions, DEV));
        return id;
    }
}
