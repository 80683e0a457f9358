/*
 * Runs in-world checks of the spell action runtime: each test builds a Fixture with a fake caster
 * and a captured target, starts a cast from a JSON action list or a named template, and schedules
 * checks at fixed game ticks. Scripts go through execute, which swaps the $PROJECTILE and $MARKER
 * placeholders, builds a SpellDefinition and a SpellContext, and hands a CustomSpellAction to
 * ActionCoreTickEventMethods. Checks read the caster's visuals through visuals, models and one,
 * and compare numbers through close and health. Each test's last after call passes finish=true,
 * which ends the test and runs cleanup; a failing earlier check also runs cleanup for every
 * fixture passed to it.
 */
package com.jalletix.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.wc3model2mc.entity.StationaryMdxProjectile;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the jalletix namespace, and with the prefix turned off the structure names
 * in each GameTest annotation are used as written. In every test the tick of its finishing check
 * is below the annotation's third value.
 */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class Naruto715ActionGameTests {
    /**
     * Model ids serve twice: as the text put in place of the $PROJECTILE and $MARKER placeholders,
     * and as the string that models compares with each visual's model id, so a test can tell its
     * moving effect from its marker effects.
     */
    private static final String PROJECTILE = "jalletix:wc3model/bigflameball/bigflameball.mdx";
    private static final String MARKER = "jalletix:wc3model/necroskillsqb/necroskillsqb.mdx";

    private Naruto715ActionGameTests() {
    }

    /**
     * Two casts run side by side with the same script: the near target is 2 blocks away and the
     * far one 8. At speed 4, arrival is due after 0.5 s (10 ticks) and 2 s (40 ticks); the
     * script's duration of 3 s is expected to play no part, and the marker spawned after the move
     * only appears once the move completes.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_runtime", m_177042_ = 65)
    public static void speedTimedMovementArrivesAccordingToDistance(GameTestHelper h) {
        var near = fixture(h, new Vec3(8.5, 2.0, 8.5), new Vec3(10.5, 2.0, 8.5));
        var far = fixture(h, new Vec3(8.5, 2.0, 16.5), new Vec3(16.5, 2.0, 16.5));
        var fixtures = List.of(near, far);
        var script = """
            [{"type":"spawnEffect","model":"$PROJECTILE","position":"caster","y":0,"lifetime":4,"saveAs":"orb"},
             {"type":"moveEffectTo","effect":"orb","position":"target","y":0,"timing":"speed","speed":4,"duration":3},
             {"type":"spawnEffect","model":"$MARKER","position":"target","y":0,"lifetime":3,"saveAs":"arrived"}]
            """;
        execute(near, script);
        execute(far, script);

        // At tick 7, about 0.35 s in, neither arrival marker may exist, and both orbs must have
        // gone the same distance along +x, between 0.8 and 1.8 blocks; 4 blocks/s over 7 ticks
        // gives 1.4.
        after(h, fixtures, 7, false, () -> {
            h.m_246336_(models(h, near, MARKER).isEmpty() && models(h, far, MARKER).isEmpty(),
                "Neither move may complete before its distance divided by speed");
            var nearTravel = one(h, near, PROJECTILE).m_20185_() - near.caster.m_20185_();
            var farTravel = one(h, far, PROJECTILE).m_20185_() - far.caster.m_20185_();
            close(h, nearTravel, farTravel, 0.01,
                "Equal speeds must cover equal distances before either arrives");
            h.m_246336_(nearTravel > 0.8 && nearTravel < 1.8,
                "The shared speed must move the effects during their first half-second");
        });
        // Tick 14 falls between the two arrivals: the near orb must sit on its target and have
        // spawned its marker, while the far orb must still be more than 2 blocks short of the
        // target's x, showing each move keeps its own clock.
        after(h, fixtures, 14, false, () -> {
            h.m_246336_(models(h, near, MARKER).size() == 1,
                "A two-block move at four blocks/second must finish after half a second");
            h.m_246336_(models(h, far, MARKER).isEmpty(),
                "The eight-block move must still be travelling after half a second");
            close(h, one(h, near, PROJECTILE).m_20182_().m_82554_(near.target), 0.0, 0.001,
                "The completed near move must land on the captured target");
            h.m_246336_(one(h, far, PROJECTILE).m_20185_() < far.target.f_82479_ - 2.0,
                "The long move must not jump to its destination when the shorter move finishes");
        });
        // Tick 44 leaves 4 ticks past the far move's 40-tick arrival.
        after(h, fixtures, 44, true, () -> {
            h.m_246336_(models(h, far, MARKER).size() == 1,
                "The eight-block move must complete after two seconds");
            close(h, one(h, far, PROJECTILE).m_20182_().m_82554_(far.target), 0.0, 0.001,
                "The completed far move must land exactly on its target");
        });
    }

    /**
     * The orb spawns 3 blocks above the caster with yaw offset 70, pitch 20, a looping Stand
     * animation and a 2 s lifetime; after a 0.25 s (5-tick) wait, an instant move sends it to 2
     * above the target. Speed 0.01, duration 5 and arcHeight 16 would each change the travel if
     * used, so the checks show that instant timing ignores them.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_runtime", m_177042_ = 55)
    public static void instantMovementKeepsTheCarrierAndItsClocksAndContinuesInTheSameTick(GameTestHelper h) {
        var f = fixture(h, new Vec3(8.5, 2.0, 8.5), new Vec3(16.5, 2.0, 8.5));
        execute(f, """
            [{"type":"spawnEffect","model":"$PROJECTILE","position":"caster","y":3,
              "yawOffset":70,"pitch":20,"animation":"Stand","playback":"loop","lifetime":2,"saveAs":"orb"},
             {"type":"wait","seconds":0.25},
             {"type":"spawnEffect","model":"$MARKER","position":"caster","y":0,"lifetime":1,"saveAs":"before"},
             {"type":"moveEffectTo","effect":"orb","position":"target","y":2,"timing":"instant",
              "facing":"fixed","speed":0.01,"duration":5,"arcHeight":16},
             {"type":"spawnEffect","model":"$MARKER","position":"effect:orb","y":0,"lifetime":1,"saveAs":"after"}]
            """);
        // one requires the orb to exist right after execute, so the first action must run within
        // that call; the captured game time and animation start tick are the baselines for the
        // clock checks.
        var original = one(h, f, PROJECTILE);
        var birthGameTime = h.m_177100_().m_46467_();
        var animationStart = original.getMdxAnimationStartTick();

        // Tick 3 is before the 5-tick wait ends, so no marker may exist yet and the orb must still
        // be 3 blocks above the caster.
        after(h, List.of(f), 3, false, () -> {
            h.m_246336_(models(h, f, MARKER).isEmpty(),
                "The instant movement must still respect preceding waits");
            close(h, original.m_20182_().m_82554_(f.caster.m_20182_().m_82520_(0.0, 3.0, 0.0)), 0.0, 0.001,
                "The carrier must stay at its original position until the preceding wait finishes");
        });
        // By tick 8 the wait has passed. The expected horizontal facing of 250 is the +x cast
        // facing of 180, as the point-offset test also expects, plus the 70-degree offset; the
        // difference is wrapped, so 250 and -110 both count. The 2 s lifetime is expected as 40
        // ticks, and the elapsed lifetime must equal the game time since capture.
        after(h, List.of(f), 8, false, () -> {
            h.m_246336_(one(h, f, PROJECTILE) == original,
                "An instant move must retain the original carrier");
            close(h, original.m_20182_().m_82554_(f.target.m_82520_(0.0, 2.0, 0.0)), 0.0, 0.001,
                "Instant movement must reach the requested point without speed, duration, or arc travel");
            close(h, Mth.m_14177_(original.getHorizontalFacingDeg() - 250.0f), 0.0, 0.001,
                "Fixed instant movement must preserve horizontal facing");
            close(h, original.getVerticalFacingDeg(), 20.0, 0.001,
                "Instant movement must preserve vertical facing");
            h.m_246336_(original.getMdxAnimationName().equals("Stand")
                    && original.isMdxAnimationLooping()
                    && original.getMdxAnimationStartTick() == animationStart,
                "Instant movement must not restart or replace animation playback");
            close(h, original.getMdxLifespanTicks(), 40.0, 0.001,
                "Instant movement must preserve the original lifespan");
            close(h, original.getMdxLifespanElapsedTicks(0.0f),
                h.m_177100_().m_46467_() - birthGameTime, 0.001,
                "Instant movement must not reset the carrier's lifetime clock");

            // The marker spawned before the move sits on the caster, and the one spawned at
            // effect:orb after the move sits on the orb's new position. Equal elapsed lifetimes
            // show both were spawned in the same tick, so the move did not use up a tick.
            var markers = models(h, f, MARKER);
            h.m_246336_(markers.size() == 2,
                "Actions on both sides of the instant move must have executed");
            h.m_246336_(markers.stream().anyMatch(marker ->
                        marker.m_20182_().m_82554_(f.caster.m_20182_()) < 0.001)
                    && markers.stream().anyMatch(marker ->
                        marker.m_20182_().m_82554_(original.m_20182_()) < 0.001),
                "The following action must see the same carrier at its new position");
            close(h, markers.get(0).getMdxLifespanElapsedTicks(0.0f),
                markers.get(1).getMdxLifespanElapsedTicks(0.0f), 0.001,
                "Markers before and after instant movement must spawn within the same game tick");
        });
        // Tick 46 is past the orb's 40-tick lifetime counted from its spawn, and the markers' 1 s
        // lifetimes ended earlier.
        after(h, List.of(f), 46, true, () -> {
            h.m_246336_(visuals(h, f).isEmpty(),
                "All carriers must expire on their original lifetime schedules");
            noTasks(h, f);
        });
    }

    /**
     * The orb needs 8 blocks at speed 2, which is 4 s, but the duration allows only 0.5 s, so the
     * move is expected to cancel the whole cast: the spawned orb is discarded, and neither the
     * 20-point area damage on the cow at the target nor the final marker may run.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_runtime", m_177042_ = 25)
    public static void insufficientTravelTimeCancelsAndDiscardsTheCast(GameTestHelper h) {
        var f = fixture(h, new Vec3(8.5, 2.0, 16.5), new Vec3(16.5, 2.0, 16.5));
        var target = victim(h, f, new Vec3(16.5, 2.0, 16.5));
        execute(f, """
            [{"type":"spawnEffect","model":"$PROJECTILE","position":"caster","y":0,"lifetime":5,"saveAs":"orb"},
             {"type":"wait","seconds":0.15},
             {"type":"moveEffectTo","effect":"orb","position":"target","timing":"speed","speed":2,"duration":0.5},
             {"type":"forEachNearby","position":"target","radius":1,"actions":[{"type":"damage","amount":20}]},
             {"type":"spawnEffect","model":"$MARKER","position":"target","y":0,"lifetime":3}]
            """);

        // Tick 1 is inside the 0.15 s (3-tick) wait, when the orb from the first action must still
        // be there.
        after(h, List.of(f), 1, false, () -> h.m_246336_(
            models(h, f, PROJECTILE).size() == 1,
            "The visual should exist before the delayed invalid movement begins"));
        after(h, List.of(f), 9, true, () -> {
            h.m_246336_(visuals(h, f).isEmpty(),
                "Failure to reach the target must discard every owned effect");
            health(h, target, 100.0f,
                "No impact damage may execute after an insufficient travel-time failure");
            noTasks(h, f);
        });
    }

    /**
     * Builds the Fixture directly with an unconverted point far from the structure, so the target
     * is nowhere near the caster or the world origin. The move names an effect that was never
     * spawned; at speed 1 for 0.05 s, any start more than 0.05 blocks from the target would fail
     * the travel-time rule, so the cast only goes on if the missing effect skips the move
     * entirely.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_runtime", m_177042_ = 40)
    public static void missingSpeedTimedEffectDoesNotUseTheWorldOriginAsItsStart(GameTestHelper h) {
        var local = fixture(h, new Vec3(8.5, 2.0, 16.5), new Vec3(16.5, 2.0, 16.5));
        var f = new Fixture(local.caster, new Vec3(10000.5, 64.0, 10000.5));
        // The cow stands 0.5 blocks from the caster, inside the radius-1 area at position caster
        // that the third action damages.
        var target = victim(h, f, new Vec3(9.0, 2.0, 16.5));
        execute(f, """
            [{"type":"wait","seconds":0.1},
             {"type":"moveEffectTo","effect":"alreadyRemoved","position":"target","timing":"speed","speed":1,"duration":0.05},
             {"type":"forEachNearby","position":"caster","radius":1,"actions":[{"type":"damage","amount":3}]},
             {"type":"spawnEffect","model":"$MARKER","position":"caster","y":0,"lifetime":1}]
            """);

        // Tick 6 is past the 2-tick wait; 100 minus the 3 damage gives 97.
        after(h, List.of(f), 6, false, () -> {
            health(h, target, 97.0f,
                "A missing effect must skip movement and still execute the following damage action");
            h.m_246336_(models(h, f, MARKER).size() == 1,
                "A distant destination must not cancel the cast when there is no effect to move");
        });
        after(h, List.of(f), 30, true, () -> {
            h.m_246336_(visuals(h, f).isEmpty(), "The follow-up visual must finish its ordinary lifetime");
            noTasks(h, f);
        });
    }

    /**
     * Two parallel sub-groups each spawn a ray and fire it 6 blocks (speed 6 for 1 s), one
     * straight along +x and one turned 30 degrees, both in hit group fan. The shared cow sits at
     * offset (1.2, 0.3) from the caster, about 0.3 from the straight path and 0.34 from the angled
     * one, so both rays pass within radius 0.7 of it; the other cow at (4.5, 2.6) is almost on the
     * angled path and 2.6 off the straight one.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_runtime", m_177042_ = 40)
    public static void angledFanSharesItsHitGroupAcrossProjectiles(GameTestHelper h) {
        var f = fixture(h, new Vec3(8.5, 2.0, 8.5), new Vec3(16.5, 2.0, 8.5));
        var shared = victim(h, f, new Vec3(9.7, 2.0, 8.8));
        var angledOnly = victim(h, f, new Vec3(13.0, 2.0, 11.1));
        execute(f, """
            [{"type":"group","mode":"parallel","actions":[
              {"type":"group","actions":[
                {"type":"spawnEffect","model":"$PROJECTILE","position":"caster","y":0,"lifetime":3,"saveAs":"ray"},
                {"type":"moveProjectile","effect":"ray","speed":6,"duration":1,"radius":0.7,"angle":0,"hitGroup":"fan","onHit":[{"type":"damage","target":"hitUnit","amount":3}]}]},
              {"type":"group","actions":[
                {"type":"spawnEffect","model":"$MARKER","position":"caster","y":0,"lifetime":3,"saveAs":"ray"},
                {"type":"moveProjectile","effect":"ray","speed":6,"duration":1,"radius":0.7,"angle":30,"hitGroup":"fan","onHit":[{"type":"damage","target":"hitUnit","amount":3}]}]}]}]
            """);

        // With one 3-point hit per cow, both end at 97. The angled ray's end offset is 6 cos 30° ≈
        // 5.196 along x and 6 sin 30° = 3 along +z, which the test treats as the caster's right
        // for a +x cast.
        after(h, List.of(f), 26, true, () -> {
            health(h, shared, 97.0f,
                "An enemy intersecting both fan rays must be damaged only once");
            health(h, angledOnly, 97.0f,
                "The angled ray must reach enemies outside the straight ray");
            var straight = one(h, f, PROJECTILE).m_20182_().m_82546_(f.caster.m_20182_());
            var angled = one(h, f, MARKER).m_20182_().m_82546_(f.caster.m_20182_());
            close(h, straight.f_82479_, 6.0, 0.01, "The straight ray must preserve its six-block travel");
            close(h, straight.f_82481_, 0.0, 0.01, "The zero-angle ray must follow the cast direction");
            close(h, angled.f_82479_, 6.0 * Math.cos(Math.PI / 6.0), 0.01,
                "Fan angle must rotate horizontal travel");
            close(h, angled.f_82481_, 3.0, 0.01,
                "A positive thirty-degree fan angle must travel to the caster's right");
        });
    }

    /**
     * The wave travels 8 blocks (speed 8 for 1 s) while its radius goes from 0.1 to 2. Both cows
     * sit 1.3 blocks off the path, more than the start radius and less than the end one; the early
     * cow is 1 block along the path and the late one 7, so only the late one should fall inside
     * the radius when the wave reaches it.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_runtime", m_177042_ = 40)
    public static void projectileHitRadiusWidensOnlyAsItTravels(GameTestHelper h) {
        var f = fixture(h, new Vec3(8.5, 2.0, 16.5), new Vec3(16.5, 2.0, 16.5));
        var earlyEdge = victim(h, f, new Vec3(9.5, 2.0, 17.8));
        var lateEdge = victim(h, f, new Vec3(15.5, 2.0, 17.8));
        execute(f, """
            [{"type":"spawnEffect","model":"$PROJECTILE","position":"caster","y":0,"lifetime":3,"saveAs":"wave"},
             {"type":"moveProjectile","effect":"wave","speed":8,"duration":1,"radius":0.1,"endRadius":2,
              "onHit":[{"type":"damage","target":"hitUnit","amount":4}]}]
            """);

        after(h, List.of(f), 26, true, () -> {
            health(h, earlyEdge, 100.0f,
                "The wide final radius must not be applied near the start of the wave");
            health(h, lateEdge, 96.0f,
                "The growing wave must hit an enemy outside its initial radius near the end");
        });
    }

    /**
     * Each hit in a cast adds rampStep times its hit number within the ramp group to the base: 3 +
     * 2×1 = 5 for the first cow and 3 + 2×2 = 7 for the second, leaving 95 and 93. The second cast
     * must repeat 5 and 7, giving 90 and 86.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_runtime", m_177042_ = 30)
    public static void damageRampCountsHitsAndResetsForEachCast(GameTestHelper h) {
        var f = fixture(h, new Vec3(8.5, 2.0, 16.5), new Vec3(16.5, 2.0, 16.5));
        var first = victim(h, f, new Vec3(16.5, 2.0, 16.5));
        var second = victim(h, f, new Vec3(18.5, 2.0, 16.5));
        var script = """
            [{"type":"forEachNearby","position":"target","radius":3,"actions":[
              {"type":"damage","amount":3,"rampGroup":"progression","rampStep":2}]}]
            """;
        execute(f, script);

        after(h, List.of(f), 3, false, () -> {
            health(h, first, 95.0f,
                "The first victim receives base damage plus one ramp step");
            health(h, second, 93.0f,
                "The second victim receives base damage plus two ramp steps");
            // Started inside a non-finishing check, so the fixture stays alive for the tick-7
            // check that reads the second cast.
            execute(f, script);
        });
        after(h, List.of(f), 7, true, () -> {
            health(h, first, 90.0f,
                "A new cast must restart the ramp at its first step");
            health(h, second, 86.0f,
                "A new cast must not inherit hit ordinals from the earlier cast");
            noTasks(h, f);
        });
    }

    /**
     * The cast direction (1, 1, 0) points up as well as along +x; forward 3 and right 2 from the
     * caster must land at offset (3, 0, 2) with no height gain, and the yaw offset 45 on top of
     * the +x facing of 180 gives the expected 225.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_runtime", m_177042_ = 20)
    public static void pointOffsetsAndVisualFacingFollowTheCastDirection(GameTestHelper h) {
        var f = fixture(h, new Vec3(8.5, 2.0, 8.5), new Vec3(16.5, 2.0, 8.5));
        execute(f, """
            [{"type":"atPoints","position":"caster","radius":0,"count":1,"forward":3,"right":2,"actions":[
              {"type":"spawnEffect","model":"$PROJECTILE","position":"currentPoint","y":0,
               "yawOffset":45,"animationSpeed":0.25,"lifetime":3,"saveAs":"positioned"}]}]
            """, new Vec3(1.0, 1.0, 0.0));

        after(h, List.of(f), 3, true, () -> {
            var visual = one(h, f, PROJECTILE);
            var relative = visual.m_20182_().m_82546_(f.caster.m_20182_());
            close(h, relative.f_82479_, 3.0, 0.001,
                "Forward point offset must follow horizontal cast direction");
            close(h, relative.f_82481_, 2.0, 0.001,
                "Right point offset must be perpendicular to the cast direction");
            close(h, relative.f_82480_, 0.0, 0.001,
                "A pitched cast must not make forward/right offsets climb vertically");
            close(h, Mth.m_14177_(visual.getHorizontalFacingDeg() - 225.0f), 0.0, 0.001,
                "Spawn yaw offset must be added to the cast's MDX facing");
            close(h, visual.getMdxAnimationSpeed(), 0.25, 0.001,
                "Requested animation playback rate must reach the MDX entity");
        });
    }

    /**
     * The direction is the normalized (1, 1, 0), a 45-degree upward aim; horizontal mode must
     * still give 4 × 0.5 = 2 blocks along x and keep the 1.5 spawn height.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_runtime", m_177042_ = 25)
    public static void horizontalProjectilesKeepTheirHeightWhenTheCasterAimsUp(GameTestHelper h) {
        var f = fixture(h, new Vec3(8.5, 2.0, 8.5), new Vec3(16.5, 2.0, 8.5));
        execute(f, """
            [{"type":"spawnEffect","model":"$PROJECTILE","position":"caster","y":1.5,"lifetime":3,"saveAs":"orb"},
             {"type":"moveProjectile","effect":"orb","direction":"horizontal","speed":4,"duration":0.5,"radius":0.1}]
            """, new Vec3(1.0, 1.0, 0.0).m_82541_());

        after(h, List.of(f), 15, true, () -> {
            var relative = one(h, f, PROJECTILE).m_20182_().m_82546_(f.caster.m_20182_());
            close(h, relative.f_82479_, 2.0, 0.001,
                "Horizontal travel must preserve full speed despite cast pitch");
            close(h, relative.f_82480_, 1.5, 0.001,
                "A source ground-parallel projectile must retain its flying height");
            close(h, relative.f_82481_, 0.0, 0.001,
                "Horizontal travel must preserve the cast's yaw");
        });
    }


    /**
     * Runs the stored Itachi715AmaterasuAction template instead of a script, with the target 4
     * blocks along +x and a cow on it. The ticks trace its phases: one travelling projectile, then
     * on arrival a center sign, nine flames and a 10-point hit, then 2-point burns starting half a
     * second later.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_templates", m_177042_ = 300)
    public static void amaterasuTemplateTravelsThenBurnsAndCleansItsSeparatePhases(GameTestHelper h) {
        Fixture f = fixture(h, new Vec3(8.5, 2.0, 16.5), new Vec3(12.5, 2.0, 16.5));
        var target = victim(h, f, new Vec3(12.5, 2.0, 16.5));
        // orElseThrow ends the test at once if the template list has no entry with that name.
        var template = CustomSpellTemplates.all().stream()
            .filter(spell -> spell.name().equals("Itachi715AmaterasuAction")).findFirst().orElseThrow();
        execute(f, template, new Vec3(1.0, 0.0, 0.0));

        var projectile = "jalletix:wc3model/n715_itachi_amaterasu_projectile/n715_itachi_amaterasu_projectile.mdx";
        var sign = "jalletix:wc3model/n715_itachi_amaterasu_center/n715_itachi_amaterasu_center.mdx";
        var flame = "jalletix:wc3model/n715_itachi_amaterasu_flame/n715_itachi_amaterasu_flame.mdx";
        after(h, List.of(f), 2, false, () -> {
            h.m_246336_(visuals(h, f).size() == 1 && models(h, f, projectile).size() == 1,
                "Amaterasu must begin as one travelling projectile, before the field appears");
            health(h, target, 100.0f, "Amaterasu must not apply its area hit while still travelling");
        });
        after(h, List.of(f), 9, false, () -> {
            h.m_246336_(models(h, f, sign).size() == 1, "Arrival must create the two-second center sign");
            h.m_246336_(models(h, f, flame).size() == 9,
                "Arrival must create eight outer flames and one center flame");
            close(h, one(h, f, sign).m_20182_().m_82554_(f.target), 0.0, 0.001,
                "The center sign must be placed on the captured target point");
            health(h, target, 90.0f, "The initial area hit must execute once at arrival");
        });
        after(h, List.of(f), 18, false, () -> health(h, target, 88.0f,
            "The first burn must wait half a second after arrival and deal one fifth of the initial hit"));
        // By tick 50 the sign's two seconds have run out, while all nine flames remain and loop.
        after(h, List.of(f), 50, false, () -> {
            h.m_246336_(models(h, f, sign).isEmpty(), "The center sign must expire independently after two seconds");
            h.m_246336_(models(h, f, flame).size() == 9,
                "The burning field must survive after its center sign expires");
            h.m_246336_(models(h, f, flame).stream()
                    .allMatch(StationaryMdxProjectile::isMdxAnimationLooping),
                "Live flame carriers must loop their short animation so they remain visibly burning");
        });
        // 100 - 10 - 21 × 2 = 48, so exactly twenty-one burns must have run by tick 175. By then
        // only the center flame may remain, playing a non-looping death animation.
        after(h, List.of(f), 175, false, () -> {
            health(h, target, 48.0f, "Amaterasu must deal one initial hit plus exactly twenty-one burn pulses");
            h.m_246336_(models(h, f, flame).size() == 1,
                "Cleanup must remove eight outer flames while preserving the center death-animation tail");
            h.m_246336_(!one(h, f, flame).isMdxAnimationLooping()
                    && one(h, f, flame).getMdxAnimationName().equalsIgnoreCase("death"),
                "Cleanup must replace the persistent loop with one-shot death playback");
        });
        // Tick 280 gives the death tail time to end before the last check and cleanup.
        after(h, List.of(f), 280, true, () -> {
            h.m_246336_(visuals(h, f).isEmpty(), "All Amaterasu visual tails must expire");
            noTasks(h, f);
        });
    }

    /**
     * Holds one cast setup: the caster and captured target, plus every cow spawned through victim
     * and every SpellContext made by execute, so cleanup can remove the cows and noTasks can check
     * each cast.
     */
    private static final class Fixture {
        final ServerPlayer caster;
        final Vec3 target;
        final List<Cow> victims = new ArrayList<>();
        final List<SpellContext> casts = new ArrayList<>();

        Fixture(ServerPlayer caster, Vec3 target) {
            this.caster = caster;
            this.target = target;
        }
    }

    /**
     * Each fixture gets its own fake player under a random UUID, so two fixtures in one test have
     * separate casters and visuals can tell their effects apart. The caster position and the
     * target both go through the same helper call before use.
     */
    private static Fixture fixture(GameTestHelper h, Vec3 casterPosition, Vec3 targetPosition) {
        var caster = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "Naruto715Test"));
        caster.m_146884_(h.m_177227_(casterPosition));
        caster.m_20242_(true);
        return new Fixture(caster, h.m_177227_(targetPosition));
    }

    /**
     * Max health and current health are both set to 100, the baseline every health expectation
     * subtracts from; requireNonNull fails early if the attribute instance is absent.
     */
    private static Cow victim(GameTestHelper h, Fixture f, Vec3 position) {
        var cow = h.m_177326_(EntityType.f_20557_, position);
        cow.m_20242_(true);
        Objects.requireNonNull(cow.m_21051_(Attributes.f_22276_)).m_22100_(100.0);
        cow.m_21153_(100.0f);
        f.victims.add(cow);
        return cow;
    }

    /**
     * Scripts without an explicit direction cast along +x, which the offset and facing
     * expectations assume.
     */
    private static void execute(Fixture f, String json) {
        execute(f, json, new Vec3(1.0, 0.0, 0.0));
    }

    /**
     * Placeholders are replaced before parsing, so the text blocks can hold $PROJECTILE and
     * $MARKER inside JSON strings; the top level must be a JSON array of objects or parsing
     * throws. The definition gets a fresh UUID and an empty JsonObject.
     */
    private static void execute(Fixture f, String json, Vec3 direction) {
        List<JsonObject> actions = new ArrayList<>();
        for (var element : JsonParser.parseString(json
                .replace("$PROJECTILE", PROJECTILE)
                .replace("$MARKER", MARKER)).getAsJsonArray()) {
            actions.add(element.getAsJsonObject());
        }
        execute(f, new SpellDefinition(UUID.randomUUID(), "Naruto 715 runtime test", 0.0,
            32.0, new JsonObject(), actions), direction);
    }

    /**
     * Each cast gets a fresh cast UUID and is recorded in casts before it starts, then runs as a
     * CustomSpellAction through ActionCoreTickEventMethods for the caster.
     */
    private static void execute(Fixture f, SpellDefinition definition, Vec3 direction) {
        var context = new SpellContext(f.caster, f.caster.m_284548_(), f.target, direction, UUID.randomUUID());
        f.casts.add(context);
        ActionCoreTickEventMethods.execute(f.caster, new CustomSpellAction(context, definition));
    }

    /**
     * Scans every entity in the level and keeps MDX visuals for which m_213877_ is false and
     * m_19749_ returns this fixture's caster, so one fixture never counts another's effects.
     */
    private static List<AnimatedMdxProjectile> visuals(GameTestHelper h, Fixture f) {
        List<AnimatedMdxProjectile> result = new ArrayList<>();
        for (var entity : h.m_177100_().m_8583_()) {
            if (entity instanceof AnimatedMdxProjectile visual && !visual.m_213877_()
                && visual.m_19749_() == f.caster) {
                result.add(visual);
            }
        }
        return result;
    }

    /**
     * Compares the model id's string form with the full namespaced path, so any difference in
     * namespace or case gives no match.
     */
    private static List<AnimatedMdxProjectile> models(GameTestHelper h, Fixture f, String model) {
        return visuals(h, f).stream().filter(entity -> entity.getMdxModelId().toString().equals(model)).toList();
    }

    /**
     * Checks for exactly one match, putting the count in the message, and returns the first.
     */
    private static AnimatedMdxProjectile one(GameTestHelper h, Fixture f, String model) {
        var matching = models(h, f, model);
        h.m_246336_(matching.size() == 1, "Expected one " + model + "; got " + matching.size());
        return matching.get(0);
    }

    /**
     * The tolerance is inclusive, so a difference equal to it passes; expected and actual values
     * are added to the message.
     */
    private static void close(GameTestHelper h, double actual, double expected, double tolerance, String message) {
        h.m_246336_(Math.abs(actual - expected) <= tolerance,
            message + "; expected " + expected + ", got " + actual);
    }

    /**
     * Health is read as a float and compared within 0.01.
     */
    private static void health(GameTestHelper h, Cow target, float expected, String message) {
        close(h, target.m_21223_(), expected, 0.01, message);
    }

    /**
     * Reads casts only when called from the final check, so casts started inside earlier checks,
     * as in the damage-ramp test, are covered too.
     */
    private static void noTasks(GameTestHelper h, Fixture f) {
        for (var context : f.casts) {
            // The task id is "jalletix:" plus the cast UUID. Every cast of the fixture is
            // checked, finished or cancelled alike.
            h.m_277053_(ActionCoreTickEventMethods.isTaskActive(
                f.caster, "jalletix:" + context.castId()),
                "The finished or cancelled cast must release its ActionCore task");
        }
    }

    /**
     * Schedules check at the given tick. finish=true marks the final check: once it passes, the
     * helper's success call runs and then cleanup for every fixture. With finish=false a passing
     * check leaves everything running; if the check throws, passed stays false and the finally
     * block still cleans up before the exception propagates, so no spell or cow outlives a failed
     * test.
     */
    private static void after(GameTestHelper h, List<Fixture> fixtures, long tick,
                              boolean finish, Runnable check) {
        h.m_177306_(tick, () -> {
            var passed = false;
            try {
                check.run();
                if (finish) {
                    h.m_177412_();
                }
                passed = true;
            } finally {
                if (finish || !passed) {
                    fixtures.forEach(Naruto715ActionGameTests::cleanup);
                }
            }
        });
    }

    /**
     * Cancels the caster's running spells before removing the cows and the fake caster.
     */
    private static void cleanup(Fixture f) {
        SpellRuntime.cancelAll(f.caster);
        f.victims.forEach(Entity::m_146870_);
        f.caster.m_146870_();
    }
}
