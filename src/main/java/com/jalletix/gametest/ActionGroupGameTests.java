/*
 * Game tests that feed JSON spell scripts to the ActionCore tick executor and check timers and
 * action groups. They judge the outcome by the health of cows and by the number of live
 * AnimatedMdxProjectile visuals at scheduled ticks. Each test builds a floating fake-player
 * caster, one or more cows reset to 100 health and a SpellContext, then passes a JSON action array
 * to execute. Checks are queued through after. A check that passes without finishing leaves the
 * cast running, while the last check, or a failing one, cancels the caster's runtimes and calls
 * m_146870_ on it. noTask then confirms that the cast's "jalletix:"-prefixed task key is no longer
 * active.
 */
package com.jalletix.gametest;

import com.google.gson.JsonArray;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Exercises timers and action groups in the real tick and projectile contexts.
 */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class ActionGroupGameTests {
	/**
	 * Holds only static tests, so the private constructor prevents instances.
	 */
	private ActionGroupGameTests() {
	}

	/**
	 * Detached children outlive their parent and cannot start their completion branch twice.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 35)
	public static void detachedTimersDoNotDelayJoinsAndNestedTimersOutliveTheirParent(
			GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "TimerNested");
		// The cow stands one block from the context target, inside the radius 3 that forEachNearby
		// searches around the target.
		Cow target = target(helper, new Vec3(17.5D, 2.0D, 16.5D));
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// At 20 ticks per second, the 0.1 s wait ends at tick 2 and joins the parallel group, so
		// the trailing damage 2 lands (100 to 98) while the detached Outer is still pending. Outer
		// fires at tick 4 for 3, starts Inner and runs its onFinish for 7, giving 88. Inner fires
		// four ticks later for 5, giving 83.
		execute(caster, context,
				"""
				[{"type":"forEachNearby","position":"target","radius":3,"actions":[
				  {"type":"group","mode":"parallel","actions":[
				    {"type":"startTimer","name":"Outer","delay":0.2,"actions":[
				      {"type":"damage","amount":3},
				      {"type":"startTimer","name":"Inner","delay":0.2,"actions":[
				        {"type":"damage","amount":5}]}],"onFinish":[{"type":"damage","amount":7}]},
				    {"type":"wait","seconds":0.1}]},
				  {"type":"damage","amount":2}]}]
				""");
		after(helper, caster, 3L, false, () -> health(helper, target, 98.0F,
				"A parallel join waits for its direct wait, while the detached timer lets the parent continue"));
		after(helper, caster, 6L, false, () -> {
			health(helper, target, 88.0F,
					"Natural completion follows the outer callback without waiting for its detached child");
			// Between Outer finishing and Inner firing, the cast's task key must still be active;
			// this is the same key that noTask later requires to be gone.
			helper.m_246336_(ActionCoreTickEventMethods.isTaskActive(caster, "jalletix:"
					+ context.castId()), "The child timer must keep the owning cast alive after its parent timer finishes");
		});
		// By tick 14 Inner has fired, so finish is true and the cast is torn down after the
		// checks.
		after(helper, caster, 14L, true, () -> {
			health(helper, target, 83.0F,
					"Nested timers retain the nearby-unit context after their parent branch ends");
			noTask(helper, context);
		});
	}

	/**
	 * A loop waits one interval before its first pulse and also pulses on its final duration tick.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 40)
	public static void loopTimerFirstFiresAfterItsIntervalAndIncludesTheFinalPulse(GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "TimerPulses");
		Cow target = target(helper, new Vec3(17.5D, 2.0D, 16.5D));
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// An interval of 0.2 s is 4 ticks and a duration of 1 s is 20 ticks, so pulses of 3 land
		// at ticks 4, 8, 12, 16 and 20. Trace: the parent's damage 2 gives 98 by tick 2, 95 by
		// tick 6 and 86 by tick 18 after four pulses; the fifth pulse and onFinish 5 then give 78
		// by tick 26.
		execute(caster, context,
				"""
				[{"type":"forEachNearby","position":"target","radius":3,"actions":[
				  {"type":"startTimer","timerType":"loop","interval":0.2,"duration":1,
				    "actions":[{"type":"damage","amount":3}],
				    "onFinish":[{"type":"damage","amount":5}]},
				  {"type":"damage","amount":2}]}]
				""");
		after(helper, caster, 2L, false, () -> health(helper, target, 98.0F,
				"Starting a loop must not delay its parent or fire a pulse at tick zero"));
		after(helper, caster, 6L, false, () -> health(helper, target, 95.0F,
				"The first loop pulse occurs after one full interval"));
		after(helper, caster, 18L, false, () -> health(helper, target, 86.0F,
				"Exactly four callbacks occur before the final interval"));
		after(helper, caster, 26L, true, () -> {
			health(helper, target, 78.0F,
					"Five pulses include the duration tick, followed by natural completion exactly once");
			noTask(helper, context);
		});
	}

	/**
	 * Natural finish continues to wait for the final callback's entire execution span.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 35)
	public static void loopNaturalCompletionWaitsForRunningCallbackSequences(GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "TimerFinish");
		Cow target = target(helper, new Vec3(17.5D, 2.0D, 16.5D));
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// Pulses every 2 ticks for 4 ticks start callbacks at ticks 2 and 4. Each waits 4 ticks
		// before dealing 3, so they end at ticks 6 and 8. Expected health is 98 after the parent's
		// damage and 95 at tick 7 with one callback done. Then 92 and the onFinish 5 give 87,
		// which shows that onFinish waited for the tick-8 body.
		execute(caster, context,
				"""
				[{"type":"forEachNearby","position":"target","radius":3,"actions":[
				  {"type":"startTimer","timerType":"loop","interval":0.1,"duration":0.2,
				    "actions":[{"type":"wait","seconds":0.2},{"type":"damage","amount":3}],
				    "onFinish":[{"type":"damage","amount":5}]},
				  {"type":"damage","amount":2}]}]
				""");
		after(helper, caster, 5L, false, () -> health(helper, target, 98.0F,
				"Reaching the loop duration must not skip waits or run natural completion early"));
		after(helper, caster, 7L, false, () -> health(helper, target, 95.0F,
				"The first callback may finish while the final callback remains active"));
		after(helper, caster, 14L, true, () -> {
			health(helper, target, 87.0F,
					"Natural completion waits for both delayed callback bodies");
			noTask(helper, context);
		});
	}

	/**
	 * Stopping the current loop lets an existing callback continue without natural completion.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 40)
	public static void stoppingCurrentTimerKeepsItsRunningCallbackAndSkipsNaturalCompletion(
			GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "TimerStopSelf");
		Cow target = target(helper, new Vec3(17.5D, 2.0D, 16.5D));
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// The first pulse at tick 2 deals 3 (97) and stops its own timer, yet its body still waits
		// 2 ticks and deals 4 (93). The 50-point onFinish must never run, so 93 has to hold at
		// tick 26, past the 20-tick duration.
		execute(caster, context,
				"""
				[{"type":"forEachNearby","position":"target","radius":3,"actions":[
				  {"type":"startTimer","timerType":"loop","interval":0.1,"duration":1,
				    "actions":[{"type":"damage","amount":3},{"type":"stopTimer","timer":"current"},
				      {"type":"wait","seconds":0.1},{"type":"damage","amount":4}],
				    "onFinish":[{"type":"damage","amount":50}]}]}]
				""");
		after(helper, caster, 3L, false, () -> health(helper, target, 97.0F,
				"The first callback stops future pulses while retaining its current continuation"));
		after(helper, caster, 26L, true, () -> {
			health(helper, target, 93.0F,
					"A stopped timer finishes its running callback and never invokes natural completion");
			noTask(helper, context);
		});
	}

	/**
	 * Stopping by name removes that timer's next pending pulse while leaving the parent running.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 35)
	public static void parentCanStopANamedTimer(GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "TimerStopName");
		Cow target = target(helper, new Vec3(17.5D, 2.0D, 16.5D));
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// The parent's 0.15 s wait is 3 ticks: Pulse fires once at tick 2 for 3, and stopTimer at
		// tick 3 lands before the tick-4 pulse. Health staying at 97 through tick 25 also shows
		// that a named stop skips the 50-point onFinish.
		execute(caster, context,
				"""
				[{"type":"forEachNearby","position":"target","radius":3,"actions":[
				  {"type":"startTimer","name":"Pulse","timerType":"loop","interval":0.1,"duration":1,
				    "actions":[{"type":"damage","amount":3}],
				    "onFinish":[{"type":"damage","amount":50}]},
				  {"type":"wait","seconds":0.15},{"type":"stopTimer","timer":"Pulse"}]}]
				""");
		after(helper, caster, 25L, true, () -> {
			health(helper, target, 97.0F,
					"The parent stops a named timer after its first pulse, without natural completion");
			noTask(helper, context);
		});
	}

	/**
	 * Reusing a name inside one scope replaces the old timer before it fires.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 30)
	public static void restartingATimerNameReplacesOnlyItsFutureFirings(GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "TimerReplace");
		Cow target = target(helper, new Vec3(17.5D, 2.0D, 16.5D));
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// Both timers use the name Pulse in the same forEachNearby callback, so the second start
		// replaces the first. The 30-point callback due at tick 4 never lands (still 100 at tick
		// 5). The replacement fires at tick 6 for 7 and its onFinish deals 3, leaving 90.
		execute(caster, context,
				"""
				[{"type":"forEachNearby","position":"target","radius":3,"actions":[
				  {"type":"startTimer","name":"Pulse","delay":0.2,"actions":[{"type":"damage","amount":30}]},
				  {"type":"startTimer","name":"Pulse","delay":0.3,"actions":[{"type":"damage","amount":7}],
				    "onFinish":[{"type":"damage","amount":3}]}]}]
				""");
		after(helper, caster, 5L, false, () -> health(helper, target, 100.0F,
				"A same-scope timer replacement stops the old pending callback"));
		after(helper, caster, 12L, true, () -> {
			health(helper, target, 90.0F,
					"The replacement callback and its natural completion run once");
			noTask(helper, context);
		});
	}

	/**
	 * Cancelling the cast also stops detached timers and their completion effects.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 35)
	public static void cancellingTheCastStopsDetachedTimersAfterTheirParentSequenceEnds(
			GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "TimerCancel");
		Cow target = target(helper, new Vec3(17.5D, 2.0D, 16.5D));
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// The first spawnEffect gives one visual at the target. The unnamed timer waits 10 ticks
		// before dealing 30 to nearby units, and its onFinish would spawn a second visual.
		execute(caster, context,
				"""
				[{"type":"spawnEffect","position":"target","y":0,"lifetime":3},
				 {"type":"startTimer","delay":0.5,"actions":[
				   {"type":"forEachNearby","position":"target","radius":3,"actions":[{"type":"damage","amount":30}]}],
				  "onFinish":[{"type":"spawnEffect","position":"target","lifetime":3}]}]
				""");
		after(helper, caster, 4L, false, () -> {
			List<AnimatedMdxProjectile> effects = visuals(helper, context.target(), 3.0D);
			helper.m_246336_(effects.size() == 1,
					"The parent sequence creates its visual before ending");
			// Cancelling at tick 4, before the 10-tick timer fires, must set the m_213877_ flag on
			// every retained visual (the flag the visuals filter excludes) and release the task
			// key.
			SpellRuntime.cancelAll(caster);
			helper.m_246336_(effects.stream().allMatch(Entity::m_213877_),
					"Cast cancellation removes its retained visual");
			noTask(helper, context);
		});
		// Tick 20 is past the timer's due tick, so full health and no visual show that neither the
		// damage nor the onFinish effect ran after cancellation.
		after(helper, caster, 20L, true, () -> {
			health(helper, target, 100.0F,
					"Detached timers remain owned by their cancelled cast");
			helper.m_246336_(visuals(helper, context.target(), 3.0D).isEmpty(),
					"Cancellation also prevents timer completion effects");
			noTask(helper, context);
		});
	}

	/**
	 * Two diverging tracks retain the nearby target and join before the parent sequence
	 * continues.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 40)
	public static void concurrentGroupsKeepNearbyContextAndJoin(GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "GroupNearby");
		// Two cows stand half a block on either side of the context target, both within radius 3,
		// so forEachNearby runs one callback per cow.
		Cow first = target(helper, new Vec3(16.5D, 2.0D, 16.0D));
		Cow second = target(helper, new Vec3(16.5D, 2.0D, 17.0D));
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// The fast track waits 4 ticks then deals 2; the slow track waits 8 ticks then deals 3;
		// the trailing 5 runs only after both tracks finish. Per cow that gives 98 at tick 6, then
		// 98 - 3 - 5 = 90 by tick 14.
		execute(caster, context,
				"""
				[{"type":"forEachNearby","position":"target","radius":3,"actions":[
				  {"type":"group","mode":"parallel","actions":[
				    {"type":"group","name":"Fast track","actions":[
				      {"type":"wait","seconds":0.2},{"type":"damage","amount":2}]},
				    {"type":"group","name":"Slow track","actions":[
				      {"type":"wait","seconds":0.4},{"type":"damage","amount":3}]}]},
				  {"type":"damage","amount":5}]}]
				""");
		after(helper, caster, 2L, false, () -> {
			health(helper, first, 100.0F, "Both tracks must honor their own wait");
			health(helper, second, 100.0F, "Each nearby callback must retain its unit");
		});
		after(helper, caster, 6L, false, () -> {
			health(helper, first, 98.0F, "The fast track runs while the slow track is still waiting");
			health(helper, second, 98.0F,
					"The parent sequence must wait for every concurrent track");
		});
		after(helper, caster, 14L, true, () -> {
			health(helper, first, 90.0F,
					"The parent continues once after all tracks join");
			health(helper, second, 90.0F,
					"Each nearby unit keeps an independent concurrent group");
			noTask(helper, context);
		});
	}

	/**
	 * Delayed tracks retain the projectile's hit unit after the callback outlives the projectile.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 45)
	public static void parallelGroupsKeepProjectileHitContext(GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "GroupHit");
		Cow target = target(helper, new Vec3(10.5D, 2.0D, 16.5D));
		// The cow at local x 10.5 lies between the caster at x 8.5 and the context target at x
		// 20.5.
		SpellContext context = context(helper, caster, new Vec3(20.5D, 2.0D, 16.5D));
		// The hit callback's tracks deal 4 after 2 ticks and 7 after 4 ticks, then the joined step
		// deals 3, so 100 - 4 - 7 - 3 = 86. removeEffect for orb follows moveProjectile in the
		// outer sequence, and the tick-24 check expects no live visual within 16 of the target.
		execute(caster, context,
				"""
				[{"type":"spawnEffect","position":"caster","y":0,"lifetime":2,"saveAs":"orb"},
				 {"type":"moveProjectile","effect":"orb","speed":10,"duration":0.6,"radius":0.75,"onHit":[
				   {"type":"group","mode":"parallel","actions":[
				     {"type":"group","actions":[{"type":"wait","seconds":0.1},
				       {"type":"damage","target":"hitUnit","amount":4}]},
				     {"type":"group","actions":[{"type":"wait","seconds":0.2},
				       {"type":"damage","target":"hitUnit","amount":7}]}]},
				   {"type":"damage","target":"hitUnit","amount":3}]},
				 {"type":"removeEffect","effect":"orb"}]
				""");
		after(helper, caster, 24L, true, () -> {
			health(helper, target, 86.0F,
					"Every delayed track and the joined callback must retain the hit unit");
			helper.m_246336_(visuals(helper, context.target(), 16.0D).isEmpty(),
					"Projectile cleanup follows the joined callback");
			noTask(helper, context);
		});
	}

	/**
	 * A child-local effect shadows its ancestor without becoming visible elsewhere.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 45)
	public static void parallelEffectsInheritAndShadowNamesWithoutLeaking(GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "GroupEffects");
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// The parent orb sits at the target. Track one spawns its own orb at x -3 and removes it
		// after 4 ticks. Track two spawns an orb at x +3 only if the name orb already resolves,
		// and removes it after 12 ticks. The final removeEffect removes the parent's orb.
		execute(caster, context,
				"""
				[{"type":"group","actions":[
				  {"type":"spawnEffect","position":"target","y":0,"lifetime":3,"saveAs":"orb"}]},
				 {"type":"group","mode":"parallel","actions":[
				   {"type":"group","actions":[
				     {"type":"spawnEffect","position":"target","x":-3,"y":0,"lifetime":3,"saveAs":"orb"},
				     {"type":"wait","seconds":0.2},{"type":"removeEffect","effect":"orb"}]},
				   {"type":"group","actions":[
				     {"type":"if","condition":"effectExists","effect":"orb","actions":[
				       {"type":"spawnEffect","position":"target","x":3,"y":0,"lifetime":3,"saveAs":"orb"}]},
				     {"type":"wait","seconds":0.6},{"type":"removeEffect","effect":"orb"}]}]},
				 {"type":"removeEffect","effect":"orb"}]
				""");
		// At tick 2 one visual must exist at each of the three positions, each counted within a
		// radius of 1.
		after(helper, caster, 2L, false, () -> {
			helper.m_246336_(visuals(helper, context.target(), 1.0D).size() == 1,
					"A sequence group shares its parent effect names, and parallel tracks must preserve the ancestor");
			helper.m_246336_(visuals(helper, context.target().m_82520_(-3.0D, 0.0D, 0.0D),
					1.0D).size() == 1, "The first track owns its local orb");
			helper.m_246336_(visuals(helper, context.target().m_82520_(3.0D, 0.0D, 0.0D),
					1.0D).size() == 1, "The second track can read the ancestor before shadowing its name");
		});
		// At tick 6 track one has removed its x -3 orb, while the parent's orb and track two's x
		// +3 orb must both remain.
		after(helper, caster, 6L, false, () -> {
			helper.m_246336_(visuals(helper, context.target().m_82520_(-3.0D, 0.0D, 0.0D),
					1.0D).isEmpty(), "The fast track removes only its own shadowed orb");
			helper.m_246336_(visuals(helper, context.target(), 1.0D).size() == 1,
					"The ancestor must remain while the group waits for the slow track");
			helper.m_246336_(visuals(helper, context.target().m_82520_(3.0D, 0.0D, 0.0D),
					1.0D).size() == 1,
					"The slow track's same-named effect must remain independent");
		});
		// Tick 18 comes after track two's 12-tick wait. A radius of 5 covers all three positions,
		// so any orb left behind fails the check.
		after(helper, caster, 18L, true, () -> {
			helper.m_246336_(visuals(helper, context.target(), 5.0D).isEmpty(),
					"After the join, the parent removes its own orb without seeing child-local names");
			noTask(helper, context);
		});
	}

	/**
	 * Cancellation stops all live tracks and their pending visual and damage work.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 45)
	public static void cancellingConcurrentTracksCleansEffectsAndDelayedDamage(
			GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "GroupCancel");
		Cow target = target(helper, new Vec3(17.5D, 2.0D, 16.5D));
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// Two tracks each spawn a visual (0 and 1 above the target), then wait 10 and 15 ticks
		// before dealing 30 and 40 to nearby units.
		execute(caster, context,
				"""
				[{"type":"group","mode":"parallel","actions":[
				  {"type":"group","actions":[
				    {"type":"spawnEffect","position":"target","y":0,"lifetime":3},
				    {"type":"wait","seconds":0.5},
				    {"type":"forEachNearby","position":"target","radius":3,"actions":[
				      {"type":"damage","amount":30}]}]},
				  {"type":"group","actions":[
				    {"type":"spawnEffect","position":"target","y":1,"lifetime":3},
				    {"type":"wait","seconds":0.75},
				    {"type":"forEachNearby","position":"target","radius":3,"actions":[
				      {"type":"damage","amount":40}]}]}]}]
				""");
		after(helper, caster, 4L, false, () -> {
			List<AnimatedMdxProjectile> effects = visuals(helper, context.target(), 3.0D);
			helper.m_246336_(effects.size() == 2,
					"Both concurrent tracks must start before either wait ends");
			// Cancelling at tick 4 comes before either wait ends. Tick 24 is past both due ticks,
			// so health still at 100 shows that the pending damage was dropped.
			SpellRuntime.cancelAll(caster);
			helper.m_246336_(effects.stream().allMatch(Entity::m_213877_),
					"Cancellation removes effects from every track");
			noTask(helper, context);
		});
		after(helper, caster, 24L, true, () -> {
			health(helper, target, 100.0F,
					"Cancelled concurrent tracks cannot run delayed damage");
			noTask(helper, context);
		});
	}

	/**
	 * A narrow budget cannot be bypassed by fanning out inside nearby-unit callbacks.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 30)
	public static void concurrentGroupsShareTheCastBranchBudget(GameTestHelper helper) {
		ServerPlayer caster = caster(helper, "GroupBudget");
		SpellContext context = context(helper, caster, new Vec3(16.5D, 2.0D, 16.5D));
		// Fills a 4 by 2 by 4 grid with 32 cows, all within radius 8 of the context target.
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 2; y++) {
				for (int z = 0; z < 4; z++) {
					target(helper, new Vec3(15 + x, 2 + y, 15 + z));
				}
			}
		}
		// The parallel group is empty in the text and filled below, which gives each of the 32
		// callbacks 8 one-second waits, 256 concurrent tracks in all.
		JsonArray actions = JsonParser.parseString(
				"""
				[{"type":"spawnEffect","position":"target","y":0,"lifetime":3},
				 {"type":"wait","seconds":0.1},
				 {"type":"forEachNearby","position":"target","radius":8,"actions":[
				   {"type":"group","mode":"parallel","actions":[]}]}]
				""").getAsJsonArray();
		// Walks to actions[2].actions[0].actions, the track array of the parallel group inside
		// forEachNearby.
		JsonArray tracks = actions.get(2).getAsJsonObject().getAsJsonArray("actions").get(0)
				.getAsJsonObject().getAsJsonArray("actions");
		for (int index = 0; index < 8; index++) {
			tracks.add(JsonParser.parseString("{\"type\":\"wait\",\"seconds\":1}"));
		}
		execute(caster, context, actions.toString());
		// The 2-tick wait before forEachNearby means the visual already exists at tick 1, before
		// any fan-out.
		after(helper, caster, 1L, false, () -> helper.m_246336_(
				visuals(helper, context.target(), 2.0D).size() == 1,
				"A bounded script starts normally before its runtime fan-out exceeds the shared branch limit"));
		// The waits would last 20 ticks, so a released task key and no live visual at tick 8 show
		// that the cast was ended and cleaned up early once the fan-out crossed the shared limit.
		after(helper, caster, 8L, true, () -> {
			noTask(helper, context);
			helper.m_246336_(visuals(helper, context.target(), 2.0D).isEmpty(),
					"Concurrent groups must share the cast's resource limits and cleanup");
		});
	}

	/**
	 * Splits the JSON array into objects, wraps them in a SpellDefinition with a fresh random id
	 * and starts it through the ActionCore executor with the given context. Text that is not an
	 * array, or elements that are not objects, make Gson throw before the executor is reached.
	 */
	private static void execute(ServerPlayer caster, SpellContext context, String json) {
		List<JsonObject> actions = new ArrayList<>();
		for (JsonElement action : JsonParser.parseString(json).getAsJsonArray()) {
			actions.add(action.getAsJsonObject());
		}
		// If starting throws, the caster's runtimes are cancelled and m_146870_ is called on it
		// before rethrowing, the same teardown that after performs. A failed start therefore
		// leaves no running cast behind.
		try {
			ActionCoreTickEventMethods.execute(caster, new CustomSpellAction(context,
					new SpellDefinition(UUID.randomUUID(), "Group Test", 0.0D, 32.0D,
							new JsonObject(), actions)));
		} catch (RuntimeException | Error exception) {
			SpellRuntime.cancelAll(caster);
			caster.m_146870_();
			throw exception;
		}
	}

	/**
	 * Creates a fake player with a random-UUID profile and places it at the m_177227_ mapping of
	 * local (8.5, 2, 16.5). It also calls m_20242_(true) on it, the same call made on each cow.
	 */
	private static ServerPlayer caster(GameTestHelper helper, String name) {
		ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(),
				new GameProfile(java.util.UUID.randomUUID(), name));
		Vec3 position = helper.m_177227_(new Vec3(8.5D, 2.0D, 16.5D));
		caster.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
		caster.m_20242_(true);
		return caster;
	}

	private static Cow target(GameTestHelper helper, Vec3 position) {
		// Spawns the cow at the given position, sets two attributes to 100 and 1, and sets current
		// health to 100, so every expected value in the tests counts down from 100.
		Cow target = helper.m_177326_(EntityType.f_20557_, position);
		target.m_20242_(true);
		target.m_21530_();
		// requireNonNull fails at once with a NullPointerException if an attribute instance is
		// absent, instead of failing later inside the chained call.
		Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100.0D);
		Objects.requireNonNull(target.m_21051_(Attributes.f_22278_)).m_22100_(1.0D);
		target.m_21153_(100.0F);
		return target;
	}

	/**
	 * Builds the context from the mapped target point, a direction derived from that point and the
	 * caster's m_20182_ position, and a random cast id. noTask and the nested-timer check append
	 * this cast id to "jalletix:" to form the task key.
	 */
	private static SpellContext context(GameTestHelper helper, ServerPlayer caster,
			Vec3 localTarget) {
		Vec3 target = helper.m_177227_(localTarget);
		return new SpellContext(caster, helper.m_177100_(), target,
				target.m_82546_(caster.m_20182_()).m_82541_(), java.util.UUID.randomUUID());
	}

	private static List<AnimatedMdxProjectile> visuals(GameTestHelper helper, Vec3 point,
			double radius) {
		// Returns the AnimatedMdxProjectile entities in a box built from the point and radius
		// whose m_213877_ flag is false. An empty list means no such visual remains near the
		// point.
		return helper.m_177100_().m_6443_(AnimatedMdxProjectile.class,
				new AABB(point, point).m_82400_(radius), entity -> !entity.m_213877_());
	}

	private static void health(GameTestHelper helper, Cow target, float expected, String message) {
		// Compares with a tolerance of 0.01 rather than exact float equality, and puts the
		// expected and actual health in the failure message.
		helper.m_246336_(Math.abs(target.m_21223_() - expected) < 0.01,
				message + "; expected health " + expected + ", actual " + target.m_21223_());
	}

	/**
	 * The key must match the one built in the nested-timer test, "jalletix:" plus the cast id.
	 * Every test ends here once all of its timers, tracks and callbacks have drained or been
	 * cancelled.
	 */
	private static void noTask(GameTestHelper helper, SpellContext context) {
		// Uses m_277053_ on the task-key lookup, where the nested-timer check uses m_246336_ on
		// the same lookup, and the message requires the timer to be released.
		helper.m_277053_(ActionCoreTickEventMethods.isTaskActive(context.caster(),
				"jalletix:" + context.castId()),
				"The group must release its cast's one ActionCore timer");
	}

	/**
	 * Schedules the checks at the given tick. A check that passes with finish false leaves the
	 * cast running for later checks. When finish is true, or a check throws, the finally block
	 * cancels the caster's runtimes and calls m_146870_ so that timers cannot outlive the test.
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
				// A thrown check skips passed = true, so teardown still runs before the error
				// propagates. A passing intermediate check deliberately leaves the cast alone.
				if (finish || !passed) {
					SpellRuntime.cancelAll(caster);
					caster.m_146870_();
				}
			}
		});
	}
}
