/*
 * Game tests that run authored JSON spell action lists through the ActionCore tick scheduler and
 * check the results in the world: spawned visual entities, cow health, and whether the cast's task
 * is still active. Each test builds a Fixture of caster, helper and SpellContext, then starts
 * actions with execute, which runs the opening non-waiting actions before returning. It then
 * registers delayed checks with after. Checks run at fixed tick offsets from the start, so
 * expected positions and tick ages follow from 20 ticks per second and the authored delays. Every
 * final check, and any failing check, cancels the caster's casts and discards the fake player, so
 * no task or entity carries into the next test.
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
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** End-to-end tests for counted timer scheduling, cleanup, variables, and effect groups. */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class CountedTimerGameTests {
    private CountedTimerGameTests() { }

    /**
     * Seven samples are due at 0.54 s plus 0.03 s steps, which is 10.8, 11.4, 12, 12.6, 13.2, 13.8
     * and 14.4 ticks. Rounding up gives 11, 12, 12, 13, 14, 14, 15, so ticks 12 and 14 each carry
     * two callbacks. The parent's effect at z+3 must already exist when execute returns.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void fractionalCountedDeadlinesAllowTwoCallbacksOnTheSameTick(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedFast");
        execute(f, "{\"startX\":-3,\"spacing\":1}", """
                [{"type":"startTimer","timerType":"counted","name":"Trail","index":"row",
                  "count":7,"delay":0.54,"interval":0.03,"actions":[
                    {"type":"spawnEffect","position":"target","y":0,"lifetime":2,
                     "x":{"step":"row","start":{"var":"startX"},"increment":{"var":"spacing"}}}]},
                 {"type":"spawnEffect","position":"target","y":0,"z":3,"lifetime":2,"saveAs":"parent"}]
                """);
        helper.m_246336_(visuals(f, f.context.target().m_82520_(0, 0, 3), .6).size() == 1,
                "Starting a counted timer must let its parent continue immediately");

        // Trail samples sit at the target's z and the parent effect sits at z+3, so filtering on z
        // keeps the parent effect out of this check.
        after(f, 7, false, () -> helper.m_246336_(visuals(f, f.context.target(), 3.2).stream()
                        .noneMatch(effect -> Math.abs(effect.m_20189_() - f.context.target().f_82481_) < .1),
                "No trail sample can fire before the authored first delay"));
        after(f, 22, true, () -> {
            // Sorting by x puts the samples in index order, because x starts at startX (-3) and
            // grows by spacing (1) for each index.
            List<AnimatedMdxProjectile> row = visuals(f, f.context.target(), 4).stream()
                    .filter(effect -> Math.abs(effect.m_20189_() - f.context.target().f_82481_) < .1)
                    .sorted(Comparator.comparingDouble(Entity::m_20185_)).toList();
            helper.m_246336_(row.size() == 7,
                    "All seven trail samples must survive, including same-tick siblings");
            assertDeadlines(helper, row, new int[] {11, 12, 12, 13, 14, 14, 15});
            for (int i = 0; i < row.size(); i++) {
                near(helper, row.get(i).m_20185_(), f.context.target().f_82479_ - 3 + i,
                        "Each callback must resolve its own arithmetic step value");
            }
        });
    }

    /**
     * Deadlines of 0.08 s × (i+1) give 1.6, 3.2, 4.8, 6.4, 8.0 and 9.6 ticks, which round to 2, 4,
     * 5, 7, 8 and 10. Rounding each 1.6-tick interval and adding them up would give 2, 4, 6, 8,
     * 10, 12 instead, so this expectation catches drift.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void fractionalIntervalsDoNotAccumulateRoundingDrift(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedDrift");
        execute(f, """
                [{"type":"startTimer","timerType":"counted","index":"row","count":6,
                  "delay":0.08,"interval":0.08,"actions":[
                    {"type":"spawnEffect","position":"target","y":0,"lifetime":2,
                     "x":{"step":"row","start":-2.5,"increment":1}}]}]
                """);
        after(f, 17, true, () -> {
            List<AnimatedMdxProjectile> row = visuals(f, f.context.target(), 4).stream()
                    .sorted(Comparator.comparingDouble(Entity::m_20185_)).toList();
            helper.m_246336_(row.size() == 6,
                    "The counted timer must emit exactly its authored count");
            assertDeadlines(helper, row, new int[] {2, 4, 5, 7, 8, 10});
        });
    }

    /**
     * After a 4-tick parent wait, both timers use delay 0.3 s and interval 0.08 s. The cast clock
     * counts from the cast start: 6, 7.6, 9.2 and 10.8 ticks round to 6, 8, 10 and 11. The
     * relative clock counts from the timer start at tick 4: 10, 11.6, 13.2 and 14.8 ticks round to
     * 10, 12, 14 and 15.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void castAndRelativeClocksKeepTheirCapturedOrigins(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedClocks");
        execute(f, """
                [{"type":"wait","seconds":0.2},
                 {"type":"startTimer","name":"Cast","timerType":"counted","clock":"cast","index":"row",
                  "count":4,"delay":0.3,"interval":0.08,"actions":[
                    {"type":"spawnEffect","position":"target","y":0,"z":-2,"lifetime":2,
                     "x":{"step":"row","start":-1.5,"increment":1}}]},
                 {"type":"startTimer","name":"Relative","timerType":"counted","clock":"relative","index":"row",
                  "count":4,"delay":0.3,"interval":0.08,"actions":[
                    {"type":"spawnEffect","position":"target","y":0,"z":2,"lifetime":2,
                     "x":{"step":"row","start":-1.5,"increment":1}}]}]
                """);
        after(f, 24, true, () -> {
            // The two rows sit at z-2 and z+2. Boxes of half-width 1.8 around each keep the rows
            // apart.
            List<AnimatedMdxProjectile> cast = visuals(f, f.context.target().m_82520_(0, 0, -2), 1.8).stream()
                    .sorted(Comparator.comparingDouble(Entity::m_20185_)).toList();
            List<AnimatedMdxProjectile> relative = visuals(f, f.context.target().m_82520_(0, 0, 2), 1.8)
                    .stream().sorted(Comparator.comparingDouble(Entity::m_20185_)).toList();
            helper.m_246336_(cast.size() == 4 && relative.size() == 4,
                    "Both timer clocks must emit four callbacks");
            assertDeadlines(helper, cast, new int[] {6, 8, 10, 11});
            assertDeadlines(helper, relative, new int[] {10, 12, 14, 15});
            // assertDeadlines only checks spacing within one row, so this loop compares the two
            // rows' absolute tick ages directly. Each cast sample is 4 ticks older, which is the
            // 0.2 s wait.
            for (int i = 0; i < cast.size(); i++) {
                helper.m_246336_(cast.get(i).f_19797_ - relative.get(i).f_19797_ == 4,
                        "Cast-clock samples must precede relative-clock samples by the parent wait");
            }
        });
    }

    /**
     * Cast-clock deadlines of 0.05 s plus 0.08 s steps fall at 1, 2.6, 4.2 and 5.8 ticks. The
     * timer only starts at tick 4, after the parent wait, so the first two are already overdue and
     * both fire on tick 4. The rest round to 5 and 6, giving {4, 4, 5, 6}.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void overdueCastDeadlinesCatchUpWithoutLosingCallbacks(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedCatchup");
        execute(f, """
                [{"type":"wait","seconds":0.2},
                 {"type":"startTimer","timerType":"counted","clock":"cast","index":"row",
                  "count":4,"delay":0.05,"interval":0.08,"actions":[
                    {"type":"spawnEffect","position":"target","y":0,"lifetime":2,
                     "x":{"step":"row","start":-1.5,"increment":1}}]}]
                """);
        after(f, 16, true, () -> {
            List<AnimatedMdxProjectile> row = visuals(f, f.context.target(), 3).stream()
                    .sorted(Comparator.comparingDouble(Entity::m_20185_)).toList();
            helper.m_246336_(row.size() == 4,
                    "Starting late must preserve every counted callback");
            assertDeadlines(helper, row, new int[] {4, 4, 5, 6});
        });
    }

    /**
     * Three callbacks at ticks 0, 2 and 4 each spawn "orb" at x = -3, 0, 3. Each waits 8 ticks and
     * moves its orb to z = 1, 2, 3, taken from the values table with middleZ=2 and lastZ=3. Each
     * then waits 10 ticks and removes its orb. All moves are done by tick 12, and all removals by
     * tick 22.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void iterationValuesAndEffectHandlesStayFrozenAcrossWaits(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedFreeze");
        execute(f, "{\"middleZ\":2,\"lastZ\":3}", """
                [{"type":"startTimer","timerType":"counted","index":"row","count":3,
                  "delay":0,"interval":0.1,"actions":[
                    {"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"orb",
                     "x":{"step":"row","start":-3,"increment":3}},
                    {"type":"wait","seconds":0.4},
                    {"type":"moveEffectTo","effect":"orb","timing":"instant","position":"target","y":0,
                     "x":{"step":"row","start":-3,"increment":3},
                     "z":{"step":"row","values":[1,{"var":"middleZ"},{"var":"lastZ"}]}},
                    {"type":"wait","seconds":0.5},{"type":"removeEffect","effect":"orb"}]}]
                """);
        // By tick 6 all three callbacks have saved an effect under the same name "orb" and none
        // has reached its move yet.
        after(f, 6, false, () -> helper.m_246336_(visuals(f, f.context.target(), 4).size() == 3,
                "Concurrent callbacks may reuse the same local effect name without replacing siblings"));
        after(f, 15, false, () -> {
            List<AnimatedMdxProjectile> row = visuals(f, f.context.target(), 5).stream()
                    .sorted(Comparator.comparingDouble(Entity::m_20185_)).toList();
            helper.m_246336_(row.size() == 3,
                    "All callback-local effects must survive their first wait");
            for (int i = 0; i < row.size(); i++) {
                near(helper, row.get(i).m_20185_(), f.context.target().f_82479_ - 3 + i * 3,
                        "A delayed action must keep its iteration's arithmetic value");
                near(helper, row.get(i).m_20189_(), f.context.target().f_82481_ + i + 1,
                        "A delayed table lookup must keep its iteration and resolve variable entries");
            }
        });
        after(f, 28, true, () -> {
            helper.m_246336_(visuals(f, f.context.target(), 5).isEmpty(),
                    "Each delayed remove must resolve its own callback-local handle");
            noTask(f);
        });
    }

    /**
     * The cow at x 17.5 lies within radius 3 of the target. The parent deals 2 at once, giving 98.
     * Pulses start at ticks 0, 2 and 4, wait 6 ticks, and deal 1, 2 and 3 at ticks 6, 8 and 10.
     * onFinish deals 7 only after the last body ends. 100 - 2 - 1 - 2 - 3 - 7 = 85.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void countedCompletionWaitsForCallbackBodiesWithoutBlockingTheParent(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedJoin");
        Cow target = target(f, new Vec3(17.5, 2, 16.5));
        execute(f, """
                [{"type":"forEachNearby","position":"target","radius":3,"actions":[
                  {"type":"startTimer","timerType":"counted","index":"pulse","count":3,
                   "delay":0,"interval":0.1,"actions":[
                     {"type":"wait","seconds":0.3},
                     {"type":"damage","amount":{"step":"pulse","start":1,"increment":1}}],
                   "onFinish":[{"type":"damage","amount":7}]},
                  {"type":"damage","amount":2}]}]
                """);
        // This check runs right after execute returns, so the parent's damage 2 must have landed
        // before any pulse body resumes.
        health(f, target, 98, "The parent must continue before delayed counted callbacks finish");
        after(f, 5, false, () -> health(f, target, 98,
                "Scheduling the final callback must not run onFinish before its body completes"));
        after(f, 16, true, () -> {
            health(f, target, 85, "All three frozen callback amounts and one natural completion must run");
            noTask(f);
        });
    }

    /**
     * The first callback fires at tick 2 and deals 1 (pulse 0). It stops its own timer, waits 2
     * ticks, and deals 4. The other seven indices and onFinish's 50 must never run: 100 - 1 - 4 =
     * 95.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void stoppingCurrentCountedTimerPreservesOnlyItsRunningBody(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedStopSelf");
        Cow target = target(f, new Vec3(17.5, 2, 16.5));
        execute(f, """
                [{"type":"forEachNearby","position":"target","radius":3,"actions":[
                  {"type":"startTimer","timerType":"counted","index":"pulse","count":8,
                   "delay":0.1,"interval":0.1,"actions":[
                     {"type":"damage","amount":{"step":"pulse","start":1,"increment":1}},
                     {"type":"stopTimer","timer":"current"},{"type":"wait","seconds":0.1},
                     {"type":"damage","amount":4}],"onFinish":[{"type":"damage","amount":50}]}]}]
                """);
        after(f, 23, true, () -> {
            health(f, target, 95, "Stopping current must prevent later indices and onFinish, while preserving its wait");
            noTask(f);
        });
    }

    /**
     * Burst's first callback at tick 2 deals 3. The parent waits 3 ticks (0.15 s) and stops the
     * timer by name before the tick-4 callback, which leaves 97 with no onFinish.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void parentCanStopItsNamedCountedTimer(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedStopName");
        Cow target = target(f, new Vec3(17.5, 2, 16.5));
        execute(f, """
                [{"type":"forEachNearby","position":"target","radius":3,"actions":[
                  {"type":"startTimer","name":"Burst","timerType":"counted","index":"pulse","count":8,
                   "delay":0.1,"interval":0.1,"actions":[{"type":"damage","amount":3}],
                   "onFinish":[{"type":"damage","amount":50}]},
                  {"type":"wait","seconds":0.15},{"type":"stopTimer","timer":"Burst"}]}]
                """);
        after(f, 23, true, () -> {
            health(f, target, 97, "The parent must stop future callbacks through the authored timer name");
            noTask(f);
        });
    }

    /**
     * Ten deadlines between 0.01 s and 0.019 s all round up to the same tick. The first callback
     * deals 1 and stops the timer, so the nine siblings due on that tick must be dropped: 99.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 25)
    public static void stoppingCurrentPreventsOtherCallbacksDueOnTheSameTick(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedStopBatch");
        Cow target = target(f, new Vec3(17.5, 2, 16.5));
        execute(f, """
                [{"type":"forEachNearby","position":"target","radius":3,"actions":[
                  {"type":"startTimer","timerType":"counted","index":"pulse","count":10,
                   "delay":0.01,"interval":0.001,"actions":[
                     {"type":"damage","amount":{"step":"pulse","start":1,"increment":1}},
                     {"type":"stopTimer","timer":"current"}],
                   "onFinish":[{"type":"damage","amount":50}]}]}]
                """);
        after(f, 10, true, () -> {
            health(f, target, 99,
                    "Stopping must prevent unsent callbacks even when their deadlines share a tick");
            noTask(f);
        });
    }

    /**
     * Two Rows callbacks (ticks 0 and 2) each start a Columns timer with two callbacks. Each
     * column callback waits 2 ticks, then spawns at x = -2 or 2 by row and z = -1 or 1 by column.
     * Each Columns onFinish spawns at z = 3 for its row. That is 2 × (2 + 1) = 6 effects.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void nestedCountedTimersRetainOuterIndicesAndIndependentInnerIndices(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedNested");
        execute(f, """
                [{"type":"startTimer","timerType":"counted","name":"Rows","index":"row","count":2,
                  "delay":0,"interval":0.1,"actions":[
                    {"type":"startTimer","timerType":"counted","name":"Columns","index":"column","count":2,
                     "delay":0,"interval":0.1,"actions":[
                       {"type":"wait","seconds":0.1},
                       {"type":"spawnEffect","position":"target","y":0,"lifetime":2,
                        "x":{"step":"row","start":-2,"increment":4},
                        "z":{"step":"column","start":-1,"increment":2}}],
                     "onFinish":[{"type":"spawnEffect","position":"target","y":0,"lifetime":2,"z":3,
                       "x":{"step":"row","start":-2,"increment":4}}]}]}]
                """);
        after(f, 16, true, () -> {
            helper.m_246336_(visuals(f, f.context.target(), 5).size() == 6,
                    "Two detached inner timers must retain both columns and one completion each");
            for (int row = 0; row < 2; row++) {
                for (int z : new int[] {-1, 1, 3}) {
                    Vec3 expected = f.context.target().m_82520_(-2 + row * 4, 0, z);
                    helper.m_246336_(visuals(f, expected, .6).size() == 1,
                            "Inner callbacks and their completion must retain the captured outer index: " + expected);
                }
            }
        });
    }

    /**
     * The group first holds "first" (added twice), "second", and "removed", which is deleted
     * before iteration. The first forEachEffect visits only first and second. Each visit spawns a
     * "new" effect at z+2 from its member's point and adds it to the group, waits 4 ticks, and
     * removes its member. After joining, the parent waits 4 ticks. The second forEachEffect then
     * sees only the two new effects and removes them.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void effectGroupsVisitUniqueLiveSnapshotsAndExposeTheirCurrentPoint(GameTestHelper helper) {
        Fixture f = fixture(helper, "EffectSnapshot");
        execute(f, """
                [{"type":"spawnEffect","position":"target","x":-2,"y":0,"lifetime":3,"saveAs":"first"},
                 {"type":"addToEffectGroup","effect":"first","group":"stones"},
                 {"type":"addToEffectGroup","effect":"first","group":"stones"},
                 {"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"second"},
                 {"type":"addToEffectGroup","effect":"second","group":"stones"},
                 {"type":"spawnEffect","position":"target","x":2,"y":0,"lifetime":3,"saveAs":"removed"},
                 {"type":"addToEffectGroup","effect":"removed","group":"stones"},
                 {"type":"removeEffect","effect":"removed"},
                 {"type":"forEachEffect","group":"stones","saveAs":"member","actions":[
                   {"type":"spawnEffect","position":"currentPoint","y":0,"z":2,"lifetime":3,"saveAs":"new"},
                   {"type":"addToEffectGroup","effect":"new","group":"stones"},
                   {"type":"wait","seconds":0.2},{"type":"removeEffect","effect":"member"}]},
                 {"type":"wait","seconds":0.2},
                 {"type":"forEachEffect","group":"stones","saveAs":"member","actions":[
                   {"type":"removeEffect","effect":"member"}]}]
                """);
        // At tick 2 there are two surviving originals plus one new effect per visit. A third new
        // effect would mean the duplicate was visited twice or the snapshot grew mid-loop.
        after(f, 2, false, () -> {
            helper.m_246336_(visuals(f, f.context.target(), 5).size() == 4,
                    "Duplicates and deleted entries must be skipped; newly added members must not extend a snapshot");
            helper.m_246336_(visuals(f, f.context.target().m_82520_(-2, 0, 2), .6).size() == 1
                            && visuals(f, f.context.target().m_82520_(0, 0, 2), .6).size() == 1,
                    "Each group's currentPoint must belong to its own saved effect");
        });
        after(f, 7, false, () -> helper.m_246336_(visuals(f, f.context.target(), 5).size() == 2,
                "Each delayed remove must keep its own group-member handle while the parent waits for the join"));
        after(f, 14, true, () -> {
            helper.m_246336_(visuals(f, f.context.target(), 5).isEmpty(),
                    "A later snapshot must include added members and omit members already removed");
            noTask(f);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void sameNamedEffectGroupsBelongToTheirOwnCast(GameTestHelper helper) {
        Fixture f = fixture(helper, "EffectIsolation");
        // A second cast by the same caster, targeting the caster's own position. Its group shares
        // the name "stones" but must stay separate from the first cast's group.
        SpellContext otherContext = context(helper, f.caster, new Vec3(8.5, 2, 16.5));
        Fixture other = new Fixture(helper, f.caster, otherContext);
        execute(f, """
                [{"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"stone"},
                 {"type":"addToEffectGroup","effect":"stone","group":"stones"},
                 {"type":"wait","seconds":1},
                 {"type":"forEachEffect","group":"stones","saveAs":"member","actions":[
                   {"type":"removeEffect","effect":"member"}]}]
                """);
        execute(other, """
                [{"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"stone"},
                 {"type":"addToEffectGroup","effect":"stone","group":"stones"},
                 {"type":"wait","seconds":0.2},
                 {"type":"forEachEffect","group":"stones","saveAs":"member","actions":[
                   {"type":"removeEffect","effect":"member"}]}]
                """);
        // The other cast removes its stone after 4 ticks, while this cast still waits for its
        // 20-tick (1 s) wait. At tick 9 only this cast's stone remains.
        after(f, 9, true, () -> {
            helper.m_246336_(visuals(f, f.context.target(), 2).size() == 1,
                    "Removing another cast's same-named group must not remove this cast's effect");
            helper.m_246336_(visuals(other, other.context.target(), 2).isEmpty(),
                    "Each cast must independently resolve its own group members");
            noTask(other);
            // cancelAll is keyed by caster, so it also ends the first cast, which is still
            // waiting. Its grouped stone must be removed by cancellation alone.
            SpellRuntime.cancelAll(f.caster);
            helper.m_246336_(visuals(f, f.context.target(), 2).isEmpty(),
                    "Cancellation still owns grouped effects");
            noTask(f);
        });
    }

    /**
     * Effects are added at x+2, x-2 and x, with cows placed under each. Radius 0.6 makes each
     * visit hit only the cow under its own effect. Each visit's ramp adds one more damage than the
     * last, so the cows end at 98, 97 and 96 only if insertion order is kept and the re-added
     * "first" is not visited again.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 25)
    public static void groupMembersVisitInTheirOriginalInsertionOrder(GameTestHelper helper) {
        Fixture f = fixture(helper, "EffectOrder");
        Cow first = target(f, new Vec3(18.5, 2, 16.5));
        Cow second = target(f, new Vec3(14.5, 2, 16.5));
        Cow third = target(f, new Vec3(16.5, 2, 16.5));
        execute(f, """
                [{"type":"spawnEffect","position":"target","x":2,"y":0,"lifetime":3,"saveAs":"first"},
                 {"type":"addToEffectGroup","effect":"first","group":"stones"},
                 {"type":"spawnEffect","position":"target","x":-2,"y":0,"lifetime":3,"saveAs":"second"},
                 {"type":"addToEffectGroup","effect":"second","group":"stones"},
                 {"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"third"},
                 {"type":"addToEffectGroup","effect":"third","group":"stones"},
                 {"type":"addToEffectGroup","effect":"first","group":"stones"},
                 {"type":"forEachEffect","group":"stones","saveAs":"member","actions":[
                   {"type":"forEachNearby","position":"currentPoint","radius":0.6,"actions":[
                     {"type":"damage","amount":1,"rampGroup":"order","rampStep":1}]},
                   {"type":"removeEffect","effect":"member"}]}]
                """);
        after(f, 8, true, () -> {
            health(f, first, 98,
                    "The first inserted effect must receive the first ramp value");
            health(f, second, 97,
                    "Insertion order must survive spatially unordered effects");
            health(f, third, 96,
                    "Re-adding a duplicate must neither move it nor add another visit");
            noTask(f);
        });
    }

    /**
     * 65 callbacks all fall due within about 1.3 ticks, and each adds a new live stone to one
     * group. The test expects the 65th live member to cancel the cast, and cancellation must also
     * clear the stones spawned so far.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 25)
    public static void exceedingTheLiveGroupLimitCancelsAndCleansTheCast(GameTestHelper helper) {
        Fixture f = fixture(helper, "EffectLimit");
        execute(f, """
                [{"type":"startTimer","timerType":"counted","index":"row","count":65,
                  "delay":0,"interval":0.001,"actions":[
                    {"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"stone"},
                    {"type":"addToEffectGroup","effect":"stone","group":"stones"}]}]
                """);
        // The delay-0 callback runs inside execute, so exactly one stone exists before any tick
        // passes.
        helper.m_246336_(visuals(f, f.context.target(), 3).size() == 1,
                "The fixture must start normally before its live group exceeds the shared limit");
        after(f, 9, true, () -> {
            helper.m_246336_(visuals(f, f.context.target(), 3).isEmpty(),
                    "Adding live member 65 must cancel through normal cast cleanup, including ungrouped visuals");
            noTask(f);
        });
    }

    /**
     * Stones spawn at x = -1, 0, 1 on ticks 0, 2 and 4. onFinish then starts a 12-tick wait for
     * each stone before dealing 20. Cancelling at tick 7 falls inside those waits, so the cow must
     * stay at 100.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void cancellationStopsCountedCallbacksAndGroupedDelayedDamage(GameTestHelper helper) {
        Fixture f = fixture(helper, "CountedCancel");
        Cow target = target(f, new Vec3(17.5, 2, 16.5));
        execute(f, """
                [{"type":"startTimer","timerType":"counted","index":"row","count":3,
                  "delay":0,"interval":0.1,"actions":[
                    {"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"stone",
                     "x":{"step":"row","start":-1,"increment":1}},
                    {"type":"addToEffectGroup","effect":"stone","group":"stones"}],
                  "onFinish":[{"type":"forEachEffect","group":"stones","saveAs":"stone","actions":[
                    {"type":"wait","seconds":0.6},
                    {"type":"forEachNearby","position":"currentPoint","radius":3,"actions":[
                      {"type":"damage","amount":20}]}]}]}]
                """);
        after(f, 7, false, () -> {
            // The entity list is kept so the check after cancellation can test removal on these
            // same objects, since a fresh query skips removed entities.
            List<AnimatedMdxProjectile> retained = visuals(f, f.context.target(), 3);
            helper.m_246336_(retained.size() == 3,
                    "Grouped effects must survive after counted spawning ends");
            SpellRuntime.cancelAll(f.caster);
            helper.m_246336_(retained.stream().allMatch(Entity::m_213877_),
                    "Cancel must remove every grouped visual");
            noTask(f);
        });
        after(f, 25, true, () -> {
            health(f, target, 100,
                    "Cancellation must prevent grouped callbacks from resuming delayed damage");
            helper.m_246336_(visuals(f, f.context.target(), 3).isEmpty(),
                    "Cancelled timers cannot spawn more effects");
            noTask(f);
        });
    }

    /**
     * Two stones half a block on either side of the target each detonate in radius 3, so both
     * reach the cow. Sharing the "detonation" hit group limits the cow to one 7-point hit per
     * cast: 93. A second cast started at tick 5 must hit it once more: 86.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void groupDetonationsShareHitHistoryWithinACastOnly(GameTestHelper helper) {
        Fixture f = fixture(helper, "EffectHits");
        Cow target = target(f, new Vec3(16.5, 2, 16.5));
        String actions = """
                [{"type":"startTimer","timerType":"counted","index":"row","count":2,
                  "delay":0,"interval":0.05,"actions":[
                    {"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"stone",
                     "x":{"step":"row","start":-0.5,"increment":1}},
                    {"type":"addToEffectGroup","effect":"stone","group":"stones"}],
                  "onFinish":[{"type":"forEachEffect","group":"stones","saveAs":"stone","actions":[
                    {"type":"forEachNearby","position":"currentPoint","radius":3,"hitGroup":"detonation","actions":[
                      {"type":"damage","amount":7}]},{"type":"removeEffect","effect":"stone"}]}]}]
                """;
        execute(f, actions);
        after(f, 5, false, () -> {
            health(f, target, 93, "Overlapping grouped detonations must share the authored hit group");
            noTask(f);
            // Built with the same caster and target but a new context, so it gets a new cast id.
            Fixture next = new Fixture(helper, f.caster, context(helper, f.caster, new Vec3(16.5, 2, 16.5)));
            execute(next, actions);
        });
        after(f, 14, true, () -> health(f, target, 86,
                "A later cast must have fresh group membership and fresh shared hit history"));
    }

    /**
     * Groups the test helper, the fake caster and one cast's SpellContext. Two fixtures may share
     * a caster and differ only in context, as in the group isolation test.
     */
    private record Fixture(GameTestHelper helper, ServerPlayer caster, SpellContext context) { }

    /**
     * The caster gets a random UUID so each test has its own fake player. It is placed at local
     * (8.5, 2, 16.5) with gravity off, so it stays where placed. The default target is 8 blocks
     * along x at (16.5, 2, 16.5).
     */
    private static Fixture fixture(GameTestHelper helper, String name) {
        ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
        Vec3 position = helper.m_177227_(new Vec3(8.5, 2, 16.5));
        caster.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        caster.m_20242_(true);
        return new Fixture(helper, caster, context(helper, caster, new Vec3(16.5, 2, 16.5)));
    }

    /**
     * Converts the local target to world coordinates. The direction is the unit vector from the
     * caster's current position to the target. A random UUID becomes the cast id, which noTask
     * uses to find the cast's task.
     */
    private static SpellContext context(GameTestHelper helper, ServerPlayer caster, Vec3 localTarget) {
        Vec3 target = helper.m_177227_(localTarget);
        return new SpellContext(caster, helper.m_177100_(), target, target.m_82546_(caster.m_20182_()).m_82541_(),
                UUID.randomUUID());
    }

    /**
     * Spawns a cow with gravity off and persistence set, fixes two attributes, and sets health to
     * 100. Every expected health value in these tests is 100 minus the damage dealt.
     */
    private static Cow target(Fixture fixture, Vec3 position) {
        Cow target = fixture.helper.m_177326_(EntityType.f_20557_, position);
        target.m_20242_(true);
        target.m_21530_();
        Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100);
        Objects.requireNonNull(target.m_21051_(Attributes.f_22278_)).m_22100_(1);
        target.m_21153_(100);
        return target;
    }

    /**
     * Runs actions with an empty variables object, for specs that use no {"var"} lookups.
     */
    private static void execute(Fixture fixture, String json) {
        execute(fixture, "{}", json);
    }

    /**
     * Both strings must parse: the action text as a JSON array of objects and variables as a JSON
     * object, or parsing throws before any cast starts. The spell runs at once, so actions before
     * the first wait or timer deadline finish before this method returns.
     */
    private static void execute(Fixture fixture, String variables, String json) {
        List<JsonObject> actions = new ArrayList<>();
        for (JsonElement action : JsonParser.parseString(json).getAsJsonArray()) {
            actions.add(action.getAsJsonObject());
        }
        try {
            ActionCoreTickEventMethods.execute(fixture.caster,
                    new CustomSpellAction(fixture.context, new SpellDefinition(UUID.randomUUID(),
                            "Counted Test", 0, 32, JsonParser.parseString(variables).getAsJsonObject(), actions)));
        } catch (RuntimeException | Error exception) {
            SpellRuntime.cancelAll(fixture.caster);
            fixture.caster.m_146870_();
            throw exception;
        }
    }

    /**
     * The AABB is a cube reaching radius blocks from the point on each axis, not a sphere.
     * Entities already marked removed are left out, so removed effects do not count.
     */
    private static List<AnimatedMdxProjectile> visuals(Fixture f, Vec3 point, double radius) {
        return f.helper.m_177100_().m_6443_(AnimatedMdxProjectile.class,
                new AABB(point, point).m_82400_(radius), entity -> !entity.m_213877_());
    }

    /**
     * The last effect in the list is used as the reference. Each callback's tick age minus that
     * effect's age must equal the last deadline minus its own deadline. For example, deadlines
     * {11, …, 15} need the first effect to be 4 ticks older than the last. Only relative spacing
     * is checked, and the list must be in deadline order and as long as deadlines.
     */
    private static void assertDeadlines(GameTestHelper helper, List<AnimatedMdxProjectile> effects, int[] deadlines) {
        int youngest = effects.get(effects.size() - 1).f_19797_;
        for (int i = 0; i < effects.size(); i++) {
            int actual = effects.get(i).f_19797_ - youngest;
            int expected = deadlines[deadlines.length - 1] - deadlines[i];
            helper.m_246336_(actual == expected,
                    "Callback " + i + " must retain its absolute rounded deadline; expected age difference="
                            + expected + ", actual=" + actual + ", ages="
                            + effects.stream().map(effect -> effect.f_19797_).toList());
        }
    }

    /**
     * Tolerance of 1e-5 blocks, for comparing positions built from fractional steps.
     */
    private static void near(GameTestHelper helper, double actual, double expected, String message) {
        helper.m_246336_(Math.abs(actual - expected) < 1.0E-5,
                message + "; expected=" + expected + ", actual=" + actual);
    }

    /**
     * Tolerance of 0.01 health points.
     */
    private static void health(Fixture fixture, Cow target, float expected, String message) {
        fixture.helper.m_246336_(Math.abs(target.m_21223_() - expected) < .01,
                message + "; expected health=" + expected + ", actual=" + target.m_21223_());
    }

    private static void noTask(Fixture fixture) {
        // Each cast runs under one task keyed by "jalletix:" plus its cast id, and that task
        // must be gone once the cast finishes or is cancelled.
        fixture.helper.m_277053_(ActionCoreTickEventMethods.isTaskActive(fixture.caster,
                        "jalletix:" + fixture.context.castId()),
                "A finished or cancelled cast must release its one ActionCore timer");
    }

    /**
     * Schedules checks after the given number of ticks. A passing non-final check leaves the cast
     * running so later checks can see it. A final check marks the test passed. Cleanup runs in the
     * finally block, so a failing check still cancels the caster's casts and discards it before
     * the failure propagates.
     */
    private static void after(Fixture fixture, long ticks, boolean finish, Runnable checks) {
        fixture.helper.m_177306_(ticks, () -> {
            // passed only becomes true after checks run, and after success is signalled when
            // finish is set, so any thrown exception triggers cleanup.
            boolean passed = false;
            try {
                checks.run();
                if (finish) fixture.helper.m_177412_();
                passed = true;
            } finally {
                if (finish || !passed) {
                    SpellRuntime.cancelAll(fixture.caster);
                    fixture.caster.m_146870_();
                }
            }
        });
    }
}
