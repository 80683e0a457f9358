/*
 * Checks that spawning an effect turns a scale multiplier into a reader scale of multiplier
 * divided by 128. Effects are spawned either directly through Wc3Actions.spawnEffect or from
 * custom spell JSON run by cast. Each test builds a fake-player SpellContext, spawns effects near
 * its target and finds them by model path with effects and effect. It then compares exact float
 * scales in scale and calls cleanup on every exit path. The nested-timer test has to cast, confirm
 * that nothing exists yet, and inspect only after a scheduled delay.
 */
package com.jalletix.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.config.SpellSettings;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.jalletix.spell.Wc3Actions;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class ModelScaleGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private ModelScaleGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 15)
    public static void javaEffectsConvertOneHalfAndDoubleScaleExactlyOnce(final GameTestHelper helper) {
        final SpellContext context = context(helper);
        // Effects spawned directly are not removed by cleanup, which only cancels the caster's
        // spells and discards the caster, so they are collected here for the finally block.
        final List<AnimatedMdxProjectile> spawned = new ArrayList<>();
        try {
            final float[] multipliers = {1.0F, 0.5F, 2.0F};
            // Each expected value is multiplier / 128: 0.5 / 128 = 1/256 and 2 / 128 = 1/64. These
            // are powers of two, which keeps the exact float equality in scale reliable.
            final float[] expectedReaderScales = {1.0F / 128.0F, 1.0F / 256.0F, 1.0F / 64.0F};
            for (int index = 0; index < multipliers.length; index++) {
                final SpellSettings.Effect settings = new SpellSettings.Effect(
                        "jalletix:wc3model/test/java_scale.mdx", multipliers[index], true, "Stand", 1.0D, 0.0D, 0.0D);
                final AnimatedMdxProjectile effect = Wc3Actions.spawnEffect(context,
                        context.target().m_82520_(index, 0.0D, 0.0D), settings, true);
                helper.m_246336_(effect != null, "The Java effect must spawn inside the loaded fixture");
                spawned.add(effect);
                // Looks the entity up by id in the level and requires the very same instance, so
                // the scale is read from the server-side entity.
                helper.m_246336_(helper.m_177100_().m_6815_(effect.m_19879_()) == effect,
                        "The scale assertion must inspect the spawned server entity");
                scale(helper, effect, expectedReaderScales[index], "Java multiplier " + multipliers[index]);
            }
            helper.m_177412_();
        } finally {
            // Discards every effect that was added, whether the checks passed or threw.
            spawned.forEach(Entity::m_146870_);
            cleanup(context);
        }
    }

    // The four custom effects use literal scales, and the omitted scale must stay at the
    // default multiplier of one.
    @GameTest(m_177046_ = "empty", m_177042_ = 15)
    public static void customEffectsUseNormalizedLiteralsAndDefaultOne(final GameTestHelper helper) {
        final SpellContext context = context(helper);
        try {
            cast(context, new JsonObject(), """
                    [{"type":"spawnEffect","position":"target","y":0,"scale":1,"saveAs":"one",
                      "model":"jalletix:wc3model/test/scale_one.mdx"},
                     {"type":"spawnEffect","position":"target","y":0,"scale":0.5,"saveAs":"half",
                      "model":"jalletix:wc3model/test/scale_half.mdx"},
                     {"type":"spawnEffect","position":"target","y":0,"scale":2,"saveAs":"double",
                      "model":"jalletix:wc3model/test/scale_double.mdx"},
                     {"type":"spawnEffect","position":"target","y":0,"saveAs":"default",
                      "model":"jalletix:wc3model/test/scale_default.mdx"}]
                    """);
            // The count depends on effects() matching the "wc3model/test/scale_" path prefix
            // within 3 blocks of the target, where all four spawns land.
            helper.m_246336_(effects(context).size() == 4,
                    "All four scale variants must create real MDX effects");
            scale(helper, effect(context, "scale_one"), 1.0F / 128.0F,
                    "Explicit custom multiplier 1");
            scale(helper, effect(context, "scale_half"), 1.0F / 256.0F,
                    "Explicit custom multiplier 0.5");
            scale(helper, effect(context, "scale_double"), 1.0F / 64.0F,
                    "Explicit custom multiplier 2");
            // scale_default has no "scale" key, so it must match the explicit multiplier 1 value
            // of 1/128.
            scale(helper, effect(context, "scale_default"), 1.0F / 128.0F,
                    "Omitted scale must default to multiplier 1");
            helper.m_177412_();
        } finally {
            cleanup(context);
        }
    }

    // The shared 0.5 variable is used both as the scale and as a half-block X offset: it must
    // convert only as scale, never as a coordinate.
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void nestedTimerScaleReferenceDoesNotConvertTheSameVariablesPositionValue(
            final GameTestHelper helper) {
        final SpellContext context = context(helper);
        final JsonObject variables = new JsonObject();
        // The same variable feeds both the "x" offset and the "scale" field of the nested spawn.
        variables.addProperty("shared", 0.5D);
        try {
            cast(context, variables, """
                    [{"type":"group","name":"Nested scale","mode":"parallel","actions":[
                       {"type":"atPoints","position":"target","radius":0,"count":1,"actions":[
                         {"type":"startTimer","name":"Delayed spawn","timerType":"once","delay":0.1,
                          "actions":[{"type":"spawnEffect","position":"currentPoint",
                            "x":{"var":"shared"},"y":0,"scale":{"var":"shared"},"saveAs":"nested",
                            "lifetime":1,"model":"jalletix:wc3model/test/scale_nested.mdx"}]}]}]}]
                    """);
            // The spawn sits behind a one-shot timer with delay 0.1, so right after casting no
            // matching effect may exist yet.
            helper.m_246336_(effects(context).isEmpty(), "The nested scale reference must wait for its timer");
            // The delayed callback runs after this method has returned, so it needs its own
            // finally to clean up.
            helper.m_177306_(5L, () -> {
                try {
                    final AnimatedMdxProjectile effect = effect(context, "scale_nested");
                    scale(helper, effect, 1.0F / 256.0F, "Nested variable multiplier 0.5");
                    // The position must be the target moved by the raw 0.5 block on X, within
                    // 1e-5, while the scale is 0.5 / 128.
                    helper.m_246336_(effect.m_20182_().m_82554_(context.target().m_82520_(0.5D, 0.0D, 0.0D))
                            < 1.0E-5D,
                            "Converting the scale field must not convert the shared variable's half-block X offset");
                    helper.m_177412_();
                } finally {
                    cleanup(context);
                }
            });
        } catch (final RuntimeException | Error failure) {
            // Cleanup happens only on failure here, because a finally would cancel the pending
            // timer before the delayed check runs.
            cleanup(context);
            throw failure;
        }
    }

    /**
     * Parses the JSON array into action objects, wraps them with the variables in a
     * SpellDefinition with a random id, and executes it as a CustomSpellAction for the context's
     * caster. An element that is not an object makes getAsJsonObject throw.
     */
    private static void cast(final SpellContext context, final JsonObject variables, final String actions) {
        final List<JsonObject> nodes = new ArrayList<>();
        JsonParser.parseString(actions).getAsJsonArray().forEach(element -> nodes.add(element.getAsJsonObject()));
        final SpellDefinition spell = new SpellDefinition(UUID.randomUUID(), "Model scale fixture",
                0.0D, 16.0D, variables, nodes);
        ActionCoreTickEventMethods.execute(context.caster(), new CustomSpellAction(context, spell));
    }

    private static SpellContext context(final GameTestHelper helper) {
        // The random UUID gives each test its own fake player; the name uses the first 8
        // characters of that UUID.
        final UUID owner = UUID.randomUUID();
        final ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(owner, "Scale_" + owner.toString().substring(0, 8)));
        // The caster stands at relative (8.5, 2, 16.5), and the target is 8 blocks further along
        // +X, matching the +X direction vector.
        caster.m_146884_(helper.m_177227_(new Vec3(8.5D, 2.0D, 16.5D)));
        caster.m_20242_(true);
        return new SpellContext(caster, helper.m_177100_(), helper.m_177227_(new Vec3(16.5D, 2.0D, 16.5D)),
                new Vec3(1.0D, 0.0D, 0.0D), UUID.randomUUID());
    }

    private static List<AnimatedMdxProjectile> effects(final SpellContext context) {
        // Searches a box that extends 3 blocks around the target, skipping removed entities and
        // any model outside the scale fixture prefix. The Java test's java_scale model therefore
        // never matches here.
        return context.level().m_6443_(AnimatedMdxProjectile.class,
                new AABB(context.target(), context.target()).m_82400_(3.0D),
                entity -> !entity.m_213877_() && entity.getMdxModelId().path().startsWith("wc3model/test/scale_"));
    }

    /**
     * Returns the first effect whose model file is name + ".mdx", or throws an AssertionError
     * naming the missing fixture.
     */
    private static AnimatedMdxProjectile effect(final SpellContext context, final String name) {
        return effects(context).stream()
                .filter(entity -> entity.getMdxModelId().path().endsWith("/" + name + ".mdx"))
                .findFirst().orElseThrow(() -> new AssertionError("Missing scale fixture effect " + name));
    }

    private static void scale(final GameTestHelper helper, final AnimatedMdxProjectile effect,
                              final float expected, final String description) {
        // Uses exact float equality with no tolerance, so expected values must be exactly
        // representable.
        helper.m_246336_(effect.getMdxModelScale() == expected,
                description + " must produce reader scale " + expected + ", actual=" + effect.getMdxModelScale());
    }

    private static void cleanup(final SpellContext context) {
        // Cancels the caster's running spells, including pending timers, before the fake player
        // itself is discarded.
        SpellRuntime.cancelAll(context.caster());
        context.caster().m_146870_();
    }
}
