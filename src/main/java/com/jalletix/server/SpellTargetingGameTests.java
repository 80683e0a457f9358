/*
 * Game tests for how saved spells pick their aim. Each test places a fake-player caster in the
 * "empty" structure, saves a SpellDefinition through SpellBookService, prepares it, and compares
 * the prepared context's point, direction and target entity with SpellTargeting. Preparation
 * captures the aim once, so later turning or moving must leave it unchanged. executePrepared
 * checks the captured target again before it runs the graph and charges the supplied cooldown.
 * Every rejected preparation or execution must leave the cooldown at zero, and the helpers at the
 * end tear down fixtures so the caster's spell store does not carry spells from one case to the
 * next.
 */
package com.jalletix.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.SpellRuntime;
import com.wc3model2mc.entity.AnimatedMdxProjectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Prefixing is turned off so the "empty" template named in each annotation is looked up as
 * written, under the jalletix namespace.
 */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class SpellTargetingGameTests {
  private SpellTargetingGameTests() {
  }

  /**
   * The caster stands at (8.5, 2, 8.5) with yaw -90 and pitch 0, which looks straight along +x.
   * Both checks ask SpellTargeting.target for a 10-block ray and allow an error of 0.001.
   */
  @GameTest(m_177046_ = "empty", m_177042_ = 10)
  public static void savedSpellTargetingStopsAtCollisionOrMaximumRange(GameTestHelper h) {
    FakePlayer caster = FakePlayerFactory.get(
        h.m_177100_(), new GameProfile(UUID.randomUUID(), "Targeting"));
    // Relative coordinates are converted to world coordinates so the expectations hold wherever
    // the structure is placed.
    caster.m_146884_(h.m_177227_(new Vec3(8.5, 2.0, 8.5)));
    caster.m_146922_(-90.0F);
    caster.m_146926_(0.0F);
    try {
      h.m_177245_(new BlockPos(12, 3, 8), Blocks.f_50069_);
      // The wall block spans x 12 to 13, so a ray from x 8.5 meets its near face at x 12.0, 3.5
      // blocks out, at the caster's eye height and z 8.5.
      Vec3 expectedWall =
          h.m_177227_(new Vec3(12.0, 2.0F + caster.m_20192_(), 8.5));
      h.m_246336_(
          SpellTargeting.target(caster, 10.0).m_82554_(expectedWall) < 1.0E-3,
          "A saved spell must target the first solid collision along the eye ray");

      h.m_177245_(new BlockPos(12, 3, 8), Blocks.f_50016_);
      // With the block removed nothing lies within 10 blocks, so the point is the eye position
      // plus 10 times the unit look vector, which is x 18.5.
      Vec3 expectedRange =
          caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(10.0));
      h.m_246336_(
          SpellTargeting.target(caster, 10.0).m_82554_(expectedRange) < 1.0E-3,
          "A clear eye ray must stop at the saved spell's configured range");
      h.m_177412_();
    } finally {
      // The fake player is removed even when an assertion throws, because a failed assertion skips
      // the success call above.
      caster.m_146870_();
    }
  }

  @GameTest(m_177046_ = "empty", m_177042_ = 10)
  public static void ordinaryActionsKeepHorizontalContextAndCaptureThreeDimensionalSkyAim(
      GameTestHelper h) throws IOException {
    ServerPlayer caster = caster(h);
    try {
      // -35 and -90 look upward (the last one straight up), and 35 looks down toward the structure
      // floor. Only the upward pitches are required to reach the full range.
      for (float pitch : new float[] {-35.0F, 35.0F, -90.0F}) {
        caster.m_146926_(pitch);
        // The graph holds a single wait action with no targetUnit reference, so preparation must
        // succeed without picking an entity.
        SpellDefinition spell = new SpellDefinition(
            UUID.randomUUID(), "Ordinary aim " + pitch, 5.0, 10.0,
            new JsonObject(), List.of(JsonParser
                .parseString("{\"type\":\"wait\",\"seconds\":0.1}")
                .getAsJsonObject()));
        SpellBookService.store(caster).save(spell);
        SpellBookService.PreparedCast prepared =
            SpellBookService.prepare(caster, spell.id());
        Vec3 expected = SpellTargeting.target(caster, 10.0);
        near(h, prepared.context().target(), expected,
            "Ordinary actions must retain the bounded three-dimensional eye ray");
        // The context direction is flattened to the horizontal plane even though the target point
        // keeps its vertical part. At pitch -90 the look vector has no horizontal part, so a
        // length above 0.99 proves that a horizontal facing is still supplied.
        h.m_246336_(
            Math.abs(prepared.context().direction().f_82480_) < 1.0E-8,
            "Existing scripts must retain horizontal context while aimed "
                + "actions read the separate point");
        h.m_246336_(
            prepared.context().direction().m_82556_() > 0.99,
            "Straight-up aiming must keep a usable horizontal facing fallback");
        h.m_246336_(prepared.context().targetEntity() == null,
            "A graph without targetUnit inputs must not require an entity");
        if (pitch < 0.0F) {
          near(h, expected,
              caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(10.0)),
              "A clear sky aim must reach the configured range without "
                  + "needing a block");
        }
      }
      h.m_177412_();
    } finally {
      cleanup(caster);
    }
  }

  @GameTest(m_177046_ = "empty", m_177042_ = 10)
  public static void requiredTargetsFollowNestedActionInputsAndVariables(
      GameTestHelper h) throws IOException {
    ServerPlayer caster = caster(h);
    // Each recipe hides a reference to the variable "selection" in a different place: an
    // if-branch's otherwise list inside a group, a timer's onFinish, an atPoints position, a
    // projectile's onHit, and a counted timer's step values. The group's name "targetUnit" is only
    // a label.
    List<String> recipes = List.of(
        """
        {"type":"group","name":"targetUnit","actions":[{"type":"if","condition":"effectExists","effect":"marker",
          "actions":[],"otherwise":[{"type":"damage","target":{"var":"selection"},"amount":3}]}]}
        """,
        """
        {"type":"startTimer","delay":0.2,"actions":[],"onFinish":[
          {"type":"spawnEffect","position":{"var":"selection"}}]}
        """,
        """
        {"type":"atPoints","position":{"var":"selection"},"radius":0,"count":1,
          "actions":[{"type":"spawnEffect","position":"currentPoint"}]}
        """,
        """
        {"type":"moveProjectile","direction":"towardTarget","onHit":[
          {"type":"damage","target":{"var":"selection"},"amount":3}]}
        """,
        """
        {"type":"startTimer","timerType":"counted","index":"pulse","count":2,"interval":0.1,"delay":0,
          "actions":[{"type":"damage","target":{"step":"pulse","values":["currentUnit",{"var":"selection"}]},"amount":3}]}
        """);
    try {
      for (int index = 0; index < recipes.size(); index++) {
        JsonObject variables = new JsonObject();
        variables.addProperty("selection", "targetUnit");
        variables.addProperty("unusedLabel", "targetUnit");
        SpellDefinition targeted = new SpellDefinition(
            UUID.randomUUID(), "Action target input " + index, 5.0, 10.0,
            variables, List.of(JsonParser.parseString(recipes.get(index))
                .getAsJsonObject()));
        // Only "selection" is bound to targetUnit at this point, so requiresTargetUnit must
        // resolve the variable through every nesting level. Preparation must then reject because
        // no entity lies on the ray.
        h.m_246336_(SpellTargeting.requiresTargetUnit(targeted),
            "Nested target/position variable references must require a selected unit, including conditional and timer branches");
        SpellBookService.store(caster).save(targeted);
        expectMissing(h, caster, targeted);

        // After rebinding, the text "targetUnit" remains only in the group name and in the unused
        // variable, and neither of them is read as a target input.
        variables.addProperty("selection", "currentUnit");
        SpellDefinition ordinary = new SpellDefinition(targeted.id(), targeted.name(), 5.0, 10.0,
            variables, targeted.actions());
        h.m_277053_(SpellTargeting.requiresTargetUnit(ordinary),
            "Action labels and unrelated variables containing targetUnit must not impose a target requirement");
        SpellBookService.store(caster).save(ordinary);
        h.m_246336_(SpellBookService.prepare(caster, ordinary.id()).context()
            .targetEntity() == null,
            "Current-unit scopes must prepare without a crosshair entity after the variable changes");
      }
      h.m_177412_();
    } finally {
      cleanup(caster);
    }
  }

  /**
   * The near cow sits on the eye ray at x 12.5, the far cow is 3 blocks behind it on the same ray,
   * and offRay is 2 blocks to the side. Only the near cow is a correct pick.
   */
  @GameTest(m_177046_ = "empty", m_177042_ = 10)
  public static void targetSelectsNearestVisibleLivingEntityAndCapturesItsIdentity(
      GameTestHelper h) throws IOException {
    ServerPlayer caster = caster(h);
    Cow near = cow(h, new Vec3(12.5, 2.5, 8.5));
    Cow far = cow(h, new Vec3(15.5, 2.5, 8.5));
    Cow offRay = cow(h, new Vec3(10.5, 2.5, 10.5));
    try {
      SpellDefinition spell = targetFixture();
      SpellBookService.store(caster).save(spell);
      SpellBookService.PreparedCast prepared =
          SpellBookService.prepare(caster, spell.id());
      h.m_246336_(prepared.context().targetEntity() == near,
          "Target must choose the nearest crosshair hit, not any nearby unit");
      near(h, prepared.context().target(), near.m_20182_(),
          "Target point must capture the selected entity's position");
      h.m_246336_(
          Math.abs(prepared.context().direction().f_82480_) < 1.0E-8,
          "A target-unit input must not silently change the default horizontal movement direction");
      // The damage callback always returns false. The next check confirms that installing a
      // profile does not clear or replace the captured entity.
      prepared.useDamageProfile((context, victim, amount) -> false);
      h.m_246336_(prepared.context().targetEntity() == near,
          "Preparing a damage profile must retain the selected identity");

      // The cow is moved 0.2 up and 1 block sideways, and the caster turns to yaw 90, which faces
      // -x. A fresh ray would now miss the cow, yet the prepared cast must stay valid and keep its
      // old point.
      Vec3 fixed = near.m_20182_();
      near.m_146884_(fixed.m_82520_(0.0, 0.2, 1.0));
      caster.m_146922_(90.0F);
      h.m_246336_(SpellBookService.preparedTargetValid(caster, prepared),
          "Turning away must not retarget an already prepared spell");
      near(h, prepared.context().target(), fixed,
          "The aim point stays fixed when the selected entity moves");
      h.m_177412_();
    } finally {
      near.m_146870_();
      far.m_146870_();
      offRay.m_146870_();
      cleanup(caster);
    }
  }

  /**
   * Each pass spawns a front cow and a replacement cow behind it, then invalidates the front one
   * in a different way. It requires that execution rejects without charging a cooldown or damaging
   * the replacement.
   */
  @GameTest(m_177046_ = "empty", m_177042_ = 10)
  public static void missingBlockedAndInvalidatedTargetsRejectWithoutCooldownOrReplacement(
      GameTestHelper h) throws IOException {
    ServerPlayer caster = caster(h);
    List<Cow> targets = new ArrayList<>();
    try {
      SpellDefinition spell = targetFixture();
      SpellBookService.store(caster).save(spell);
      // No cow exists yet, so the ray finds nothing and preparation must throw.
      expectMissing(h, caster, spell);
      for (String invalidation : List.of("wall", "range", "dead", "removed")) {
        Cow selected = cow(h, new Vec3(12.5, 2.5, 8.5));
        Cow replacement = cow(h, new Vec3(15.5, 2.5, 8.5));
        // If the replacement's health is unchanged after the rejected execute, execution did not
        // fall back to the cow behind.
        float replacementHealth = replacement.m_21223_();
        targets.add(selected);
        targets.add(replacement);
        SpellBookService.PreparedCast prepared =
            SpellBookService.prepare(caster, spell.id());
        h.m_246336_(prepared.context().targetEntity() == selected,
            "Fixture must capture the front target before " + invalidation);
        switch (invalidation) {
          case "wall" -> {
            // The block at x 10 sits between the eye at x 8.5 and the cow at x 12.5. A fresh
            // preparation must also fail while the wall stands.
            h.m_177245_(new BlockPos(10, 3, 8), Blocks.f_50069_);
            expectMissing(h, caster, spell);
          }
          case "range" ->
            selected.m_146884_(selected.m_20182_().m_82520_(20.0, 0.0, 0.0));
          case "dead" -> selected.m_21153_(0.0F);
          default -> selected.m_146870_();
        }
        h.m_277053_(
            SpellBookService.preparedTargetValid(caster, prepared),
            "Captured target must invalidate after " + invalidation);
        h.m_277053_(SpellBookService.executePrepared(caster, prepared, 100L),
            "Invalid target must reject graph execution after " + invalidation);
        h.m_246336_(
            SpellBookService.cooldownRemaining(caster, spell.id()) == 0L
                && replacement.m_21223_() == replacementHealth,
            "Rejection must not spend cooldown or select a replacement after "
                + invalidation);
        // The wall is cleared and both cows are removed, so the next pass starts from the same
        // layout. The finally block removes them again if an assertion throws part way through.
        h.m_177245_(new BlockPos(10, 3, 8), Blocks.f_50016_);
        selected.m_146870_();
        replacement.m_146870_();
      }
      h.m_177412_();
    } finally {
      targets.forEach(Entity::m_146870_);
      cleanup(caster);
    }
  }

  @GameTest(m_177046_ = "empty", m_177042_ = 10)
  public static void targetCanSelectVisibleBodyBelowHeadCoverAndRevalidatesThatHitPoint(
      GameTestHelper h) throws IOException {
    ServerPlayer caster = caster(h);
    Cow target = cow(h, new Vec3(12.5, 2.5, 8.5));
    try {
      // The aim point is 0.6 above the relative floor line, below the cow's eye. The pitch is
      // -atan2(dy, horizontal distance) in degrees, and dy is negative here because the eye is
      // higher, so the pitch comes out positive and the caster looks slightly down at the body.
      Vec3 body = h.m_177227_(new Vec3(12.5, 2.6, 8.5));
      Vec3 ray = body.m_82546_(caster.m_146892_());
      caster.m_146926_(
          (float) -Math.toDegrees(Math.atan2(ray.f_82480_,
              Math.hypot(ray.f_82479_, ray.f_82481_))));
      // The block at (11,3,8) cuts the eye-to-eye line, and the assertion below confirms that the
      // head is hidden while the body ray stays open.
      h.m_177245_(new BlockPos(11, 3, 8), Blocks.f_50069_);
      BlockHitResult eyeSight = h.m_177100_().m_45547_(new ClipContext(
          caster.m_146892_(), target.m_146892_(),
          ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, caster));
      h.m_246336_(eyeSight.m_6662_() == HitResult.Type.BLOCK,
          "The fixture must hide the target's head while leaving its lower body visible");

      SpellDefinition spell = targetFixture();
      SpellBookService.store(caster).save(spell);
      SpellBookService.PreparedCast prepared =
          SpellBookService.prepare(caster, spell.id());
      h.m_246336_(prepared.context().targetEntity() == target
              && SpellBookService.preparedTargetValid(caster, prepared),
          "A visible crosshair hit must remain valid even when the entity's eyes are covered");
      // A second block at (11,2,8) now covers the captured body hit, so the revalidation inside
      // executePrepared must fail before any cooldown is charged.
      h.m_177245_(new BlockPos(11, 2, 8), Blocks.f_50069_);
      h.m_277053_(SpellBookService.executePrepared(caster, prepared, 100L),
          "Covering the captured body hit must reject before execution");
      h.m_246336_(SpellBookService.cooldownRemaining(caster, spell.id()) == 0L,
          "New body cover must not consume cooldown");
      h.m_177245_(new BlockPos(11, 2, 8), Blocks.f_50016_);
      float health = target.m_21223_();
      h.m_246336_(SpellBookService.executePrepared(caster, prepared, 100L),
          "Clearing the body hit must permit the same captured target despite head cover");
      // targetFixture deals 3 damage, so a single run lowers health by exactly 3. A second
      // application would leave it 6 lower.
      h.m_246336_(
          Math.abs(target.m_21223_() - (health - 3.0F)) < 0.01,
          "The visible-body cast must execute direct target damage exactly once");
      h.m_177412_();
    } finally {
      target.m_146870_();
      cleanup(caster);
    }
  }

  @GameTest(m_177046_ = "empty", m_177042_ = 20)
  public static void savedFireballAimedTemplateConvergesFromItsSpawn(
      GameTestHelper h) throws IOException {
    aimedTemplate(h, "FireballAction", "bigflameball", 1.0, false, -25.0F);
  }

  @GameTest(m_177046_ = "empty", m_177042_ = 20)
  public static void savedVoidBallAimedTemplateConvergesFromItsSpawn(
      GameTestHelper h) throws IOException {
    aimedTemplate(h, "VoidBallAction", "void", 0.625, false, -25.0F);
  }

  @GameTest(m_177046_ = "empty", m_177042_ = 20)
  public static void savedMadaraFlameAimedTemplateAimsEveryRayUpward(
      GameTestHelper h) throws IOException {
    aimedTemplate(h, "MadaraMajesticDestroyerFlameAction",
        "n715_madara_majestic_flame", 0.15625, true, -25.0F);
  }

  @GameTest(m_177046_ = "empty", m_177042_ = 20)
  public static void savedMadaraFlameAimedTemplateAimsEveryRayDownward(
      GameTestHelper h) throws IOException {
    aimedTemplate(h, "MadaraMajesticDestroyerFlameAction",
        "n715_madara_majestic_flame", 0.15625, true, 25.0F);
  }

  /**
   * Runs one saved aimed template end to end. It prepares the template, turns and moves the
   * caster, executes it once, and after 6 ticks checks the projectiles it spawned. height is the
   * template's spawn offset above the feet, and fan selects the five-flame layout.
   */
  private static void aimedTemplate(GameTestHelper h, String name, String model,
      double height, boolean fan, float pitch) throws IOException {
    ServerPlayer caster = caster(h);
    // A 32 by 32 floor at y 1 gives downward aims something to hit.
    for (int x = 0; x < 32; x++) {
      for (int z = 0; z < 32; z++) {
        h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
      }
    }
    // For the fan case the caster floats 8 blocks higher, which puts more distance between the eye
    // and the floor.
    if (fan) {
      caster.m_146884_(caster.m_20182_().m_82520_(0.0, 8.0, 0.0));
    }
    caster.m_146926_(pitch);
    try {
      SpellDefinition spell = CustomSpellTemplates.all().stream()
          .filter(value -> value.name().equals(name)).findFirst().orElseThrow();
      h.m_277053_(SpellTargeting.requiresTargetUnit(spell),
          name + " must aim through its actions without requiring an entity");
      SpellBookService.store(caster).save(spell);
      SpellBookService.PreparedCast prepared =
          SpellBookService.prepare(caster, spell.id());
      // The expected spawn is the feet plus the template height, shifted 0.390625 on x for the
      // fan. The direction runs from this spawn to the captured point, so a projectile that
      // converges on the point moves parallel to it.
      Vec3 start =
          caster.m_20182_().m_82520_(fan ? 0.390625 : 0.0, height, 0.0);
      Vec3 target = prepared.context().target();
      Vec3 direction = target.m_82546_(start).m_82541_();
      // Pitch -25 gives +1 (upward) and pitch 25 gives -1 (downward). Multiplying a vertical
      // component by this sign makes both cases pass with a positive threshold.
      double verticalSign = Math.signum(-pitch);
      h.m_246336_(
          direction.f_82480_ * verticalSign > 0.1
              && prepared.context().targetEntity() == null,
          name + " must prepare the selected vertical point without a target entity");
      h.m_246336_(Math.abs(prepared.context().direction().f_82480_)
              < 1.0E-8,
          "Aimed actions must use the captured point while the shared context keeps existing horizontal behavior");
      h.m_246336_(
          SpellBookService.cooldownRemaining(caster, spell.id()) == 0L,
          "Preparing a saved aimed spell must not spend its cooldown");
      // Facing -x and steeply down after preparation; the captured point must not follow.
      caster.m_146922_(90.0F);
      caster.m_146926_(65.0F);
      near(h, prepared.context().target(), target,
          "Turning after preparation must retain the captured point");
      // The game time at the cast lets the later cooldown check subtract the elapsed ticks, for
      // example 100 minus 6 leaves 94.
      long castTick = caster.f_8924_.m_129783_().m_46467_();
      h.m_246336_(SpellBookService.executePrepared(caster, prepared, 100L),
          name + " must start through the saved spell route");
      h.m_246336_(
          SpellBookService.cooldownRemaining(caster, spell.id()) == 100L,
          "A successful saved aimed cast must spend exactly its supplied cooldown");
      // A prepared cast can run only once. The 200 tick cooldown must not replace the 100 already
      // charged.
      h.m_277053_(
          SpellBookService.executePrepared(caster, prepared, 200L),
          "A consumed aimed preparation cannot execute or charge a second cooldown");
      h.m_246336_(SpellBookService.cooldownRemaining(caster, spell.id()) == 100L,
          "Rejecting a repeated preparation must preserve the first cooldown");
      // The caster moves 2 up and 4 sideways, and the projectiles must keep flying from the
      // original spawn.
      caster.m_146884_(caster.m_20182_().m_82520_(0.0, 2.0, 4.0));
      // The deferred check runs 6 ticks later. Its own finally block does the cleanup, because the
      // outer method has already returned by then.
      h.m_177306_(6L, () -> {
        try {
          List<AnimatedMdxProjectile> effects = new ArrayList<>();
          // Counts only live projectiles owned by this caster whose model path ends in
          // "/<model>.mdx", so effects from other tests are ignored.
          for (Entity entity : h.m_177100_().m_8583_()) {
            if (entity instanceof AnimatedMdxProjectile effect
                && effect.m_19749_() == caster && !effect.m_213877_()
                && effect.getMdxModelId().path().endsWith("/" + model + ".mdx")) {
              effects.add(effect);
            }
          }
          h.m_246336_(effects.size() == (fan ? 5 : 1),
              name + " must create its expected main carriers");
          near(h, prepared.context().target(), target,
              "A running saved cast must retain its point after caster movement");
          h.m_246336_(
              SpellBookService.cooldownRemaining(caster, spell.id()) == 100L
                  - (caster.f_8924_.m_129783_().m_46467_() - castTick),
              "The saved cast must advance one cooldown while its captured trajectory runs");
          for (AnimatedMdxProjectile effect : effects) {
            Vec3 moved = effect.m_20182_().m_82546_(start);
            // Positive x movement means the projectiles still head toward the original +x aim even
            // though the caster now faces -x.
            h.m_246336_(moved.f_82479_ > 0.1,
                name + " must travel in the captured direction after the player turns");
            h.m_246336_(moved.f_82480_ * verticalSign > 0.02,
                name
                    + " must travel vertically toward the saved eye-ray point; displacement="
                    + moved);
            if (!fan) {
              // A cross product near zero means the displacement is parallel to the spawn-to-point
              // direction, so the projectile converges from its authored height.
              h.m_246336_(moved.m_82537_(direction).m_82553_() < 0.002,
                  name
                      + " must converge on the eye-ray point from its authored spawn height; displacement="
                      + moved);
            }
          }
          if (fan) {
            for (double angle : new double[] {0.0, 7.5, -7.5, 15.0, -15.0}) {
              // Each fan angle rotates the captured direction about the vertical axis. Exactly one
              // flame must move along that ray: a positive dot rules out the reverse direction,
              // and a cross product below 0.001 between the unit vectors rules out its neighbours.
              Vec3 ray = direction.m_82524_((float) -Math.toRadians(angle));
              h.m_246336_(
                  effects.stream().filter(effect -> {
                    Vec3 moved = effect.m_20182_().m_82546_(start).m_82541_();
                    return moved.m_82526_(ray) > 0.0
                        && moved.m_82537_(ray).m_82553_() < 1.0E-3;
                  }).count() == 1L,
                  "A saved aimed cast must retain exactly one flame at fan angle " + angle);
            }
          }
          h.m_177412_();
        } finally {
          cleanup(caster);
        }
      });
    } catch (IOException | RuntimeException | Error failure) {
      cleanup(caster);
      throw failure;
    }
  }

  /**
   * A single direct damage of 3 against "targetUnit", so preparation requires a selected entity. A
   * random six-character suffix keeps the spell names distinct.
   */
  private static SpellDefinition targetFixture() {
    return new SpellDefinition(
        UUID.randomUUID(), "Target action " + UUID.randomUUID().toString()
        .substring(0, 6), 5.0, 10.0, new JsonObject(), List.of(
        JsonParser.parseString("{\"type\":\"damage\",\"target\":\"targetUnit\",\"amount\":3}")
        .getAsJsonObject()), "jalletix:textures/spell_icons/default.png", "none");
  }

  /**
   * Passes only when prepare throws IllegalArgumentException and the cooldown stays at zero. Any
   * other exception is passed up to the caller.
   */
  private static void expectMissing(GameTestHelper h, ServerPlayer caster,
      SpellDefinition spell) throws IOException {
    boolean rejected = false;
    try {
      SpellBookService.prepare(caster, spell.id());
    } catch (IllegalArgumentException expected) {
      rejected = true;
    }
    h.m_246336_(rejected
        && SpellBookService.cooldownRemaining(caster, spell.id()) == 0L,
        "A missing or terrain-obstructed target must reject before spending a cooldown");
  }

  /**
   * Each call uses a random profile id and name, so every test gets its own fake player and spell
   * store. The caster stands at the same spot and facing (+x, level) as in the first test.
   */
  private static ServerPlayer caster(GameTestHelper h) {
    UUID id = UUID.randomUUID();
    ServerPlayer caster = FakePlayerFactory.get(
        h.m_177100_(),
        new GameProfile(id, "Aim_" + id.toString().substring(0, 8)));
    caster.m_146884_(h.m_177227_(new Vec3(8.5, 2.0, 8.5)));
    caster.m_20242_(true);
    caster.m_146922_(-90.0F);
    caster.m_146926_(0.0F);
    return caster;
  }

  private static Cow cow(GameTestHelper h, Vec3 position) {
    Cow cow = h.m_177326_(EntityType.f_20557_, position);
    cow.m_20242_(true);
    return cow;
  }

  /**
   * All point comparisons share the 0.001 tolerance, and a failure message includes both vectors.
   */
  private static void near(GameTestHelper h, Vec3 actual, Vec3 expected,
      String message) {
    h.m_246336_(actual.m_82554_(expected) < 1.0E-3,
        message + "; expected=" + expected + ", actual=" + actual);
  }

  /**
   * Running spells are cancelled and the service forgets the caster before its stored spells are
   * deleted. A delete failure becomes an IllegalStateException, and the entity is removed even
   * then.
   */
  private static void cleanup(ServerPlayer caster) {
    SpellRuntime.cancelAll(caster);
    SpellBookService.forget(caster);
    try {
      PlayerSpellStore store = SpellBookService.store(caster);
      for (SpellDefinition spell : store.list()) {
        store.delete(spell.id());
      }
    } catch (IOException failure) {
      throw new IllegalStateException("Could not clean targeting fixture",
          failure);
    } finally {
      caster.m_146870_();
    }
  }
}
