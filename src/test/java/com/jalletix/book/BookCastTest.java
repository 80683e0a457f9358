package com.jalletix.book;

import com.jalletix.TestHost;
import com.jalletix.example.ExampleHost;
import com.jalletix.network.SpellNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 7 job 5: casting the equipped spell and casting by key, from the start. */
class BookCastTest {
    private static final String HIT = "{\"type\":\"damage\",\"target\":\"targetUnit\",\"amount\":1}";
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception { host = TestHost.start(false); }

    @BeforeEach
    void clean() throws Exception {
        host.minecraft().m_91152_(null);
        host.run("tick 5");
        Path dir = dir();
        if (Files.isDirectory(dir)) try (var files = Files.list(dir)) { for (Path f : files.toList()) Files.delete(f); }
        host.cows().forEach(cow -> cow.m_21153_(10.0F));
        ServerLevel level = host.server().m_129783_();
        level.setChunkLoaded(0, 0, true);
        level.m_6857_().setCenter(0, 0);
        level.m_6857_().setSize(5.9999968E7);
    }

    private static Path dir() {
        return host.server().m_129843_(LevelResource.f_78182_).resolve("jalletix").resolve("Dev");
    }

    private static UUID write(String name, double cooldown, double range, String actions) throws Exception {
        UUID id = UUID.randomUUID();
        Files.createDirectories(dir());
        Files.writeString(dir().resolve(name + ".json"), "{\"id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"cooldownSeconds\":" + cooldown + ",\"rangeBlocks\":" + range + ",\"actions\":[" + actions
                + "],\"ownerUuid\":\"" + host.player().m_20148_() + "\"}");
        return id;
    }

    /** Opens the book, selects the spell and gives it a key; the book stays open. */
    private static void bind(String name, String key) {
        host.run("key ]");
        host.run("click " + name);
        host.run("click Set key");
        host.run("key " + key);
    }

    /** What the personal key sends: a cast of the spell by id; returns the view one tick later. */
    private static String cast(UUID id) {
        SpellNetwork.castSpell(id);
        return host.run("tick");
    }

    private static void has(String view, String text) {
        assertTrue(view.contains(text), view);
    }

    private static void refused(String view, String reason) {
        has(view, "action bar: Cannot cast: " + reason);
    }

    @Test
    void castByKeyAndEquippedHitsTheAimedCowTickByTickAndStartsTheCooldown() throws Exception {
        write("Bolt", 2, 16, HIT + ",{\"type\":\"wait\",\"seconds\":0.5}," + HIT.replace("1}", "2}"));
        bind("Bolt", "R");
        host.run("click Equip");
        host.run("click Close");
        String cast = host.run("key R");
        has(cast, "action bar: Cast Bolt");
        // Aimed at the cow straight ahead; the cooldown shows on the HUD at once.
        has(cast, "cow 2: 0.50 64.00 5.50 health 9.0");
        has(cast, "hud: text \"2\"");
        has(host.run("tick 8"), "cow 2: 0.50 64.00 5.50 health 9.0");
        String later = host.run("tick");
        has(later, "cow 1: -0.50 64.00 4.50 health 10.0\ncow 2: 0.50 64.00 5.50 health 7.0\ncow 3: 1.50 64.00 6.50 health 10.0");
        host.run("tick 3");
        host.run("key ]");
        refused(host.run("click Cast equipped"), "Bolt ready in 1.3s");
    }

    @Test
    void castsAreRefusedOutOfRangeInAnUnloadedAreaBeyondTheBorderWithoutActionsOrFile() throws Exception {
        String far = cast(write("Short", 0, 3, HIT));
        refused(far, "Aim at a visible living target within this spell's range.");
        has(far, "cow 2: 0.50 64.00 5.50 health 10.0");
        host.run("tick 3");
        UUID still = write("Still", 0, 16, "{\"type\":\"wait\",\"seconds\":0.1}");
        ServerLevel level = host.server().m_129783_();
        level.setChunkLoaded(0, 0, false);
        refused(cast(still), "Aim at a loaded area within the world border.");
        level.setChunkLoaded(0, 0, true);
        host.run("tick 3");
        level.m_6857_().setCenter(100, 100);
        level.m_6857_().setSize(10);
        refused(cast(still), "Aim at a loaded area within the world border.");
        level.m_6857_().setCenter(0, 0);
        level.m_6857_().setSize(5.9999968E7);
        host.run("tick 3");
        refused(cast(write("Empty", 0, 16, "")), "This spell has no actions.");
        host.run("tick 3");
        Files.delete(dir().resolve("Still.json"));
        refused(cast(still), "Saved spell is missing. Open the spell book.");
    }

    @Test
    void cooldownRoundsUpToTicksAndAPlayerHoldsAtMostEightCasts() throws Exception {
        UUID quick = write("Quick", 0.33, 16, "{\"type\":\"wait\",\"seconds\":0.1}");
        has(cast(quick), "action bar: Cast Quick");
        host.run("tick");
        // 0.33 s is 7 ticks, so 5 are left two ticks later.
        refused(cast(quick), "Quick ready in 0.3s");
        UUID slow = write("Slow", 0, 16, "{\"type\":\"wait\",\"seconds\":5}");
        host.run("tick");
        for (int count = 0; count < 8; count++) {
            has(cast(slow), "action bar: Cast Slow");
            host.run("tick");
        }
        refused(cast(slow), "Cannot cast right now.");
        host.run("tick 100");
        has(cast(slow), "action bar: Cast Slow");
    }
}
