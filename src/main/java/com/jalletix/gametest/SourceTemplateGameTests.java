/*
 * Game tests that cast spell templates from the template catalog and then check victim health and
 * spawned visual entities at fixed tick offsets after the cast. Each test makes a fake-player
 * caster and floating cows with 100 health, so lost health reads directly as damage dealt. A spell
 * is cast by `execute` through the ActionCore tick executor, using a copy of a catalog template
 * made by `configured`. `after` schedules each group of checks, and only the group flagged as
 * finishing ends the test. That finishing group, or any group that fails, cancels the caster's
 * spells and runs the caster cleanup.
 */
package com.jalletix.gametest;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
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

/**
 * Tests register under the "jalletix" namespace. With the prefix switched off, structure names
 * such as "empty" are used as written rather than being prefixed with the class name.
 */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class SourceTemplateGameTests {
    /**
     * Prefix shared by every model id these tests compare against `getMdxModelId().toString()`,
     * and built up by `model`.
     */
    private static final String MODEL_ROOT = "jalletix:wc3model/";
    /**
     * The four stone variants that `stones` counts. The Astral test expects 46 live entities
     * across them at once.
     */
    private static final List<String> STONE_MODELS = List.of(
            model("eskill05a"), model("eskill05b"), model("eskill05c"), model("eskill05d"));

    /**
     * Only static test methods and helpers live here, so the class is never instantiated.
     */
    private SourceTemplateGameTests() {
    }

    /**
     * The victim stands at local x 10.5, two blocks ahead of the caster at 8.5, on the line toward
     * the context target at 16.5. The orb therefore hits the cow's body rather than landing at its
     * feet.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 55)
    public static void waterBallDamagesBodyHit(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "WaterBodyHit");
        Cow victim = target(helper, new Vec3(10.5, 2.0, 16.5));
        SpellContext context = context(helper, caster);
        SpellDefinition spell = configured("WaterBallAction", Map.of());
        // The projectile model comes from the template's own "model" variable, so the checks
        // follow whatever model that template picks.
        String selectedModel = spell.variables().get("model").getAsString();

        execute(caster, context, spell);
        // One-element arrays let later scheduled lambdas read entities captured by earlier checks,
        // because lambdas can only capture effectively final locals.
        AnimatedMdxProjectile[] original = new AnimatedMdxProjectile[1];
        AnimatedMdxProjectile[] deathTail = new AnimatedMdxProjectile[1];
        Vec3[] deathPosition = new Vec3[1];

        // At tick 2 the orb is still in flight, so exactly one carrier exists and it plays
        // "Stand".
        after(helper, caster, 2, false, () -> {
            health(helper, victim, 100.0F,
                    "The water ball must travel before it reaches the cow's body");
            List<AnimatedMdxProjectile> carriers = models(helper, caster, selectedModel);
            helper.m_246336_(carriers.size() == 1,
                    "The cast must begin with one original bouncing carrier");
            original[0] = carriers.get(0);
            helper.m_246336_(original[0].getMdxAnimationName().equals("Stand"),
                    "The original projectile must be travelling before impact");
        });

        // By tick 8 the orb has struck: 100 − 95 = 5 damage, and the original carrier is gone. A
        // different entity with the same model now plays the nonlooping Death animation with a
        // 28-tick lifespan and no motion.
        after(helper, caster, 8, false, () -> {
            health(helper, victim, 95.0F,
                    "A projectile body collision must damage the actual struck unit");
            helper.m_246336_(victim.m_21023_(MobEffects.f_19597_),
                    "The water impact must slow the struck unit even when its feet are outside the projectile area");
            helper.m_246336_(original[0].m_213877_(),
                    "The original bouncing carrier must be consumed by its first body collision");
            List<AnimatedMdxProjectile> tails = models(helper, caster, selectedModel);
            helper.m_246336_(tails.size() == 1 && !tails.get(0).m_20148_().equals(original[0].m_20148_()),
                    "Only a separate cosmetic Death clone may remain after the original carrier is consumed");
            deathTail[0] = tails.get(0);
            deathPosition[0] = deathTail[0].m_20182_();
            helper.m_246336_(deathTail[0].getMdxAnimationName().equals("Death")
                            && !deathTail[0].isMdxAnimationLooping()
                            && deathTail[0].getMdxLifespanTicks() == 28
                            && deathTail[0].m_20184_().m_82556_() < 1.0e-12,
                    "The replacement must be a stationary, nonlooping 1.4-second Death visual");
            List<AnimatedMdxProjectile> impacts = models(helper, caster, model("frostnovatarget"));
            helper.m_246336_(impacts.size() == 1,
                    "A consumed water orb must leave one frost impact");
            // Squared distances avoid a square root: the impact must be more than 1.25 blocks from
            // the victim's feet, which is 1.5625 when squared.
            helper.m_246336_(impacts.get(0).m_20182_().m_82557_(victim.m_20182_()) > 1.25 * 1.25,
                    "This fixture must hit the body outside the old projectile-centered feet query; impact="
                            + impacts.get(0).m_20182_() + ", feet=" + victim.m_20182_());
        });

        // Tick 27 comes after a later scheduled bounce. Health must stay 95, and the Death clone
        // must be the same instance at the same position.
        after(helper, caster, 27, false, () -> {
            health(helper, victim, 95.0F,
                    "The consumed water orb must not hit again on a later bounce");
            helper.m_246336_(original[0].m_213877_(),
                    "The next scheduled bounce must not resurrect the original projectile");
            List<AnimatedMdxProjectile> tails = models(helper, caster, selectedModel);
            helper.m_246336_(tails.size() == 1 && tails.get(0) == deathTail[0]
                            && deathTail[0].getMdxAnimationName().equals("Death")
                            && !deathTail[0].isMdxAnimationLooping()
                            && deathTail[0].m_20182_().m_82557_(deathPosition[0]) < 1.0e-12,
                    "A later bounce must neither move the Death clone nor create a new gameplay carrier");
        });

        // Finishing step at tick 42: the Death clone's lifespan has run out, so no entity with the
        // selected model remains. Cancelling then must leave no active task for this cast.
        after(helper, caster, 42, true, () -> {
            health(helper, victim, 95.0F,
                    "Natural Death cleanup must not cause another hit");
            helper.m_246336_(original[0].m_213877_() && deathTail[0].m_213877_(),
                    "The consumed carrier and its bounded Death clone must both be removed");
            helper.m_246336_(models(helper, caster, selectedModel).isEmpty(),
                    "No bouncing carrier or leaked Death clone may remain after the visual lifetime");
            SpellRuntime.cancelAll(caster);
            noTask(helper, context);
        });
    }

    /**
     * Meteor with damage 7: at tick 13 the falling visual exists but the 0.8-second (16-tick)
     * delay has not passed. At tick 19 health is 93 and the explosion model has appeared.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 190)
    public static void meteorTemplateSeparatesFallingVisualFromDelayedDamage(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "SourceMeteor");
        Cow victim = target(helper, new Vec3(17.5, 2.0, 16.5));
        SpellContext context = context(helper, caster);

        execute(caster, context, configured("MeteorStrikeAction", Map.of("damage", 7)));
        after(helper, caster, 13, false, () -> {
            health(helper, victim, 100.0F,
                    "Meteor must not hit before its 0.8-second impact delay");
            helper.m_246336_(models(helper, caster, model("meteor")).size() == 1,
                    "The meteor visual must already be visible while damage is pending");
            helper.m_246336_(models(helper, caster, model("eskillse14")).isEmpty(),
                    "Impact effect must not appear during the falling phase");
        });

        after(helper, caster, 19, false, () -> {
            health(helper, victim, 93.0F, "Meteor impact must deal exactly one configured hit");
            helper.m_246336_(models(helper, caster, model("eskillse14")).size() == 1,
                    "The explosion must start with the delayed hit");
        });

        // By tick 174 every meteor and explosion visual owned by the caster must have expired
        // without further damage.
        after(helper, caster, 174, true, () -> {
            health(helper, victim, 93.0F,
                    "The remaining meteor and explosion animations cannot add damage");
            noTask(helper, context);
            helper.m_246336_(visuals(helper, caster).isEmpty(), "Meteor visual tails must expire");
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 25)
    public static void iceWallTemplateCapturesCasterOriginAndBuildsEightSeparatePieces(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "SourceIce");
        // The origin is read before the cast. The ring positions checked at tick 11 are measured
        // from this point, not from where the caster is moved at tick 2.
        Vec3 origin = caster.m_20182_();
        Cow originalVictim = target(helper, new Vec3(10.0, 2.0, 16.5));
        Cow movedVictim = target(helper, new Vec3(25.5, 2.0, 16.5));
        SpellContext context = context(helper, caster);

        execute(caster, context, configured("IceWallAction", Map.of("damage", 3, "pushSpeed", 0)));
        after(helper, caster, 2, false, () -> {
            // The caster is moved next to the second cow at local x 25.5. That cow staying at 100
            // health shows the delayed wall did not follow the caster.
            Vec3 moved = helper.m_177227_(new Vec3(24.5, 2.0, 16.5));
            caster.m_6034_(moved.f_82479_, moved.f_82480_, moved.f_82481_);
        });

        after(helper, caster, 6, false, () -> {
            health(helper, originalVictim, 100.0F,
                    "Ice Wall must wait for its 0.4-second rise");
            helper.m_246336_(models(helper, caster, model("ice")).isEmpty(),
                    "The eight wall pieces must not appear early");
        });

        after(helper, caster, 11, true, () -> {
            health(helper, originalVictim, 97.0F,
                    "Ice damage uses the cast origin captured before movement");
            health(helper, movedVictim, 100.0F,
                    "Moving the caster must not move the delayed wall");
            helper.m_246336_(originalVictim.m_21023_(MobEffects.f_19597_),
                    "Ice impact must apply its configured slow");
            List<AnimatedMdxProjectile> pieces = models(helper, caster, model("ice"));
            helper.m_246336_(pieces.size() == 8,
                    "Ice Wall needs eight independent MDX pieces; actual=" + pieces.size());
            // Pieces sit on a radius-2 ring every 45°, for index 1 through 8. For example, index 2
            // gives 90° and an offset of about (0, 0, 2). The 1e-8 tolerance on squared horizontal
            // distance absorbs floating-point error in cos and sin, and height is ignored.
            for (int index = 1; index <= 8; index++) {
                double angle = Math.toRadians(index * 45);
                Vec3 expected = origin.m_82520_(Math.cos(angle) * 2.0, 0.0, Math.sin(angle) * 2.0);
                helper.m_246336_(pieces.stream().anyMatch(piece ->
                                horizontalDistanceSquared(piece.m_20182_(), expected) < 1.0e-8),
                        "A wall piece must occupy ring angle " + index * 45 + " around the captured origin");
            }
            // `pieces` was collected before cancelling, so the following check tests those same
            // eight entities for removal.
            SpellRuntime.cancelAll(caster);
            helper.m_246336_(pieces.stream().allMatch(Entity::m_213877_),
                    "Cancellation removes every ring branch");
            noTask(helper, context);
        });
    }

    /**
     * Damage 2 per pulse. Ticks 2, 6, 18 and 25 expect 100, 98, 92 and 90, which is zero, one,
     * four and five pulses. At tick 88 health is still 90, showing no sixth pulse.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void earthquakeTemplateHitsFiveTimesIncludingItsEndingPulse(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "SourceQuake");
        Cow victim = target(helper, new Vec3(17.5, 2.0, 16.5));
        SpellContext context = context(helper, caster);

        execute(caster, context, configured("ElementalEarthquakeAction", Map.of("damage", 2)));
        after(helper, caster, 2, false, () -> health(helper, victim, 100.0F,
                "Earthquake must wait one 0.2-second interval before its first pulse"));
        after(helper, caster, 6, false, () -> health(helper, victim, 98.0F,
                "The first Earthquake pulse deals one hit"));
        after(helper, caster, 18, false, () -> health(helper, victim, 92.0F,
                "Exactly four pulses must run before the one-second endpoint"));
        after(helper, caster, 25, false, () -> health(helper, victim, 90.0F,
                "The endpoint includes pulse five"));
        after(helper, caster, 88, true, () -> {
            health(helper, victim, 90.0F,
                    "Earthquake cannot pulse after its one-second duration");
            helper.m_246336_(visuals(helper, caster).isEmpty(),
                    "All five shockwave effects must expire");
            noTask(helper, context);
        });
    }

    /**
     * `scatterRadius` 0 drops every shower stone on the same spot, near the victim at x 9.0. Each
     * of 46 stones deals 1 on impact (100 → 54), and the shared finish deals 7 once (54 → 47),
     * even though 46 explosions overlap.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 380)
    public static void astralTemplateImpactsAndDetonatesAllStonesOnOneCastClock(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "SourceAstral");
        Cow victim = target(helper, new Vec3(9.0, 2.0, 16.5));
        SpellContext context = context(helper, caster);

        execute(caster, context, configured("AstralStormAction", Map.of(
                "scatterRadius", 0, "ringRadius", 1, "impactRadius", 2, "finalRadius", 3,
                "impactDamage", 1, "finalDamage", 7)));
        after(helper, caster, 3, false, () -> {
            helper.m_246336_(stones(helper, caster).size() == 1,
                    "The first Astral stone starts at 0.1 seconds");
            health(helper, victim, 100.0F,
                    "A falling stone must not deal its impact damage immediately");
        });

        after(helper, caster, 7, false, () -> health(helper, victim, 100.0F,
                "The first stone waits a further 0.3 seconds for impact"));
        after(helper, caster, 10, false, () -> health(helper, victim, 99.0F,
                "The first stone's delayed point branch deals its own hit"));

        // At tick 162 forty shower stones plus six ring stones must exist together, and the count
        // is repeated in the failure message.
        after(helper, caster, 162, false, () -> helper.m_246336_(stones(helper, caster).size() == 46,
                "The shower's forty stones and six finishing ring pieces must coexist; actual="
                        + stones(helper, caster).size()));
        after(helper, caster, 169, false, () -> health(helper, victim, 54.0F,
                "Each of forty shower stones and six ring stones must complete its delayed impact"));

        // Tick 197 is just before the ten-second (200-tick) deadline, so no explosion model may
        // exist yet.
        after(helper, caster, 197, false, () -> {
            health(helper, victim, 54.0F,
                    "No stone may detonate before cast age ten seconds");
            helper.m_246336_(models(helper, caster, model("neutralbuildingexplosion")).isEmpty(),
                    "Final explosion visuals must wait for the common cast deadline");
        });

        after(helper, caster, 203, false, () -> {
            health(helper, victim, 47.0F,
                    "Overlapping stone detonations must share one final hit per victim");
            List<AnimatedMdxProjectile> blasts = models(helper, caster, model("neutralbuildingexplosion"));
            helper.m_246336_(blasts.size() == 46,
                    "All stones, including late ring pieces, must detonate together at ten seconds; actual=" + blasts.size());
            // `f_19797_` of the first blast is the reference value every other blast must match.
            // Equal values show that all 46 explosions started on the same tick, whatever time
            // their stone was created.
            int age = blasts.get(0).f_19797_;
            helper.m_246336_(blasts.stream().allMatch(blast -> blast.f_19797_ == age),
                    "Every stone's explosion must have the same age, regardless of its creation time");
        });

        // At tick 360 every stone and explosion owned by the caster must be gone, and health is
        // still 47.
        after(helper, caster, 360, true, () -> {
            health(helper, victim, 47.0F,
                    "Astral fade and cleanup cannot repeat the finishing hit");
            helper.m_246336_(visuals(helper, caster).isEmpty(),
                    "Astral must clean every point-scoped stone and explosion");
            noTask(helper, context);
        });
    }

    /**
     * Each lifecycle test uses the template defaults. `lifecycle` schedules its last check at 280
     * + 38 = 318 ticks here, and at 360 + 38 = 398 for `AstralStormAction`, which uses the larger
     * annotation value.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void waterBallTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "WaterBallAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void lightOrbsTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "LightOrbsAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void darkBoomerangTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "DarkBoomerangAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void flameStrikeTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "FlameStrikeAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void meteorStrikeTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "MeteorStrikeAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void iceWallTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "IceWallAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void arcticBurstTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "ArcticBurstAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void sunBurstTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "SunBurstAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void lightningChargeTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "LightningChargeAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void lightningStrikeTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "LightningStrikeAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void voidBallTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "VoidBallAction");
    }

    /**
     * Void Ball with its own context: target height 2.625 and a fixed +x direction. The victim at
     * x 9.0 is only half a block ahead of the caster, so the ball's contacts reach it during
     * travel.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 90)
    public static void voidBallUsesNativeSatelliteModelsAndStopsDamageDuringNonloopingDeathTails(
            GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "VoidNativeTail");
        Cow victim = target(helper, new Vec3(9.0, 2.0, 16.5));
        SpellContext context = new SpellContext(caster, helper.m_177100_(),
                helper.m_177227_(new Vec3(16.5, 2.625, 16.5)),
                new Vec3(1.0, 0.0, 0.0), UUID.randomUUID());

        // A travel of 0.3 seconds with a 0.1-second contact interval gives three contacts of 2
        // damage each, plus a burst of 7. That is 13 damage in total, so health reaches 87 at tick
        // 10.
        execute(caster, context, configured("VoidBallAction", Map.of(
                "speed", 1, "travelDuration", 0.3D, "contactInterval", 0.1D,
                "contactDamage", 2, "burstDamage", 7)));

        AnimatedMdxProjectile[] core = new AnimatedMdxProjectile[1];
        List<AnimatedMdxProjectile> satellites = new ArrayList<>();
        Map<UUID, Vec3> tailPositions = new HashMap<>();
        Set<UUID> contactFlashes = new HashSet<>();

        after(helper, caster, 2, false, () -> {
            List<AnimatedMdxProjectile> cores = models(helper, caster, model("void"));
            helper.m_246336_(cores.size() == 1,
                    "Void Ball must create one separate void core");
            core[0] = cores.get(0);
            // Entity scale is the source scale divided by 128, so 0.6 becomes 0.0046875.
            helper.m_246336_(Math.abs(core[0].getMdxModelScale() - 0.6D / 128.0D) < 1.0e-7,
                    "The core must retain source scale 0.6");
            // The core sits 0.625 blocks, which is 80/128, above the caster's y.
            helper.m_246336_(Math.abs(core[0].m_20186_() - caster.m_20186_() - 0.625D) < 1.0e-7,
                    "The core must retain source height 80/128 blocks");
            // Satellites are the caster's visuals using either of the two missile models. Exactly
            // ten are expected.
            satellites.addAll(visuals(helper, caster).stream()
                    .filter(effect -> List.of(model("avengermissile"), model("zigguratmissile"))
                            .contains(effect.getMdxModelId().toString()))
                    .toList());
            helper.m_246336_(satellites.size() == 10,
                    "Void Ball must create exactly ten native missile satellites");
            for (AnimatedMdxProjectile satellite : satellites) {
                // Each satellite's expected scale depends on the model it randomly received: 0.7
                // for avengermissile and 0.6 otherwise, each divided by 128.
                double scale = satellite.getMdxModelId().toString().equals(model("avengermissile"))
                        ? 0.7D : 0.6D;
                helper.m_246336_(Math.abs(satellite.getMdxModelScale() - scale / 128.0D) < 1.0e-7,
                        "Each random satellite must retain the source scale for its chosen model");
                // 0.234375 is 30/128. Satellite y plus that amount must equal core y.
                helper.m_246336_(Math.abs(satellite.m_20186_() - core[0].m_20186_() + 0.234375D) < 1.0e-7,
                        "Satellite height must remain 30/128 below the core");
                helper.m_246336_(satellite.getMdxAnimationName().equals("Stand")
                                && satellite.isMdxAnimationLooping(),
                        "Native satellites must loop Stand while travelling");
            }
        });

        after(helper, caster, 10, false, () -> {
            health(helper, victim, 87.0F,
                    "Six travel ticks must produce three contact hits and one seven-damage burst");
            helper.m_246336_(!core[0].m_213877_()
                            && core[0].getMdxAnimationName().equals("Death")
                            && !core[0].isMdxAnimationLooping(),
                    "The core must switch to a nonlooping Death tail when travel ends");
            for (AnimatedMdxProjectile satellite : satellites) {
                helper.m_246336_(!satellite.m_213877_()
                                && satellite.getMdxAnimationName().equals("Death")
                                && !satellite.isMdxAnimationLooping(),
                        "Each native satellite must switch to a nonlooping Death tail after travel");
                // Positions are recorded at the moment the Death tails start, so that tick 24 can
                // check the satellites have not moved.
                tailPositions.put(satellite.m_20148_(), satellite.m_20182_());
            }
            List<AnimatedMdxProjectile> contacts = models(helper, caster, model("arcanetowerattack"));
            helper.m_246336_(contacts.size() == 3,
                    "Each of the three contacts must create its native feedback flash");
            // Ids of the three contact flashes are kept. At tick 24 the live flash set must equal
            // this set exactly, so no new flash was added during the Death tails.
            contacts.forEach(effect -> contactFlashes.add(effect.m_20148_()));
            helper.m_246336_(models(helper, caster, model("wispexplode")).size() == 1
                            && models(helper, caster, model("necroskillsqb")).size() == 1
                            && models(helper, caster, model("spellbreakerattack")).size() == 1,
                    "Final detonation must create the source wisp, void blast, and victim feedback effects");
        });

        after(helper, caster, 24, false, () -> {
            health(helper, victim, 87.0F,
                    "The visual death phase must not continue contact or burst damage");
            helper.m_246336_(models(helper, caster, model("arcanetowerattack")).stream()
                            .map(Entity::m_20148_)
                            .collect(Collectors.toSet())
                            .equals(contactFlashes),
                    "Death tails must not emit new contact flashes");
            helper.m_246336_(!core[0].m_213877_(),
                    "The core must remain for its full 1.4-second Death tail");
            for (AnimatedMdxProjectile satellite : satellites) {
                helper.m_246336_(!satellite.m_213877_()
                                && satellite.m_20182_().m_82557_(tailPositions.get(satellite.m_20148_())) < 1.0e-12,
                        "Satellites must stop orbiting and remain for their Death playback");
            }
        });

        // At tick 44 the core's shorter Death tail has ended. Every satellite must still exist,
        // since the satellites play a 2.35-second sequence.
        after(helper, caster, 44, false, () -> {
            health(helper, victim, 87.0F,
                    "The remaining satellite tails must not damage targets");
            helper.m_246336_(core[0].m_213877_(),
                    "The core must clean up after its shorter Death tail");
            helper.m_246336_(satellites.stream().noneMatch(Entity::m_213877_),
                    "Satellites must retain the complete 2.35-second native Death sequence");
        });

        // By tick 58 every satellite must be removed, and health is still 87.
        after(helper, caster, 58, false, () -> {
            health(helper, victim, 87.0F,
                    "Satellite cleanup cannot cause another hit");
            helper.m_246336_(satellites.stream().allMatch(Entity::m_213877_),
                    "Every satellite must be removed after its 2.35-second Death tail");
        });

        after(helper, caster, 74, true, () -> {
            health(helper, victim, 87.0F,
                    "Lingering impact visuals must remain cosmetic");
            helper.m_246336_(visuals(helper, caster).isEmpty(),
                    "All Void Ball and source impact effects must expire");
            noTask(helper, context);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void elementalCurtainTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "ElementalCurtainAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 340)
    public static void elementalEarthquakeTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "ElementalEarthquakeAction");
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 420)
    public static void astralStormTemplateCompletesAndCancels(GameTestHelper helper) {
        lifecycle(helper, "AstralStormAction");
    }

    /**
     * Shared scenario: cast once, see visuals at tick 10, and at `completed` expect no task and no
     * visuals. Then recast at `completed` + 2, cancel at `completed` + 14, and at `completed` + 38
     * confirm that cancelled timers produced nothing more.
     */
    private static void lifecycle(GameTestHelper helper, String name) {
        ServerPlayer caster = caster(helper, "SourceLifecycle");
        SpellContext first = context(helper, caster);
        SpellDefinition template = configured(name, Map.of());
        // Astral Storm runs longer than the other templates, so its completion check waits 360
        // ticks instead of 280.
        int completed = name.equals("AstralStormAction") ? 360 : 280;
        execute(caster, first, template);
        after(helper, caster, 10, false, () -> helper.m_246336_(!visuals(helper, caster).isEmpty(),
                name + " must begin with a real AnimatedMdxProjectile visual"));
        after(helper, caster, completed, false, () -> {
            noTask(helper, first);
            helper.m_246336_(visuals(helper, caster).isEmpty(),
                    name + " must finish its complete visual lifecycle");
        });
        // The second context is built now, when the checks are scheduled, with a fresh cast id, so
        // its task key differs from the first cast's key.
        SpellContext second = context(helper, caster);
        after(helper, caster, completed + 2, false, () ->
                execute(caster, second, template));
        after(helper, caster, completed + 14, false, () -> {
            List<AnimatedMdxProjectile> remaining = visuals(helper, caster);
            helper.m_246336_(!remaining.isEmpty(),
                    name + " must be castable again after natural completion");
            SpellRuntime.cancelAll(caster);
            // `remaining` was gathered before `cancelAll`. This check therefore covers every
            // visual that was live when the spell was cancelled.
            helper.m_246336_(remaining.stream().allMatch(Entity::m_213877_),
                    name + " cancellation must remove visuals from every nested branch");
            noTask(helper, second);
        });
        after(helper, caster, completed + 38, true, () -> {
            helper.m_246336_(visuals(helper, caster).isEmpty(),
                    name + " cancelled timers must not create more visuals");
            noTask(helper, second);
        });
    }

    /**
     * Finds the catalog template by exact name, and `orElseThrow` fails the test if none matches.
     * The variables are deep-copied before `addProperty` overwrites or adds each override, so the
     * catalog template itself is left unchanged. For example, `Map.of("damage", 7)` yields a copy
     * whose "damage" is 7.
     */
    private static SpellDefinition configured(String name, Map<String, Number> overrides) {
        SpellDefinition original = CustomSpellTemplates.all().stream()
                .filter(template -> template.name().equals(name)).findFirst().orElseThrow();
        JsonObject variables = original.variables().deepCopy();
        overrides.forEach(variables::addProperty);
        return new SpellDefinition(original.id(), original.name(), original.cooldownSeconds(),
                original.rangeBlocks(), variables, original.actions(), original.icon(),
                original.school());
    }

    /**
     * Each caster gets a random UUID, so `visuals` can tell apart the visuals of casters with the
     * same profile name. The caster starts at local (8.5, 2.0, 16.5).
     */
    private static ServerPlayer caster(GameTestHelper helper, String name) {
        ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        Vec3 position = helper.m_177227_(new Vec3(8.5, 2.0, 16.5));
        caster.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        caster.m_20242_(true);
        return caster;
    }

    /**
     * Floating cow at the given local position. The two attributes are set to 100 and 1, and
     * health to 100, which is the value `health` measures damage against.
     */
    private static Cow target(GameTestHelper helper, Vec3 localPosition) {
        Cow target = helper.m_177326_(EntityType.f_20557_, localPosition);
        target.m_20242_(true);
        target.m_21530_();
        Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100.0D);
        Objects.requireNonNull(target.m_21051_(Attributes.f_22278_)).m_22100_(1.0D);
        target.m_21153_(100.0F);
        return target;
    }

    /**
     * Aims at local (16.5, 2.0, 16.5) using the normalised vector from caster to target. With the
     * caster at x 8.5 that vector is (8, 0, 0), giving the direction (1, 0, 0).
     */
    private static SpellContext context(GameTestHelper helper, ServerPlayer caster) {
        Vec3 target = helper.m_177227_(new Vec3(16.5, 2.0, 16.5));
        return new SpellContext(caster, helper.m_177100_(), target,
                target.m_82546_(caster.m_20182_()).m_82541_(), UUID.randomUUID());
    }

    /**
     * If the cast itself throws, spells are cancelled and the caster cleanup runs before the
     * exception is rethrown, so a failed cast leaves no timers behind for later tests.
     */
    private static void execute(ServerPlayer caster, SpellContext context, SpellDefinition definition) {
        try {
            ActionCoreTickEventMethods.execute(caster, new CustomSpellAction(context, definition));
        } catch (RuntimeException | Error exception) {
            SpellRuntime.cancelAll(caster);
            caster.m_146870_();
            throw exception;
        }
    }

    /**
     * Scans a box from local (0, 0, 0) to (32, 24, 32), widened by 2.0. It keeps entities where
     * `m_213877_()` is false and `m_19749_()` is this exact caster instance, compared by
     * reference.
     */
    private static List<AnimatedMdxProjectile> visuals(GameTestHelper helper, ServerPlayer caster) {
        return helper.m_177100_().m_6443_(AnimatedMdxProjectile.class,
                new AABB(helper.m_177227_(Vec3.f_82478_), helper.m_177227_(new Vec3(32.0, 24.0, 32.0))).m_82400_(2.0),
                entity -> !entity.m_213877_() && entity.m_19749_() == caster);
    }

    /**
     * Narrows `visuals` to a single full model id, usually built by `model`.
     */
    private static List<AnimatedMdxProjectile> models(GameTestHelper helper, ServerPlayer caster, String model) {
        return visuals(helper, caster).stream()
                .filter(entity -> entity.getMdxModelId().toString().equals(model)).toList();
    }

    /**
     * Like `models`, but it accepts any of the four stone variants.
     */
    private static List<AnimatedMdxProjectile> stones(GameTestHelper helper, ServerPlayer caster) {
        return visuals(helper, caster).stream()
                .filter(entity -> STONE_MODELS.contains(entity.getMdxModelId().toString())).toList();
    }

    /**
     * For example, "meteor" becomes "jalletix:wc3model/meteor/meteor.mdx".
     */
    private static String model(String stem) {
        return MODEL_ROOT + stem + "/" + stem + ".mdx";
    }

    /**
     * Ignores y, so ring pieces are matched by their horizontal placement only.
     */
    private static double horizontalDistanceSquared(Vec3 actual, Vec3 expected) {
        double dx = actual.f_82479_ - expected.f_82479_;
        double dz = actual.f_82481_ - expected.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * A tolerance of 0.01 allows for float rounding in damage. The failure message includes the
     * actual health value.
     */
    private static void health(GameTestHelper helper, Cow target, float expected, String message) {
        helper.m_246336_(Math.abs(target.m_21223_() - expected) < 0.01,
                message + "; expected health " + expected + ", actual " + target.m_21223_());
    }

    /**
     * `lifecycle` calls this for the first and second casts, and each call checks its own cast-id
     * key.
     */
    private static void noTask(GameTestHelper helper, SpellContext context) {
        // The task key is "jalletix:" plus the cast id, and it must be inactive.
        helper.m_277053_(ActionCoreTickEventMethods.isTaskActive(
                        context.caster(), "jalletix:" + context.castId()),
                "The template must release its ActionCore timer after completion or cancellation");
    }

    /**
     * Runs `checks` at the given tick offset. On the finishing step the test ends only after every
     * check passes. Cleanup runs when `finish` is true or a check throws, so a failure never
     * leaves spells running. A passing step that is not final leaves the spell active for later
     * steps.
     */
    private static void after(GameTestHelper helper, ServerPlayer caster, long ticks, boolean finish,
                              Runnable checks) {
        helper.m_177306_(ticks, () -> {
            boolean passed = false;
            try {
                checks.run();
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
