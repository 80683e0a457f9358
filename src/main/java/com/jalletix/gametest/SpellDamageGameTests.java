/*
 * Game tests that drive the spell damage call, and in one test a JSON action graph and a pull,
 * against floating cows, then check health, velocity and attribution. Each test builds a
 * fake-player caster and one or more cows through the shared helpers at the bottom. It runs spell
 * or ordinary hits, asserts through health, velocity and nativeKnockback, and discards every
 * entity in a finally block. AttackHook lets a test run code inside the LivingAttackEvent of one
 * entity, to cancel, throw, count or nest hits, and each test unregisters it afterward. An
 * ordinary hit placed after spell hits shows, through nativeKnockback, that spell knockback
 * suppression was released.
 */
package com.jalletix.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.jalletix.spell.Wc3Actions;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Behavioral coverage for the spell damage pipeline.
 *
 * <p>The tests place temporary cows in the {@code empty} template, damage them through
 * {@code LivingEntity.hurt}, and then inspect health and velocity. A listener fires synchronously
 * inside hurt processing to check that spell knockback suppression is entity-specific and is always
 * released.</p>
 */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class SpellDamageGameTests {
    /**
     * Only the static test methods are used; the class is never instantiated.
     */
    private SpellDamageGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void spellDamageChangesHealthWithoutAddingOrReplacingVelocity(GameTestHelper helper) {
        ServerPlayer caster = caster(helper);
        Cow target = target(helper, new Vec3(16.5, 2.0, 16.5));
        try {
            SpellContext context = context(helper, caster, target.m_20182_());

            helper.m_246336_(
                    Wc3Actions.damage(context, target, 7.0), "The first spell hit must be accepted");
            // The cow starts at 100 health, so a 7-point hit leaves 100 - 7 = 93.
            health(helper, target, 93.0f, "Spell damage must still subtract health");
            velocity(
                    helper,
                    target,
                    Vec3.f_82478_,
                    "Spell damage must not add automatic knockback to a stationary target");

            // The target is still inside ordinary hurt cooldown from the first hit.
            Vec3 moving = new Vec3(0.17, 0.12, -0.23);
            // A nonzero velocity is set before the second hit so the check below can tell "adds
            // knockback" and "replaces velocity" apart from "leaves velocity alone".
            target.m_20256_(moving);

            helper.m_246336_(
                    Wc3Actions.damage(context, target, 4.0),
                    "A repeated spell hit must bypass ordinary hurt cooldown");
            // The second hit lands within the first hit's cooldown, so the expected value is 93 -
            // 4 = 89; a cooldown-limited hit would leave 93.
            health(helper, target, 89.0f, "Repeated spell damage must preserve its configured amount");
            velocity(
                    helper,
                    target,
                    moving,
                    "Spell damage must preserve all preexisting velocity components");
            // Both attribution getters must return the exact caster instance passed in the spell
            // context.
            helper.m_246336_(
                    target.m_21188_() == caster
                            && target.m_21232_() == caster,
                    "Spell damage must retain caster attribution and kill credit");

            // Success is reported only after every assertion passed; the finally block still runs
            // on failure, so no fixture entities are left in the structure.
            helper.m_177412_();
        } finally {
            target.m_146870_();
            caster.m_146870_();
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void repeatedSpellPulsesDoNotAccumulateImpactOrEraseExistingMotion(GameTestHelper helper) {
        ServerPlayer caster = caster(helper);
        Cow target = target(helper, new Vec3(16.5, 2.0, 16.5));
        try {
            SpellContext context = context(helper, caster, target.m_20182_());
            Vec3 moving = new Vec3(-0.2, 0.07, 0.13);
            target.m_20256_(moving);

            // Each pulse deals 2, so pulses 1 to 5 expect 98, 96, 94, 92 and 90, with velocity
            // unchanged every time.
            for (int pulse = 1; pulse <= 5; pulse++) {
                helper.m_246336_(
                        Wc3Actions.damage(context, target, 2.0),
                        "Every pulse must apply despite ordinary hurt cooldown");
                health(
                        helper,
                        target,
                        100 - pulse * 2,
                        "Pulse " + pulse + " must apply exactly its configured damage");
                velocity(
                        helper,
                        target,
                        moving,
                        "Pulse " + pulse + " must retain existing motion without accumulating knockback");
            }

            helper.m_177412_();
        } finally {
            target.m_146870_();
            caster.m_146870_();
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void ordinaryPlayerAttackStillKnocksBackAfterSuccessfulSpellDamage(GameTestHelper helper) {
        ServerPlayer caster = caster(helper);
        Cow target = target(helper, new Vec3(16.5, 2.0, 16.5));
        try {
            helper.m_246336_(
                    Wc3Actions.damage(context(helper, caster, target.m_20182_()), target, 3.0),
                    "Spell hit must succeed");
            velocity(helper, target, Vec3.f_82478_, "Spell hit must not add movement");

            // The spell hit left the cow inside its hurt cooldown, so the counter is cleared here;
            // otherwise the ordinary attack would be rejected and the knockback check would test
            // nothing.
            target.f_19802_ = 0;
            helper.m_246336_(
                    target.m_6469_(helper.m_177100_().m_269111_().m_269075_(caster), 2.0f),
                    "The following ordinary player attack must still be accepted");
            // The 3-point spell hit plus the 2-point ordinary hit give 100 - 3 - 2 = 95.
            health(helper, target, 95.0f, "Both damage calls must retain their amounts");
            // The caster stands 8 blocks lower in X, so vanilla knockback from this ordinary hit
            // must push along +X and upward.
            nativeKnockback(
                    helper,
                    target,
                    "Spell damage must not leave suppression active for a later ordinary hit");

            helper.m_177412_();
        } finally {
            target.m_146870_();
            caster.m_146870_();
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void canceledAndInvulnerableSpellHitsHaveNoEffectsAndDoNotLeakSuppression(GameTestHelper helper) {
        ServerPlayer caster = caster(helper);
        Cow target = target(helper, new Vec3(16.5, 2.0, 16.5));
        // The cancel hook is built here but registered only for the second phase, so the
        // invulnerable and canceled rejection paths are tested one at a time.
        AttackHook cancel = new AttackHook(target, event -> event.setCanceled(true));
        // This flag tracks whether the hook is on the bus, so the finally block unregisters it
        // only if the body did not already.
        boolean registered = false;
        try {
            SpellContext context = context(helper, caster, target.m_20182_());
            Vec3 moving = new Vec3(0.11, -0.04, 0.09);
            target.m_20256_(moving);

            // The invulnerable phase runs with no hook registered, so the rejection here comes
            // from invulnerability alone.
            target.m_20331_(true);
            helper.m_277053_(
                    Wc3Actions.damage(context, target, 7.0),
                    "An invulnerable target must reject spell damage");
            health(helper, target, 100.0f, "Invulnerability must prevent health loss");
            velocity(
                    helper,
                    target,
                    moving,
                    "An invulnerable spell hit must not change velocity");

            target.m_20331_(false);
            MinecraftForge.EVENT_BUS.register(cancel);
            registered = true;
            helper.m_277053_(
                    Wc3Actions.damage(context, target, 7.0),
                    "A canceled LivingAttackEvent must reject spell damage");
            health(helper, target, 100.0f, "Canceled damage must not subtract health");
            velocity(
                    helper,
                    target,
                    moving,
                    "Canceled damage must not replace preexisting velocity");

            // The hook must come off before the ordinary hit, or that hit would be canceled too.
            MinecraftForge.EVENT_BUS.unregister(cancel);
            registered = false;
            // Velocity and hurt cooldown are reset so nativeKnockback measures only the effect of
            // the next ordinary hit.
            target.m_20256_(Vec3.f_82478_);
            target.f_19802_ = 0;
            helper.m_246336_(
                    target.m_6469_(helper.m_177100_().m_269111_().m_269075_(caster), 2.0f),
                    "Ordinary damage after rejected spell hits must still succeed");
            // Both spell hits were rejected, so only the 2-point hit counts: 100 - 2 = 98.
            health(
                    helper,
                    target,
                    98.0f,
                    "Only the final ordinary hit may reduce health");
            nativeKnockback(
                    helper,
                    target,
                    "Rejected spell hits must always release their knockback suppression");

            helper.m_177412_();
        } finally {
            if (registered) {MinecraftForge.EVENT_BUS.unregister(cancel);}
            target.m_146870_();
            caster.m_146870_();
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void throwingAttackCallbackAlwaysReleasesSpellKnockbackSuppression(GameTestHelper helper) {
        ServerPlayer caster = caster(helper);
        Cow target = target(helper, new Vec3(16.5, 2.0, 16.5));
        // The test later finds this exact instance in the caught exception's cause chain by
        // identity.
        RuntimeException sentinel = new RuntimeException(
                "Expected SpellDamageGameTests attack callback failure");
        // A one-element array lets the lambda record that it ran.
        boolean[] reached = {false};
        AttackHook throwing = new AttackHook(target, event -> {
            reached[0] = true;
            throw sentinel;
        });
        boolean registered = false;
        try {
            Vec3 moving = new Vec3(0.09, 0.14, -0.18);
            target.m_20256_(moving);
            MinecraftForge.EVENT_BUS.register(throwing);
            registered = true;

            RuntimeException caught = null;
            // Any RuntimeException is caught, so a wrapped sentinel can still be found below; the
            // inner finally unregisters the hook at once, so the later native hit does not throw.
            try {
                Wc3Actions.damage(context(helper, caster, target.m_20182_()), target, 7.0);
            } catch (RuntimeException exception) {
                caught = exception;
            } finally {
                MinecraftForge.EVENT_BUS.unregister(throwing);
                registered = false;
            }

            helper.m_246336_(
                    reached[0],
                    "The throwing callback must execute inside the real spell damage call");
            Throwable cause = caught;
            // The loop walks the cause chain until it reaches the sentinel, runs out of causes, or
            // hits an exception that is its own cause.
            while (cause != null && cause != sentinel && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            helper.m_246336_(
                    cause == sentinel,
                    "Spell damage must propagate the callback's sentinel failure");
            health(
                    helper,
                    target,
                    100.0f,
                    "An exception before hurt processing must not subtract health");
            velocity(
                    helper,
                    target,
                    moving,
                    "An exception before hurt processing must retain existing motion");

            // The state is reset so the native hit starts from zero motion and no cooldown, as in
            // the canceled test.
            target.m_20256_(Vec3.f_82478_);
            target.f_19802_ = 0;
            helper.m_246336_(
                    target.m_6469_(helper.m_177100_().m_269111_().m_269075_(caster), 2.0f),
                    "Native damage after the callback exception must still succeed");
            health(
                    helper,
                    target,
                    98.0f,
                    "Only the native hit after removing the callback may reduce health");
            nativeKnockback(
                    helper,
                    target,
                    "An exception must not leak spell knockback suppression onto the next same-target native hit");

            helper.m_177412_();
        } finally {
            if (registered) {MinecraftForge.EVENT_BUS.unregister(throwing);}
            target.m_146870_();
            caster.m_146870_();
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void invalidAndUnderflowingAmountsNeverReachLivingHurt(GameTestHelper helper) {
        ServerPlayer caster = caster(helper);
        Cow target = target(helper, new Vec3(16.5, 2.0, 16.5));
        // A one-element array lets the lambda count attack events for the cow.
        int[] attacks = {0};
        AttackHook counter = new AttackHook(target, event -> attacks[0]++);
        // The counter is registered before the try, so the finally block always unregisters it.
        MinecraftForge.EVENT_BUS.register(counter);
        try {
            SpellContext context = context(helper, caster, target.m_20182_());
            Vec3 moving = new Vec3(-0.08, 0.19, 0.21);
            target.m_20256_(moving);

            // Zero, negative, both infinities and NaN are invalid; Double.MIN_VALUE is positive
            // but becomes 0.0f when narrowed to float, so it stands for underflow.
            double[] rejected = {
                    0.0, -1.0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.NaN, Double.MIN_VALUE
            };
            for (double amount : rejected) {
                helper.m_277053_(
                        Wc3Actions.damage(context, target, amount),
                        "Invalid or float-underflowing damage must return false: " + amount);
                health(
                        helper,
                        target,
                        100.0f,
                        "Rejected amount must not change health: " + amount);
                velocity(
                        helper,
                        target,
                        moving,
                        "Rejected amount must not change velocity: " + amount);
            }

            // Zero attack events show that hurt processing was never entered, and the two
            // untouched per-entity counters show that no damage reaction started.
            helper.m_246336_(
                    attacks[0] == 0 && target.f_19802_ == 0 && target.f_20916_ == 0,
                    "Rejected amounts must not enter LivingEntity.hurt or trigger damage reactions; attack events="
                            + attacks[0]);

            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(counter);
            target.m_146870_();
            caster.m_146870_();
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void explicitKnockbackAndPullRemainIndependentOfDamage(GameTestHelper helper) {
        ServerPlayer caster = caster(helper);
        Cow target = target(helper, new Vec3(16.5, 2.0, 16.5));
        try {
            SpellContext context = context(helper, caster, target.m_20182_());

            // The graph selects enemies within 0.5 of the target position, which here is the one
            // cow, and applies damage 5, a knockback away from the caster, then damage 3, in that
            // order.
            JsonObject sequence = JsonParser.parseString("""
                            {
                                "type": "forEachNearby",
                                "position": "target",
                                "radius": 0.5,
                                "filter": "enemies",
                                "actions": [
                                    {"type": "damage", "amount": 5},
                                    {"type": "knockback", "position": "caster", "speed": 8, "verticalSpeed": 2},
                                    {"type": "damage", "amount": 3}
                                ]
                            }
                            """)
                    .getAsJsonObject();
            // The fixture wraps the single sequence in a definition with a random id; the
            // remaining arguments are passed as shown.
            SpellDefinition spell = new SpellDefinition(
                    UUID.randomUUID(),
                    "Explicit movement fixture",
                    0.0,
                    24.0,
                    new JsonObject(),
                    List.of(sequence));
            // The assertions follow at once, so the test requires every action in the graph to
            // have run by the time this call returns.
            ActionCoreTickEventMethods.execute(caster, new CustomSpellAction(context, spell));

            // The two damage actions give 100 - 5 - 3 = 92.
            health(helper, target, 92.0f, "The action graph must execute both damage actions");
            // The caster stands at lower X than the target, so the knockback pushes along +X.
            velocity(
                    helper,
                    target,
                    new Vec3(0.4, 0.1, 0.0),
                    "Damage after the explicit knockback action must preserve its chosen velocity");

            // The expected X of -0.3 is 6 divided by 20, toward the caster at lower X; the Y of
            // 0.1 left by the knockback must survive the pull.
            Wc3Actions.pullToward(target, caster.m_20182_(), 6.0);
            velocity(
                    helper,
                    target,
                    new Vec3(-0.3, 0.1, 0.0),
                    "Explicit pull must still change horizontal motion and retain vertical motion");

            // The spell hit comes after the pull, so any automatic knockback would turn X positive
            // again.
            helper.m_246336_(
                    Wc3Actions.damage(context, target, 2.0),
                    "A spell hit following pull must still apply");
            // 92 - 2 = 90.
            health(helper, target, 90.0f, "Damage must remain independent of the pull operation");
            velocity(
                    helper,
                    target,
                    new Vec3(-0.3, 0.1, 0.0),
                    "Damage must preserve the pull velocity instead of pushing away from the caster");

            helper.m_177412_();
        } finally {
            // This ends any spell runtime work the action graph started for the caster before the
            // entities are discarded.
            SpellRuntime.cancelAll(caster);
            target.m_146870_();
            caster.m_146870_();
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void nestedSpellScopeRestoresItsParentAndLeavesAnotherTargetsOrdinaryHitNative(GameTestHelper helper) {
        ServerPlayer caster = caster(helper);
        Cow outer = target(helper, new Vec3(16.5, 2.0, 16.5));
        // The nested cow sits 2 blocks from the outer cow in Z and the ordinary cow 2 blocks away
        // in X, so all three are distinct entities.
        Cow nested = target(helper, new Vec3(16.5, 2.0, 18.5));
        Cow ordinary = target(helper, new Vec3(18.5, 2.0, 16.5));
        // The context is built before the hook because the hook's lambda captures it.
        SpellContext context = context(helper, caster, outer.m_20182_());
        boolean[] ran = {false};
        // The hook watches only the outer cow, so it runs inside the outer spell hit's attack
        // event; its own hits on the other two cows do not match the watched entity and cannot
        // re-enter it.
        AttackHook hook = new AttackHook(outer, event -> {
            ran[0] = true;

            helper.m_246336_(
                    Wc3Actions.damage(context, nested, 3.0),
                    "A nested spell hit must succeed");
            helper.m_246336_(
                    ordinary.m_6469_(
                            helper.m_177100_().m_269111_().m_269075_(caster),
                            2.0f),
                    "An ordinary hit on another entity during spell damage must still succeed");
        });
        MinecraftForge.EVENT_BUS.register(hook);
        try {
            // The hook runs inside this call, so the nested spell hit and the ordinary hit both
            // happen while the outer hit is still in progress.
            helper.m_246336_(
                    Wc3Actions.damage(context, outer, 5.0),
                    "The outer spell hit must succeed");
            helper.m_246336_(
                    ran[0],
                    "The test must enter a real synchronous LivingAttackEvent callback");
            // 100 - 5 = 95, checked after the callback returned, so the outer hit finished its
            // damage after nested work.
            health(
                    helper,
                    outer,
                    95.0f,
                    "Outer damage must complete after the nested callback");
            // 100 - 3 = 97.
            health(
                    helper,
                    nested,
                    97.0f,
                    "Nested spell damage must retain its own amount");
            // 100 - 2 = 98.
            health(
                    helper,
                    ordinary,
                    98.0f,
                    "Nested ordinary damage must retain its own amount");
            velocity(
                    helper,
                    outer,
                    Vec3.f_82478_,
                    "Returning from nested spell damage must restore the outer target's suppression");
            velocity(
                    helper,
                    nested,
                    Vec3.f_82478_,
                    "Nested spell damage must suppress its own target's automatic impact");
            // The ordinary cow is at local X 18.5, ten blocks past the caster in X, so vanilla
            // knockback must push it along +X and upward.
            nativeKnockback(
                    helper,
                    ordinary,
                    "An unrelated target's ordinary hit must keep vanilla knockback during the outer spell scope");

            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(hook);
            outer.m_146870_();
            nested.m_146870_();
            ordinary.m_146870_();
            caster.m_146870_();
        }
    }

    /**
     * The fake player gets a random profile id on each call, so each test has its own caster.
     */
    private static ServerPlayer caster(GameTestHelper helper) {
        ServerPlayer caster = FakePlayerFactory.get(
                helper.m_177100_(), new GameProfile(UUID.randomUUID(), "DamageFixture"));
        // The local position (8.5, 2, 16.5) is converted to world space; each test places its
        // first cow at X 16.5, which puts that cow 8 blocks along +X.
        caster.m_146884_(helper.m_177227_(new Vec3(8.5, 2.0, 16.5)));
        caster.m_20242_(true);
        return caster;
    }

    private static Cow target(GameTestHelper helper, Vec3 localPosition) {
        // The cow is spawned at a structure-local position.
        Cow target = helper.m_177326_(EntityType.f_20557_, localPosition);
        target.m_20242_(true);
        target.m_6853_(true);
        // The first attribute is raised to 100, so setting health to 100 below is not clamped; the
        // second is set to zero.
        Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100.0);
        Objects.requireNonNull(target.m_21051_(Attributes.f_22278_)).m_22100_(0.0);
        target.m_21153_(100.0f);
        // Each target starts at rest, so tests that expect zero velocity start from a known value.
        target.m_20256_(Vec3.f_82478_);
        return target;
    }

    /**
     * The direction is the normalized vector from caster to target; for the usual positions,
     * (16.5, 2, 16.5) minus (8.5, 2, 16.5), that is (1, 0, 0).
     */
    private static SpellContext context(GameTestHelper helper, ServerPlayer caster, Vec3 target) {
        return new SpellContext(
                caster,
                helper.m_177100_(),
                target,
                target.m_82546_(caster.m_20182_()).m_82541_(),
                UUID.randomUUID());
    }

    /**
     * Health is compared within 1e-5, and the message shows both values on failure.
     */
    private static void health(GameTestHelper helper, Cow target, float expected, String message) {
        helper.m_246336_(
                Math.abs(target.m_21223_() - expected) < 1e-05,
                message + "; expected=" + expected + ", actual=" + target.m_21223_());
    }

    /**
     * The squared distance must stay below 1e-12, so the velocity must lie within 1e-6 of the
     * expected vector.
     */
    private static void velocity(GameTestHelper helper, Cow target, Vec3 expected, String message) {
        helper.m_246336_(
                target.m_20184_().m_82557_(expected) < 1.0e-12,
                message + "; expected=" + expected + ", actual=" + target.m_20184_());
    }

    /**
     * Both X and Y must exceed 0.3, which a target at rest or one moved only toward the caster
     * fails; the test relies on the caster being at lower X than the target.
     */
    private static void nativeKnockback(GameTestHelper helper, Cow target, String message) {
        helper.m_246336_(
                target.m_20184_().f_82479_ > 0.3 && target.m_20184_().f_82480_ > 0.3,
                message + "; actual=" + target.m_20184_());
    }

    /**
     * An instance is registered on the Forge bus with register(this-instance), and its annotated
     * method receives every LivingAttackEvent.
     */
    public static final class AttackHook {
        private final LivingEntity watched;
        private final Consumer<LivingAttackEvent> callback;

        AttackHook(LivingEntity watched, Consumer<LivingAttackEvent> callback) {
            this.watched = watched;
            this.callback = callback;
        }

        @SubscribeEvent
        public void onAttack(LivingAttackEvent event) {
            // The entity is compared by identity, so attacks on any other entity, including ones
            // started from inside the callback, are ignored.
            if (event.getEntity() == watched) {callback.accept(event);}
        }
    }
}
