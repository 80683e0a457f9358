/*
 * Runs JSON action lists through the live spell runtime in game tests and checks where effects
 * land and which units actions touch. Each test builds a caster and passes an action list, an aim
 * point and an optional selected unit to execute. execute wraps these in a spell definition and a
 * context captured at cast time, and the test then schedules assertions some ticks later. Effects
 * are found by scanning the test area for live projectile entities whose model path ends in a
 * given name. after ends the first two tests, and the third test's final check, by cancelling the
 * caster's spells and discarding the caster whether the checks pass or fail.
 */
package com.jalletix.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers these tests under the jalletix namespace; with the prefix turned off, the "empty"
 * structure name is used as given.
 */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class TargetActionGameTests {
    private TargetActionGameTests() {}

    @GameTest(m_177046_ = "empty", m_177042_ = 35)
    public static void aimedMovementAimsFromSpawnAndKeepsHorizontalChoiceAndPitchOffset(GameTestHelper h) {
        ServerPlayer caster = caster(h);
        Vec3 origin = caster.m_20182_();
        // The aim is 8 blocks along x and 6 up, and the spawn is 1 up, so the aimed path from the
        // spawn is (8,5,0).
        Vec3 aim = origin.m_82520_(8.0D, 6.0D, 0.0D);
        execute(
            caster,
            aim,
            null,
            """
            [{"type":"group","mode":"parallel","actions":[
              {"type":"group","actions":[
                {"type":"spawnEffect","model":"jalletix:wc3model/test/aim.mdx","position":"caster","y":1,"pitch":17,"lifetime":2,"saveAs":"aim"},
                {"type":"moveProjectile","effect":"aim","direction":"towardTarget","speed":10,"duration":0.2},
                {"type":"wait","seconds":0.1},
                {"type":"moveProjectile","effect":"aim","direction":"towardTarget","speed":10,"duration":0.2}]},
              {"type":"group","actions":[
                {"type":"spawnEffect","model":"jalletix:wc3model/test/flat.mdx","position":"caster","y":1,"z":-2,"pitch":23,"lifetime":2,"saveAs":"flat"},
                {"type":"moveProjectile","effect":"flat","direction":"horizontal","speed":10,"duration":0.4}]}]}]
            """
        );
        // Turning the caster after the cast checks that movement uses the direction captured at
        // cast, not the caster's current facing.
        caster.m_146922_(90.0F);
        caster.m_146926_(65.0F);
        after(h, caster, 15, () -> {
            // Two 0.2 s moves at speed 10 give 2 blocks each, so the aimed effect should sit 4
            // blocks along the unit (8,5,0) direction from its spawn.
            Vec3 delta = new Vec3(8.0D, 5.0D, 0.0D).m_82541_();
            AnimatedMdxProjectile aimed = effect(h, "aim");
            near(h, aimed.m_20182_(), origin.m_82520_(0.0D, 1.0D, 0.0D).m_82549_(delta.m_82490_(4.0D)),
                "Aimed projectiles must converge on the captured aim from their own spawn");
            // The authored 17 degrees minus the path's rise of about 32 degrees gives about -15; a
            // second move that stacked the offset again would miss this value.
            double expectedPitch = 17.0D - Math.toDegrees(Math.atan2(5.0D, 8.0D));
            h.m_246336_(Math.abs(aimed.getVerticalFacingDeg() - expectedPitch) < 0.001D,
                "Repeated movement must face its vertical path without accumulating the authored pitch offset");
            AnimatedMdxProjectile flat = effect(h, "flat");
            // One 0.4 s move at speed 10 is 4 blocks along +x, the horizontal facing at cast, with
            // y and z unchanged.
            near(h, flat.m_20182_(), origin.m_82520_(4.0D, 1.0D, -2.0D),
                "Horizontal movement must keep its original plane");
            h.m_246336_(Math.abs(flat.getVerticalFacingDeg() - 23.0F) < 0.001D,
                "Horizontal movement must preserve authored vertical facing");
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void aimedOffsetsKeepVerticalAndCoincidentTargetsFiniteWithStableRightOffsets(GameTestHelper h) {
        ServerPlayer caster = caster(h);
        Vec3 origin = caster.m_20182_();
        // Aiming straight up makes the captured direction (0,1,0), so aimed offsets have no
        // horizontal forward to build on.
        execute(
            caster,
            origin.m_82520_(0.0D, 6.0D, 0.0D),
            null,
            """
            [{"type":"spawnEffect","model":"jalletix:wc3model/test/vertical_offset.mdx","saveAs":"vertical","position":"caster",
              "y":1,"forward":2,"right":1,"offsetDirection":"towardTarget","offsetAngle":90,"lifetime":2},
             {"type":"atPoints","position":"caster","radius":0,"count":1,"y":1,"forward":2,"right":1,
              "offsetDirection":"towardTarget","offsetAngle":90,"actions":[
                {"type":"spawnEffect","model":"jalletix:wc3model/test/point_offset.mdx","saveAs":"point","position":"currentPoint","y":0,"lifetime":2}]},
             {"type":"spawnEffect","model":"jalletix:wc3model/test/moved_offset.mdx","position":"caster","y":0,"lifetime":2,"saveAs":"moved"},
             {"type":"moveEffectTo","effect":"moved","position":"caster","timing":"instant",
              "y":1,"forward":2,"right":1,"offsetDirection":"towardTarget","offsetAngle":90},
             {"type":"spawnEffect","model":"jalletix:wc3model/test/coincident_offset.mdx","saveAs":"coincident","position":"target",
              "y":1,"forward":2,"right":1,"offsetDirection":"towardTarget","offsetAngle":90,"lifetime":2},
             {"type":"spawnEffect","model":"jalletix:wc3model/test/default_offset.mdx","saveAs":"default","position":"caster",
              "y":1,"forward":2,"right":1,"lifetime":2}]
            """
        );
        // Changing yaw after the cast must not move effects that are already placed.
        caster.m_146922_(90.0F);
        after(h, caster, 3, () -> {
            // Spawning, point iteration and instant moves share one offset rule: forward 2 up the
            // aim plus y 1 gives 3 up, and the right offset lands at -1 on x.
            for (String name : List.of("vertical_offset", "point_offset", "moved_offset")) {
                near(h, effect(h, name).m_20182_(), origin.m_82520_(-1.0D, 3.0D, 0.0D),
                    "Vertical aim must retain full forward distance and rotate a stable horizontal right axis for " + name);
            }
            // The target is the base itself, so the base-to-target direction is zero; the cast
            // direction still sends forward 2 up, giving 6 + 1 + 2 = 9.
            near(h, effect(h, "coincident_offset").m_20182_(), origin.m_82520_(-1.0D, 9.0D, 0.0D),
                "A target coincident with the offset base must use the captured direction before world XYZ offsets");
            // Without offsetDirection, forward follows the cast facing along +x, right goes to +z
            // and y adds 1.
            near(h, effect(h, "default_offset").m_20182_(), origin.m_82520_(2.0D, 1.0D, 1.0D),
                "Omitted offset direction must preserve horizontal forward/right placement alongside aimed offsets");
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void targetUnitTimersKeepIdentityAndUseLivePositionWhileAimPointStaysFixed(GameTestHelper h) {
        ServerPlayer caster = caster(h);
        // Two cows two blocks apart let the test show that actions hit only the captured one.
        Cow selected = cow(h, new Vec3(12.0D, 2.0D, 8.0D));
        Cow other = cow(h, new Vec3(12.0D, 2.0D, 10.0D));
        Vec3 initial = selected.m_20182_();
        Vec3 moved = initial.m_82520_(2.0D, 0.0D, 0.0D);
        execute(
            caster,
            initial,
            selected,
            """
            [{"type":"wait","seconds":0.2},
             {"type":"spawnEffect","model":"jalletix:wc3model/test/live.mdx","position":"targetUnit","y":0,"lifetime":2,"saveAs":"live"},
             {"type":"spawnEffect","model":"jalletix:wc3model/test/fixed.mdx","position":"target","y":0,"lifetime":2,"saveAs":"fixed"},
             {"type":"damage","target":"targetUnit","amount":3},
             {"type":"startTimer","delay":0.5,"actions":[
               {"type":"damage","target":"targetUnit","amount":7},
               {"type":"spawnEffect","model":"jalletix:wc3model/test/missing.mdx","position":"targetUnit","y":0,"lifetime":2},
               {"type":"if","condition":"unitAlive","target":"targetUnit","actions":[],"otherwise":[
                 {"type":"spawnEffect","model":"jalletix:wc3model/test/finished.mdx","position":"target","y":0,"lifetime":2,"saveAs":"finished"}]}]}]
            """
        );
        // Moving the selected cow before the 0.2 s wait ends makes targetUnit and target resolve
        // to different places.
        h.m_177306_(2L, () -> selected.m_146884_(moved));
        // By tick 8 the wait of about 4 ticks has passed and the 0.5 s timer has not fired, so the
        // first actions can be checked and the target removed in time.
        h.m_177306_(8L, () -> {
            try {
                near(h, effect(h, "live").m_20182_(), moved,
                    "Target unit position must be read when the timer action executes");
                near(h, effect(h, "fixed").m_20182_(), initial,
                    "Aimed point must remain the cast snapshot");
                // 100 health minus the 3 damage gives 97, while the other cow stays at 100.
                h.m_246336_(Math.abs(selected.m_21223_() - 97.0F) < 0.01D && other.m_21223_() == 100.0F,
                    "A direct target action must affect only the captured unit");
                // Remove the target before the timer fires so its actions run without it.
                selected.m_146870_();
            } catch (RuntimeException | Error failure) {
                // On failure the spell and all spawned entities are cleared, so the pending timer
                // cannot act after the test has ended.
                SpellRuntime.cancelAll(caster);
                caster.m_146870_();
                other.m_146870_();
                selected.m_146870_();
                throw failure;
            }
        });
        // Tick 22 is well after the timer fires at about tick 14, which is the 4-tick wait plus 10
        // ticks of delay.
        after(h, caster, 22, () -> {
            try {
                // missing.mdx has no saveAs, so it is looked for by model path across every live
                // effect.
                h.m_246336_(effects(h).stream()
                        .noneMatch(effect -> effect.getMdxModelId().path().endsWith("/missing.mdx")),
                    "Actions needing a removed target must not spawn at a fallback unit or position");
                // The otherwise branch runs because the target is gone, and its target position is
                // the cast snapshot.
                near(h, effect(h, "finished").m_20182_(), initial,
                    "A target disappearing must still allow its timer's condition and cleanup actions to finish");
                // The timer's 7 damage must not fall on the remaining cow.
                h.m_246336_(other.m_21223_() == 100.0F,
                    "A removed target must never be replaced by a nearby unit");
            } finally {
                // The cows are discarded here because after cleans up only the caster.
                selected.m_146870_();
                other.m_146870_();
            }
        });
    }

    /**
     * Parses the JSON array into action objects, builds a spell and a cast context, and starts the
     * spell at once; the text must be a JSON array of objects or parsing throws.
     */
    private static void execute(ServerPlayer caster, Vec3 point, Cow selected, String json) {
        List<JsonObject> actions = JsonParser.parseString(json).getAsJsonArray().asList().stream()
            .map(element -> element.getAsJsonObject())
            .toList();
        SpellDefinition spell = new SpellDefinition(UUID.randomUUID(), "Target action fixture", 0.0D, 24.0D,
            new JsonObject(), actions, "jalletix:textures/spell_icons/default.png", "none");
        // The captured direction is the unit vector from the caster's position to the point, for
        // example (8,6,0) becoming (0.8,0.6,0); selected may be null when no unit is targeted.
        SpellContext context = new SpellContext(caster, caster.m_284548_(), point,
            point.m_82546_(caster.m_20182_()).m_82541_(), UUID.randomUUID(), null, selected);
        try {
            ActionCoreTickEventMethods.execute(caster, new CustomSpellAction(context, spell));
        } catch (RuntimeException | Error failure) {
            // If starting throws, the spell is cancelled and the caster discarded before
            // rethrowing, since no after callback has been scheduled yet to clean up.
            SpellRuntime.cancelAll(caster);
            caster.m_146870_();
            throw failure;
        }
    }

    /**
     * Makes a fake player at the structure's (8.5, 2, 8.5) with a random profile id, so each test
     * gets its own caster.
     */
    private static ServerPlayer caster(GameTestHelper h) {
        FakePlayer caster = FakePlayerFactory.get(h.m_177100_(),
            new GameProfile(UUID.randomUUID(), "TargetActions"));
        caster.m_146884_(h.m_177227_(new Vec3(8.5D, 2.0D, 8.5D)));
        // Yaw -90 faces +x, which is the forward direction the offset tests expect.
        caster.m_146922_(-90.0F);
        return caster;
    }

    private static Cow cow(GameTestHelper h, Vec3 position) {
        Cow cow = h.m_177326_(EntityType.f_20557_, position);
        cow.m_20242_(true);
        // Maximum and current health are both set to 100 so damage amounts give exact remaining
        // health; requireNonNull fails at once if the attribute is absent.
        Objects.requireNonNull(cow.m_21051_(Attributes.f_22276_)).m_22100_(100.0D);
        cow.m_21153_(100.0F);
        return cow;
    }

    /**
     * Collects live projectile effects in a 24-block cube around the structure's (12, 4, 10),
     * which covers the caster and both cows; removed entities are skipped.
     */
    private static List<AnimatedMdxProjectile> effects(GameTestHelper h) {
        Vec3 center = h.m_177227_(new Vec3(12.0D, 4.0D, 10.0D));
        return h.m_177100_().m_6443_(AnimatedMdxProjectile.class,
            new AABB(center, center).m_82400_(12.0D),
            entity -> !entity.m_213877_());
    }

    /**
     * Returns the first effect whose model file is name.mdx; orElseThrow fails the test when no
     * such effect exists.
     */
    private static AnimatedMdxProjectile effect(GameTestHelper h, String name) {
        return effects(h).stream()
            .filter(entity -> entity.getMdxModelId().path().endsWith("/" + name + ".mdx"))
            .findFirst()
            .orElseThrow();
    }

    /**
     * Passes when the two points are closer than 0.001 blocks, and the message shows both points
     * to help diagnose a failure.
     */
    private static void near(GameTestHelper h, Vec3 actual, Vec3 expected, String message) {
        h.m_246336_(actual.m_82554_(expected) < 0.001D, message + ": " + actual + " vs " + expected);
    }

    /**
     * Runs the assertions after the given number of ticks and marks the test successful only if
     * they do not throw.
     */
    private static void after(GameTestHelper h, ServerPlayer caster, int ticks, Runnable assertions) {
        h.m_177306_(ticks, () -> {
            try {
                assertions.run();
                h.m_177412_();
            } finally {
                // Cleanup runs on both pass and failure, so pending timers and moves stop when the
                // test ends.
                SpellRuntime.cancelAll(caster);
                caster.m_146870_();
            }
        });
    }
}
