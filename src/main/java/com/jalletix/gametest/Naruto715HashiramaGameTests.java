/*
 * Game tests that cast three Hashirama spells through the ActionCore executor and check, at chosen
 * ticks, the model visuals each cast spawns, their animations, scales and positions, the damage
 * taken by cow victims, and stun state. Each test builds a Fixture with cast, which spawns a
 * fake-player caster and the cows and starts a CustomSpellAction, then queues checks with after.
 * Visuals are found by scanning the level for AnimatedMdxProjectile entities tied to the caster
 * and filtering them by model id. Damage is read as 1024 minus each cow's health, so victim order
 * follows the order of the point list. A failing check or the final check calls cleanup, and
 * complete confirms nothing outlives the cast.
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
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class Naruto715HashiramaGameTests {
	/**
	 * These must equal a template name in CustomSpellTemplates exactly, or the lookup in cast
	 * finds nothing.
	 */
	private static final String BUDDHA = "HashiramaThousandHandBuddhaAction";
	private static final String GATES = "HashiramaDeityGatesAction";
	private static final String RASHOMON = "HashiramaFivefoldRashomonAction";

	private Naruto715HashiramaGameTests() {
	}

	/**
	 * At tick 2 the caster is moved 5 blocks and turned to yaw 90, so the later checks show the
	 * Buddha and its arms keep the position and facing captured at cast time instead of following
	 * the caster.
	 */
	@GameTest(m_177046_ = "empty", m_177043_ = "naruto715_hashirama", m_177042_ = 225)
	public static void buddhaUsesCapturedFacingAndSeparateBodyAndArmPhases(GameTestHelper h) {
		Vec3 casterPoint = new Vec3(12.5D, 2.0D, 12.5D);
		Fixture f = cast(h, BUDDHA, casterPoint, new Vec3(20.0D, 2.0D, 16.5D), new Vec3(0.0D, 0.0D, 1.0D), List.of());
		// The z offset of -50/32 (-1.5625) points opposite the cast direction (0,0,1), which is
		// why the message calls the spawn point behind the caster.
		Vec3 buddhaPoint = h.m_177227_(casterPoint.m_82520_(0.0D, 0.0D, -50.0D / 32.0D));
		after(h, f, 2L, false, () -> {
			animation(h, one(h, f, "buddha_body"), "Birth", false);
			animation(h, one(h, f, "buddha_base"), "Birth", false);
			position(h, one(h, f, "buddha_body"), buddhaPoint, "Buddha must spawn behind the captured cast heading");
			scale(h, one(h, f, "buddha_body"), 1.5D);
			scale(h, one(h, f, "buddha_base"), 1.8D);
			h.m_246336_(models(f, "buddha_arms").isEmpty(), "Arms must wait until the one-second phase");
			f.caster().m_146884_(f.caster().m_20182_().m_82520_(5.0D, 0.0D, 0.0D));
			f.caster().m_146922_(90.0F);
		});
		after(h, f, 18L, false, () -> {
			animation(h, one(h, f, "buddha_body"), "Birth", false);
			h.m_246336_(models(f, "buddha_arms").isEmpty(), "Arms cannot appear before one second");
		});
		// By tick 22 the one-second phase has passed: the body has switched to Spell and the arms
		// exist at the same point, even though the caster moved at tick 2.
		after(h, f, 22L, false, () -> {
			animation(h, one(h, f, "buddha_body"), "Spell", false);
			animation(h, one(h, f, "buddha_arms"), "Birth", false);
			position(h, one(h, f, "buddha_arms"), buddhaPoint, "New arms must retain the captured Buddha position");
			scale(h, one(h, f, "buddha_arms"), 1.5D);
		});
		after(h, f, 42L, false, () -> animation(h, one(h, f, "buddha_arms"), "Spell", true));
		// The base must still exist at tick 150 and be gone by tick 155, which brackets its
		// removal inside that five-tick window.
		after(h, f, 150L, false, () -> {
			animation(h, one(h, f, "buddha_arms"), "Spell", true);
			h.m_246336_(models(f, "buddha_base").size() == 1, "Buddha base must remain until the 7.6-second cleanup");
		});
		after(h, f, 155L, false, () -> {
			animation(h, one(h, f, "buddha_body"), "Death", false);
			h.m_246336_(models(f, "buddha_arms").isEmpty() && models(f, "buddha_base").isEmpty(), "The arms and base must end before the main body's death tail");
		});
		after(h, f, 180L, false, () -> h.m_246336_(models(f, "buddha_body").isEmpty(), "The main body must expire after its one-second death tail"));
		// Only the last check passes true, so only it marks the test as passed and cleans up.
		after(h, f, 205L, true, () -> complete(h, f));
	}

	@GameTest(m_177046_ = "empty", m_177043_ = "naruto715_hashirama", m_177042_ = 225)
	public static void buddhaDealsExactlyFifteenPulsesAtItsForwardAttackCenter(GameTestHelper h) {
		Vec3 casterPoint = new Vec3(16.5D, 2.0D, 16.5D);
		// With cast direction (-1,0,0), subtracting 75/32 (2.34375) from x places the attack point
		// ahead of the caster. The second victim sits 144/32 = 4.5 blocks away on z and is
		// expected to take no damage.
		Vec3 attackPoint = casterPoint.m_82520_(-75.0D / 32.0D, 0.0D, 0.0D);
		Fixture f = cast(h, BUDDHA, casterPoint, new Vec3(23.0D, 2.0D, 16.5D), new Vec3(-1.0D, 0.0D, 0.0D), List.of(attackPoint, attackPoint.m_82520_(0.0D, 0.0D, 144.0D / 32.0D)));
		// The damage variable is set to 1, so health lost equals pulses landed: 0 by tick 46, 1 by
		// 49, 2 by 56, 14 by 143, 15 by 148, and still 15 at tick 205, which shows exactly fifteen
		// pulses.
		after(h, f, 46L, false, () -> damage(h, f, 0.0F, 0.0F));
		after(h, f, 49L, false, () -> damage(h, f, 1.0F, 0.0F));
		after(h, f, 56L, false, () -> damage(h, f, 2.0F, 0.0F));
		after(h, f, 143L, false, () -> damage(h, f, 14.0F, 0.0F));
		after(h, f, 148L, false, () -> damage(h, f, 15.0F, 0.0F));
		after(h, f, 205L, true, () -> {
			damage(h, f, 15.0F, 0.0F);
			complete(h, f);
		});
	}

	@GameTest(m_177046_ = "empty", m_177043_ = "naruto715_hashirama", m_177042_ = 115)
	public static void deityGatesDescendInOrderAndPreserveRotatedOffsetsAndStuns(GameTestHelper h) {
		Vec3 target = new Vec3(16.5D, 2.0D, 16.5D);
		Vec3 north = new Vec3(0.0D, 0.0D, -1.0D);
		// The second victim stands 3.7 blocks north of the target, outside the first stomp but
		// inside the area of the fourth gate.
		Fixture f = cast(h, GATES, new Vec3(12.5D, 2.0D, 12.5D), target, north, List.of(target, target.m_82549_(north.m_82490_(3.7D))));
		Vec3 center = h.m_177227_(target);
		// A one-element array lets the tick 2 lambda store the first gate's height for the tick 4
		// comparison, since a lambda cannot assign a local variable.
		double[] firstHeight = new double[] {Double.NaN};
		// These checks run right after cast and are not queued through after, so a failure here
		// must call cleanup itself before rethrowing.
		try {
			AnimatedMdxProjectile roar = one(h, f, "roar");
			position(h, roar, f.caster().m_20182_(), "Deity Gates must open with the source roar at the caster");
			scale(h, roar, 1.0D);
			animation(h, roar, "Birth", false);
			// The gates are told apart by authored scale; the one at 4.0 must start 200/32 = 6.25
			// blocks above the target center.
			position(h, gate(h, f, 4.0D), center.m_82520_(0.0D, 200.0D / 32.0D, 0.0D), "The first gate must start at the source's 800-unit height");
		} catch (RuntimeException | Error failure) {
			cleanup(f);
			throw failure;
		}
		after(h, f, 2L, false, () -> {
			List<AnimatedMdxProjectile> gates = models(f, "deity_gate");
			h.m_246336_(gates.size() == 1, "Only the first gate may exist before 0.3 seconds");
			AnimatedMdxProjectile first = gate(h, f, 4.0D);
			// The height is stored relative to the center, so the tick 4 check only needs the gate
			// to be lower than this value.
			firstHeight[0] = first.m_20186_() - center.f_82480_;
			h.m_246336_(firstHeight[0] > 0.0D && firstHeight[0] < 200.0D / 32.0D, "The first gate must be descending from source height 800/128");
			h.m_246336_(Math.abs(first.m_20185_() - center.f_82479_) < 1.0E-7D && Math.abs(first.m_20189_() - center.f_82481_) < 1.0E-7D, "Gate descent must keep the target's horizontal position");
			damage(h, f, 0.0F, 0.0F);
			h.m_246336_(StunEvents.isStunned(f.targets().get(0)), "The first native stomp must stun immediately");
			h.m_277053_(StunEvents.isStunned(f.targets().get(1)), "The forward victim is outside the first stomp");
		});
		after(h, f, 4L, false, () -> h.m_246336_(gate(h, f, 4.0D).m_20186_() - center.f_82480_ < firstHeight[0], "The falling gate must continue descending before its hit"));
		after(h, f, 8L, false, () -> {
			h.m_246336_(models(f, "deity_gate").size() == 2, "The second gate must spawn at 0.3 seconds");
			position(h, gate(h, f, 4.0D), center, "First gate must land at the captured target");
			h.m_246336_(gate(h, f, 3.0D).m_20186_() > center.f_82480_, "Second gate must fall after the first lands");
			float firstYaw = gate(h, f, 4.0D).getHorizontalFacingDeg();
			float secondYaw = gate(h, f, 3.0D).getHorizontalFacingDeg();
			// Wrapping secondYaw - firstYaw + 90 to near zero means the second gate faces 90
			// degrees less than the first, whatever the raw angle values are.
			h.m_246336_(Math.abs(Mth.m_14177_(secondYaw - firstYaw + 90.0F)) < 0.0001D, "The second gate must turn ninety degrees from the other gates");
			damage(h, f, 1.0F, 0.0F);
		});
		after(h, f, 14L, false, () -> {
			h.m_246336_(models(f, "deity_gate").size() == 3, "The third gate must spawn at 0.6 seconds");
			damage(h, f, 2.0F, 0.0F);
			h.m_277053_(StunEvents.isStunned(f.targets().get(1)), "Middle gates cannot add an extra native stomp");
		});
		after(h, f, 18L, false, () -> {
			h.m_246336_(models(f, "deity_gate").size() == 4, "The fourth gate must spawn at 0.8 seconds");
			damage(h, f, 3.0F, 0.0F);
			h.m_246336_(StunEvents.isStunned(f.targets().get(1)), "Fourth gate must stun its own forward area at spawn");
		});
		after(h, f, 22L, false, () -> {
			h.m_246336_(models(f, "roar").isEmpty(), "The caster roar must finish without changing the four gate lifetimes");
			// At tick 22 the first victim has taken all four gate hits, while the forward victim
			// has taken only the fourth gate's hit.
			damage(h, f, 4.0F, 1.0F);
			position(h, gate(h, f, 4.0D), center, "First gate center");
			position(h, gate(h, f, 3.0D), center, "Second gate center");
			// The offsets -1.015625 and 1.171875 equal -130/128 and 150/128 along north, so the
			// third gate sits behind the target and the fourth sits ahead of it.
			position(h, gate(h, f, 2.5D), center.m_82549_(north.m_82490_(-1.015625D)), "Third gate must stay behind the captured cast direction");
			position(h, gate(h, f, 5.0D), center.m_82549_(north.m_82490_(1.171875D)), "Fourth gate must stay ahead of the captured cast direction");
		});
		after(h, f, 73L, false, () -> {
			h.m_246336_(models(f, "deity_gate").size() == 4, "All gates must remain until their common 3.95-second expiry");
			h.m_246336_(StunEvents.isStunned(f.targets().get(0)) && StunEvents.isStunned(f.targets().get(1)), "The fourth stomp must retain its three-second stun after the hits finish");
		});
		// Damage must not change between tick 22 and tick 90, and by tick 90 both stuns must have
		// ended.
		after(h, f, 90L, true, () -> {
			damage(h, f, 4.0F, 1.0F);
			h.m_277053_(StunEvents.isStunned(f.targets().get(0)) || StunEvents.isStunned(f.targets().get(1)), "Both native-stomp equivalents must release their targets");
			complete(h, f);
		});
	}

	@GameTest(m_177046_ = "empty", m_177043_ = "naruto715_hashirama", m_177042_ = 215)
	public static void fivefoldRashomonDamagesAtEachSpawnThenRisesAndExpiresTogether(GameTestHelper h) {
		Vec3 caster = new Vec3(16.5D, 4.0D, 24.5D);
		Vec3 north = new Vec3(0.0D, 0.0D, -1.0D);
		List<Vec3> centers = new ArrayList<>();
		List<Vec3> victims = new ArrayList<>();
		for (int gate = 0; gate < 5; gate++) {
			// Gate centers lie (150 + 300g)/128 blocks north of the caster, at 1.171875, 3.515625,
			// 5.859375, 8.203125 and 10.546875. Each victim stands 58/20 = 2.9 blocks toward +x
			// from its center, so each victim is hit only by its own gate.
			Vec3 center = caster.m_82549_(north.m_82490_((150.0D + 300.0D * gate) / 128.0D));
			centers.add(center);
			victims.add(center.m_82520_(58.0D / 20.0D, 0.0D, 0.0D));
		}
		Fixture f = cast(h, RASHOMON, caster, new Vec3(7.0D, 2.0D, 7.0D), north, victims);
		// phase is assigned inside the try but declared outside it, so the loop below can start
		// from the value set there.
		int phase;
		try {
			AnimatedMdxProjectile first = rashomonGate(h, f, centers.get(0));
			// The first gate starts 50/16 = 3.125 blocks below its anchor and must already have
			// hit its victim once when cast returns.
			position(h, first, h.m_177227_(centers.get(0)).m_82520_(0.0D, -50.0D / 16.0D, 0.0D), "The first Rashomon gate must begin 400 WC units below its captured anchor");
			scale(h, first, 3.2D);
			damage(h, f, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F);
			phase = 0;
		} catch (RuntimeException | Error failure) {
			cleanup(f);
			throw failure;
		}
		for (; phase < 5; phase++) {
			int count = phase + 1;
			// Checks run at ticks 2, 5, 9, 13 and 17 for phases 0 to 4. count is a per-iteration
			// copy because the lambda cannot capture the changing loop variable.
			after(h, f, phase == 0 ? 2L : 4L * phase + 1L, false, () -> {
				h.m_246336_(models(f, "rashomon_gate").size() == count, "Rashomon must introduce exactly one gate every 0.2 seconds; expected " + count);
				AnimatedMdxProjectile newest = rashomonGate(h, f, centers.get(count - 1));
				double anchorY = h.m_177227_(centers.get(count - 1)).f_82480_;
				// The newest gate must be strictly between its start depth (anchor minus 3.125)
				// and its anchor, which shows damage lands at spawn and not after the rise ends.
				h.m_246336_(newest.m_20186_() > anchorY - 50.0D / 16.0D && newest.m_20186_() < anchorY, "Gate " + count + " must still be rising when its spawn-time damage has already landed");
				float[] expected = new float[5];
				// Victims with a gate so far expect exactly 1 damage and the rest expect 0, so any
				// extra hit from a rising gate fails the check.
				Arrays.fill(expected, 0, count, 1.0F);
				damage(h, f, expected);
				for (int index = 0; index < count; index++) {
					AnimatedMdxProjectile risingGate = rashomonGate(h, f, centers.get(index));
					scale(h, risingGate, 3.2D);
					h.m_246336_(Math.abs(Mth.m_14177_(risingGate.getHorizontalFacingDeg() - 90.0F)) < 0.0001D && Math.abs(risingGate.getVerticalFacingDeg()) < 0.0001D, "Each rising gate must retain the captured north-facing model orientation");
				}
				// Only after the first check is the caster moved and turned to yaw 45, so the
				// gates that spawn later must still use the captured anchors and north facing.
				if (count == 1) {
					f.caster().m_146884_(f.caster().m_20182_().m_82520_(-5.0D, 2.0D, 0.0D));
					f.caster().m_146922_(45.0F);
				}
			});
		}
		// From tick 23 until the end, each victim's damage stays at 1, so the gates deal no
		// further hits while they stand.
		after(h, f, 23L, false, () -> {
			for (Vec3 center : centers)
				position(h, rashomonGate(h, f, center), h.m_177227_(center), "All five gates must finish rising at their captured suspended anchors");
			damage(h, f, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
		});
		after(h, f, 45L, false, () -> {
			for (Vec3 center : centers)
				animation(h, rashomonGate(h, f, center), "Stand", true);
			damage(h, f, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
		});
		after(h, f, 175L, false, () -> {
			h.m_246336_(models(f, "rashomon_gate").size() == 5, "Every Rashomon gate must remain until the shared nine-second expiry");
			damage(h, f, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
		});
		after(h, f, 200L, true, () -> {
			damage(h, f, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
			complete(h, f);
		});
	}

	/**
	 * Gates are matched on x and z only, within 1e-6, because y changes while they rise; the
	 * assertion requires exactly one gate per anchor.
	 */
	private static AnimatedMdxProjectile rashomonGate(GameTestHelper h, Fixture f, Vec3 localAnchor) {
		Vec3 anchor = h.m_177227_(localAnchor);
		List<AnimatedMdxProjectile> matches = models(f, "rashomon_gate").stream()
				.filter(gate -> Math.abs(gate.m_20185_() - anchor.f_82479_) < 1.0E-6D
						&& Math.abs(gate.m_20189_() - anchor.f_82481_) < 1.0E-6D)
				.toList();
		h.m_246336_(matches.size() == 1, "Expected one Rashomon gate at " + anchor + "; got " + matches.size());
		return matches.get(0);
	}

	/**
	 * Holds the caster, the spell context and the cows in point order; cleanup and damage both
	 * rely on this list.
	 */
	private record Fixture(ServerPlayer caster, SpellContext context, List<Cow> targets) {
	}

	/**
	 * Builds the whole setup: a floating fake player with a random UUID, cows at the given points,
	 * a context with its own random cast id, and a spell copied from the named template.
	 */
	private static Fixture cast(GameTestHelper h, String name, Vec3 casterPoint, Vec3 target,
			Vec3 direction, List<Vec3> victimPoints) {
		ServerPlayer caster = FakePlayerFactory.get(h.m_177100_(),
				new GameProfile(UUID.randomUUID(), "HashiramaTest"));
		caster.m_146884_(h.m_177227_(casterPoint));
		caster.m_20242_(true);
		caster.m_146922_(-90.0F);
		List<Cow> victims = victimPoints.stream().map(point -> victim(h, point)).toList();
		SpellContext context = new SpellContext(caster, h.m_177100_(), h.m_177227_(target),
				direction, UUID.randomUUID());
		Fixture fixture = new Fixture(caster, context, victims);
		SpellDefinition base = CustomSpellTemplates.all().stream().filter(candidate -> candidate.name().equals(name)).findFirst().orElseThrow();
		JsonObject variables = base.variables();
		// The damage variable is set to 1 only when there are victims, so each hit removes exactly
		// one point of the 1024 health.
		if (!victims.isEmpty()) {
			variables.addProperty("damage", 1);
		}
		SpellDefinition spell = new SpellDefinition(base.id(), base.name(), base.cooldownSeconds(),
				base.rangeBlocks(), variables, base.actions(), base.icon(), base.school());
		// If starting the spell throws, the spawned entities are removed before the failure is
		// rethrown.
		try {
			ActionCoreTickEventMethods.execute(caster, new CustomSpellAction(context, spell));
			return fixture;
		} catch (RuntimeException | Error failure) {
			cleanup(fixture);
			throw failure;
		}
	}

	/**
	 * Gives the cow 1024 maximum and current health, so it survives every expected hit and damage
	 * can be read as the drop from 1024.
	 */
	private static Cow victim(GameTestHelper h, Vec3 position) {
		Cow target = h.m_177326_(EntityType.f_20557_, position);
		target.m_20242_(true);
		target.m_21530_();
		Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(1024.0D);
		target.m_21153_(1024.0F);
		Objects.requireNonNull(target.m_21051_(Attributes.f_22278_)).m_22100_(1.0D);
		return target;
	}

	/**
	 * Keeps the level entities that are AnimatedMdxProjectile, not flagged by m_213877_, and whose
	 * m_19749_ is this caster, so visuals from other tests are left out.
	 */
	private static List<AnimatedMdxProjectile> visuals(Fixture f) {
		List<AnimatedMdxProjectile> result = new ArrayList<>();
		for (Entity entity : f.context().level().m_8583_())
			if (entity instanceof AnimatedMdxProjectile effect && !effect.m_213877_()
					&& effect.m_19749_() == f.caster())
				result.add(effect);
		return result;
	}

	/**
	 * For suffix "roar" the id is "jalletix:wc3model/n715_hashirama_roar/n715_hashirama_roar.mdx",
	 * compared as the full string.
	 */
	private static List<AnimatedMdxProjectile> models(Fixture f, String suffix) {
		String name = "n715_hashirama_" + suffix;
		String model = "jalletix:wc3model/" + name + "/" + name + ".mdx";
		return visuals(f).stream().filter(effect -> effect.getMdxModelId().toString().equals(model)).toList();
	}

	private static AnimatedMdxProjectile one(GameTestHelper h, Fixture f, String suffix) {
		List<AnimatedMdxProjectile> matches = models(f, suffix);
		h.m_246336_(matches.size() == 1, "Expected one " + suffix + "; got " + matches.size());
		return matches.get(0);
	}

	/**
	 * Compares each gate's model scale against ModelScale.toMdx of the authored scale within 1e-7,
	 * so a scale can pick out a single gate.
	 */
	private static AnimatedMdxProjectile gate(GameTestHelper h, Fixture f, double scale) {
		List<AnimatedMdxProjectile> matches = models(f, "deity_gate").stream()
				.filter(effect -> Math.abs(effect.getMdxModelScale() - ModelScale.toMdx(scale)) < 1.0E-7D)
				.toList();
		h.m_246336_(matches.size() == 1, "Expected one gate at authored scale " + scale + "; got " + matches.size());
		return matches.get(0);
	}

	private static void position(GameTestHelper h, AnimatedMdxProjectile effect, Vec3 expected, String why) {
		// The distance from m_82557_ must be below 1e-10, so even a tiny drift fails.
		h.m_246336_(effect.m_20182_().m_82557_(expected) < 1.0E-10D, why + "; expected " + expected + ", got " + effect.m_20182_());
	}

	private static void scale(GameTestHelper h, AnimatedMdxProjectile effect, double expected) {
		h.m_246336_(Math.abs(effect.getMdxModelScale() - ModelScale.toMdx(expected)) < 1.0E-7D, "Expected authored scale " + expected + "; got " + effect.getMdxModelScale());
	}

	private static void animation(GameTestHelper h, AnimatedMdxProjectile effect, String name, boolean loop) {
		h.m_246336_(effect.getMdxAnimationName().equals(name) && effect.isMdxAnimationLooping() == loop, "Expected " + name + " with looping=" + loop + "; got " + effect.getMdxAnimationName() + " with looping=" + effect.isMdxAnimationLooping());
	}

	/**
	 * Index i of expected is checked against cow i, within 0.01; cows beyond the given values are
	 * not checked.
	 */
	private static void damage(GameTestHelper h, Fixture f, float... expected) {
		for (int index = 0; index < expected.length; index++) {
			float actual = 1024.0F - f.targets().get(index).m_21223_();
			h.m_246336_(Math.abs(actual - expected[index]) < 0.01D, "Victim " + index +
				" expected " + expected[index] + " damage; got " + actual);
		}
	}

	/**
	 * A finished cast must leave no owned visuals and no ActionCore task under "jalletix:" plus
	 * the cast id.
	 */
	private static void complete(GameTestHelper h, Fixture f) {
		h.m_246336_(visuals(f).isEmpty(), "The finished Hashirama cast must release all owned visuals");
		h.m_277053_(ActionCoreTickEventMethods.isTaskActive(f.caster(),
			"jalletix:" + f.context().castId()), "The finished Hashirama cast must release its ActionCore timer");
	}

	/**
	 * Queues check at the given tick. A passing check that is not final leaves the fixture alone
	 * for later checks, while a failing or final check runs cleanup in the finally block.
	 */
	private static void after(GameTestHelper h, Fixture f, long tick, boolean finish, Runnable check) {
		h.m_177306_(tick, () -> {
			boolean passed = false;
			try {
				check.run();
				if (finish)
					h.m_177412_();
				passed = true;
			} finally {
				if (finish || !passed)
					cleanup(f);
			}
		});
	}

	/**
	 * Running spells are cancelled before the cows and the caster are removed.
	 */
	private static void cleanup(Fixture f) {
		SpellRuntime.cancelAll(f.caster());
		f.targets().forEach(Entity::m_146870_);
		f.caster().m_146870_();
	}
}
