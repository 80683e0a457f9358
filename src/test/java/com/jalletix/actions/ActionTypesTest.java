/*
 * Casts one saved spell per scenario through SpellCasting and checks action types by what they
 * leave behind: per-tick health losses of three cows, live MDX effects in the level and recorded
 * sounds. One host serves the whole class, so state carries over unless the per-test setup clears
 * it. Expected strings read tick:loss, with ticks counted from the cast at 20 a second; a 0.2 s
 * wait shows up at tick 4. Casts aimed at target expect hits on cow 2 alone.
 */
package com.jalletix.actions;

import com.jalletix.TestHost;
import com.jalletix.example.ExampleHost;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.wc3model2mc.mdx.animation.MdxPhase;

import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 6: every action type does its work when a saved spell is cast from the start. Range 5 puts
 * the aimed point ("target") at about (0.5, 64.76, 5.42), beside cow 2; the caster stands at
 * (0.5, 64, 0.5) facing +z.
 */
class ActionTypesTest {
    private static ExampleHost host;
    private static SpellCasting spells;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false);
        spells = new SpellCasting(host);
    }

    /**
     * The 40-tick pause lets effects and timers from the previous test run out before the reset;
     * 1000 health keeps every cow alive through the largest total here, 83 in the timer scenario.
     */
    @BeforeEach
    void cows() {
        host.run("tick 40"); // earlier casts end
        spells.resetCows(1000);
    }

    @Test
    void flowActionsRunTheirChildrenOnTime() throws Exception {
        // Parallel group: its damage runs at once, the join waits for the 0.2 s wait; then a
        // sequence group with a variable amount and its own wait.
        spells.cast(5, "{\"hit\":2}", """
                [{"type":"forEachNearby","position":"target","radius":1,"actions":[
                  {"type":"group","mode":"parallel","actions":[{"type":"wait","seconds":0.2},{"type":"damage","amount":1}]},
                  {"type":"group","actions":[{"type":"damage","amount":{"var":"hit"}},{"type":"wait","seconds":0.1},
                    {"type":"damage","amount":3}]}]}]""");
        spells.until(20);
        // The parallel group starts damage 1 and the 0.2 s wait together, loss 1 at tick 0, and
        // ends with the wait at tick 4. The sequence group then deals the variable hit, 2, at tick
        // 4, waits 0.1 s (two ticks) and deals 3 at tick 6.
        assertEquals("0:1 4:2 6:3", spells.hits(2));
        assertEquals("", spells.hits(1) + spells.hits(3));

        // Timers: a stopped loop (no onFinish), a loop with onFinish, then after 1 s a once timer
        // on the cast clock (1.1 s after the cast), a relative once timer and a counted timer on
        // the cast clock with per-step values.
        spells.resetCows(1000);
        spells.cast(5, "{}", """
                [{"type":"forEachNearby","position":"target","radius":1,"actions":[
                  {"type":"startTimer","name":"A","timerType":"loop","interval":0.1,"duration":1,
                    "actions":[{"type":"damage","amount":50},{"type":"stopTimer"}],"onFinish":[{"type":"damage","amount":500}]},
                  {"type":"startTimer","name":"B","timerType":"loop","interval":0.2,"duration":0.6,
                    "actions":[{"type":"damage","amount":1}],"onFinish":[{"type":"damage","amount":10}]},
                  {"type":"wait","seconds":1},
                  {"type":"startTimer","name":"C","clock":"cast","delay":1.1,"actions":[{"type":"damage","amount":2}]},
                  {"type":"startTimer","name":"D","delay":0.2,"actions":[{"type":"damage","amount":3}]},
                  {"type":"startTimer","timerType":"counted","clock":"cast","index":"i","delay":1.3,"interval":0.1,"count":3,
                    "actions":[{"type":"damage","amount":{"step":"i","values":[4,5,6]}}]}]}]""");
        spells.until(50);
        // A first fires one interval in, 50 at tick 2, and its stopTimer ends it before the 500
        // onFinish. B fires at 4, 8 and 12, where its onFinish 10 joins the 1 as 11. The 1 s wait
        // reaches tick 20. C on the cast clock fires at 1.1 s, tick 22, and D counts 0.2 s from
        // tick 20, firing at 24. The counted timer fires at 26, 28 and 30 with steps 4, 5 and 6.
        assertEquals("2:50 4:1 8:1 12:11 22:2 24:3 26:4 28:5 30:6", spells.hits(2));

        // repeat (first run at once, the end excluded), if / otherwise on a unit and on an
        // effect, and randomChoice running exactly one child.
        spells.resetCows(1000);
        spells.cast(5, "{}", """
                [{"type":"forEachNearby","position":"target","radius":1,"actions":[
                  {"type":"repeat","interval":0.2,"duration":0.6,"actions":[{"type":"damage","amount":1}]},
                  {"type":"if","condition":"unitAlive","actions":[{"type":"damage","amount":2}],"otherwise":[{"type":"damage","amount":20}]},
                  {"type":"if","condition":"effectExists","effect":"none","actions":[{"type":"damage","amount":30}],
                    "otherwise":[{"type":"damage","amount":3}]},
                  {"type":"randomChoice","actions":[{"type":"damage","amount":4},{"type":"damage","amount":4}]}]}]""");
        spells.until(20);
        // repeat deals 1 at ticks 0, 4 and 8 but not at 12, its 0.6 s end, and the siblings wait
        // for that end. At tick 12 the living cow takes 2, the missing effect sends the second if
        // to otherwise for 3, and randomChoice adds one 4, totalling 9.
        assertEquals("0:1 4:1 8:1 12:9", spells.hits(2));
    }

    @Test
    void projectileHitsTheFirstCowThenPlaysAnimationAndEnds() throws Exception {
        spells.cast(5, "{}", """
                [{"type":"spawnEffect","y":1,"model":"jalletix:wc3model/test/ball.mdx","saveAs":"ball","lifetime":10,
                  "deathAnimation":"Death","deathSeconds":0.5},
                 {"type":"moveProjectile","effect":"ball","speed":10,"duration":1,"stopOnHit":"yes",
                  "onHit":[{"type":"damage","target":"hitUnit","amount":5}]},
                 {"type":"playAnimation","effect":"ball","animation":"Spell"},
                 {"type":"wait","seconds":0.1},
                 {"type":"removeEffect","effect":"ball","mode":"animated"}]""");
        List<AnimatedMdxProjectile> balls = spells.effects("test/ball");
        assertEquals(1, balls.size());
        AnimatedMdxProjectile ball = balls.get(0);
        assertEquals(new Vec3(0.5, 65, 0.5), ball.m_20182_());
        assertEquals(host.player(), ball.m_19749_());
        assertTrue(ball.isMdxAnimationLooping());
        // 0.5 blocks a tick along +z; cow 1's box grown by the 0.75 hit radius starts at z 3.3.
        spells.until(5);
        assertClose(new Vec3(0.5, 65, 3), ball.m_20182_());
        assertEquals("", spells.hits(1));
        spells.until(6);
        // At 10 blocks a second, 0.5 a tick, the ball reaches z 3.5 at tick 6, inside the grown
        // box, so cow 1 takes 5 then and stopOnHit holds the ball there.
        assertEquals("6:5", spells.hits(1));
        assertClose(new Vec3(0.5, 65, 3.5), ball.m_20182_());
        // The move ending lets playAnimation run on the same tick, replacing the looping animation
        // with a single Spell play.
        assertEquals("Spell", ball.getMdxAnimationName());
        assertFalse(ball.isMdxAnimationLooping());
        // The 0.1 s wait is two ticks, so the animated removal starts Death at tick 8;
        // deathSeconds 0.5 is ten ticks, which are over by the check at 20.
        spells.until(8);
        assertEquals(MdxPhase.DEATH, ball.getMdxPhase());
        assertEquals("Death", ball.getMdxAnimationName());
        spells.until(20);
        assertTrue(ball.m_213877_());
        assertEquals("6:5", spells.hits(1));
        assertEquals("", spells.hits(2) + spells.hits(3));
    }

    @Test
    void effectsGatherOrbitAndMoveToPoints() throws Exception {
        spells.cast(5, "{}", """
                [{"type":"atPoints","position":"target","radius":2,"count":4,"actions":[
                   {"type":"spawnEffect","position":"currentPoint","y":0,"model":"jalletix:wc3model/test/ice.mdx","saveAs":"p","lifetime":1},
                   {"type":"addToEffectGroup","effect":"p","group":"ring"}]},
                 {"type":"forEachEffect","group":"ring","saveAs":"e","actions":[
                   {"type":"moveEffectTo","effect":"e","position":"currentPoint","y":3,"timing":"instant"}]},
                 {"type":"spawnEffect","position":"target","y":0,"model":"jalletix:wc3model/test/moon.mdx","saveAs":"moon"},
                 {"type":"orbitEffect","effect":"moon","position":"target","radius":1,"duration":0.5},
                 {"type":"moveEffectTo","effect":"moon","position":"caster","duration":0.5},
                 {"type":"removeEffect","effect":"moon"}]""");
        List<AnimatedMdxProjectile> ring = spells.effects("test/ice");
        // atPoints put four ice pieces on a radius-2 ring around target, and forEachEffect lifts
        // each by 3, so the ring's centre sits 3 above the aimed point, which the checks below
        // recover.
        assertEquals(4, ring.size());
        Vec3 centre = ring.stream().map(AnimatedMdxProjectile::m_20182_).reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(0.25);
        Vec3 target = centre.m_82520_(0, -3, 0);
        assertEquals(5.42, target.f_82481_, 0.01);
        assertEquals(64.75, target.f_82480_, 0.01, "forEachEffect moved each piece 3 up");
        for (AnimatedMdxProjectile piece : ring) {
            assertEquals(2, piece.m_20182_().m_82546_(centre).m_82553_(), 1e-6, "ring radius, raised by 3");
        }
        AnimatedMdxProjectile moon = spells.effects("test/moon").get(0);
        assertClose(target.m_82520_(1, 0, 0), moon.m_20182_());
        spells.until(5); // 180 degrees a second: 45 degrees
        assertClose(target.m_82520_(Math.sqrt(0.5), 0, Math.sqrt(0.5)), moon.m_20182_());
        spells.until(15); // orbit done at 10, then halfway to the caster
        // By tick 10 the orbit has turned 90 degrees to target plus (0, 0, 1); half of the 0.5 s
        // move later, the moon sits midway between that point and the caster at (0.5, 64, 0.5).
        assertClose(target.m_82520_(0, 0, 1).m_82549_(new Vec3(0.5, 64, 0.5)).m_82490_(0.5), moon.m_20182_());
        spells.until(19);
        assertFalse(moon.m_213877_());
        // removeEffect follows the 0.5 s move, so the moon lasts until tick 20 and is gone at it.
        spells.until(20);
        assertTrue(moon.m_213877_());
        spells.until(30);
        // The ice pieces' one-second lifetime, 20 ticks, has run out by tick 30.
        assertTrue(spells.effects("test/").isEmpty());
    }

    @Test
    void unitActionsHitTheChosenCows() throws Exception {
        host.minecraft().m_91106_().clearRecords();
        spells.cast(5, "{\"amount\":3}", """
                [{"type":"playSound","position":"target","sound":"minecraft:entity.blaze.shoot"},
                 {"type":"forEachNearby","position":"target","radius":1,"actions":[
                   {"type":"damage","amount":{"var":"amount"}},{"type":"slow","seconds":1,"amplifier":2}]},
                 {"type":"forEachNearby","position":"caster","radius":4.5,"actions":[{"type":"knockback","position":"caster"}]},
                 {"type":"atPoints","x":1,"z":1,"radius":0,"count":1,"actions":[
                   {"type":"forEachNearby","position":"currentPoint","radius":0.9,"actions":[{"type":"pull","speed":3}]}]}]""");
        Cow cow1 = spells.cow(1), cow2 = spells.cow(2), cow3 = spells.cow(3);
        assertEquals("0:3", spells.hits(2));
        assertEquals(2, cow2.m_21124_(MobEffects.f_19597_).m_19564_());
        // Knockback: 8 blocks a second away from the caster; pull: 3 blocks a second toward it.
        assertClose(new Vec3(-1, 0, 4).m_82541_().m_82490_(0.4), cow1.m_20184_());
        // Cow 3 lies (1, 0, 6) from the caster, so the pull points back along (-1, 0, -6), with 3
        // blocks a second over 20 ticks giving 0.15.
        assertClose(new Vec3(-1, 0, -6).m_82541_().m_82490_(0.15), cow3.m_20184_());
        assertEquals("", spells.hits(1) + spells.hits(3));
        assertFalse(cow1.m_21023_(MobEffects.f_19597_) || cow3.m_21023_(MobEffects.f_19597_));
        List<SoundInstance> sounds = host.minecraft().m_91106_().played();
        assertEquals(1, sounds.size());
        assertEquals("minecraft:entity.blaze.shoot", sounds.get(0).getLocation().toString());
        assertEquals(5.42, sounds.get(0).getZ(), 0.01);
        spells.until(5);
        assertTrue(cow1.m_20189_() > 4.8 && cow1.m_20185_() < -0.55, "knocked away: " + cow1.m_20182_());
        assertTrue(cow3.m_20189_() < 6.3, "pulled in: " + cow3.m_20182_());
    }

    private static void assertClose(Vec3 expected, Vec3 actual) {
        assertTrue(expected.m_82554_(actual) < 1e-5, "expected " + expected + " but was " + actual);
    }
}
