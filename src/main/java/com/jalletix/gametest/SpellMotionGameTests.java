/*
 * Game tests that cast JSON-defined spells from a fake player, then check at fixed tick delays how
 * the spawned AnimatedMdxProjectile effects move, hit, orbit and clean up. Each test builds a
 * caster with caster() and may add cow targets with target(). It then runs a JSON action array
 * through cast(), which wraps the array in a SpellDefinition and a SpellContext aimed at the
 * fixture center. Checks are scheduled with after(): only a check given finish=true completes the
 * test, and that check or any failing check calls SpellRuntime.cancelAll and m_146870_ on the
 * caster. Effects are found by scanning a 12-block box around the center and are matched by model
 * file name, not by saveAs name.
 */
package com.jalletix.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With Forge prefixing turned off, the "empty" template is used as written, under the jalletix
 * namespace.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("jalletix")
public final class SpellMotionGameTests {
    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private SpellMotionGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void defaultAndExplicitProjectileSettingsKeepTheSameTravel(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "MotionDefaults");
        // The two effects spawn 4 blocks apart on z. One move leaves out direction, arc and hit
        // settings; the other spells out forward, arc 0, once, 0.2 and no, which the test expects
        // to behave like the defaults.
        cast(helper, caster, """
                [{"type":"spawnEffect","position":"target","y":0,"z":-2,"model":"jalletix:wc3model/test/legacy.mdx","saveAs":"legacy"},
                 {"type":"spawnEffect","position":"target","y":0,"z":2,"model":"jalletix:wc3model/test/explicit.mdx","saveAs":"explicit"},
                 {"type":"group","mode":"parallel","actions":[
                   {"type":"moveProjectile","effect":"legacy","speed":4,"duration":0.6},
                   {"type":"moveProjectile","effect":"explicit","speed":4,"duration":0.6,"direction":"forward",
                    "arcHeight":0,"hitMode":"once","hitInterval":0.2,"stopOnHit":"no"}]}]
                """);
        AnimatedMdxProjectile legacy = effect(helper, "legacy");
        AnimatedMdxProjectile explicit = effect(helper, "explicit");
        // Start positions are read right after the cast, so the comparisons below measure travel
        // only and ignore the z offset between spawns.
        Vec3 legacyStart = legacy.m_20182_();
        Vec3 explicitStart = explicit.m_20182_();

