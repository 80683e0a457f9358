/*
 * Runs GameTests that cast three Madara spell templates from CustomSpellTemplates through
 * ActionCore, using a floating fake-player caster and cow victims. The tests then sample the
 * spawned MDX visuals and the victims' health at fixed ticks. Each test builds a Fixture through
 * cast, which rebuilds the template's SpellDefinition with optional variable overrides and
 * executes it. The after method schedules checks at tick offsets, and only the step marked finish,
 * or a step whose check throws, tears the fixture down through cleanup. Expected distances are
 * source units divided by 128, and complete confirms that the caster's visuals and its ActionCore
 * task are gone.
 */
package com.jalletix.gametest;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.ModelScale;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.jalletix.spell.StunEvents;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.wc3model2mc.entity.StationaryMdxProjectile;
import com.wc3model2mc.mdx.animation.MdxPhase;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Casts the {@code naruto715_madara} built-ins as ActionCore custom casts and
 * checks their visuals, placement, damage, timing and cleanup.
 */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class Naruto715MadaraGameTests {
    /**
     * Cast point relative to the structure. Vec3 values built from it go through helper.m_177227_
     * before they are compared with entity positions, as the absoluteLaunch and source locals
     * show.
     */
    private static final Vec3 CAST = new Vec3(8.5, 2.0, 12.5);
    /**
     * Unit +X vector, used as the initial cast direction by the level fan, meteor and terrain
     * tests.
     */
    private static final Vec3 EAST = new Vec3(1, 0, 0);

    /**
     * Holds only static tests and helpers.
     */
    private Naruto715MadaraGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_madara", m_177042_ = 105)
    public static void majesticFlamePointAimTiltsEveryRayUpward(GameTestHelper helper) {
        // A positive offset puts the target 6 blocks above the hover plane, so every ray must
        // rise.
        assertFlamePointAim(helper, 6.0);
    }

    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_madara", m_177042_ = 105)
    public static void majesticFlamePointAimTiltsEveryRayDownward(GameTestHelper helper) {
        // Mirror case: the same assertions are flipped through Math.signum, so every ray must
        // fall.
        assertFlamePointAim(helper, -6.0);
    }

    /**
     * Casts the flame from 8 blocks up at a target 8 blocks east and verticalOffset above or
     * below. It then checks launch, tilt, facing, trail bursts, damage and tail retention at ticks
     * 6, 21, 60 and 92.
     */
    private static void assertFlamePointAim(GameTestHelper helper, double verticalOffset) {
        flameFloor(helper);
        // The hover point becomes the cast position. The target is built from it, so both share
        // one frame.
        Vec3 hover = CAST.m_82520_(0, 8, 0);
        Vec3 target = hover.m_82520_(8, verticalOffset, 0);
        // Source launch point, 50/128 forward and 20/128 up from the hover point. The rays start
        // here, not at the caster.
        Vec3 launch = hover.m_82520_(0.390625, 0.15625, 0);
        // For offset 6, target minus launch is (7.609375, 5.84375, 0), and this is normalised into
        // the captured aim that every fan angle is applied to.
        Vec3 captured = target.m_82546_(launch).m_82541_();
        // Victim 0 sits 6 blocks along the captured aim, and victim 1 sits level with the hover
        // point. The tick-21 check expects 12 damage on victim 0 and none on victim 1.
        Fixture f = cast(helper, "MadaraMajesticDestroyerFlameAction", hover, target, target.m_82546_(hover).m_82541_(), List.of(
            launch.m_82549_(captured.m_82490_(6)), hover.m_82520_(8, 0, 0)), false, null);
        // Copied at cast time, so the later steps check these exact carriers rather than whatever
        // models exist then.
        List<AnimatedMdxProjectile> flames = List.copyOf(models(f, "majestic_flame"));
        List<Vec3> captures = flames.stream().map(Entity::m_20182_).toList();
        // Birth start ticks recorded at spawn. The tick-60 step requires them unchanged.
        List<Integer> birthStarts = flames.stream().map(AnimatedMdxProjectile::getMdxAnimationStartTick).toList();
        Vec3 absoluteLaunch = helper.m_177227_(launch);
        // At tick 6, no flame may have left the launch point horizontally. Each flame must already
        // show vertical motion toward the aim.
        after(helper, f, 6, false, () -> {
            helper.m_246336_(flames.size() == 5, "Point aiming must retain all five simultaneous flame rays");
            for (int i = 0; i < flames.size(); ++i) {
                AnimatedMdxProjectile flame = flames.get(i);
                close(helper, captures.get(i).m_82554_(absoluteLaunch), 0,
                    "The source launch offset and hover height must stay unchanged for Point aiming");
                // Multiplying by the sign of the offset makes one check serve both directions. The
                // flame must be more than 0.1 block past its spawn height, on the aim's side.
                helper.m_246336_((flame.m_20186_() - captures.get(i).f_82480_) * Math.signum(verticalOffset) > 0.1,
                    "Every Point flame ray must move vertically toward the captured aim; deltaY=" + (flame.m_20186_() - captures.get(i).f_82480_)
                        + ", aim offset=" + verticalOffset);
                // Vertical facing is the negative of the elevation angle (see the tick-21 check),
                // so a rising ray needs a facing below -1 degree.
                helper.m_246336_(flame.getVerticalFacingDeg() * Math.signum(verticalOffset) < -1,
                    "Every Point flame model must pitch along its upward or downward travel");
            }
            // Moving and turning the caster here is what lets the tick-21 burst and endpoint
            // checks show that the rays keep the launch point and aim captured at cast time.
            f.caster().m_146884_(helper.m_177227_(hover.m_82520_(0, 4, 8)));
            f.caster().m_146922_(180.0F);
            // Pitch of 70 degrees, with the same sign as the offset.
            f.caster().m_146926_((float) Math.copySign(70.0, verticalOffset));
        });
        after(helper, f, 21, false, () -> {
            damage(helper, f, 12, 0);
            helper.m_246336_(models(f, "majestic_flame").size() == 5, "Point travel must preserve all five original carriers after movement ends");
            // The five fan angles. The centre ray plus two rays on each side make the five
            // carriers.
            for (double degrees : new double[] { 0, 7.5, -7.5, 15, -15 }) {
                // Fan angle applied to the captured aim. The minus sign pairs positive degrees
                // with the side the endpoint filter expects.
                Vec3 rayAim = captured.m_82524_((float) -Math.toRadians(degrees));
                // A full ray is 1200/128 = 9.375 blocks from the launch point.
                Vec3 endpoint = absoluteLaunch.m_82549_(rayAim.m_82490_(9.375));
                // A 0.001 tolerance with an exact count of one catches both a missing ray and two
                // rays sharing an angle.
                List<AnimatedMdxProjectile> ending = flames.stream().filter(candidate -> candidate.m_20182_().m_82554_(endpoint) < 0.001)
                    .toList();
                helper.m_246336_(ending.size() == 1, "Exactly one tilted flame ray must stop at each original fan angle; angle=" + degrees
                    + ", endpoint=" + endpoint);
                AnimatedMdxProjectile flame = ending.get(0);
                // Expected yaw is the ray heading plus 180. For a ray straight east, atan2(0, x)
                // is 0, so the expected yaw is 180. Both sides go through the same Mth call before
                // comparing.
                close(helper, Mth.m_14177_(flame.getHorizontalFacingDeg()), Mth.m_14177_((float) (180 + Math.toDegrees(
                    Math.atan2(rayAim.f_82481_, rayAim.f_82479_)))),
                    "Every tilted flame model must face its own ray horizontally");
                // Pitch is the negative elevation, atan2 of the vertical component over the
                // horizontal length.
                close(helper, flame.getVerticalFacingDeg(), -Math.toDegrees(Math.atan2(rayAim.f_82480_, Math.sqrt(rayAim.m_165925_()))),
                    "Every tilted flame model must face its own vertical trajectory");
                // 75 ticks is 15 ticks of travel (0.75 s at 20 ticks per second) plus a 60-tick
                // tail.
                helper.m_246336_(flame.getMdxLifespanTicks() == 75,
                    "Aimed flames must keep the original 0.75-second travel and three-second visual tail");
            }
            List<AnimatedMdxProjectile> bursts = models(f, "flame_ground_burst");
            // 21 bursts = 3 emitting rays × 7 distance samples.
            helper.m_246336_(bursts.size() == 21, "Point aiming must retain all twenty-one timed trail bursts");
            // Only the centre ray and the ±7.5 rays emit bursts. The ±15 rays are not sampled
            // here.
            for (double degrees : new double[] { -7.5, 0, 7.5 }) {
                Vec3 rayAim = captured.m_82524_((float) -Math.toRadians(degrees));
                // Samples 900, 950 … 1200, which is seven points from 7.03125 to 9.375 blocks
                // along each tilted ray.
                for (int distance = 900; distance <= 1200; distance += 50) {
                    Vec3 center = absoluteLaunch.m_82549_(rayAim.m_82490_(distance / 128.0));
                    long shapedBursts = bursts.stream().filter(candidate -> candidate.m_20182_().m_82554_(center) < 0.001).count();
                    helper.m_246336_(shapedBursts == 1,
                        "Exactly one late burst must occupy each tilted distance sample after the caster moves and turns; point=" + center);
                }
            }
            assertFlameTrailBirthSpacing(helper, bursts);
            // Puts victim 1 at the centre ray's endpoint. The tick-60 and tick-92 checks still
            // expect 0 damage on it, so the retained tail must not hurt.
            f.victims().get(1).m_146884_(absoluteLaunch.m_82549_(captured.m_82490_(9.375)));
        });
        // At tick 60, travel is long over but the 75-tick flame lifespan is not. The flames must
        // still exist while every burst has expired.
        after(helper, f, 60, false, () -> {
            damage(helper, f, 12, 0);
            helper.m_246336_(models(f, "majestic_flame").size() == 5, "Upward and downward plumes must retain their original visual tails");
            for (int i = 0; i < flames.size(); ++i) {
                AnimatedMdxProjectile flame = flames.get(i);
                // Start tick, animation name and the non-looping flag must all match the spawn
                // state. Together they show that Birth was never restarted.
                helper.m_246336_(flame.getMdxAnimationStartTick() == birthStarts.get(i)
                    && flame.getMdxAnimationName().equalsIgnoreCase("Birth") && !flame.isMdxAnimationLooping(),
                    "Aiming must not restart the original Birth animation during the retained tail");
                // Stays within 1e-3 of the 9.375-block endpoint from the launch point.
                helper.m_246336_(Math.abs(flame.m_20182_().m_82554_(absoluteLaunch) - 9.375) < 1.0E-3,
                    "A retained Point flame must stay at its completed travel endpoint");
            }
            helper.m_246336_(models(f, "flame_ground_burst").isEmpty(), "Late bursts must still expire independently");
        });
        // Final step at tick 92, past the 75-tick lifespan. complete then requires that no owned
        // visual or task remains.
        after(helper, f, 92, true, () -> {
            damage(helper, f, 12, 0);
            complete(helper, f);
        });
    }

    /**
     * Casts level with ground placement toward a point 9 east of CAST.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_madara", m_177042_ = 105)
    public static void majesticFlameFansOutAndDamagesOverlappingVictimsOnce(GameTestHelper helper) {
        flameFloor(helper);
        // Victim 0 stands one block ahead, where the rays overlap near the source, and its total
        // of 12 shows a single hit. Victim 1 also takes 12, and victim 2 at (5, -8) takes none.
        Fixture f = cast(helper, "MadaraMajesticDestroyerFlameAction", CAST.m_82520_(9, 0.15625, 0), EAST, List.of(
            CAST.m_82520_(1, 0, 0), CAST.m_82520_(8, 0, 4), CAST.m_82520_(5, 0, -8)), false, "ground");
        // Absolute cast point. Every endpoint and burst centre below is measured from it, not from
        // the caster's later position.
        Vec3 source = helper.m_177227_(CAST);
        List<AnimatedMdxProjectile> flames = List.copyOf(models(f, "majestic_flame"));
        List<Integer> animationStarts = flames.stream().map(AnimatedMdxProjectile::getMdxAnimationStartTick).toList();
        // Phases are recorded at spawn. The tick-21 check compares each carrier against its own
        // entry.
        List<MdxPhase> phases = flames.stream().map(StationaryMdxProjectile::getMdxPhase).toList();
        // Filled at tick 21 so the spacing check works on that snapshot.
        List<AnimatedMdxProjectile> lastBursts = new ArrayList<>();
        // At tick 3, the five carriers must be in their one-shot Birth and no burst may exist yet.
        after(helper, f, 3, false, () -> {
            helper.m_246336_(flames.size() == 5, "The source fan must launch five simultaneous flames");
            for (AnimatedMdxProjectile flame : flames) {
                helper.m_246336_(flame.getMdxAnimationName().equalsIgnoreCase("Birth") && !flame.isMdxAnimationLooping(),
                    "Every main carrier must begin the source Birth sequence once");
            }
            helper.m_246336_(models(f, "flame_ground_burst").isEmpty(), "Ground bursts must wait for the late part of travel");
        });
        after(helper, f, 7, false, () -> {
            // Moves the caster 4 blocks along Z mid-travel. The tick-21 burst centres are still
            // computed from source, so any drift with the caster fails the check.
            f.caster().m_146884_(source.m_82520_(0, 0, 4));
            helper.m_246336_(models(f, "flame_ground_burst").isEmpty(), "The source's first trail cannot appear during early travel");
        });
        after(helper, f, 21, false, () -> {
            // Victims 0 and 1 each hold 12 damage. Victim 2 holds none.
            damage(helper, f, 12, 12, 0);
            helper.m_246336_(models(f, "majestic_flame").size() == 5, "All five original flame carriers must survive after movement and damage end");
            for (int i = 0; i < flames.size(); ++i) {
                AnimatedMdxProjectile flame = flames.get(i);
                // The spawn-time list is used, so a carrier that was replaced instead of kept
                // fails here.
                helper.m_277053_(flame.m_213877_(), "Travel completion must retain the original carrier, not replace it");
                // Ground placement puts the flames 20/128 above the source ground height.
                close(helper, flame.m_20186_(), source.f_82480_ + 0.15625, "A level aimed flame must preserve its source ground-relative hover height");
                helper.m_246336_(flame.getMdxLifespanTicks() == 75, "The carrier must retain the 0.75-second travel plus 3-second visual closing interval");
                helper.m_246336_(flame.getMdxAnimationName().equalsIgnoreCase("Birth")
                        && flame.getMdxAnimationStartTick() == animationStarts.get(i) && flame.getMdxPhase() == phases.get(i)
                        && !flame.isMdxAnimationLooping(), "Ending travel must preserve the existing Birth phase and animation clock");
                // Recovers each flame's own heading by undoing the +180 facing offset. No fan
                // angle list is needed here.
                double heading = Math.toRadians(Mth.m_14177_(flame.getHorizontalFacingDeg() - 180.0F));
                // Endpoint is 50/128 forward of the source plus 9.375 blocks along the heading, at
                // the 20/128 hover height.
                Vec3 endpoint = source.m_82520_(0.390625 + 9.375 * Math.cos(heading), 0.15625, 9.375 * Math.sin(heading));
                close(helper, flame.m_20182_().m_82554_(endpoint), 0,
                    "The completed ray must stop at its full source travel endpoint");
            }
            lastBursts.addAll(models(f, "flame_ground_burst"));
            helper.m_246336_(lastBursts.size() == 21, "Three rays must emit all seven source ground bursts; got " + lastBursts.size());
            for (double degrees : new double[] { -7.5, 0, 7.5 }) {
                for (int distance = 900; distance <= 1200; distance += 50) {
                    double radians = Math.toRadians(degrees);
                    // A burst centre lies distance/128 blocks along its ray. For example, 900 gives
                    // 7.03125 and 1200 gives 9.375. The ray starts 0.390625 forward of the source,
                    // at ground height.
                    Vec3 center = source.m_82520_(0.390625 + distance / 128.0 * Math.cos(radians), 0, distance / 128.0 * Math.sin(radians));
                    // Same 0.001 tolerance with an exact count of one as in the aimed test.
                    long longRangeBursts = lastBursts.stream().filter(candidate -> candidate.m_20182_().m_82554_(center) < 0.001).count();
                    helper.m_246336_(longRangeBursts == 1,
                        "Exactly one source ground burst must occupy " + center + " despite tick quantization and caster movement");
                }
            }
            assertFlameTrailBirthSpacing(helper, lastBursts);
            // Puts victim 2 just past the end of the centre ray. It must stay undamaged at ticks
            // 60 and 92.
            f.victims().get(2).m_146884_(source.m_82520_(9.5, 0, 0));
        });
        after(helper, f, 60, false, () -> {
            damage(helper, f, 12, 12, 0);
            helper.m_246336_(models(f, "majestic_flame").size() == 5, "The broad plume must still have its five carriers while Birth's particle tail completes");
            // The bursts are gone by tick 60 while the carriers remain, so bursts are not
            // re-emitted.
            helper.m_246336_(models(f, "flame_ground_burst").isEmpty(), "Finite ground bursts must not repeat while the main plume remains");
            for (int i = 0; i < flames.size(); ++i) {
                AnimatedMdxProjectile flame = flames.get(i);
                helper.m_246336_(flame.getMdxAnimationStartTick() == animationStarts.get(i),
                    "The retained plume must never restart Birth");
                double heading = Math.toRadians(Mth.m_14177_(flame.getHorizontalFacingDeg() - 180.0F));
                Vec3 endpoint = source.m_82520_(0.390625 + 9.375 * Math.cos(heading), 0.15625, 9.375 * Math.sin(heading));
                close(helper, flame.m_20182_().m_82554_(endpoint), 0, "A retained flame tail must not resume moving");
            }
        });
        after(helper, f, 92, true, () -> {
            damage(helper, f, 12, 12, 0);
            complete(helper, f);
        });
    }

    /**
     * A short timeout is enough because cleanup must happen inside the tick-24 step.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_madara", m_177042_ = 50)
    public static void majesticFlameCancellationRemovesItsRetainedVisualTail(GameTestHelper helper) {
        flameFloor(helper);
        // Target 9 east and 6 up with no victims. This overload uses default placement and CAST as
        // the cast point.
        Fixture f = cast(helper, "MadaraMajesticDestroyerFlameAction", CAST.m_82520_(9, 6, 0), new Vec3(9, 6, 0).m_82541_(),
            List.of(), false);
        // Tick 24 falls after the 15-tick travel but inside the 75-tick tail, so the plume is in
        // its retained state.
        after(helper, f, 24, false, () -> {
            helper.m_246336_(models(f, "majestic_flame").size() == 5,
                "Cancellation must exercise the retained plume after its travel has finished");
            // The task id is "jalletix:" plus the cast UUID, the same id that complete checks.
            helper.m_246336_(ActionCoreTickEventMethods.isTaskActive(f.caster(), "jalletix:" + f.context().castId()),
                "The visual tail must remain owned by the cast until cleanup");
            // complete runs right after this in the same callback, so cancelAll must remove the
            // visuals and end the task before returning.
            SpellRuntime.cancelAll(f.caster());
            complete(helper, f);
        });
        // Rechecks at tick 40 that nothing reappeared after cancellation, then ends the test.
        after(helper, f, 40, true, () -> complete(helper, f));
    }

    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_madara", m_177042_ = 35)
    public static void majesticFlameCanKeepAnAirbornePlaneOrGroundEachBurstOnUnevenTerrain(GameTestHelper helper) {
        flameFloor(helper);
        // A 4×6 raised area from x 16 to 19 and z 10 to 15 at y 3, two blocks above the floor, so
        // some bursts land on higher terrain.
        for (int x = 16; x <= 19; ++x) {
            for (int z = 10; z <= 15; ++z) {
                helper.m_177245_(new BlockPos(x, 3, z), Blocks.f_50069_);
            }
        }
        // Both casts hover 6 blocks above CAST.
        Vec3 hover = CAST.m_82520_(0, 6, 0);
        // Null placement keeps the template's default. The target is at hover height plus 20/128.
        Fixture relative = cast(helper, "MadaraMajesticDestroyerFlameAction", hover,
            hover.m_82520_(9, 0.15625, 0), EAST, List.of(), false, null);
        Fixture ground;
        // If the second cast throws, the first fixture is cancelled and removed before the error
        // propagates.
        try {
            ground = cast(helper, "MadaraMajesticDestroyerFlameAction", hover,
                CAST.m_82520_(9, 0.15625, 0), EAST, List.of(), false, "ground");
        } catch (RuntimeException | Error error) {
            cleanup(relative);
            throw error;
        }
        // Absolute heights for the hover plane, the floor top (relative y 2) and the raised top
        // (relative y 4).
        double hoverY = helper.m_177227_(hover).f_82480_;
        double lowY = helper.m_177227_(new Vec3(0, 2, 0)).f_82480_;
        double highY = helper.m_177227_(new Vec3(0, 4, 0)).f_82480_;
        // A single direct check at tick 23 instead of after, because two fixtures must be cleaned
        // together. The finally block cleans both whether the assertions pass or fail.
        helper.m_177306_(23, () -> {
            try {
                helper.m_246336_(models(relative, "majestic_flame").size() == 5
                    && models(ground, "majestic_flame").size() == 5, "Both placement choices must preserve the five original retained flame carriers");
                for (AnimatedMdxProjectile flame : models(relative, "majestic_flame")) {
                    close(helper, flame.m_20186_(), hoverY + 0.15625, "Default relative placement must preserve the caster's airborne horizontal plane");
                }
                for (AnimatedMdxProjectile flame : models(ground, "majestic_flame")) {
                    // Ground mode anchors the carriers to the floor under the caster, not to the
                    // hover plane.
                    close(helper, flame.m_20186_(), lowY + 0.15625, "Opt-in ground placement must anchor the initial fan to terrain below the caster");
                }
                List<AnimatedMdxProjectile> plainBursts = models(relative, "flame_ground_burst");
                List<AnimatedMdxProjectile> groundedBursts = models(ground, "flame_ground_burst");
                helper.m_246336_(plainBursts.size() == 21 && groundedBursts.size() == 21,
                    "Placement mode must preserve all twenty-one source bursts");
                for (AnimatedMdxProjectile burst : plainBursts) {
                    close(helper, burst.m_20186_(), hoverY + 0.15625,
                        "Relative bursts must follow the same airborne path as their carrier over uneven terrain");
                }
                // Absolute X of block column 16. Grounded bursts at or beyond it must sit on the
                // raised top.
                double riseAbsoluteX = helper.m_177227_(new Vec3(16, 0, 0)).f_82479_;
                for (AnimatedMdxProjectile burst : groundedBursts) {
                    close(helper, burst.m_20186_(), burst.m_20185_() >= riseAbsoluteX ? highY : lowY,
                        "Each opt-in grounded burst must resolve its own final horizontal position against terrain");
                }
                // Requires at least one burst at each height. Otherwise the per-burst height check
                // above could pass without crossing the step.
                helper.m_246336_(groundedBursts.stream().anyMatch(burst -> Math.abs(burst.m_20186_() - lowY) < 1.0E-3)
                    && groundedBursts.stream().anyMatch(burst -> Math.abs(burst.m_20186_() - highY) < 1.0E-3),
                    "The fixture must actually exercise two terrain heights");
                helper.m_177412_();
            } finally {
                cleanup(relative);
                cleanup(ground);
            }
        });
    }

    /**
     * Checks the birth-time spread of the 21 bursts. Each offset is how many ticks younger a burst
     * is than the oldest one.
     */
    private static void assertFlameTrailBirthSpacing(GameTestHelper helper, List<AnimatedMdxProjectile> bursts) {
        // Oldest is the largest elapsed count. An empty list throws at orElseThrow instead of
        // passing.
        float oldest = (float)bursts.stream().mapToDouble(burst -> burst.getMdxLifespanElapsedTicks(0)).max().orElseThrow();
        // Offsets are rounded to whole ticks and sorted so they can be compared as a multiset.
        List<Integer> offsets = bursts.stream().mapToInt(burst -> Math.round(oldest - burst.getMdxLifespanElapsedTicks(0)))
            .sorted().boxed().toList();
        // The expected list equals three copies of 0, 1, 1, 2, 3, 3, 4, which gives three, six,
        // three, six and three entries for offsets 0 to 4.
        helper.m_246336_(offsets.equals(List.of(
                0, 0, 0,
                1, 1, 1, 1, 1, 1,
                2, 2, 2,
                3, 3, 3, 3, 3, 3,
                4, 4, 4)),
            "The 21 trail callbacks must preserve ceil-to-tick source timing; actual=" + offsets);
    }

    /**
     * Floor from x 2 to 29 and z 2 to 24 at y 1. It covers the cast area plus the full 9.375-block
     * fan.
     */
    private static void flameFloor(GameTestHelper helper) {
        for (int x = 2; x < 30; ++x) {
            for (int z = 2; z < 25; ++z) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_madara", m_177042_ = 165)
    public static void meteorHasTwoIndependentImpactsAndExpiresEveryVisual(GameTestHelper helper) {
        // Victim 0 stands at the target and victim 1 stands 6 blocks along Z from it. Only the
        // second impact reaches victim 1.
        Vec3 target = CAST.m_82520_(7, 0, 0);
        Fixture f = cast(helper, "MadaraHeavenConcealingMeteorAction", target, EAST, List.of(target, target.m_82520_(0, 0, 6)), false);
        List<AnimatedMdxProjectile> meteors = new ArrayList<>();
        // Tick 16 (0.8 s). Only the first meteor exists, no damage has happened yet, and the
        // meteor is above its target.
        after(helper, f, 16, false, () -> {
            damage(helper, f, 0, 0);
            helper.m_246336_(models(f, "meteor").size() == 1, "Only the first descending meteor should exist at 0.8 seconds");
            meteors.add(models(f, "meteor").get(0));
            helper.m_246336_(meteors.get(0).m_20186_() > helper.m_177227_(target).f_82480_, "The first meteor must descend from above its target");
            helper.m_246336_(meteors.get(0).getMdxAnimationName().equalsIgnoreCase("stand alternate"),
                    "The first meteor must use the source's gray alternate animation, not the orange second meteor");
            // The first meteor keeps a 20-degree tilt and the second a 25-degree tilt.
            meteorFacing(helper, meteors.get(0), 20, "First meteor during its vertical descent");
        });
        after(helper, f, 26, false, () -> {
            damage(helper, f, 0, 0);
            AnimatedMdxProjectile meteor = meteors.get(0);
            meteorFacing(helper, meteor, 20, "First meteor during its diagonal descent");
            Vec3 impact = helper.m_177227_(target);
            double horizontalDistance = meteor.m_20182_().m_82546_(impact).m_165924_();
            // On the diagonal leg, height above impact equals horizontal distance plus 50/128. For
            // example, 2 blocks away puts it 2.390625 above the impact point.
            close(helper, meteor.m_20186_(), impact.f_82480_ + 0.390625 + horizontalDistance,
                "The first meteor must descend one block for each horizontal block before its separate impact snap");
        });
        after(helper, f, 34, false, () -> {
            damage(helper, f, 14, 0);
            helper.m_246336_(StunEvents.isStunned(f.victims().get(0)), "The first native stomp must stun the impact area");
            meteorFacing(helper, meteors.get(0), 20, "First meteor after its ground impact");
            // After impact the meteor snaps to 100/128 below the target height.
            close(helper, meteors.get(0).m_20186_(), helper.m_177227_(target).f_82480_ - 0.78125,
                "The first meteor must snap to its source impact height after diagonal travel finishes");
        });
        after(helper, f, 58, false, () -> {
            helper.m_246336_(models(f, "meteor").size() == 2,
                "The second meteor must appear for its own vertical descent");
            // The second meteor is found by identity as the one that is not the first.
            meteors.add(models(f, "meteor").stream().filter(model -> model != meteors.get(0)).findFirst().orElseThrow());
            helper.m_246336_(meteors.get(1).getMdxAnimationName().equalsIgnoreCase("stand"),
                    "The second meteor must retain the source's orange normal animation");
            meteorFacing(helper, meteors.get(1), 25, "Second meteor during its vertical descent");
        });
        after(helper, f, 72, false, () -> {
            damage(helper, f, 14, 0);
            helper.m_246336_(models(f, "meteor").size() == 2,
                "The second meteor must descend while the first remains");
            meteorFacing(helper, meteors.get(1), 25, "Second meteor during its diagonal descent");
        });
        after(helper, f, 82, false, () -> {
            // Victim 0 goes from 14 to 34, so the second impact adds 20. Victim 1 goes from 0 to
            // 20, so it takes the same 20 from the second impact only.
            damage(helper, f, 34, 20);
            helper.m_246336_(models(f, "meteor_collision_burst").size() == 5,
                "The second collision must create all five source bursts");
            helper.m_246336_(models(f, "meteor_debris").size() == 3,
                "The second collision must create three debris effects");
            meteorFacing(helper, meteors.get(1), 25, "Second meteor while settling after the collision");
        });
        after(helper, f, 148, true, () -> {
            damage(helper, f, 34, 20);
            // At tick 148 victim 0 must no longer be stunned.
            helper.m_277053_(StunEvents.isStunned(f.victims().get(0)), "Meteor stun must end after its five-second duration");
            complete(helper, f);
        });
    }

    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_madara", m_177042_ = 145)
    public static void deepForestSharesItsDamageCorridorAndKeepsBoundedSlowPatches(GameTestHelper helper) {
        forestFloor(helper);
        // Aims 14 east along the normalised (1, 1, 0) direction. The expected damage is 35, 35 and
        // 0 for victims at (3, -1), (10, -2.5) and (5, 8).
        Fixture f = cast(helper, "MadaraDivineDeepForestEmergenceAction", CAST.m_82520_(14, 0, 0),
            new Vec3(1, 1, 0).m_82541_(),
            List.of(CAST.m_82520_(3, 0, -1), CAST.m_82520_(10, 0, -2.5), CAST.m_82520_(5, 0, 8)), false);
        List<AnimatedMdxProjectile> roots = new ArrayList<>();
        List<Integer> rootStarts = new ArrayList<>();
        after(helper, f, 29, false, () -> {
            damage(helper, f, 35, 35, 0);
            // 24 visible roots = 4 opening roots + 5 rows × 4.
            helper.m_246336_(visibleRoots(f).size() == 24, "The source must grow four opening roots and five rows of four visible roots");
            helper.m_246336_(models(f, "forest_patch").size() == 5, "All five source slow patches must exist after forest growth");
            helper.m_246336_(f.victims().get(0).m_21023_(MobEffects.f_19597_), "The first forest patch must apply its slow aura");
            // These are the forest_patch carriers, recorded with their start ticks for the tick-65
            // comparison.
            roots.addAll(models(f, "forest_patch"));
            for (AnimatedMdxProjectile root : roots) {
                rootStarts.add(root.getMdxAnimationStartTick());
            }
            for (AnimatedMdxProjectile root : visibleRoots(f)) {
                // Roots sit at a fixed offset below the caster's ground height.
                close(helper, root.m_20186_(), helper.m_177227_(CAST).f_82480_ - 0.78125,
                    "Every large root must use the source's ground-relative negative height");
            }
        });
        // At tick 65 damage has stopped rising while all five patches remain with their original
        // Stand clock.
        after(helper, f, 65, false, () -> {
            damage(helper, f, 35, 35, 0);
            helper.m_246336_(models(f, "forest_patch").size() == 5, "Slow patches must outlive the moving damage corridor");
            for (int i = 0; i < roots.size(); ++i) {
                AnimatedMdxProjectile root = roots.get(i);
                helper.m_277053_(root.m_213877_() || root.isMdxAnimationLooping(),
                    "A grown forest patch must hold its original carrier and pose");
                helper.m_246336_(root.getMdxAnimationName().equalsIgnoreCase("Stand")
                    && root.getMdxAnimationStartTick() == rootStarts.get(i),
                    "Grown trees must not restart their growth animation while the aura remains active");
            }
        });
        // At tick 112 the slow is gone and the row roots are gone. Any patch still present must be
        // playing a non-looping Death.
        after(helper, f, 112, false, () -> {
            damage(helper, f, 35, 35, 0);
            helper.m_277053_(f.victims().get(0).m_21023_(MobEffects.f_19597_),
                "The forest aura must end before the slower visual Death tails finish");
            helper.m_246336_(visibleRoots(f).isEmpty(), "Roots without a Death sequence must end at the active lifespan");
            helper.m_277053_(models(f, "forest_patch").isEmpty(), "Tree Death must remain visible after gameplay has stopped");
            for (AnimatedMdxProjectile root : models(f, "forest_patch")) {
                helper.m_246336_(root.isMdxLifespanDeathAnimationActive()
                    && root.getMdxAnimationName().equalsIgnoreCase("Death") && !root.isMdxAnimationLooping(),
                    "Remaining trees must play their nonlooping Death sequence on the original carrier");
            }
        });
        after(helper, f, 128, true, () -> {
            damage(helper, f, 35, 35, 0);
            helper.m_277053_(f.victims().get(0).m_21023_(MobEffects.f_19597_),
                "The forest aura must stop and release its slow");
            complete(helper, f);
        });
    }

    /**
     * Builds four casters at one point facing east, south, west and north. One shared 29-tick
     * check confirms that the root and patch layout rotates with each facing.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "naruto715_madara", m_177042_ = 45)
    public static void deepForestPreservesSourceGeometryInEveryCardinalDirection(GameTestHelper helper) {
        forestFloor(helper);
        Vec3 casterPoint = new Vec3(16.5, 2, 16.5);
        List<Vec3> directions = List.of(new Vec3(1, 0, 0), new Vec3(0, 0, 1), new Vec3(-1, 0, 0), new Vec3(0, 0, -1));
        List<Fixture> fixtures = new ArrayList<>();
        // The template is looked up once and executed unchanged for all four casts, with no
        // variable overrides.
        SpellDefinition base = CustomSpellTemplates.all().stream()
            .filter(spell -> spell.name().equals("MadaraDivineDeepForestEmergenceAction")).findFirst().orElseThrow();
        try {
            for (Vec3 facing : directions) {
                ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "ForestDirection"));
                // Keep the caster from falling while the pattern placement is sampled.
                caster.m_146884_(helper.m_177227_(casterPoint));
                caster.m_20242_(true);
                // Target 14 blocks along the facing. It is passed in absolute coordinates because
                // the caster position already is.
                SpellContext context = new SpellContext(caster, helper.m_177100_(), caster.m_20182_()
                    .m_82549_(facing.m_82490_(14)), facing, UUID.randomUUID());
                // No victims, so cleanup only cancels tasks and removes the caster.
                Fixture f = new Fixture(caster, context, List.of());
                fixtures.add(f);
                ActionCoreTickEventMethods.execute(caster, new CustomSpellAction(context, base));
            }
        } catch (RuntimeException | Error error) {
            fixtures.forEach(Naruto715MadaraGameTests::cleanup);
            throw error;
        }
        helper.m_177306_(29, () -> {
            try {
                for (int i = 0; i < fixtures.size(); ++i) {
                    Fixture f = fixtures.get(i);
                    Vec3 facing = directions.get(i);
                    helper.m_246336_(visibleRoots(f).size() == 24,
                        "Expected four opening roots and twenty row roots for " + facing + ", got "
                            + visibleRoots(f).size() + " visible roots");
                    // The opening row sits 120/128 = 0.9375 blocks ahead.
                    assertRootRow(helper, f, facing, 0.9375, new double[] { 75, 105, 70, 70 });
                    for (int row = 1; row <= 5; ++row) {
                        // Rows 1 to 5 sit (120 + 200·row)/128 ahead: row 1 at 2.5 blocks, row 5 at
                        // 8.75 blocks. Rows 2 and 3 use 105 degrees for their second column and
                        // the other rows use 75.
                        assertRootRow(helper, f, facing, (120 + 200 * row) / 128.0,
                            row == 2 || row == 3
                                ? new double[] { 75, 105, 70, 50 }
                                : new double[] { 75, 75, 70, 50 });
                    }
                    // Each entry holds a distance along a fixed 15-degree line, an extra length,
                    // and that length's angle, all in source units.
                    double[][] terrainPatches = {
                        { 360, 0, 0 }, { 360, 700, 50 }, { 780, 300, -55 }, { 1200, 10, 25 }, { 1500, 150, 85 }
                    };
                    helper.m_246336_(models(f, "forest_patch").size() == terrainPatches.length,
                        "All five terrain patches must be placed");
                    // Right-hand vector for the facing. East (1, 0, 0) gives (0, 0, 1).
                    Vec3 right = new Vec3(-facing.f_82481_, 0, facing.f_82479_);
                    for (double[] patch : terrainPatches) {
                        // For {360, 0, 0}, forward is (120 + 360·cos 15°)/128 ≈ 3.654 blocks and
                        // lateral is −360·sin 15°/128 ≈ −0.728 blocks.
                        double forward = (120 + patch[0] * Math.cos(Math.toRadians(15)) + patch[1] * Math.cos(Math.toRadians(patch[2]))) / 128.0;
                        // Source offsets use WC3's Y axis, so the lateral offset is negated.
                        double lateral = -(patch[0] * Math.sin(Math.toRadians(15)) + patch[1] * Math.sin(Math.toRadians(patch[2]))) / 128.0;
                        // Patches share the rows' drop of 100/128 below the caster.
                        Vec3 expected = f.caster().m_20182_().m_82549_(facing.m_82490_(forward)).m_82549_(right.m_82490_(lateral))
                            .m_82520_(0, -0.78125, 0);
                        helper.m_246336_(models(f, "forest_patch").stream()
                                .anyMatch(root -> root.m_20182_().m_82554_(expected) < 0.001),
                            "Source patch offsets must reflect WC3's Y axis for cast direction " + facing
                                + "; expected " + expected);
                    }
                    for (AnimatedMdxProjectile root : models(f, "forest_patch")) {
                        helper.m_277053_(root.isMdxAnimationLooping(),
                            "Tree growth must never loop in any casting direction");
                    }
                }
                helper.m_177412_();
            } finally {
                fixtures.forEach(Naruto715MadaraGameTests::cleanup);
            }
        });
    }

    /**
     * Checks one root row. All roots of a row share a single point, so they are told apart only by
     * yaw relative to the facing.
     */
    private static void assertRootRow(GameTestHelper helper, Fixture f, Vec3 facing,
                                      double forward, double[] localDegreesByColumn) {
        // The row point lies forward blocks along the facing and 0.78125 below the caster.
        Vec3 center = f.caster().m_20182_().m_82549_(facing.m_82490_(forward)).m_82520_(0, -0.78125, 0);
        List<AnimatedMdxProjectile> rowRoots = visibleRoots(f).stream()
            .filter(root -> root.m_20182_().m_82554_(center) < 0.001)
            .toList();
        helper.m_246336_(rowRoots.size() == localDegreesByColumn.length,
            "Each source row must place four roots at " + center + "; got " + rowRoots.size());
        // Yaw that a root facing straight forward would have: heading plus 180. East gives 180.
        double forwardYaw = Math.toDegrees(Math.atan2(facing.f_82481_, facing.f_82479_)) + 180.0;
        // Both lists are sorted and compared pairwise. Column order does not matter, and repeated
        // angles such as 70, 70 still match.
        List<Double> actual = rowRoots.stream()
            .map(root -> (double)Mth.m_14177_(root.getHorizontalFacingDeg() - (float)forwardYaw))
            .sorted().toList();
        List<Double> expected = Arrays.stream(localDegreesByColumn).boxed().sorted().toList();
        for (int i = 0; i < localDegreesByColumn.length; ++i) {
            close(helper, actual.get(i), expected.get(i), "Source root facing must be reflected consistently in all four directions");
        }
    }

    /**
     * Floor covering x and z from 0 to 31 at y 1.
     */
    private static void forestFloor(GameTestHelper helper) {
        for (int x = 0; x < 32; ++x) {
            for (int z = 0; z < 32; ++z) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Row roots kept at or below the MDX equivalent of scale 0.001 are not counted as visible.
     */
    private static List<AnimatedMdxProjectile> visibleRoots(Fixture f) {
        return models(f, "forest_roots").stream().filter(root -> root.getMdxModelScale() > ModelScale.toMdx(0.001)).toList();
    }

    /**
     * The victims list follows the order of the positions passed to cast, so victims().get(i) and
     * damage's i-th value refer to the same cow.
     */
    private record Fixture(ServerPlayer caster, SpellContext context, List<Cow> victims) {
    }

    /**
     * Uses the default placement.
     */
    private static Fixture cast(GameTestHelper helper, String template, Vec3 aimedTarget, Vec3 initialDirection,
                                List<Vec3> victimPositions, boolean disablePush) {
        return cast(helper, template, aimedTarget, initialDirection, victimPositions, disablePush, null);
    }

    private static Fixture cast(GameTestHelper helper, String template, Vec3 aimedTarget, Vec3 initialDirection,
                                List<Vec3> victimPositions, boolean disablePush, String placementMode) {
        // Casts from the shared CAST point.
        return cast(helper, template, CAST, aimedTarget, initialDirection, victimPositions, disablePush, placementMode);
    }

    private static Fixture cast(GameTestHelper helper, String template, Vec3 castPosition, Vec3 aimedTarget,
                                Vec3 initialDirection, List<Vec3> victimPositions, boolean disablePush,
                                String placementMode) {
        // A fresh random profile per cast, so fixtures get separate casters and task ids.
        ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "MadaraTest"));
        caster.m_146884_(helper.m_177227_(castPosition));
        caster.m_20242_(true);
        // The caster is turned to yaw 90 before casting. The spell direction itself comes from
        // initialDirection.
        caster.m_146922_(90.0F);
        // Victims are spawned before the spell runs, so a first-tick effect can reach them.
        List<Cow> victims = victimPositions.stream().map(position -> victim(helper, position)).toList();
        // The target is converted to absolute coordinates. initialDirection is used as given.
        SpellContext context = new SpellContext(caster, helper.m_177100_(), helper.m_177227_(aimedTarget), initialDirection, UUID.randomUUID());
        Fixture f = new Fixture(caster, context, victims);
        try {
            // An unknown template name throws here, and the catch below cleans up the caster and
            // victims.
            SpellDefinition source = CustomSpellTemplates.all().stream().filter(spell -> spell.name().equals(template))
                .findFirst().orElseThrow();
            // Overrides are written into the template's variables object, then passed into the new
            // SpellDefinition.
            JsonObject variables = source.variables();
            if (disablePush) {
                variables.addProperty("pushSpeed", 0);
            }
            if (placementMode != null) {
                variables.addProperty("placementMode", placementMode);
            }
            // Every other field is taken from the template.
            SpellDefinition spell = new SpellDefinition(source.id(), source.name(), source.cooldownSeconds(), source.rangeBlocks(),
                variables, source.actions(), source.icon(), source.school());
            ActionCoreTickEventMethods.execute(caster, new CustomSpellAction(context, spell));
            return f;
        } catch (RuntimeException | Error error) {
            cleanup(f);
            throw error;
        }
    }

    /**
     * Spawns a floating cow with health 1024, so damage can read health lost as 1024 minus current
     * health. A second attribute is set to 1.0.
     */
    private static Cow victim(GameTestHelper helper, Vec3 position) {
        Cow cow = helper.m_177326_(EntityType.f_20557_, position);
        cow.m_20242_(true);
        cow.m_21530_();
        Objects.requireNonNull(cow.m_21051_(Attributes.f_22276_)).m_22100_(1024.0);
        cow.m_21153_(1024.0F);
        Objects.requireNonNull(cow.m_21051_(Attributes.f_22278_)).m_22100_(1.0);
        return cow;
    }

    /**
     * Collects every AnimatedMdxProjectile in the cast's level whose m_19749_ is this fixture's
     * caster, skipping entities for which m_213877_ is true.
     */
    private static List<AnimatedMdxProjectile> visuals(Fixture f) {
        List<AnimatedMdxProjectile> result = new ArrayList<>();
        for (Entity entity : f.context().level().m_8583_()) {
            if (entity instanceof AnimatedMdxProjectile mdx
                && !mdx.m_213877_() && mdx.m_19749_() == f.caster()) {
                result.add(mdx);
            }
        }
        return result;
    }

    private static List<AnimatedMdxProjectile> models(Fixture f, String assetName) {
        String asset = "n715_madara_" + assetName;
        // For example, "meteor" gives
        // jalletix:wc3model/n715_madara_meteor/n715_madara_meteor.mdx.
        String modelId = "jalletix:wc3model/" + asset + "/" + asset + ".mdx";
        // Exact string match on the full model id, so assets that share a prefix, such as meteor
        // and meteor_debris, are kept apart.
        return visuals(f).stream().filter(model -> model.getMdxModelId().toString().equals(modelId)).toList();
    }

    /**
     * Only the first expected.length victims are checked. Passing more values than there are
     * victims throws an index error.
     */
    private static void damage(GameTestHelper helper, Fixture f, float... expected) {
        for (int i = 0; i < expected.length; ++i) {
            close(helper, 1024.0F - f.victims().get(i).m_21223_(), expected[i], "Victim " + i + " damage");
        }
    }

    /**
     * Absolute tolerance of 0.01 for every comparison. The message reports both values.
     */
    private static void close(GameTestHelper helper, double actual, double expected, String message) {
        helper.m_246336_(Math.abs(actual - expected) < 0.01,
            message + "; expected " + expected + ", got " + actual);
    }

    // Meteors must keep their reverse-facing yaw and authored tilt regardless
    // of the direction or slope they travel along.
    private static void meteorFacing(GameTestHelper helper, AnimatedMdxProjectile meteor, double pitch,
                                     String message) {
        // Yaw must come out as 0 whatever the travel direction, and pitch must equal the given
        // tilt.
        close(helper, Mth.m_14177_(meteor.getHorizontalFacingDeg()), 0,
            message + " must preserve reverse-facing yaw independently of its travel direction");
        close(helper, meteor.getVerticalFacingDeg(), pitch,
            message + " must preserve its authored model tilt independently of its travel slope");
    }

    /**
     * Called at the final step and in the cancellation test. A visual or task still alive fails
     * the test.
     */
    private static void complete(GameTestHelper helper, Fixture f) {
        helper.m_246336_(visuals(f).isEmpty(), "The finished Madara cast must release all owned visuals");
        helper.m_277053_(ActionCoreTickEventMethods.isTaskActive(f.caster(), "jalletix:" + f.context().castId()),
            "The finished Madara cast must release its ActionCore task");
    }

    /**
     * Schedules check at the given tick. When finish is false, a passing check leaves the fixture
     * running for later steps. A throwing check, or any finishing step, runs cleanup.
     */
    private static void after(GameTestHelper helper, Fixture f, long ticks, boolean finish, Runnable check) {
        helper.m_177306_(ticks, () -> {
            boolean tested = false;
            try {
                check.run();
                // m_177412_ runs only after the check passes, on the step marked finish.
                if (finish) {
                    helper.m_177412_();
                }
                tested = true;
            } finally {
                if (finish || !tested) {
                    cleanup(f);
                }
            }
        });
    }

    /**
     * Cancels the caster's spell tasks first, then removes the victims and the caster.
     */
    private static void cleanup(Fixture f) {
        SpellRuntime.cancelAll(f.caster());
        f.victims().forEach(Entity::m_146870_);
        f.caster().m_146870_();
    }
}
