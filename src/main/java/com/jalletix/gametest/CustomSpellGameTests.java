/*
 * Runs server-side game tests that cast custom spells, built from inline JSON action lists or
 * bundled templates, with a fake-player caster and cow targets, then check damage, stun, timers
 * and spawned model effects at fixed tick offsets. Each test builds a caster, targets and a
 * SpellContext, starts one or more CustomSpellAction instances through execute, and registers
 * checkpoints with after. All checkpoints of a test share the live caster and spell state, so
 * earlier ones leave everything running. Only the checkpoint marked finish, or one whose checks
 * throw, cancels the caster's spells and tears the caster down. Timer state is observed through
 * the "jalletix:" plus cast id key that noTask and visualDiagnostic both query.
 */
package com.jalletix.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.jalletix.spell.StunEvents;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;
import com.whatever.actioncore.util.MethodAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Exercises real custom spell actions inside Minecraft's server runner. They use fake players and
 * local coordinates, so no human client moves during the tests.
 */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class CustomSpellGameTests {
    /**
     * No instances are needed; every test and helper is static.
     */
    private CustomSpellGameTests() {
    }


    @GameTest(m_177046_ = "empty", m_177042_ = 60)
    public static void cosmicTemplateStartsItsChargeAndBlastPhasesAtTheAuthoredTimes(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "CosmicPhases");

        SpellContext cast = context(helper, caster, new Vec3(16.5, 2, 16.5));

        // The test fails at once with orElseThrow if no bundled template carries this exact name.
        SpellDefinition template = CustomSpellTemplates.all().stream()
                .filter(spell -> spell.name().equals("CosmicCalamityAction"))
                .findFirst().orElseThrow();

        // All later tick counts are measured from this start; at 20 ticks per second, tick 20 is
        // one second and tick 42 is 2.1 seconds.
        execute(caster, new CustomSpellAction(cast, template));

        // At tick 2 the charge phase, due after one second, has not started, so the summon model
        // must be the only effect near the target.
        after(helper, caster, 2, false, () -> expectedModels(helper, cast, List.of("sker_skill06"),
                "Before one second, the template must show only its summon"));
        after(helper, caster, 22, false, () -> {
            expectedModels(helper, cast, List.of("sker_skill06", "eskillse8", "eskillse9"),
                    "Both charging effects must begin together after one second");
            // expectedModels above has just required exactly one of each charge model, so get(0)
            // and get(1) are the two charges in some order; an equal age shows they spawned in the
            // same tick.
            List<AnimatedMdxProjectile> charging = visuals(helper, cast.target()).stream()
                    .filter(entity -> List.of(model("eskillse8"), model("eskillse9"))
                            .contains(entity.getMdxModelId().toString()))
                    .toList();
            helper.m_246336_(charging.get(0).f_19797_ == charging.get(1).f_19797_,
                    "Red and blue charge must have the same age");
            for (AnimatedMdxProjectile effect : charging) {
                // 54 ticks is 2.7 seconds at 20 ticks per second.
                helper.m_246336_(effect.getMdxLifespanTicks() == 54 && !effect.isMdxAnimationLooping(),
                        "The JSON charge must retain its 2.7-second one-shot lifespan");
                helper.m_246336_(effect.getMdxAnimationName().equalsIgnoreCase("Death"),
                        "The authored charging animation must reach the reader");
                // 4 ticks is the 0.2-second fade.
                helper.m_246336_(effect.isMdxFadeEnabled() && effect.getMdxFadeDurationTicks() == 4,
                        "The template's 0.2-second visual fade must be configured");
            }
        });
        // The blast is due at 2.1 seconds, which is tick 42, so tick 40 still shows only the
        // summon and both charges, and tick 44 must add both blast models.
        after(helper, caster, 40, false, () -> expectedModels(helper, cast, List.of("sker_skill06",
                        "eskillse8", "eskillse9"),
                "The blast must not appear before 2.1 seconds"));
        after(helper, caster, 44, true, () -> expectedModels(helper, cast, List.of("sker_skill06",
                        "eskillse8", "eskillse9", "eskillse14", "gskillse2"),
                "Both blast effects must appear after 2.1 seconds"));
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void blackHoleTemplateTimerWaitsForFirstPulseAndIncludesFinalPulse(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "BlackHoleTimer");
        Cow target = target(helper, new Vec3(17.5, 2, 16.5));
        SpellContext context = context(helper, caster, new Vec3(16.5, 2, 16.5));
        SpellDefinition template = CustomSpellTemplates.all().stream()
                .filter(spell -> spell.name().equals("BlackHoleAction"))
                .findFirst().orElseThrow();
        // deepCopy keeps these overrides off the template's own variables object, so other tests
        // that read the template see its authored values.
        JsonObject variables = template.variables().deepCopy();
        // The overrides give a 1-second (20-tick) loop with 0.2-second (4-tick) pulses, no pull, 2
        // damage per pulse and a 7-damage final burst; the cow one block from the target is inside
        // the radius of 3.
        variables.addProperty("duration", 1);
        variables.addProperty("pulse", 0.2D);
        variables.addProperty("pullSpeed", 0);
        variables.addProperty("radius", 3);
        variables.addProperty("pulseDamage", 2);
        variables.addProperty("burstDamage", 7);
        // Every field except the variables is copied from the template, so only the shortened
        // timing and damage differ from the authored spell.
        SpellDefinition shortened = new SpellDefinition(template.id(), template.name(),
                template.cooldownSeconds(), template.rangeBlocks(), variables, template.actions(),
                template.icon(), template.school());
        execute(caster, new CustomSpellAction(context, shortened));

        // At tick 2 no pulse has fired yet, since the first one waits a full 4-tick interval.
        after(helper, caster, 2, false, () -> {
            health(helper, target, 100, "A loop timer must wait for its interval before the first pulse");
            helper.m_246336_(visuals(helper, context.target()).size() == 2,
                    "Black Hole must show its core and aura while waiting for its first pulse");
        });
        // One pulse at tick 4 leaves 100 - 2 = 98.
        after(helper, caster, 6, false, () -> health(helper, target, 98,
                "The first timer pulse must run after 0.2 seconds"));
        // Pulses at ticks 4, 8, 12 and 16 leave 100 - 4 * 2 = 92.
        after(helper, caster, 18, false, () -> health(helper, target, 92,
                "The timer must pulse at ticks 4, 8, 12, and 16 before completion"));
        // The tick-20 pulse and the burst give 92 - 2 - 7 = 83; any extra or missing pulse or
        // burst shifts this by 2 or 7.
        after(helper, caster, 23, true, () -> {
            health(helper, target, 83,
                    "The tick-20 pulse and final burst must both run exactly once");
            // The list is captured before cancelAll, so the check after cancellation inspects
            // these same entity objects, which a fresh visuals call would no longer return.
            List<AnimatedMdxProjectile> remaining = visuals(helper, context.target());
            helper.m_246336_(remaining.stream().filter(entity -> entity.getMdxModelId().toString()
                                    .equals("jalletix:wc3model/necroskillsqb/necroskillsqb.mdx"))
                            .count() == 1
                            && remaining.stream().allMatch(entity -> List.of(
                                    "jalletix:wc3model/necroskillsqb/necroskillsqb.mdx",
                                    "jalletix:wc3model/arcanetowerattack/arcanetowerattack.mdx")
                            .contains(entity.getMdxModelId().toString())),
                    "Timer completion must remove the core and aura while retaining only the burst and source hit tails; actual="
                            + remaining.stream().map(entity -> entity.getMdxModelId().toString()).toList());
            for (AnimatedMdxProjectile effect : remaining) {
                // The two tail models are expected to keep different bounded lifespans: 42 ticks
                // for the source hit and 30 for the burst.
                int expectedLifetime = effect.getMdxModelId().path().contains("arcanetowerattack") ? 42 : 30;
                helper.m_246336_(effect.getMdxLifespanTicks() == expectedLifetime
                        && !effect.isMdxAnimationLooping(),
                        "The completed Black Hole may retain only bounded nonlooping source effect tails");
            }
            SpellRuntime.cancelAll(caster);
            helper.m_246336_(remaining.stream().allMatch(Entity::m_213877_),
                    "Cancelling the completed fixture must remove its remaining burst tail");
            noTask(helper, context);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void soundsUseOneRegistrationAndRunWithoutServerResourcePacks(GameTestHelper helper) {
        // Counts every registered sound event in the "jalletix" namespace, so any second
        // registration makes the count differ from 1.
        long registered = ForgeRegistries.SOUND_EVENTS.getKeys().stream()
                .filter(id -> id.m_135827_().equals("jalletix"))
                .count();
        helper.m_246336_(registered == 1, "Exactly one custom spell sound event must be registered");
        ServerPlayer caster = caster(helper, "CustomSound");
        Cow target = target(helper, new Vec3(17.5, 2, 16.5));
        SpellContext context = context(helper, caster, new Vec3(16.5, 2, 16.5));
        JsonObject variables = new JsonObject();
        // This clip is passed by path through the "ogg" source rather than as a registered sound
        // event; the test requires only that the later actions still run after it.
        variables.addProperty("clip", "jalletix:sounds/wc3sounds/client_pack_only.ogg");
        variables.addProperty("volume", 0.7D);
        execute(caster, new CustomSpellAction(context, new SpellDefinition(UUID.randomUUID(),
                "Sound Test", 1, 16, variables, actions("""
                [{"type":"playSound","source":"ogg","sound":{"var":"clip"},
                  "volume":{"var":"volume"},"position":"target"},
                 {"type":"wait","seconds":0.2},
                 {"type":"playSound","sound":"minecraft:entity.blaze.shoot","position":"target"},
                 {"type":"forEachNearby","position":"target","radius":3,"actions":[
                   {"type":"damage","amount":3}]}]
                """))));
        // The 0.2-second wait is 4 ticks, so at tick 2 the 3 damage has not landed; if a sound
        // action skipped the wait, the cow would already be at 97.
        after(helper, caster, 2, false, () -> health(helper, target, 100,
                "Sound must not skip the following wait"));
        after(helper, caster, 10, true, () -> {
            // 100 - 3 = 97 by tick 10 shows both sound actions returned control to the sequence.
            health(helper, target, 97,
                    "Both sound sources must allow the remaining actions to run");
            noTask(helper, context);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 45)
    public static void customVariablesWaitAndStunKeepTheirCastSnapshot(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "CustomWait");
        Cow target = target(helper, new Vec3(17.5, 2, 16.5));
        SpellContext context = context(helper, caster, new Vec3(16.5, 2, 16.5));
        JsonObject variables = new JsonObject();
        variables.addProperty("damage", 7);
        List<JsonObject> nodes = actions("""
                [{"type":"wait","seconds":0.3},
                 {"type":"forEachNearby","position":"target","radius":3,"actions":[
                   {"type":"damage","amount":{"var":"damage"}},
                   {"type":"stun","seconds":0.3}]}]
                """);
        SpellDefinition definition = new SpellDefinition(UUID.randomUUID(),
                "Wait Test", 0, 32, variables, nodes);
        // The action is built before the variables, the first node and the definition's variables
        // are changed to 99 damage and a zero wait.
        CustomSpellAction action = new CustomSpellAction(context, definition);
        // If the action read these live objects, the cow would take 99 damage with no wait; the
        // tick-9 value of 93 holds only if the action captured 7 and the 0.3-second wait when it
        // was built.
        variables.addProperty("damage", 99);
        nodes.get(0).addProperty("seconds", 0);
        definition.variables().addProperty("damage", 99);
        execute(caster, action);

        // The wait is 0.3 seconds, which is 6 ticks, so at tick 3 neither the damage nor the stun
        // has run.
        after(helper, caster, 3, false, () -> {
            health(helper, target, 100, "Wait must suspend the action sequence");
            helper.m_277053_(StunEvents.isStunned(target), "Waiting must not apply a stun early");
        });
        // 100 - 7 = 93 after the wait ends at tick 6, with the stun applied in the same nested
        // body.
        after(helper, caster, 9, false, () -> {
            health(helper, target, 93, "Cast must use its own captured variable value");
            helper.m_246336_(StunEvents.isStunned(target), "Nested stun must run after the wait");
        });
        // The 0.3-second stun applied at tick 6 runs 6 ticks and ends by tick 12, so it has
        // expired well before tick 20.
        after(helper, caster, 20, true, () -> {
            helper.m_277053_(StunEvents.isStunned(target),
                    "A completed sequence must retain the stun until expiry");
            noTask(helper, context);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 45)
    public static void customRepeatStopsAfterFivePulses(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "CustomRepeat");
        Cow target = target(helper, new Vec3(17.5, 2, 16.5));
        SpellContext context = context(helper, caster, new Vec3(16.5, 2, 16.5));
        // A 0.2-second interval is 4 ticks and a 1-second duration is 20 ticks, so bodies run at
        // ticks 0, 4, 8, 12 and 16, each dealing 3.
        execute(caster, new CustomSpellAction(context, definition("""
                [{"type":"repeat","interval":0.2,"duration":1,"actions":[
                  {"type":"forEachNearby","position":"target","radius":3,"actions":[
                    {"type":"damage","amount":3}]}]}]
                """)));

        // Only the tick-0 body has run: 100 - 3 = 97.
        after(helper, caster, 2, false, () -> health(helper, target, 97,
                "Repeat performs its first body immediately"));
        // Bodies at ticks 0, 4 and 8: 100 - 9 = 91.
        after(helper, caster, 11, false, () -> health(helper, target, 91,
                "Repeat must execute independent bodies at ticks 0, 4, and 8"));
        // Five bodies give 100 - 15 = 85; a sixth at tick 20 would give 82.
        after(helper, caster, 28, true, () -> {
            health(helper, target, 85,
                    "Repeat must stop after five pulses and never execute at tick 20");
            noTask(helper, context);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 50)
    public static void customProjectileHitsEachUnitOnceAcrossWaits(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "CustomHit");
        // The cow stands between the caster and the cast target, so an orb sent from the caster
        // toward the target passes through it.
        Cow target = target(helper, new Vec3(10.5, 2, 16.5));
        SpellContext context = context(helper, caster, new Vec3(20.5, 2, 16.5));
        // Each onHit body waits 0.1 seconds (2 ticks) before damaging, so the struck unit must
        // survive across that wait as "hitUnit".
        execute(caster, new CustomSpellAction(context, definition("""
                [{"type":"spawnEffect","position":"caster","y":0,"lifetime":2,"saveAs":"orb"},
                 {"type":"moveProjectile","effect":"orb","speed":4,"duration":1,"radius":0.75,
                  "onHit":[
                    {"type":"wait","seconds":0.1},
                    {"type":"damage","target":"hitUnit","amount":7}]},
                 {"type":"removeEffect","effect":"orb"}]
                """)));

        // One 7-damage hit gives 93 by tick 11.
        after(helper, caster, 11, false, () -> health(helper, target, 93,
                "On-hit actions must retain the struck unit across a wait"));
        // Health still at 93 at tick 30 means the orb did not damage the cow a second time during
        // the rest of its flight.
        after(helper, caster, 30, true, () -> {
            health(helper, target, 93,
                    "The same projectile must damage each unit only once");
            helper.m_246336_(visuals(helper, context.target()).isEmpty(),
                    "Remove effect must discard its projectile");
            noTask(helper, context);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 50)
    public static void sameNamedEffectsStayIsolatedAndCancelWithTheirCast(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "CustomIsolate");
        Cow target = target(helper, new Vec3(16.5, 2, 16.5));
        // The two casts share one caster and reuse the effect name "orb" but have separate cast
        // ids and target points, one at the caster's own position and one on the cow.
        SpellContext first = context(helper, caster, new Vec3(7.5, 2, 16.5));
        SpellContext second = context(helper, caster, new Vec3(16.5, 2, 16.5));
        execute(caster, new CustomSpellAction(first, definition("""
                [{"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"orb"},
                 {"type":"wait","seconds":0.2},
                 {"type":"removeEffect","effect":"orb"}]
                """)));
        execute(caster, new CustomSpellAction(second, definition("""
                [{"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"orb"},
                 {"type":"wait","seconds":0.7},
                 {"type":"forEachNearby","position":"target","radius":3,"actions":[
                   {"type":"damage","amount":20}]}]
                """)));
        // Both orbs are spawned synchronously during execute, so they exist before any tick
        // passes; visualDiagnostic adds chunk, timer and nearby-entity details if this fails.
        helper.m_246336_(visuals(helper, first.target()).size() == 1,
                "First orb must spawn before either timer advances; "
                        + visualDiagnostic(helper, caster, first));
        helper.m_246336_(visuals(helper, second.target()).size() == 1,
                "Second orb must spawn before either timer advances; "
                        + visualDiagnostic(helper, caster, second));

        // By tick 6 the first cast's 4-tick wait has ended and removed its orb, while the second
        // cast is still inside its 14-tick wait.
        after(helper, caster, 6, false, () -> {
            helper.m_246336_(visuals(helper, first.target()).isEmpty(),
                    "First cast must remove only its own orb");
            List<AnimatedMdxProjectile> remaining = visuals(helper, second.target());
            helper.m_246336_(remaining.size() == 1,
                    "Second cast's same-named orb must still exist; "
                            + visualDiagnostic(helper, caster, second));
            // Cancelling at tick 6 comes before the second cast's 20-damage step at tick 14, which
            // is what the tick-25 health check relies on.
            SpellRuntime.cancelAll(caster);
            helper.m_246336_(remaining.stream().allMatch(Entity::m_213877_),
                    "Cancellation must immediately remove the orb");
            noTask(helper, first);
            noTask(helper, second);
        });
        after(helper, caster, 25, true, () -> {
            health(helper, target, 100,
                    "Cancellation must prevent the custom spell's delayed damage");
            noTask(helper, second);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void excessiveSameTickWorkCancelsAndCleansEffects(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "CustomBudget");
        SpellContext context = context(helper, caster, new Vec3(16.5, 2, 16.5));
        // Places 4 * 4 * 4 = 64 cows within 3 blocks of the target on each axis, all inside the
        // radius of 8.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    target(helper, new Vec3(15 + x, 2 + y, 15 + z));
                }
            }
        }
        List<JsonObject> nodes = actions("""
                [{"type":"spawnEffect","position":"target","y":0,"lifetime":5},
                 {"type":"wait","seconds":0.1},
                 {"type":"forEachNearby","position":"target","radius":8,"actions":[]}]
                """);
        JsonArray body = nodes.get(2).getAsJsonArray("actions");
        // 40 zero-second waits per cow make 64 * 40 = 2560 body steps in one tick once the 2-tick
        // wait ends.
        for (int index = 0; index < 40; index++) {
            body.add(JsonParser.parseString("{\"type\":\"wait\",\"seconds\":0}"));
        }
        execute(caster, new CustomSpellAction(context, new SpellDefinition(UUID.randomUUID(),
                "Budget Test", 0, 32, new JsonObject(), nodes)));
        // At tick 1 the 2-tick wait has not ended, so the spawned effect must still exist.
        after(helper, caster, 1, false, () -> helper.m_246336_(visuals(helper, context.target()).size() == 1,
                "The spell must begin normally before the excessive delayed work"));
        // After the oversized tick the cast must be gone, its timer released and its spawned
        // effect removed.
        after(helper, caster, 8, true, () -> {
            noTask(helper, context);
            helper.m_246336_(visuals(helper, context.target()).isEmpty(),
                    "Exceeding the instruction budget must discard every effect");
        });
    }

    /**
     * Fixed name, cooldown 0, range 32 and empty variables; a random id keeps definitions from
     * colliding between tests.
     */
    private static SpellDefinition definition(String json) {
        return new SpellDefinition(UUID.randomUUID(), "Custom Test", 0, 32,
                new JsonObject(), actions(json));
    }

    /**
     * For example, "eskillse8" becomes "jalletix:wc3model/eskillse8/eskillse8.mdx".
     */
    private static String model(String name) {
        return "jalletix:wc3model/" + name + "/" + name + ".mdx";
    }

    private static void expectedModels(GameTestHelper helper, SpellContext cast,
                                       List<String> expected, String message) {
        // Both sides are sorted so spawn order does not matter, but they stay lists, so a
        // duplicate copy of a model makes them unequal.
        List<String> wanted = expected.stream().map(CustomSpellGameTests::model).sorted().toList();
        List<String> actual = visuals(helper, cast.target()).stream()
                .map(effect -> effect.getMdxModelId().toString())
                .sorted()
                .toList();
        helper.m_246336_(actual.equals(wanted), message + "; expected=" + wanted
                + ", actual=" + actual);
    }

    private static List<JsonObject> actions(String json) {
        List<JsonObject> result = new ArrayList<>();
        // The input must be a JSON array of objects; any non-object element makes getAsJsonObject
        // throw.
        for (JsonElement action : JsonParser.parseString(json).getAsJsonArray()) {
            result.add(action.getAsJsonObject());
        }
        // The returned objects are the parsed ones, not copies, so callers that change an element,
        // as the wait test does, change the same node they passed in.
        return result;
    }

    private static ServerPlayer caster(GameTestHelper helper, String name) {
        // A fresh random profile id per call gives each test its own fake player.
        ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
        // The local position is converted through the helper, so the caster always sits at the
        // same spot relative to the test structure.
        Vec3 position = helper.m_177227_(new Vec3(8.5, 2, 16.5));
        caster.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        caster.m_20242_(true);
        return caster;
    }

    private static Cow target(GameTestHelper helper, Vec3 localPosition) {
        Cow target = helper.m_177326_(EntityType.f_20557_, localPosition);
        target.m_20242_(true);
        target.m_21530_();
        Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100);
        Objects.requireNonNull(target.m_21051_(Attributes.f_22278_)).m_22100_(1);
        // Every health check in these tests assumes the cow starts at exactly 100.
        target.m_21153_(100);
        return target;
    }

    private static SpellContext context(GameTestHelper helper, ServerPlayer caster,
                                        Vec3 localTarget) {
        // Each context gets a fresh cast id, so two casts by one caster use distinct "jalletix:"
        // + castId timer keys.
        Vec3 target = helper.m_177227_(localTarget);
        // The last argument is a new random cast id for every call.
        return new SpellContext(caster, helper.m_177100_(), target,
                target.m_82546_(caster.m_20182_()).m_82541_(), UUID.randomUUID());
    }

    private static List<AnimatedMdxProjectile> visuals(GameTestHelper helper, Vec3 point) {
        // Searches a box around the point and keeps only entities for which the predicate holds,
        // so any effect the predicate rejects is left out of every count.
        return helper.m_177100_().m_6443_(AnimatedMdxProjectile.class,
                new AABB(point, point).m_82400_(4), entity -> !entity.m_213877_());
    }

    private static String visualDiagnostic(GameTestHelper helper, ServerPlayer caster, SpellContext context) {
        // Used only to extend failure messages: it reports chunk state at the target, whether the
        // cast's timer key is active, and every projectile in a much wider box around caster and
        // target.
        return "target=" + context.target()
                + ", loaded=" + helper.m_177100_().m_46805_(BlockPos.m_274446_(context.target()))
                + ", entityTicking=" + helper.m_177100_().m_143340_(BlockPos.m_274446_(context.target()))
                + ", timer=" + ActionCoreTickEventMethods.isTaskActive(caster,
                        "jalletix:" + context.castId())
                + ", visuals=" + helper.m_177100_().m_45976_(AnimatedMdxProjectile.class,
                new AABB(caster.m_20182_(), context.target()).m_82400_(32)).stream()
                .map(entity -> entity.m_20148_() + "@" + entity.m_20182_() + "/removed="
                        + entity.m_213877_() + "/ticks=" + entity.f_19797_
                        + "/lifetime=" + entity.getMdxLifespanTicks())
                .toList();
    }

    private static void health(GameTestHelper helper, Cow target, float expected, String message) {
        // Health is a float, so it is compared within 0.01 rather than exactly.
        helper.m_246336_(Math.abs(target.m_21223_() - expected) < 0.01, message
                + "; expected health " + expected + ", actual " + target.m_21223_());
    }

    /**
     * The key must match the "jalletix:" + castId form that visualDiagnostic also reads.
     */
    private static void noTask(GameTestHelper helper, SpellContext context) {
        // A key still active after the cast completed or was cancelled means the timer task was
        // not released.
        helper.m_277053_(ActionCoreTickEventMethods.isTaskActive(context.caster(),
                "jalletix:" + context.castId()), "Custom cast must release its ActionCore timer");
    }

    private static void execute(ServerPlayer caster, MethodAction action) {
        // If starting the action throws, the same teardown that after uses is applied before
        // rethrowing, so the failure leaves no running spells for this caster.
        try {
            ActionCoreTickEventMethods.execute(caster, action);
        } catch (RuntimeException | Error exception) {
            SpellRuntime.cancelAll(caster);
            caster.m_146870_();
            throw exception;
        }
    }

    private static void after(GameTestHelper helper, ServerPlayer caster, long ticks,
                              boolean finish, Runnable checks) {
        // The checks run once, the given number of ticks after the test starts.
        helper.m_177306_(ticks, () -> {
            // passed stays false whenever checks or the finish step throw, which triggers cleanup
            // for a failing intermediate checkpoint too.
            boolean passed = false;
            try {
                checks.run();
                if (finish) {
                    helper.m_177412_();
                }
                passed = true;
            } finally {
                // A passing checkpoint that does not finish leaves the caster and its spells
                // running for later checkpoints; only the finishing checkpoint or a failure tears
                // them down.
                if (finish || !passed) {
                    SpellRuntime.cancelAll(caster);
                    caster.m_146870_();
                }
            }
        });
    }
}
