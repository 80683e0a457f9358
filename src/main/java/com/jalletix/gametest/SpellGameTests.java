/*
 * Game tests that cast JSON-defined spell templates from fake players at a cow target and check,
 * at fixed tick offsets, the cow's health, stun and AI state, the spawned visual carriers and
 * whether the cast's ActionCore task is still active. Each test builds a caster, target and
 * SpellContext through shared helpers, starts a CustomSpellAction through execute, then queues
 * checks with after. The caster is shared state: it stays alive across intermediate checks and is
 * cancelled and removed by cleanup when a check fails or the final check passes. Tasks are
 * identified by the cast id, so noTask can confirm that each cast releases its own task.
 */
package com.jalletix.gametest;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.jalletix.spell.StunEvents;
import com.wc3model2mc.entity.AnimatedMdxEntity;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;
import com.whatever.actioncore.util.MethodAction;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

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

@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class SpellGameTests {
    private SpellGameTests() {}

    /**
     * The target starts at 100 health, so expecting 96 at ticks 8, 23 and 175 allows exactly one
     * 4-point hit; a second contact or a tail effect would lower it further.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 190)
    public static void fireballDamagesEachTargetOnlyOnce(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "TestFireball", new Vec3(8.5, 2, 16.5));
        Cow target = target(helper, new Vec3(12.5, 2, 16.5));
        SpellContext ctx = context(helper, caster, new Vec3(20.5, 2, 16.5));
        execute(caster, new CustomSpellAction(ctx, template("FireballAction", new JsonObject())));

        after(helper, caster, 8, false, () -> health(helper, target, 96, "Fireball must hit the target during travel"));
        after(helper, caster, 23, false, () -> health(helper, target, 96, "Remaining near the fireball for multiple ticks must not cause extra hits"));
        after(helper, caster, 175, true, () -> {
            health(helper, target, 96, "Fireball tail effects must not deal extra damage");
            noTask(helper, ctx);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 85)
    public static void blackHolePulsesPullAndFinalBurst(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "TestBlackHole", new Vec3(8.5, 2, 16.5));
        Cow target = target(helper, new Vec3(18.5, 2, 16.5));
        // Fixing this attribute at zero keeps the cow from walking, so any change in distance to
        // the centre comes from the black hole's pull.
        Objects.requireNonNull(target.m_21051_(Attributes.f_22279_)).m_22100_(0);
        target.m_21557_(false);
        SpellContext ctx = context(helper, caster, new Vec3(16.5, 2, 16.5));
        // Measured before the cast so the pull check at tick 13 has a baseline; it must be at
        // least 0.25 closer by then.
        double initialDistance = target.m_20182_().m_82554_(ctx.target());
        JsonObject overrides = new JsonObject();
        // With duration 1 s and pulse 0.2 s, pulses fall every 4 ticks (4, 8, 12, 16, 20), and the
        // fifth shares its tick with the burst. At tick 13, three pulses of 1 give 100 - 3 = 97;
        // by tick 23, five pulses plus a 5-point burst give 100 - 10 = 90.
        overrides.addProperty("duration", 1);
        overrides.addProperty("pulse", 0.2D);
        overrides.addProperty("pullSpeed", 2);
        overrides.addProperty("pulseDamage", 1);
        overrides.addProperty("burstDamage", 5);
        execute(caster, new CustomSpellAction(ctx, template("BlackHoleAction", overrides)));

        after(helper, caster, 13, false, () -> {
            health(helper, target, 97, "Three 4-tick pulses must each damage despite vanilla invulnerability frames");
            // The failure message includes position, velocity, AI flag and the blocks beside the
            // target, so a failed pull can be diagnosed from the log alone.
            helper.m_246336_(target.m_20182_().m_82554_(ctx.target()) < initialDistance - 0.25,
                    "Black hole must pull its target closer before the final burst; initial=" + initialDistance
                            + ", current=" + target.m_20182_().m_82554_(ctx.target()) + ", position=" + target.m_20182_()
                            + ", center=" + ctx.target() + ", velocity=" + target.m_20184_() + ", ticks=" + target.f_19797_
                            + ", noAi=" + target.m_21525_() + ", blocking=" + helper.m_177100_().m_8055_(target.m_20183_().m_122024_()) + "/"
                            + helper.m_177100_().m_8055_(target.m_20183_().m_122024_().m_7494_()));
        });
        after(helper, caster, 23, false,
                () -> health(helper, target, 90, "Five pulses and the final burst must both apply, including the final same-tick pulse"));
        after(helper, caster, 75, true, () -> {
            health(helper, target, 90, "Black hole must stop damage after its configured duration");
            noTask(helper, ctx);
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 230)
    public static void cosmicBlastTimingAndStunRestoration(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "TestCosmic", new Vec3(8.5, 2, 16.5));
        Cow target = target(helper, new Vec3(17.5, 2, 16.5));
        Objects.requireNonNull(target.m_21051_(Attributes.f_22279_)).m_22100_(0);
        target.m_21557_(false);
        SpellContext ctx = context(helper, caster, new Vec3(16.5, 2, 16.5));
        JsonObject overrides = new JsonObject();
        // The blast lands after 1.0 + 1.1 s = 42 ticks, so tick 40 must still show 100 health and
        // tick 44 must show 90. The 0.5 s stun lasts 10 ticks from about tick 42, so by tick 57 it
        // must be gone.
        overrides.addProperty("damage", 10);
        overrides.addProperty("stunDuration", 0.5D);
        execute(caster, new CustomSpellAction(ctx, template("CosmicCalamityAction", overrides)));

        after(helper, caster, 40, false, () -> {
            health(helper, target, 100, "Cosmic must not damage before its 42-tick blast");
            helper.m_277053_(StunEvents.isStunned(target), "Charging must not stun targets");
        });
        after(helper, caster, 44, false, () -> {
            health(helper, target, 90, "Cosmic must damage after the configured 1.0 + 1.1 seconds");
            helper.m_246336_(StunEvents.isStunned(target), "Cosmic blast must stun surviving targets");
            helper.m_246336_(target.m_21525_(), "Stun must disable mob AI while active");
        });
        after(helper, caster, 57, false, () -> {
            helper.m_277053_(StunEvents.isStunned(target), "Stun must expire after 0.5 seconds");
            helper.m_277053_(target.m_21525_(), "Stun expiry must restore the target's original AI state");
        });
        after(helper, caster, 210, true, () -> {
            health(helper, target, 90, "Cosmic must only blast once");
            noTask(helper, ctx);
        });
    }

    /**
     * Cancels a Cosmic cast at tick 25, during the 42-tick charge, then checks at tick 65 that the
     * blast and stun never happen.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 85)
    public static void cancellationRemovesVisualsAndPreventsDelayedDamage(GameTestHelper helper) {
        ServerPlayer caster = caster(helper, "TestCancel", new Vec3(8.5, 2, 16.5));
        Cow target = target(helper, new Vec3(17.5, 2, 16.5));
        SpellContext ctx = context(helper, caster, new Vec3(16.5, 2, 16.5));
        execute(caster, new CustomSpellAction(ctx, template("CosmicCalamityAction", new JsonObject())));

        after(helper, caster, 25, false, () -> {
            // Collects MDX entities within 12 blocks of the spell centre. Both the living and the
            // projectile types are collected so the next assertion can reject any living unit.
            List<Entity> entities = helper.m_177100_().m_6443_(Entity.class,
                    new AABB(ctx.target(), ctx.target()).m_82400_(12), entity ->
                            entity instanceof AnimatedMdxEntity || entity instanceof AnimatedMdxProjectile);
            helper.m_246336_(entities.size() == 3, "Exactly the summon and both charging effects must be spawned before cancellation; actual=" + entities.size());
            helper.m_246336_(entities.stream().allMatch(AnimatedMdxProjectile.class::isInstance),
                    "Every spell visual, including the summon, must be an AnimatedMdxProjectile, never a living MDX unit");
            List<String> models = List.of("sker_skill06", "eskillse8", "eskillse9");
            for (String model : models) {
                // Model ids follow "jalletix:wc3model/<name>/<name>.mdx". Each of the three names
                // must match exactly one carrier, so duplicates or missing models fail here.
                List<AnimatedMdxProjectile> matching = entities.stream().map(AnimatedMdxProjectile.class::cast)
                        .filter(projectile -> projectile.getMdxModelId().toString().equals("jalletix:wc3model/" + model + "/" + model + ".mdx")).toList();
                helper.m_246336_(matching.size() == 1, "Exactly one carrier must use the template model " + model);
                // The summon model keeps its 60-tick lifespan and the two charging effects keep
                // 54.
                helper.m_246336_(matching.get(0).getMdxLifespanTicks() == (model.equals("sker_skill06") ? 60 : 54),
                        "Each carrier must retain its JSON template lifespan");
            }
            // Checked before cancelAll so the later noTask shows that cancellation, rather than a
            // task that never started, removed the task.
            helper.m_246336_(ActionCoreTickEventMethods.isTaskActive(caster, taskId(ctx)), "Cast must own an active ActionCore task before cancellation");
            SpellRuntime.cancelAll(caster);
            // The entity list was gathered before cancelling, so each carrier is checked for
            // removal within the same tick.
            helper.m_246336_(entities.stream().allMatch(Entity::m_213877_), "Cancelling must immediately discard every owned summon and effect");
            noTask(helper, ctx);
        });
        after(helper, caster, 65, true, () -> {
            health(helper, target, 100, "Cancelled cast must never apply its delayed blast damage");
            helper.m_277053_(StunEvents.isStunned(target), "Cancelled cast must never stun its target");
            noTask(helper, ctx);
        });
    }

    /**
     * Builds a fake player at a position relative to the test structure, converted to world
     * coordinates.
     */
    private static ServerPlayer caster(GameTestHelper helper, String name, Vec3 position) {
        ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        Vec3 world = helper.m_177227_(position);
        caster.m_6034_(world.f_82479_, world.f_82480_, world.f_82481_);
        caster.m_20242_(true);
        return caster;
    }

    /**
     * Spawns a cow and sets its maximum health and current health to 100, the baseline every
     * health assertion subtracts from.
     */
    private static Cow target(GameTestHelper helper, Vec3 position) {
        Cow target = helper.m_177326_(EntityType.f_20557_, position);
        target.m_20242_(true);
        target.m_21530_();
        Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100);
        Objects.requireNonNull(target.m_21051_(Attributes.f_22278_)).m_22100_(1);
        target.m_21153_(100);
        return target;
    }

    /**
     * The facing is the horizontal unit vector from caster to target: y is zeroed and the result
     * normalised. For the caster at (8.5, 2, 16.5) and a centre at (16.5, 2, 16.5), the offset (8,
     * 0, 0) becomes (1, 0, 0).
     */
    private static SpellContext context(GameTestHelper helper, ServerPlayer caster, Vec3 targetPosition) {
        Vec3 world = helper.m_177227_(targetPosition);
        return new SpellContext(caster, helper.m_177100_(), world, world.m_82546_(caster.m_20182_())
                .m_82542_(1, 0, 1).m_82541_(), UUID.randomUUID());
    }

    private static void health(GameTestHelper helper, Cow target, float expected, String message) {
        // Compares with a 0.01 tolerance so float health values match whole-number expectations.
        helper.m_246336_(Math.abs(target.m_21223_() - expected) < 0.01,
                message + "; expected health " + expected + ", actual " + target.m_21223_());
    }

    /**
     * Task ids are the "jalletix:" prefix followed by the cast id, the same form the lifecycle
     * tests query.
     */
    private static String taskId(SpellContext ctx) {
        return "jalletix:" + ctx.castId();
    }

    private static void noTask(GameTestHelper helper, SpellContext ctx) {
        helper.m_277053_(ActionCoreTickEventMethods.isTaskActive(ctx.caster(), taskId(ctx)),
                "Cast must release its ActionCore task after cleanup");
    }

    /**
     * If ActionCore throws while starting the action, the caster is cancelled and removed before
     * the exception propagates; on success the caster is left for the scheduled checks.
     */
    private static void execute(ServerPlayer caster, MethodAction action) {
        boolean started = false;
        try {
            ActionCoreTickEventMethods.execute(caster, action);
            started = true;
        } finally {
            if (!started) cleanup(caster);
        }
    }

    /**
     * Intermediate checks (success false) keep the caster alive when they pass, so later checks
     * still see the running spell. A failing check, or the final check (success true), runs
     * cleanup, and in the final case only after the pass has been recorded.
     */
    private static void after(GameTestHelper helper, ServerPlayer caster, long delay, boolean success, Runnable check) {
        helper.m_177306_(delay, () -> {
            boolean succeeded = false;
            try {
                check.run();
                if (success) {
                    helper.m_177412_();
                }
                succeeded = true;
            } finally {
                if (success || !succeeded) {
                    cleanup(caster);
                }
            }
        });
    }

    /**
     * Cancels every spell of the caster before removing it, so no task or visual outlives the
     * test.
     */
    private static void cleanup(ServerPlayer caster) {
        SpellRuntime.cancelAll(caster);
        caster.m_146870_();
    }

    /**
     * Looks up a template by its display name and throws if none matches. Each override key
     * replaces the variable of the same name, while every other variable and all other definition
     * fields keep their template values.
     */
    private static SpellDefinition template(String name, JsonObject overrides) {
        SpellDefinition base = CustomSpellTemplates.all().stream()
                .filter(spell -> spell.name().equals(name)).findFirst().orElseThrow();
        JsonObject variables = base.variables();
        overrides.entrySet().forEach(entry -> variables.add(entry.getKey(), entry.getValue()));
        return new SpellDefinition(base.id(), base.name(), base.cooldownSeconds(),
                base.rangeBlocks(), variables, base.actions(), base.icon(), base.school());
    }
}
