/*
 * Checks casting from the book: by a bound key, through the equipped spell, and by the bare id a
 * personal key sends, plus each refusal and the cooldown limits. Each test writes spell files
 * through BookHost, runs input lines such as "key R" or "tick 8", and searches the returned view
 * for action-bar text, cow positions and health, and HUD text. All tests share one started host,
 * so the reset before each test empties the folder and puts back the cows, the loaded chunk and
 * the world border that the refusal test changes.
 */
package com.jalletix.book;

import com.jalletix.network.SpellNetwork;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.jalletix.book.BookHost.WAIT;
import static com.jalletix.book.BookHost.has;

/** Issue 7 job 5: casting the equipped spell and casting by key, from the start. */
class BookCastTest {
    /**
     * One damage action of amount 1 on the target unit; the first test makes a 2-damage copy by
     * replacing the closing "1}".
     */
    private static final String HIT = "{\"type\":\"damage\",\"target\":\"targetUnit\",\"amount\":1}";
    /**
     * Started once for the class and shared, so state left by one test carries into the next
     * unless clean() undoes it.
     */
    private static BookHost book;

    @BeforeAll
    static void start() throws Exception { book = BookHost.start(); }

    @BeforeEach
    void clean() throws Exception {
        book.clean(book.folder());
        // Each cow gets 10.0F, the value untouched cows show as "health 10.0", so damage from an
        // earlier test does not carry over.
        book.host.cows().forEach(cow -> cow.m_21153_(10.0F));
        ServerLevel level = book.host.server().m_129783_();
        // Undoes the unloaded chunk and the small border from the refusal test; otherwise later
        // casts aimed near the origin would be refused as outside a loaded area.
        level.setChunkLoaded(0, 0, true);
        level.m_6857_().setCenter(0, 0);
        level.m_6857_().setSize(5.9999968E7);
    }

    /** What the personal key sends: a cast of the spell by id; returns the view one tick later. */
    private static String cast(UUID id) {
        // Only the id is sent, with no screen open, so every check the server makes on the saved
        // spell is exercised; the result appears one tick later.
        SpellNetwork.castSpell(id);
        return book.run("tick");
    }

    private static void refused(String view, String reason) {
        has(view, "action bar: Cannot cast: " + reason);
    }

    @Test
    void castByKeyAndEquippedHitsTheAimedCowTickByTickAndStartsTheCooldown() throws Exception {
        // Cooldown 2 s, range 16: hit for 1, wait 0.5 s, hit for 2.
        book.write("Bolt", 2, 16, HIT + ",{\"type\":\"wait\",\"seconds\":0.5}," + HIT.replace("1}", "2}"));
        book.bind("Bolt", "R");
        String cast = book.run("click Equip", "click Close", "key R");
        has(cast, "action bar: Cast Bolt");
        // Aimed at the cow straight ahead; the cooldown shows on the HUD at once.
        has(cast, "cow 2: 0.50 64.00 5.50 health 9.0");
        has(cast, "hud: text \"2\"");
        // The 0.5 s wait is 10 ticks at 20 per second, so eight ticks later the second hit has not
        // landed and cow 2 still shows 9.0.
        has(book.run("tick 8"), "cow 2: 0.50 64.00 5.50 health 9.0");
        String later = book.run("tick");
        // One tick more brings the second hit: 9.0 - 2 = 7.0 on cow 2 only, while cows 1 and 3
        // beside it keep 10.0.
        has(later, "cow 1: -0.50 64.00 4.50 health 10.0\ncow 2: 0.50 64.00 5.50 health 7.0\ncow 3: 1.50 64.00 6.50 health 10.0");
        // The 2 s cooldown is still running, so casting the equipped spell from the reopened book
        // is refused with the time left.
        refused(book.run("tick 3", "key ]", "click Cast equipped"), "Bolt ready in 1.3s");
    }

    @Test
    void castsAreRefusedOutOfRangeInAnUnloadedAreaBeyondTheBorderWithoutActionsOrFile() throws Exception {
        // Range 3 is short of cow 2, about 5.5 blocks ahead, so the cast is refused and the cow
        // keeps full health.
        String far = cast(book.write("Short", 0, 3, HIT));
        refused(far, "Aim at a visible living target within this spell's range.");
        has(far, "cow 2: 0.50 64.00 5.50 health 10.0");
        book.run("tick 3");
        UUID still = book.write("Still", 0, 16, WAIT);
        ServerLevel level = book.host.server().m_129783_();
        // Unloading chunk 0,0, where the aim falls, gives the loaded-area refusal.
        level.setChunkLoaded(0, 0, false);
        refused(cast(still), "Aim at a loaded area within the world border.");
        level.setChunkLoaded(0, 0, true);
        book.run("tick 3");
        level.m_6857_().setCenter(100, 100);
        // A 10-block border centred at 100,100 leaves the aim point outside it, which gives the
        // same refusal.
        level.m_6857_().setSize(10);
        refused(cast(still), "Aim at a loaded area within the world border.");
        level.m_6857_().setCenter(0, 0);
        level.m_6857_().setSize(5.9999968E7);
        book.run("tick 3");
        refused(cast(book.write("Empty", 0, 16, "")), "This spell has no actions.");
        book.run("tick 3");
        // The id is still known to the caller after its file is gone, so the server has to notice
        // the missing file.
        Files.delete(book.folder().resolve("Still.json"));
        refused(cast(still), "Saved spell is missing. Open the spell book.");
    }

    @Test
    void cooldownRoundsUpToTicksAndAPlayerHoldsAtMostEightCasts() throws Exception {
        // 0.33 s rounds up to 7 ticks instead of down to 6.
        UUID quick = book.write("Quick", 0.33, 16, WAIT);
        has(cast(quick), "action bar: Cast Quick");
        book.run("tick");
        // 0.33 s is 7 ticks, so 5 are left two ticks later.
        refused(cast(quick), "Quick ready in 0.3s");
        // A 5 s wait keeps each cast open, so the casts pile up.
        UUID slow = book.write("Slow", 0, 16, "{\"type\":\"wait\",\"seconds\":5}");
        book.run("tick");
        for (int count = 0; count < 8; count++) {
            has(cast(slow), "action bar: Cast Slow");
            book.run("tick");
        }
        // The ninth open cast is refused with the generic message.
        refused(cast(slow), "Cannot cast right now.");
        // 100 ticks is 5 s, enough for the open waits to end and free the slots.
        book.run("tick 100");
        has(cast(slow), "action bar: Cast Slow");
    }
}