        // Tick 8 is mid-flight, since 0.6 s is 12 ticks at 20 ticks per second. Both displacements
        // must match exactly, and x must already have grown by more than 1.
        after(helper, caster, 8, false, () -> {
            vector(helper, legacy.m_20182_().m_82546_(legacyStart),
                    explicit.m_20182_().m_82546_(explicitStart),
                    "Legacy fields and explicit defaults must follow the same path");
            helper.m_246336_(legacy.m_20185_() > legacyStart.f_82479_ + 1.0,
                    "Both default projectiles must advance during their duration");
        });
        // By tick 16 both moves are over. The endpoint is the start plus speed 4 × duration 0.6 =
        // 2.4 on x, which is the cast direction cast() derives from caster x 8.5 toward center x
        // 16.5.
        after(helper, caster, 16, true, () -> {
            vector(helper, legacy.m_20182_(), legacyStart.m_82520_(2.4, 0, 0),
                    "Legacy endpoint must preserve speed times duration");
            vector(helper, explicit.m_20182_(), explicitStart.m_82520_(2.4, 0, 0),
                    "Explicit defaults must match legacy endpoint");
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void moveToCapturesItsEndpointAndArcReturnsToBaseline(
            GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "MotionArc");
        // Caster position taken before the cast; moveEffectTo with position caster must land here,
        // not where the caster is moved later.
        Vec3 destination = caster.m_20182_();
        cast(helper, caster, """
                [{"type":"spawnEffect","position":"target","y":0,"model":"jalletix:wc3model/test/arc.mdx","saveAs":"orb"},
                 {"type":"moveEffectTo","effect":"orb","position":"caster","duration":0.4,"arcHeight":2},
                 {"type":"playAnimation","effect":"orb","animation":"Death"}]
                """);
        // Found through its model file arc.mdx; the saveAs name orb plays no part in effect().
        AnimatedMdxProjectile orb = effect(helper, "arc");
        double baseline = orb.m_20186_();
        // At tick 2, partway through the move, the caster is shifted 4 on z, so a live caster
        // position would pull the endpoint away from the snapshot.
        after(helper, caster, 2, false, () -> caster.m_146884_(destination.m_82520_(0, 0, 4)));
        // 0.4 s is 8 ticks, so tick 4 is the midpoint where the arc of height 2 should peak;
        // requiring more than 1.5 above baseline leaves some tolerance.
        after(helper, caster, 4, false, () -> helper.m_246336_(orb.m_20186_() > baseline + 1.5,
                "Arc must rise near its configured midpoint apex"));
        // Tick 12 is after the 8-tick move, so the orb must sit on the snapshot at its baseline
        // height, and the playAnimation that follows the blocking move must have run.
        after(helper, caster, 12, true, () -> {
            vector(helper, orb.m_20182_(), destination,
                    "Endpoint must stay at the original caster snapshot");
            helper.m_246336_(orb.getMdxAnimationName().equals("Death"),
                    "Actions after a blocking move must execute when travel finishes");
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void reverseAndTowardTargetDirectionsUseTheirOwnStartingPositions(
            GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "MotionDirections");
        // back starts at the target and runs opposite the +x cast direction; aim starts 2 past the
        // target on x and heads back toward it. Each covers speed 4 × 0.5 s = 2 blocks.
        cast(helper, caster, """
                [{"type":"spawnEffect","position":"target","y":0,"model":"jalletix:wc3model/test/reverse.mdx","saveAs":"back"},
                 {"type":"spawnEffect","position":"target","x":2,"y":0,"model":"jalletix:wc3model/test/toward.mdx","saveAs":"aim"},
                 {"type":"group","mode":"parallel","actions":[
                   {"type":"moveProjectile","effect":"back","direction":"reverse","speed":4,"duration":0.5,"arcHeight":1},
                   {"type":"moveProjectile","effect":"aim","direction":"towardTarget","speed":4,"duration":0.5}]}]
                """);
        // The models are reverse.mdx and toward.mdx, so the lookups use those names rather than
        // back and aim.
        AnimatedMdxProjectile reverse = effect(helper, "reverse");
        AnimatedMdxProjectile toward = effect(helper, "toward");
        Vec3 origin = center(helper);
        // Expected results: reverse ends 2 below origin on x, with its height-1 arc back at zero;
        // toward closes its 2-block gap and lands exactly on origin.
        after(helper, caster, 14, true, () -> {
            vector(helper, reverse.m_20182_(), origin.m_82520_(-2, 0, 0),
                    "Reverse travel must move opposite the cast direction and finish its arc");
            vector(helper, toward.m_20182_(), origin,
                    "Toward-target travel must aim from the effect's position");
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void repeatedProjectileHitsRespectTheirIntervalAcrossDelayedCallbacks(
            GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "MotionRepeatHit");
        // The cow stands at the same local point as center(), where the orb spawns, so the nearly
        // still orb (speed 0.01) overlaps it for the whole move.
        Cow target = target(helper, new Vec3(16.5, 2, 16.5));
        // hitInterval 0.2 s is 4 ticks, so 0.6 s (12 ticks) of repeat mode gives three hits. Each
        // deals 4 after a 0.05 s wait, so health goes 100 − 3×4 = 88.
        cast(helper, caster, """
                [{"type":"spawnEffect","position":"target","y":0,"saveAs":"orb"},
                 {"type":"moveProjectile","effect":"orb","speed":0.01,"duration":0.6,"hitMode":"repeat","hitInterval":0.2,
                  "onHit":[{"type":"wait","seconds":0.05},{"type":"damage","target":"hitUnit","amount":4}]},
                 {"type":"removeEffect","effect":"orb"}]
                """);
        // By tick 4 only the first hit's damage has landed: 100 − 4 = 96.
        after(helper, caster, 4, false, () -> health(helper, target, 96.0F,
                "Only the first hit may complete before its repeat interval"));
        // Tick 16 is past the 12-tick move; an empty effects() list shows that removeEffect ran
        // only after the last delayed damage.
        after(helper, caster, 16, true, () -> {
            health(helper, target, 88.0F,
                    "Twelve motion ticks must produce exactly three four-tick hits");
            helper.m_246336_(effects(helper).isEmpty(),
                    "Projectile cleanup must wait for its last on-hit callback");
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void stopOnHitWaitsForItsCallbackThenRunsCleanup(GameTestHelper helper) {
        // Clear leftover entities before inspecting the exact fixture area.
        helper.m_177301_();
        ServerPlayer caster = caster(helper, "MotionStopHit");
        Cow target = target(helper, new Vec3(16.5, 2, 16.5));
        // Precondition: every cow near the target's box (grown by 1) that passes the filter must
        // be this one cow, so no stray cow can take the hit. The failure message lists each cow
        // found.
        List<Cow> candidates = helper.m_177100_().m_6443_(
                Cow.class, target.m_20191_().m_82400_(1), cow -> cow.m_6084_()
                        && !cow.m_213877_() && !cow.m_5833_());
        helper.m_246336_(candidates.equals(List.of(target)), "The stop-on-hit fixture must begin with only its own living cow; nearby="
                + candidates.stream().map(cow -> cow.m_20148_() + "@" + cow.m_20182_()
                        + "/health=" + cow.m_21223_()).toList());
        // A hit applies slow, waits 0.2 s (4 ticks), then deals 5. With stopOnHit yes, motion must
        // halt at the first hit, and removeEffect must run once the callback ends, well before the
        // 1 s duration.
        cast(helper, caster, """
                [{"type":"spawnEffect","position":"target","y":0,"saveAs":"orb"},
                 {"type":"moveProjectile","effect":"orb","speed":4,"duration":1,"hitMode":"repeat","stopOnHit":"yes",
                  "onHit":[{"type":"slow","target":"hitUnit","seconds":1},
                           {"type":"wait","seconds":0.2},{"type":"damage","target":"hitUnit","amount":5}]},
                 {"type":"removeEffect","effect":"orb"}]
                """);
        // This orb has no model, so it is taken as the only effect in range instead of being found
        // by name.
        AnimatedMdxProjectile orb = effects(helper).get(0);
        Vec3 origin = orb.m_20182_();

        // At tick 4 the slow is on but the 4-tick wait keeps health at 100. Speed 4 is 0.2 blocks
        // per tick, so the 0.21 bound allows at most one tick of motion.
        after(helper, caster, 4, false, () -> {
            helper.m_246336_(target.m_21023_(MobEffects.f_19597_),
                    "The on-hit callback must begin on the intended cow before its wait; target="
                            + target.m_20148_() + "@" + target.m_20182_() + "/removed=" + target.m_213877_()
                            + "/orb=" + orb.m_20182_() + "/orbRemoved=" + orb.m_213877_());
            health(helper, target, 100.0F, "A stop-on-hit projectile must retain its delayed callback");
            helper.m_246336_(!orb.m_213877_() && orb.m_20182_().m_82554_(origin) <= 0.21,
                    "Projectile motion must stop at the first hit while its callback waits");
        });
        // Tick 10 is past the wait: a single hit gives 100 − 5 = 95, and the orb must already be
        // gone, far short of 20 ticks of travel.
        after(helper, caster, 10, true, () -> {
            health(helper, target, 95.0F,
                    "Stop on hit must not repeat damage; target=" + target.m_20148_() + "@"
                            + target.m_20182_() + "/removed=" + target.m_213877_() + "/ticks="
                            + target.f_19797_ + "/orbRemoved=" + orb.m_213877_());
            helper.m_246336_(orb.m_213877_(),
                    "Cleanup must run after the first callback completes, before the full travel duration");
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void orbitFollowsItsLiveCenterAndStopsWhenTheCenterIsRemoved(
            GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "MotionOrbit");
        // A 0.1 s timer plus a 0.1 s move shifts the center 1 on x within the first few ticks.
        // Meanwhile the satellite orbits it at radius 2 for 1 s, and removeEffect waits on that
        // orbit.
        cast(helper, caster, """
                [{"type":"spawnEffect","position":"target","y":0,"model":"jalletix:wc3model/test/center.mdx","saveAs":"center"},
                 {"type":"spawnEffect","position":"target","y":0,"model":"jalletix:wc3model/test/satellite.mdx","saveAs":"satellite"},
                 {"type":"startTimer","delay":0.1,"actions":[{"type":"moveEffectTo","effect":"center","position":"target","x":1,"duration":0.1}]},
                 {"type":"orbitEffect","effect":"satellite","position":"effect:center","radius":2,"angularSpeed":180,"duration":1},
                 {"type":"removeEffect","effect":"satellite"}]
                """);
        AnimatedMdxProjectile core = effect(helper, "center");
        AnimatedMdxProjectile satellite = effect(helper, "satellite");
        // By tick 8 the center's move is done, and the satellite must be exactly 2 from the
        // center's current spot. After that check, m_146870_ is called on the center mid-orbit.
        after(helper, caster, 8, false, () -> {
            vector(helper, core.m_20182_(), center(helper).m_82520_(1, 0, 0),
                    "The center must finish its independent movement");
            helper.m_246336_(Math.abs(satellite.m_20182_().m_82554_(core.m_20182_()) - 2) < 0.00001,
                    "Orbit must use the moving effect's live center");
            core.m_146870_();
        });
        // Tick 12 is far short of the 1 s orbit, so the satellite can only be gone if losing its
        // center ended the orbit and let removeEffect run.
        after(helper, caster, 12, true, () -> helper.m_246336_(satellite.m_213877_(),
                "Removing an orbit center must end movement and let following cleanup run"));
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void pointSnapshotsSurviveNestedScopesAndCastClockTimers(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "MotionPoints");
        // With the caster on the center, the 2-point ring of radius 2 is expected at center ±2 on
        // x, as the final check requires.
        caster.m_146884_(center(helper));
        // Each ring point opens a nested currentPoint scope, waits 0.2 s, then starts a cast-clock
        // timer with delay 0.5 s. The test expects it to fire at cast age 0.5 s (10 ticks), not
        // 0.2 + 0.5 s.
        cast(helper, caster, """
                [{"type":"atPoints","position":"caster","radius":2,"count":2,"layout":"ring","actions":[
                  {"type":"atPoints","position":"currentPoint","radius":0,"count":1,"actions":[
                    {"type":"wait","seconds":0.2},
                    {"type":"startTimer","clock":"cast","delay":0.5,"actions":[
                      {"type":"randomChoice","actions":[
                        {"type":"spawnEffect","position":"currentPoint","y":0,"model":"jalletix:wc3model/test/point_a.mdx","saveAs":"picked"},
                        {"type":"spawnEffect","position":"currentPoint","y":0,"model":"jalletix:wc3model/test/point_b.mdx","saveAs":"picked"}]},
                      {"type":"playAnimation","effect":"picked","animation":"Death"}]}]}]}]
                """);
        // Moving the caster 5 on z after the points were captured shows they are snapshots, not
        // live caster positions.
        after(helper, caster, 2, false, () -> caster.m_146884_(center(helper).m_82520_(0, 0, 5)));
        // Tick 9 falls just before 10 ticks (0.5 s), so nothing may have spawned yet.
        after(helper, caster, 9, false, () -> helper.m_246336_(effects(helper).isEmpty(),
                "The common cast clock must not fire before half a second"));
        // At tick 13 there must be two effects, one on each of −2 and +2. Whichever randomChoice
        // branch ran must pass the name picked on to playAnimation.
        after(helper, caster, 13, true, () -> {
            List<AnimatedMdxProjectile> effects = effects(helper);
            helper.m_246336_(effects.size() == 2,
                    "Each captured point must choose and spawn exactly one effect at cast age 0.5s");
            for (double x : new double[]{-2, 2}) {
                helper.m_246336_(effects.stream().anyMatch(entity -> entity.m_20182_().m_82554_(
                                        center(helper).m_82520_(x, 0, 0)) < 0.00001),
                        "Delayed effects must use their original point, not the caster's later position");
            }
            helper.m_246336_(effects.stream().allMatch(entity -> entity
                            .getMdxAnimationName().equals("Death")),
                    "A random choice must retain its spawned effect name for the following action");
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void sharedHitGroupsDeduplicateBeforeDelayedBranchesAndUnitActionsRespectOwners(
            GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "MotionUnitActions");
        // The enemy is 1 past the center on x and the ally wolf 1 before it; m_21816_ ties the
        // wolf to the caster's UUID.
        Cow enemy = target(helper, new Vec3(17.5, 2, 16.5));
        Wolf ally = helper.m_177326_(EntityType.f_20499_, new Vec3(15.5, 2, 16.5));
        ally.m_20242_(true);
        ally.m_7105_(true);
        ally.m_21816_(caster.m_20148_());
        // forEachNearby with filter all reaches both units, so only owner handling keeps the ally
        // out. The two zero-radius points share hitGroup detonation, so each unit is marked once
        // even though damage lands after a 0.1 s wait.
        cast(helper, caster, """
                [{"type":"forEachNearby","position":"target","radius":3,"filter":"all","actions":[
                  {"type":"slow","seconds":0.4,"amplifier":2},
                  {"type":"knockback","position":"target","speed":8,"verticalSpeed":2}]},
                 {"type":"atPoints","position":"target","radius":0,"count":2,"actions":[
                  {"type":"forEachNearby","position":"currentPoint","radius":3,"hitGroup":"detonation","actions":[
                    {"type":"wait","seconds":0.1},{"type":"damage","amount":7}]}]}]
                """);
        // These checks run right after cast with no delay, so slow and knockback must take effect
        // within the cast call itself.
        helper.m_246336_(enemy.m_21023_(MobEffects.f_19597_)
                        && enemy.m_21124_(MobEffects.f_19597_).m_19564_() == 2,
                "Slow must apply the requested vanilla Slowness level to the enemy");
        // Speed 8 and verticalSpeed 2 in blocks per second become 8/20 = 0.4 and 2/20 = 0.1 per
        // tick, pushing the enemy +x, away from the target.
        vector(helper, enemy.m_20184_(), new Vec3(0.4, 0.1, 0),
                "Knockback must push away in blocks per second");
        helper.m_277053_(ally.m_21023_(MobEffects.f_19597_),
                "Slow must not affect the caster's owned unit");
        vector(helper, ally.m_20184_(), Vec3.f_82478_,
                "Knockback must not affect the caster's owned unit");
        // A single 7-damage hit gives 100 − 7 = 93, not the 86 that two branches would give.
        after(helper, caster, 6, false, () -> health(helper, enemy, 93.0F,
                "Shared hit groups must mark immediately so simultaneous delayed branches damage a unit once"));
        // The slow lasted 0.4 s, or 8 ticks, so by tick 15 it must be gone.
        after(helper, caster, 15, true, () -> helper.m_277053_(
                enemy.m_21023_(MobEffects.f_19597_),
                "Vanilla Slowness must expire after its configured duration"));
    }

    /**
     * Local (16.5, 2, 16.5) passed through m_177227_. It serves as the spell target, the effect
     * search center and the ring origin.
     */
    private static Vec3 center(GameTestHelper helper) {
        return helper.m_177227_(new Vec3(16.5, 2, 16.5));
    }

    /**
     * Each call makes a new random UUID, so no two tests share a caster. The caster starts 8
     * before the center on x, which makes the cast direction +x.
     */
    private static ServerPlayer caster(GameTestHelper helper, String name) {
        ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
        caster.m_146884_(helper.m_177227_(new Vec3(8.5, 2, 16.5)));
        caster.m_20242_(true);
        return caster;
    }

    /**
     * Sets two attributes to 100 and 1 and m_21153_ to 100; the health checks treat 100 as the
     * starting value. requireNonNull fails fast if either attribute is absent.
     */
    private static Cow target(GameTestHelper helper, Vec3 localPosition) {
        Cow cow = helper.m_177326_(EntityType.f_20557_, localPosition);
        cow.m_20242_(true);
        Objects.requireNonNull(cow.m_21051_(Attributes.f_22276_)).m_22100_(100);
        Objects.requireNonNull(cow.m_21051_(Attributes.f_22278_)).m_22100_(1);
        cow.m_21153_(100);
        return cow;
    }

    /**
     * Any top-level element that is not an object makes getAsJsonObject throw before the spell
     * runs.
     */
    private static void cast(GameTestHelper helper, ServerPlayer caster, String json) {
        List<JsonObject> actions = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            actions.add(element.getAsJsonObject());
        }
        SpellDefinition spell = new SpellDefinition(UUID.randomUUID(), "Motion fixture",
                0.0, 24.0, new JsonObject(), actions);
        // The target is always the fixture center, and the direction is the normalized vector from
        // caster to target.
        Vec3 target = center(helper);
        Vec3 direction = target.m_82546_(caster.m_20182_()).m_82541_();
        // In the points test the caster stands on the center, so the direction comes out zero and
        // +x is used instead.
        if (direction.m_82556_() == 0) {
            direction = new Vec3(1, 0, 0);
        }
        SpellContext context = new SpellContext(caster, helper.m_177100_(), target, direction,
                UUID.randomUUID());
        // If execute throws, the caster's SpellRuntime work is cancelled and m_146870_ is called
        // before the exception is rethrown.
        try {
            ActionCoreTickEventMethods.execute(caster, new CustomSpellAction(context, spell));
        } catch (RuntimeException | Error exception) {
            SpellRuntime.cancelAll(caster);
            caster.m_146870_();
            throw exception;
        }
    }

    /**
     * Returns non-removed effects within 12 of the center on each axis, in whatever order m_6443_
     * gives, so get(0) only means something when there is exactly one effect.
     */
    private static List<AnimatedMdxProjectile> effects(GameTestHelper helper) {
        Vec3 center = center(helper);
        return helper.m_177100_().m_6443_(AnimatedMdxProjectile.class,
                new AABB(center, center).m_82400_(12),
                entity -> !entity.m_213877_());
    }

    /**
     * The first effect whose model path ends in /name.mdx wins; when none matches, orElseThrow
     * fails the test with NoSuchElementException.
     */
    private static AnimatedMdxProjectile effect(GameTestHelper helper, String name) {
        return effects(helper).stream().filter(entity -> entity.getMdxModelId()
                        .path().endsWith("/" + name + ".mdx")).findFirst().orElseThrow();
    }

    /**
     * Passes when m_82554_ between the vectors is below 0.00001; both values are added to the
     * message.
     */
    private static void vector(GameTestHelper helper, Vec3 actual, Vec3 expected, String message) {
        helper.m_246336_(actual.m_82554_(expected) < 0.00001,
                message + "; expected=" + expected + ", actual=" + actual);
    }

    /**
     * Health is compared with a 0.01 tolerance for float rounding.
     */
    private static void health(GameTestHelper helper, Cow target, float expected, String message) {
        helper.m_246336_(Math.abs(target.m_21223_() - expected) < 0.01,
                message + "; expected=" + expected + ", actual=" + target.m_21223_());
    }

    /**
     * Hands check to m_177306_ with delay. If finish is true, m_177412_ follows a passing check.
     * Cleanup runs on finish or on any throw, while a passing intermediate check leaves the spell
     * running for later checks.
     */
    private static void after(GameTestHelper helper, ServerPlayer caster, long delay,
                              boolean finish, Runnable check) {
        helper.m_177306_(delay, () -> {
            // passed flips only after both check and m_177412_ return, so the finally block also
            // sees exceptions from either call.
            boolean passed = false;
            try {
                check.run();
                if (finish) {
                    helper.m_177412_();
                }
                passed = true;
            } finally {
                if (finish || !passed) {
                    SpellRuntime.cancelAll(caster);
                    caster.m_146870_();
                }
            }
        });
    }
}
