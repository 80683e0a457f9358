package com.jalletix.screens;

import com.jalletix.TestHost;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.example.ExampleHost;
import com.jalletix.server.SpellBookService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

/** Test-only helpers for the screen tests: user lines on the start, and a resource pack made on the fly. */
final class Ui {
    private final ExampleHost host;

    private Ui(ExampleHost host) { this.host = host; }

    /** Starts the start (after adding pack, when given, to the class path as a user adds a resource pack). */
    static Ui start(Path pack) throws Exception {
        if (pack != null) System.setProperty("java.class.path", pack + File.pathSeparator + System.getProperty("java.class.path"));
        return new Ui(TestHost.start(false));
    }

    ExampleHost host() { return host; }

    /** Runs each line as the user's input and returns the view after the last one. */
    String run(String... lines) { return TestHost.run(host, lines); }

    /** Closes any screen, opens the book with ] and runs the lines; returns the view after the last. */
    String openBook(String... lines) {
        if (host.minecraft().f_91080_ != null) host.minecraft().m_91152_(null);
        run("key ]");
        return run(lines);
    }

    /** Replaces the text of the box showing old with text. */
    String retype(String old, String text) {
        return run("click text box: " + old, "key ctrl+A", "key BACKSPACE", "type " + text);
    }

    /** Fails, showing the view, unless it holds every part. */
    static String shows(String view, String... parts) {
        for (String part : parts) if (!view.contains(part)) throw new AssertionError("missing '" + part + "' in\n" + view);
        return view;
    }

    /** The lines of the view as the player reads them, one per widget or text. */
    static List<String> lines(String view) { return Arrays.asList(view.split("\n")); }

    /** Clicks the widget whose narration is text (widgets without a label, such as icon buttons). */
    String clickNarrated(String text) {
        AbstractWidget widget = host.minecraft().f_91080_.m_6702_().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(candidate -> candidate.narration().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget narrated " + text));
        return press(widget);
    }

    /** A left click in the middle of the widget, then one tick. */
    String press(AbstractWidget widget) {
        host.minecraft().click(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.getHeight() / 2.0);
        return run("tick 1");
    }

    /** The widget labelled exactly label on the open screen. */
    AbstractWidget widget(String label) {
        return host.minecraft().f_91080_.m_6702_().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(candidate -> candidate.m_6035_().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + label));
    }

    /** The player's spells as the server stored them. */
    List<SpellDefinition> stored() throws IOException { return SpellBookService.store(host.player()).list(); }

    SpellDefinition stored(String name) throws IOException {
        return stored().stream().filter(spell -> spell.name().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no stored spell " + name));
    }

    /** A resource pack folder holding a file at each path (relative to the pack root). */
    static Path pack(String... files) throws IOException {
        Path pack = Files.createTempDirectory("jalletix-pack");
        for (String file : files) {
            Path target = pack.resolve(file);
            Files.createDirectories(target.getParent());
            Files.write(target, file.endsWith(".png") ? png(16, 16) : new byte[] {'O', 'g', 'g', 'S'});
        }
        return pack;
    }

    /** The PNG signature and IHDR header, which is all the icon code reads. */
    private static byte[] png(int width, int height) {
        return ByteBuffer.allocate(33).putLong(0x89504E470D0A1A0AL).putInt(13).putInt(0x49484452)
                .putInt(width).putInt(height).array();
    }
}
