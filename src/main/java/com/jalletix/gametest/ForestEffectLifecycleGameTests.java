/*
 * Runs game tests that cast custom spells described in JSON from a fake player and then inspect
 * the animated model carriers those spells spawn. They check ground-height placement, skipping
 * when terrain is missing or unloaded, and how playback, lifespan and Death tails end. Five tests
 * hand an action list to execute, which substitutes the model constants and runs a
 * CustomSpellAction through ActionCore; the sixth builds its carrier directly with MdxEffect. Each
 * test then schedules checks at fixed ticks through after. Those checks find carriers by scanning
 * the level for live effects owned by the fixture's caster and filtering them by model id. The
 * last scheduled check of every test passes complete=true, which makes after run cleanup once the
 * check finishes.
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
import com.wc3model2mc.entity.MdxEffect;
import com.wc3model2mc.mdx.Wc3Id;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** End-to-end coverage for dynamic-height trees through customSpell actions. */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class ForestEffectLifecycleGameTests {

    /**
     * Model id compared against each carrier's getMdxModelId().toString() and substituted for
     * $TREE in the action JSON; the tests request Stand, Birth, Spell and Death sequences on it.
     */
    private static final String TREE =
            "jalletix:wc3model/n715_madara_forest_patch/n715_madara_forest_patch.mdx";
    /**
     * Second model, substituted for $MARKER, used where a carrier must be told apart from the
     * trees, such as the anchor-relative spawn and the actions that run after a skip or removal.
     */
    private static final String MARKER =
            "jalletix:wc3model/necroskillsqb/necroskillsqb.mdx";

    private ForestEffectLifecycleGameTests() {
    }

    /** Full, bottom-slab and top-slab ground all resolve to their collision tops after horizontal offsets. */
    @GameTest(m_177046_ = "empty", m_177043_ = "forest_lifecycle", m_177042_ = 20)
    public static void groundSpawnsUseCollisionTopsAfterHorizontalOffsets(GameTestHelper helper) {
        // Three surfaces at different heights: a full block with its top at y 4, a bottom slab
        // topping out at 4.5 and a top slab reaching 6.0.
        helper.m_177245_(new BlockPos(10, 3, 8), Blocks.f_50069_);
        helper.m_177252_(new BlockPos(12, 4, 8), Blocks.f_50404_.m_49966_()
                .m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        helper.m_177252_(new BlockPos(14, 5, 8), Blocks.f_50404_.m_49966_()
                .m_61124_(SlabBlock.f_56353_, SlabType.TOP));
        // Caster and target share one point, and forward offsets move along +x, so forward 2, 4
        // and 6 from x 8.5 land on x 10.5, 12.5 and 14.5, directly above the three blocks.
        Fixture fixture = fixture(helper, new Vec3(8.5, 8.0, 8.5), new Vec3(8.5, 8.0, 8.5));
        execute(fixture, """
                [{"type":"spawnEffect","model":"$TREE","position":"caster","forward":2,"heightMode":"ground","y":-0.78125,"lifetime":1,"saveAs":"full"},
                 {"type":"spawnEffect","model":"$TREE","position":"caster","forward":4,"heightMode":"ground","y":-0.78125,"lifetime":1,"saveAs":"bottomSlab"},
                 {"type":"spawnEffect","model":"$TREE","position":"caster","forward":6,"heightMode":"ground","y":-0.78125,"lifetime":1,"saveAs":"topSlab"},
                 {"type":"spawnEffect","model":"$MARKER","position":"caster","forward":2,"y":-0.78125,"lifetime":1,"saveAs":"relative"}]
                """);
        after(helper, fixture, 3L, true, () -> {
            // Each expected y is the collision top plus the authored y of -0.78125: 4 - 0.78125 =
            // 3.21875, 4.5 - 0.78125 = 3.71875 and 6.0 - 0.78125 = 5.21875.
            assertAt(helper, fixture, TREE, new Vec3(10.5, 3.21875, 8.5), "Full-block collision top");
            assertAt(helper, fixture, TREE, new Vec3(12.5, 3.71875, 8.5), "Bottom slab's half-height collision top");
            assertAt(helper, fixture, TREE, new Vec3(14.5, 5.21875, 8.5), "Top slab's full-height collision top");
            // Without heightMode the marker keeps the caster's y of 8.0, so the same offset gives
            // 7.21875 and shows that no ground lookup was applied.
            assertAt(helper, fixture, MARKER, new Vec3(10.5, 7.21875, 8.5),
                    "Omitted height mode must preserve anchor-relative placement");
        });
    }

    /** Each ring branch owns independent horizontal height queries. */
    @GameTest(m_177046_ = "empty", m_177043_ = "forest_lifecycle", m_177042_ = 20)
    public static void eachGroundedRingPointResolvesItsOwnTerrain(GameTestHelper helper) {
        helper.m_177245_(new BlockPos(6, 2, 8), Blocks.f_50069_);
        helper.m_177252_(new BlockPos(10, 5, 8), Blocks.f_50404_.m_49966_()
                .m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        // With radius 2, count 2 and startAngle 0, the ring points fall at x 10.5 and 6.5: one
        // above the slab at (10,5,8) and one above the block at (6,2,8).
        Fixture fixture = fixture(helper, new Vec3(8.5, 8.0, 8.5), new Vec3(8.5, 8.0, 8.5));
        execute(fixture, """
                [{"type":"atPoints","position":"caster","radius":2,"count":2,"startAngle":0,"heightMode":"ground","y":-0.25,"actions":[
                  {"type":"spawnEffect","model":"$TREE","position":"currentPoint","y":-0.5,"lifetime":1,"saveAs":"tree"}]}]
                """);
        after(helper, fixture, 3L, true, () -> {
            helper.m_246336_(models(helper, fixture, TREE).size() == 2,
                    "Both ring branches must spawn on their own collision surfaces");
            // The ring's y of -0.25 and the spawn's y of -0.5 both apply: full-block top 3 minus
            // 0.75 gives 2.25, and slab top 5.5 minus 0.75 gives 4.75.
            assertAt(helper, fixture, TREE, new Vec3(6.5, 2.25, 8.5), "Low ring point plus both authored offsets");
            assertAt(helper, fixture, TREE, new Vec3(10.5, 4.75, 8.5), "High ring point plus both authored offsets");
        });
    }

    /** Missing terrain skips only the insufficient branch and target lookup never loads chunks. */
    @GameTest(m_177046_ = "empty", m_177043_ = "forest_lifecycle", m_177042_ = 20)
    public static void missingGroundAndUnloadedTargetsSkipWithoutLoadingChunks(GameTestHelper helper) {
        // No blocks are placed here, so the caster-anchored ground spawns have no collision
        // surface to land on.
        Fixture fixture = fixture(helper, new Vec3(8.5, 48.0, 8.5), new Vec3(8.5, 48.0, 8.5));
        // A target a million blocks out, assigned directly rather than through the helper, lies in
        // a chunk that is checked to be unloaded both before the cast and after it.
        Vec3 distant = new Vec3(1_000_000.5, 80.0, 1_000_000.5);
        fixture.target = distant;
        BlockPos distantBlock = BlockPos.m_274446_(distant);
        helper.m_277053_(helper.m_177100_().m_46805_(distantBlock),
                "The distant test target must initially be unloaded");
        // Four tree spawns, two direct and two inside atPoints branches, should all be skipped;
        // the final marker shows that skipping does not abort the rest of the action list.
        execute(fixture, """
                [{"type":"spawnEffect","model":"$TREE","position":"caster","heightMode":"ground","y":0,"lifetime":1,"saveAs":"noFloor"},
                 {"type":"atPoints","position":"caster","heightMode":"ground","radius":0,"count":1,"actions":[
                   {"type":"spawnEffect","model":"$TREE","position":"currentPoint","y":0,"lifetime":1,"saveAs":"noFloorBranch"}]},
                 {"type":"spawnEffect","model":"$TREE","position":"target","heightMode":"ground","y":0,"lifetime":1,"saveAs":"unloaded"},
                 {"type":"atPoints","position":"target","heightMode":"ground","radius":1,"count":2,"actions":[
                   {"type":"spawnEffect","model":"$TREE","position":"currentPoint","y":0,"lifetime":1,"saveAs":"unloadedBranch"}]},
                 {"type":"spawnEffect","model":"$MARKER","position":"caster","y":0,"lifetime":1,"saveAs":"continued"}]
                """);
        after(helper, fixture, 3L, true, () -> {
            helper.m_246336_(models(helper, fixture, TREE).isEmpty(),
                    "Missing collision surfaces must skip the effect or point branch instead of floating");
            helper.m_246336_(models(helper, fixture, MARKER).size() == 1,
                    "Skipping an unavailable ground point must allow following actions");
            helper.m_277053_(helper.m_177100_().m_46805_(distantBlock),
                    "Ground placement must not load the distant chunk");
        });
    }

    /** Once playback holds its final pose on the same carrier, and the Death tail outlives the gameplay lifespan. */
    @GameTest(m_177046_ = "empty", m_177043_ = "forest_lifecycle", m_177042_ = 70)
    public static void onceHoldsItsCarrierAndDeathTailOutlivesGameplay(GameTestHelper helper) {
        Fixture fixture = fixture(helper, new Vec3(8.5, 2.0, 8.5), new Vec3(8.5, 2.0, 8.5));
        Cow target = victim(helper, fixture, new Vec3(8.5, 2.0, 8.5));
        // The 2 s lifetime is 40 ticks and deathSeconds 0.75 is 15 ticks; the aura hits everything
        // within radius 1 of the caster every 0.1 s for 2 s.
        execute(fixture, """
                [{"type":"spawnEffect","model":"$TREE","position":"caster","y":0,"animation":"Stand","playback":"once",
                  "animationSpeed":3,"lifetime":2,"deathAnimation":"Death","deathSeconds":0.75,"saveAs":"tree"},
                 {"type":"startTimer","name":"Active aura","timerType":"loop","interval":0.1,"duration":2,"actions":[
                   {"type":"forEachNearby","position":"caster","radius":1,"actions":[{"type":"damage","amount":1}]}]}]
                """);
        // Looked up right after execute, so the tree must already exist when execute returns;
        // later ticks compare against this same reference to prove no replacement carrier
        // appeared.
        AnimatedMdxProjectile tree = one(helper, fixture, TREE);
        // Single-element arrays let the lambdas below read values captured earlier and write
        // values that later ticks read.
        int[] animationStart = {tree.getMdxAnimationStartTick()};
        float[] finalHealth = new float[1];
        // Tick 32 is before the 40-tick lifespan ends, so growth has run at speed 3 and the aura
        // has already hit the cow placed at the caster's position.
        after(helper, fixture, 32L, false, () -> {
            helper.m_246336_(one(helper, fixture, TREE) == tree,
                    "Completed growth must retain its original entity");
            helper.m_277053_(tree.isMdxAnimationLooping(), "Once playback must hold rather than regrow");
            helper.m_277053_(tree.isMdxBirthToStandEnabled(),
                    "Holding a completed sequence must not auto-transition to another animation");
            helper.m_246336_(tree.getMdxAnimationName().equals("Stand")
                    && tree.getMdxAnimationStartTick() == animationStart[0],
                    "The completed growth sequence must keep its animation clock until Death");
            close(helper, tree.getMdxAnimationSpeed(), 3.0, "The selected growth speed must reach the carrier");
            helper.m_246336_(target.m_21223_() < 100.0F, "The gameplay aura must run during the active lifespan");
        });
        // Tick 44 falls inside the Death tail, which runs from tick 40 to about 55; the aura's 2 s
        // timer has also ended, so the health recorded here is the baseline for the later checks.
        after(helper, fixture, 44L, false, () -> {
            helper.m_246336_(one(helper, fixture, TREE) == tree
                            && tree.isMdxLifespanDeathAnimationActive(),
                    "Natural lifespan completion must play Death on the same carrier");
            helper.m_246336_(tree.getMdxAnimationName().equalsIgnoreCase("Death")
                            && !tree.isMdxAnimationLooping(),
                    "The ending animation must play once");
            close(helper, tree.getMdxAnimationSpeed(), 3.0, "Death must retain authored animation speed");
            finalHealth[0] = target.m_21223_();
        });
        // Tick 50 separates the two readings of deathSeconds: 15 ticks counted from tick 40 end
        // near 55, while dividing by speed 3 would give 5 ticks and end near 45.
        after(helper, fixture, 50L, false, () -> {
            helper.m_277053_(tree.m_213877_(),
                    "deathSeconds is wall-clock duration and must not shrink with animationSpeed");
            close(helper, target.m_21223_(), finalHealth[0],
                    "Damage must stop while the visual Death tail is still finishing");
        });
        // By tick 60 the tail is over, and noTasks confirms that the cast's ActionCore task was
        // released as well.
        after(helper, fixture, 60L, true, () -> {
            helper.m_246336_(visuals(helper, fixture).isEmpty(),
                    "The death tail must eventually remove the carrier");
            close(helper, target.m_21223_(), finalHealth[0],
                    "Ended gameplay must stay ended after visual cleanup");
            noTasks(helper, fixture);
        });
    }

    /**
     * Animated cleanup is a non-blocking request, not a wait for the old clock. A later
     * reference with the default mode is still synchronous, and the following action
     * executes before the effect disappears.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "forest_lifecycle", m_177042_ = 45)
    public static void animatedRemovalStartsDeathWithoutBlockingLaterActions(GameTestHelper helper) {
        // The target sits four blocks along x, so the immediate marker spawns apart from the
        // continued marker that appears later at the caster.
        Fixture fixture = fixture(helper, new Vec3(8.5, 2.0, 8.5), new Vec3(12.5, 2.0, 8.5));
        // The 0.25 s wait places both removals near tick 5; the tree then has a 20-tick Death tail
        // against a 100-tick lifetime.
        execute(fixture, """
                [{"type":"spawnEffect","model":"$TREE","position":"caster","y":0,"animation":"Stand","playback":"once",
                  "lifetime":5,"deathAnimation":"Death","deathSeconds":1,"saveAs":"tree"},
                 {"type":"spawnEffect","model":"$MARKER","position":"target","y":0,"lifetime":5,
                  "deathAnimation":"Death","deathSeconds":1,"saveAs":"immediate"},
                 {"type":"wait","seconds":0.25},
                 {"type":"removeEffect","effect":"tree","mode":"animated"},
                 {"type":"removeEffect","effect":"immediate"},
                 {"type":"spawnEffect","model":"$MARKER","position":"caster","y":0,"lifetime":0.5,"saveAs":"continued"}]
                """);
        // Both carriers are spawned before the wait, so these lookups run while the action list is
        // paused.
        AnimatedMdxProjectile tree = one(helper, fixture, TREE);
        AnimatedMdxProjectile immediate = one(helper, fixture, MARKER);
        // At tick 9 the immediate marker is gone, and the only live marker is the one spawned
        // after the removals, which shows that animated removal did not block.
        after(helper, fixture, 9L, false, () -> {
            helper.m_246336_(one(helper, fixture, TREE) == tree && tree.isMdxLifespanDeathAnimationActive(),
                    "Animated removal must end the same carrier through its Death phase");
            helper.m_246336_(immediate.m_213877_(),
                    "Default removal must stay immediate even when Death is configured");
            helper.m_246336_(models(helper, fixture, MARKER).size() == 1,
                    "The action after animated removal must execute immediately while Death plays");
        });
        // Tick 21 is still inside the one-second tail that began near tick 5.
        after(helper, fixture, 21L, false, () -> helper.m_277053_(tree.m_213877_(),
                "An early ending must preserve the configured one-second Death tail"));
        // Tick 33 is past the tail's end near 25 and past the continued marker's 10-tick lifetime,
        // yet far short of the original 100-tick lifespan.
        after(helper, fixture, 33L, true, () -> {
            helper.m_246336_(visuals(helper, fixture).isEmpty(),
                    "Early animated removal must not wait for the old five-second lifespan");
            noTasks(helper, fixture);
        });
    }

    /**
     * onceAndHold must completely replace an earlier Birth plus idle Loop pair and still
     * preserve speed, lifespan, and the ordinary Death phase rather than becoming an
     * indefinite pose.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "forest_lifecycle", m_177042_ = 65)
    public static void readerOnceAndHoldOverridesPriorBirthAndLoopButPreservesDeath(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, new Vec3(8.5, 2.0, 8.5), new Vec3(8.5, 2.0, 8.5));
        // The builder is given a Birth, a Stand loop, a 40-tick lifespan and a Death phase before
        // onceAndHold is applied.
        MdxEffect<AnimatedMdxProjectile> builder = MdxEffect.animated(
                        helper.m_177100_(), fixture.caster)
                .model(Wc3Id.tryParse(TREE))
                .birth("Birth", 10)
                .loop("Stand")
                .lifespanTicks(40)
                .death("Death", 10);
        // Speed is set on a built instance before onceAndHold is called; the tick-30 check expects
        // 0.45 on the spawned tree.
        builder.build().setMdxAnimationSpeed(0.45F);
        // The result of spawnAt must be non-null, and no spell cast created this tree, so
        // recording it in extraEffects is what lets cleanup reach it.
        AnimatedMdxProjectile tree = Objects.requireNonNull(builder.onceAndHold("Spell")
                .spawnAt(fixture.caster.m_20182_()));
        fixture.extraEffects.add(tree);
        int animationStart = tree.getMdxAnimationStartTick();

        // Tick 30 is within the 40-tick lifespan, where the Spell pose must hold with its original
        // start tick.
        after(helper, fixture, 30L, false, () -> {
            helper.m_246336_(tree.getMdxAnimationName().equals("Spell")
                            && tree.getMdxAnimationStartTick() == animationStart,
                    "onceAndHold must replace a previously configured Birth and idle loop without restarting later");
            helper.m_277053_(tree.isMdxAnimationLooping()
                            || tree.isMdxBirthToStandEnabled(),
                    "The once-only pose must remain held");
            // The 1.0E-3 tolerance in close absorbs 0.45F widening to 0.449999988 as a double.
            close(helper, tree.getMdxAnimationSpeed(), 0.45,
                    "The convenience method must preserve animation speed");
            close(helper, tree.getMdxLifespanTicks(), 40.0,
                    "The convenience method must preserve lifespan");
        });
        // Tick 44 is past the 40-tick lifespan, so Death must have replaced Spell by now.
        after(helper, fixture, 44L, false, () -> helper.m_246336_(
                tree.isMdxLifespanDeathAnimationActive()
                        && tree.getMdxAnimationName().equals("Death"),
                "A Death phase configured before onceAndHold must still run at lifespan completion"));
        // By tick 56 the Death phase must have finished and removed the carrier.
        after(helper, fixture, 56L, true, () -> helper.m_246336_(tree.m_213877_(),
                "The retained Death phase must complete removal"));
    }

    /**
     * Per-test state shared by the scheduled checks and cleanup: one caster, a target that a test
     * may replace before casting, and lists of everything cleanup must cancel or hand off.
     */
    private static final class Fixture {
        final ServerPlayer caster;
        /**
         * Not final, because one test reassigns it before execute copies it into the context.
         */
        Vec3 target;
        /**
         * Every SpellContext passed to a cast, kept so that noTasks can check each cast id.
         */
        final List<SpellContext> casts = new ArrayList<>();
        final List<Cow> victims = new ArrayList<>();
        final List<AnimatedMdxProjectile> extraEffects = new ArrayList<>();

        Fixture(ServerPlayer caster, Vec3 target) {
            this.caster = caster;
            this.target = target;
        }
    }

    /**
     * A random UUID for each fixture gives every test its own fake player, which visuals relies on
     * to tell one test's carriers from another's.
     */
    private static Fixture fixture(GameTestHelper helper, Vec3 caster, Vec3 target) {
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "ForestLifecycle"));
        player.m_146884_(helper.m_177227_(caster));
        player.m_20242_(true);
        // Both positions go through the same helper call that assertAt uses for expected values,
        // so the tests' coordinates share one frame.
        return new Fixture(player, helper.m_177227_(target));
    }

    /**
     * Spawns a cow for the aura to hit and records it so cleanup can reach it.
     */
    private static Cow victim(GameTestHelper helper, Fixture fixture, Vec3 position) {
        Cow target = helper.m_177326_(
                EntityType.f_20557_, position);
        target.m_20242_(true);
        // Both the attribute and the current value are set to 100, giving the aura check a known
        // starting value to compare against.
        Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100.0);
        target.m_21153_(100.0F);
        fixture.victims.add(target);
        return target;
    }

    /**
     * Turns a JSON action array into a one-off spell and runs it for the fixture's caster through
     * ActionCore; the tests look up carriers immediately afterwards, relying on actions before the
     * first wait having taken effect.
     */
    private static void execute(Fixture fixture, String actions) {
        List<JsonObject> parsed = new ArrayList<>();
        // Placeholders are replaced before parsing, and every element of the array must then be a
        // JSON object.
        JsonParser.parseString(actions.replace("$TREE", TREE).replace("$MARKER", MARKER))
                .getAsJsonArray().forEach(value -> parsed.add(value.getAsJsonObject()));
        SpellDefinition spell = new SpellDefinition(
                UUID.randomUUID(), "Forest lifecycle test", 0.0, 32.0,
                new JsonObject(), parsed);
        // The direction (1,0,0) matches the +x shift seen for forward offsets in the tests, and
        // the fresh cast id per call is what noTasks later queries.
        SpellContext context = new SpellContext(fixture.caster,
                fixture.caster.m_284548_(), fixture.target, new Vec3(1, 0, 0), UUID.randomUUID());
        // Recorded before dispatch, so noTasks still covers this cast even if execution throws.
        fixture.casts.add(context);
        ActionCoreTickEventMethods.execute(fixture.caster, new CustomSpellAction(context, spell));
    }

    /**
     * Scans every entity in the level and keeps live AnimatedMdxProjectile carriers whose
     * m_19749_() is this fixture's caster, so carriers belonging to other fixtures are not
     * counted.
     */
    private static List<AnimatedMdxProjectile> visuals(GameTestHelper helper, Fixture fixture) {
        List<AnimatedMdxProjectile> result = new ArrayList<>();
        for (Entity entity : helper.m_177100_().m_8583_()) {
            if (entity instanceof AnimatedMdxProjectile effect && !effect.m_213877_()
                    && effect.m_19749_() == fixture.caster) {
                result.add(effect);
            }
        }
        return result;
    }

    /**
     * Filters visuals by exact model id string, so the TREE and MARKER constants must match the
     * id's toString form.
     */
    private static List<AnimatedMdxProjectile> models(
            GameTestHelper helper, Fixture fixture, String model) {
        return visuals(helper, fixture).stream()
                .filter(effect -> effect.getMdxModelId().toString().equals(model))
                .toList();
    }

    /**
     * Requires exactly one matching carrier and reports the actual count in the message when there
     * is not one.
     */
    private static AnimatedMdxProjectile one(
            GameTestHelper helper, Fixture fixture, String model) {
        List<AnimatedMdxProjectile> effects = models(helper, fixture, model);
        helper.m_246336_(effects.size() == 1,
                "Expected one carrier for " + model + ", got " + effects.size());
        return effects.get(0);
    }

    /**
     * Passes if any carrier of the model lies within 0.001 blocks of the converted position, so
     * spawn order does not matter; the message lists every carrier's actual position.
     */
    private static void assertAt(
            GameTestHelper helper, Fixture fixture, String model, Vec3 offset, String message) {
        Vec3 expected = helper.m_177227_(offset);
        helper.m_246336_(models(helper, fixture, model).stream()
                        .anyMatch(effect -> effect.m_20182_().m_82554_(expected) < 1.0E-3),
                message + "; expected " + expected + ", got "
                        + models(helper, fixture, model).stream().map(AnimatedMdxProjectile::m_20182_).toList());
    }

    /**
     * Absolute tolerance check used for animation speeds, lifespan ticks and health values.
     */
    private static void close(GameTestHelper helper, double actual, double expected, String message) {
        helper.m_246336_(Math.abs(actual - expected) < 1.0E-3,
                message + "; expected " + expected + ", got " + actual);
    }

    /**
     * Checks every recorded cast, not only the latest one, so a task left over from any execute
     * call in the test is caught.
     */
    private static void noTasks(GameTestHelper helper, Fixture fixture) {
        for (SpellContext context : fixture.casts) {
            // Task names are "jalletix:" plus the cast id, matching each recorded cast.
            helper.m_277053_(ActionCoreTickEventMethods.isTaskActive(
                    fixture.caster, "jalletix:" + context.castId()),
                    "Completed visuals and gameplay must release the ActionCore task");
        }
    }

    /**
     * Schedules check at the given tick; complete marks the last check of a test.
     */
    private static void after(
            GameTestHelper helper, Fixture fixture, long tick, boolean complete, Runnable check) {
        helper.m_177306_(tick, () -> {
            // Stays false if check or the completion call throws, and the finally block reads it
            // to decide on cleanup.
            boolean checkCompleted = false;
            try {
                check.run();
                if (complete) {
                    // Reached only after check has passed, so the completion call never follows a
                    // failed check.
                    helper.m_177412_();
                }
                checkCompleted = true;
            } finally {
                // Cleanup runs after the final check or after any failure, but not after a passing
                // intermediate check, because later checks still need the caster, the victims and
                // the effects.
                if (complete || !checkCompleted) {
                    cleanup(fixture);
                }
            }
        });
    }

    /**
     * Cancels the caster's spells first, then hands the directly built effects, the victims and
     * finally the caster to m_146870_; it can run at any tick, so a test cut short by a failure is
     * handled the same way.
     */
    private static void cleanup(Fixture fixture) {
        SpellRuntime.cancelAll(fixture.caster);
        fixture.extraEffects.forEach(Entity::m_146870_);
        fixture.victims.forEach(Entity::m_146870_);
        fixture.caster.m_146870_();
    }
}
