/*
 * Runs a custom spell's saved JSON actions as cooperative fibers driven by a cast session.
 * executeAction opens the session and hands it the Runner's start and tick callbacks, and tick
 * finishes the session once no fiber remains. Each fiber steps the top frame of its own stack. A
 * Sequence frame passes one action at a time to execute, which pushes nested frames or starts new
 * fibers through branch. Scopes chain from child to parent to resolve named effects, timers,
 * units, points and step indexes, while hit groups, damage ramps, effect groups and counters live
 * on the Runner and are shared by every fiber of the cast.
 */
package com.jalletix.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalletix.config.SpellSettings;
import com.jalletix.custom.ActionCatalog;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.custom.StepValues;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.whatever.actioncore.util.MethodAction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Interprets the saved actions of a custom spell.
 *
 * <p>A single cast owns a small set of cooperative fibers. Branches wait by recording a scheduler
 * tick and resume inside a later server tick rather than blocking a thread. Branches, steps,
 * actions, nesting and effect groups are bounded.</p>
 *
 * <p>The cast session performs cancellation and cleanup.</p>
 */
public final class CustomSpellAction implements MethodAction {
    /**
     * Cast deadline in scheduler ticks. It is also the upper clamp used by duration, by the wait
     * action and by one-shot timer delays, so no single wait, repeat, travel or delay length
     * exceeds the cast limit.
     */
    private static final int MAX_CAST_TICKS = 1200;
    /**
     * Limit on fibers held in the list at once, checked in branch. Finished fibers still count
     * until the end-of-pass removeIf in tick drops them.
     */
    private static final int MAX_ACTIVE_BRANCHES = 256;
    /**
     * Limit on fibers ever created by one cast. branchesCreated is never decremented, so even
     * short-lived branches such as per-hit callbacks use it up.
     */
    private static final int MAX_TOTAL_BRANCHES = 4096;
    /**
     * Per-tick step budget, reset at the top of tick and spent by consumeStep: one step per frame
     * call in Fiber.advance, one per motion segment and one per registered hit.
     */
    private static final int MAX_STEPS_PER_TICK = 2048;
    /**
     * Whole-cast budget for actions started by Sequence frames, counted in actionsExecuted and
     * never reset.
     */
    private static final int MAX_ACTIONS_PER_CAST = 32_768;
    /**
     * Caps the targets taken from one motion segment or one forEachNearby query, the number of
     * distinct targets a Motion tracks in nextHit, and the size of a shared hit group.
     */
    private static final int MAX_NEARBY_TARGETS = 64;
    /**
     * Maximum frame stack depth of one fiber, enforced in Fiber.push; nested groups, if branches
     * and motions running on the same fiber all add to it.
     */
    private static final int MAX_STACK_DEPTH = 32;
    /**
     * Limits for addToEffectGroup: at most 32 named groups per cast and at most 64 live effects
     * per group, counted after removed effects are pruned.
     */
    private static final int MAX_EFFECT_GROUPS = 32;
    private static final int MAX_EFFECT_GROUP_SIZE = 64;

    /**
     * Context wrapped by SpellDamage.forSpell with the definition's school; every action of this
     * spell reads it.
     */
    private final SpellContext context;
    private final SpellDefinition definition;

    /**
     * The definition copy is stored first because the context wrapper is built from that stored
     * copy's school; each Runner later reads actions, variables and targeting settings from the
     * same copy.
     */
    public CustomSpellAction(final SpellContext context, final SpellDefinition definition) {
        this.definition = definition.copy();
        this.context = SpellDamage.forSpell(context, this.definition.school());
    }

    static Vec3 arcPoint(final Vec3 start, final Vec3 end, final double progress,
                         final double peakHeight) {
        // Progress is clamped to 0..1, so samples outside the travel span collapse onto the start
        // or end position with zero arc height.
        final double ratio = Math.max(0.0, Math.min(1.0, progress));
        // Parabola that is zero at both ends and peaks at peakHeight halfway. With
        // peakHeight 2, ratio 0.5 gives 4 * 2 * 0.25 = 2 and ratio 0.25 gives 1.5.
        final double height = 4.0 * peakHeight * ratio * (1.0 - ratio);
        // A negative peakHeight gives a curve of the same shape with the opposite sign, and a
        // peakHeight of zero leaves only the m_165921_ result.
        return start.m_165921_(end, ratio).m_82520_(0.0, height, 0.0);
    }

    /**
     * Builds a point on a circle around center: x gets cos of the angle times radius, y gets zero
     * and z gets sin times radius. For radius 3, 0 degrees passes x 3 and z 0, while 90 degrees
     * passes x of about 0 and z 3.
     */
    static Vec3 orbitPoint(final Vec3 center, final double radius, final double degrees) {
        final double radians = Math.toRadians(degrees);
        return center.m_82520_(Math.cos(radians) * radius, 0.0, Math.sin(radians) * radius);
    }

    @Override
    public void executeAction(final LivingEntity caster) {
        if (caster != context.caster()) return;
        final CastSession cast = SpellRuntime.open(context);
        if (cast == null) return;
        final Runner runner = new Runner(cast);
        cast.deadlineAfterTicks(MAX_CAST_TICKS);
        cast.start(runner::start, runner::tick);
    }

    /**
     * One level of the chain each fiber sees. The units, timer, point and step map are fixed at
     * construction, while the effects and timers maps are filled by actions running on fibers that
     * use this scope and are searched before the parent's.
     */
    private static final class Scope {
        private final Scope parent;
        private final LivingEntity currentUnit, hitUnit;
        private final Map<String, AnimatedMdxProjectile> effects = new HashMap<>();
        private final Map<String, TimerHandle> timers = new HashMap<>();
        private final TimerHandle currentTimer;
        private final Vec3 currentPoint;
        private final Map<String, Integer> steps;

        /**
         * Inherits the parent's current timer here, and its point and step map through the next
         * overloads; with a null parent these become null, null and an empty map.
         */
        private Scope(final Scope parent, final LivingEntity currentUnit, final LivingEntity hitUnit) {
            this(parent, currentUnit, hitUnit, parent == null ? null : parent.currentTimer);
        }

        private Scope(final Scope parent, final LivingEntity currentUnit, final LivingEntity hitUnit,
                      final TimerHandle currentTimer) {
            this(parent, currentUnit, hitUnit, currentTimer,
                parent == null ? null : parent.currentPoint);
        }

        private Scope(final Scope parent, final LivingEntity currentUnit, final LivingEntity hitUnit,
                      final TimerHandle currentTimer, final Vec3 currentPoint) {
            this(parent, currentUnit, hitUnit, currentTimer, currentPoint,
                parent == null ? Map.of() : parent.steps);
        }

        private Scope(final Scope parent, final LivingEntity currentUnit, final LivingEntity hitUnit,
                      final TimerHandle currentTimer, final Vec3 currentPoint,
                      final Map<String, Integer> steps) {
            this.parent = parent;
            this.currentUnit = currentUnit;
            this.hitUnit = hitUnit;
            this.currentTimer = currentTimer;
            this.currentPoint = currentPoint;
            // Map.copyOf stores an unmodifiable copy, so iteration must build a new map rather
            // than edit this one, and null keys or values are rejected.
            this.steps = Map.copyOf(steps);
        }

        /**
         * Returns a child scope whose step map binds name to index, shadowing any outer binding of
         * the same name; if the parent binds step to 2, iteration with step and 0 yields a child
         * that sees step 0.
         */
        private Scope iteration(final String name, final int index) {
            final Map<String, Integer> updated = new HashMap<>(steps);
            updated.put(name, index);
            return new Scope(this, currentUnit, hitUnit, currentTimer, currentPoint, updated);
        }

        private AnimatedMdxProjectile findEffect(final String name) {
            final AnimatedMdxProjectile effect = effects.get(name);
            // The search moves upward only when this scope has no entry for the name at all. An
            // entry holding null, as saveAs stores after a failed spawn, or an effect whose
            // m_213877_ is true both yield null without asking the parent, so they hide same-named
            // effects in outer scopes.
            if (effect == null && !effects.containsKey(name) && parent != null) {
                return parent.findEffect(name);
            }
            return effect == null || effect.m_213877_() ? null : effect;
        }

        private TimerHandle findTimer(final String name) {
            // The reserved name current returns this scope's own timer, which is null unless the
            // scope descends from a startTimer fiber. Other names take the nearest scope's entry,
            // so a timer started in an inner scope is not visible to its parent.
            if (name.equals("current")) return currentTimer;
            TimerHandle timer = timers.get(name);
            return timer == null && parent != null ? parent.findTimer(name) : timer;
        }
    }

    /**
     * Shared between a startTimer action and its SubTimer frame. stopped is a request set by
     * stopTimer or by starting a same-named timer in the same scope; done is set once the SubTimer
     * completes, after which a replacement no longer touches it.
     */
    private static final class TimerHandle {
        private boolean stopped;
        private boolean done;
    }

    /**
     * A frame that finishes pops itself from the fiber's stack before returning true, and the
     * frame below it resumes on the next step.
     */
    private interface Frame {
        /** @return false when the fiber must wait for a later tick. */
        boolean step(Fiber fiber, int tick);
    }

    /**
     * One cooperative branch: a stack of frames stepped from the top, bound to a single scope for
     * its whole life. done becomes true only when the stack empties, and tick removes done fibers
     * after each pass.
     */
    private final class Fiber {
        private final Scope scope;
        private final Deque<Frame> frames = new ArrayDeque<>();
        private boolean done;

        private Fiber(final List<JsonObject> actions, final Scope scope, final Runner runner) {
            this.scope = scope;
            // Every fiber starts with a Sequence over its actions; startTimer passes an empty list
            // and then pushes a SubTimer above it, so the empty Sequence runs only after the timer
            // frame pops.
            push(runner.new Sequence(actions));
        }

        private void push(final Frame frame) {
            // A push while 32 frames are already stacked throws instead of growing the stack,
            // ending the current action with an exception.
            if (frames.size() >= MAX_STACK_DEPTH) {
                throw new IllegalStateException("Spell action nesting exceeded its execution limit");
            }
            frames.push(frame);
        }

        /**
         * Steps the top frame repeatedly until one asks to wait or the stack empties. A step is
         * charged before each frame call, even one that then waits, so a parked fiber costs one
         * step every time tick revisits it. The result tells tick whether any frame finished or
         * moved on.
         */
        private boolean advance(final Runner runner, final int tick) {
            boolean changed = false;
            while (!frames.isEmpty()) {
                runner.consumeStep();
                if (!frames.peek().step(this, tick)) return changed;
                changed = true;
            }
            // Reaching an empty stack marks the fiber done and counts as progress, so tick runs
            // another pass.
            done = true;
            return true;
        }
    }

    /**
     * All mutable state of one cast, driven by the session's tick callback. Only one fiber
     * advances at a time, and activeScope records whose step indexes value() resolves against.
     */
    private final class Runner {
        private final CastSession cast;
        private final Vec3 forwardDirection;
        /**
         * Spell-level variables handed to StepValues.resolve for every field read.
         */
        private final JsonObject variables = definition.variables();
        /**
         * Targeting settings built from the definition's cooldown and range, passed to each enemy
         * test and segment query.
         */
        private final SpellSettings.Common targeting = new SpellSettings.Common(true,
            definition.cooldownSeconds(), definition.rangeBlocks(), 1.0, 1, false);
        private final List<Fiber> fibers = new ArrayList<>();
        /**
         * branchesCreated and actionsExecuted grow for the whole cast; remainingSteps and
         * soundsThisTick are reset by tick; soundsPlayed caps sounds at 64 per cast.
         */
        private int branchesCreated, remainingSteps, actionsExecuted, soundsPlayed, soundsThisTick;
        /**
         * Named hit groups shared by every Motion and forEachNearby in the cast. Entries are never
         * removed, so a target recorded once is skipped by all later users of that group name.
         */
        private final Map<String, Set<UUID>> hitGroups = new HashMap<>();
        /**
         * Per ramp group count of damage actions that passed canAffect, capped at 64.
         */
        private final Map<String, Integer> damageRamps = new HashMap<>();
        /**
         * First vertical facing seen for each effect aimed by a towardTarget move, keyed by the
         * effect's UUID and reused as the pitch offset on later moves of the same effect.
         */
        private final Map<UUID, Float> aimingPitchOffsets = new HashMap<>();
        /**
         * Named effect sets filled by addToEffectGroup and read by forEachEffect; LinkedHashSet
         * keeps insertion order, so branches are created in the order the effects were added.
         */
        private final Map<String, Set<AnimatedMdxProjectile>> effectGroups = new HashMap<>();
        /**
         * Set only while a fiber advances. Frames built inside execute therefore read their fields
         * against the scope of the fiber running the action, not the child scope they are about to
         * create.
         */
        private Scope activeScope;

        private Runner(final CastSession cast) {
            this.cast = cast;
            // When the m_82542_ result has an m_82556_ below 1e-10, forwardDirection is instead
            // built by Vec3.m_82498_ from the caster's m_146908_ value.
            final Vec3 flatForward = context.direction().m_82542_(1.0, 0.0, 1.0);
            forwardDirection = flatForward.m_82556_() < 1.0e-10d
                ? Vec3.m_82498_(0.0f, context.caster().m_146908_())
                : flatForward.m_82541_();
        }

        private void start() {
            // The root scope has no unit, hit unit, timer or point and an empty step map; calling
            // tick(0) right away lets actions before the first wait take effect during start
            // itself.
            branch(definition.actions(), new Scope(null, null, null));
            tick(0);
        }

        private void tick(final int tick) {
            // Budgets are per tick: each tick begins with 2048 steps and no sounds played.
            remainingSteps = MAX_STEPS_PER_TICK;
            soundsThisTick = 0;
            boolean progressed;
            do {
                progressed = false;
                // The size is reread on every loop test, so fibers appended by branch during this
                // pass are advanced in the same pass. A parallel group, for example, creates two
                // fibers and parks on its Join; both run before the pass ends, and if they finish,
                // the next pass pops the Join.
                for (int index = 0; index < fibers.size(); index++) {
                    final Fiber fiber = fibers.get(index);
                    if (fiber.done) continue;
                    // activeScope is cleared in finally, so an exception from a fiber leaves no
                    // stale scope for later field reads.
                    activeScope = fiber.scope;
                    try {
                        progressed |= fiber.advance(this, tick);
                    } finally {
                        activeScope = null;
                    }
                }
                // Finished fibers are dropped only between passes, which keeps indexes stable
                // while iterating.
                fibers.removeIf(fiber -> fiber.done);
                // Repeat while anything progressed so branches created this tick also run in it.
            } while (progressed && !fibers.isEmpty());
            // The session is finished as soon as no fiber remains, however much of the deadline is
            // left.
            if (fibers.isEmpty()) cast.finish();
        }

        private void consumeStep() {
            // remainingSteps counts down from 2048 and the call that takes it below zero throws,
            // so exactly 2048 steps fit in one tick.
            remainingSteps--;
            if (remainingSteps < 0) {
                throw new IllegalStateException("Spell exceeded its per-tick action budget");
            }
        }

        private Fiber branch(final List<JsonObject> actions, final Scope scope) {
            // The active check runs first; when it fails, the short-circuit leaves branchesCreated
            // unchanged. The active count includes fibers already done but not yet removed in the
            // current pass.
            if (fibers.size() >= MAX_ACTIVE_BRANCHES
                || ++branchesCreated > MAX_TOTAL_BRANCHES) {
                throw new IllegalStateException("Spell exceeded its branch limit");
            }
            final Fiber fiber = new Fiber(actions, scope, this);
            // Appending here lets the running tick pass reach the new fiber; its first step
            // happens then, not at creation.
            fibers.add(fiber);
            return fiber;
        }

        /**
         * Runs a list of actions in order, one per step, on the fiber's own scope, so names and
         * timers saved by one action are visible to the later actions of the list.
         */
        private final class Sequence implements Frame {
            private final List<JsonObject> actions;
            private int index;

            private Sequence(final List<JsonObject> actions) {
                this.actions = actions;
            }

            @Override
            public boolean step(final Fiber fiber, final int tick) {
                // An exhausted list pops itself and reports progress, so an empty list costs one
                // step and nothing more.
                if (index >= actions.size()) {
                    fiber.frames.pop();
                    return true;
                }
                // The action is counted before it runs, so an action that throws still uses
                // budget; the 32,769th action of the cast throws.
                if (++actionsExecuted > MAX_ACTIONS_PER_CAST) {
                    throw new IllegalStateException("Spell exceeded its total action budget");
                }
                // index advances before execute, so when the action pushes frames above this one,
                // this Sequence resumes with the following action once they pop.
                execute(actions.get(index++), fiber, tick);
                return true;
            }
        }

        /**
         * Parks the fiber until an absolute tick. The wait action clamps its tick count to
         * 0..1200, so seconds 0 gives until equal to the current tick and the frame pops within
         * the same advance.
         */
        private final class Wait implements Frame {
            private final int until;

            private Wait(final int until) {
                this.until = until;
            }

            @Override
            public boolean step(final Fiber fiber, final int tick) {
                if (tick < until) return false;
                fiber.frames.pop();
                return true;
            }
        }

        /**
         * Parks the parent fiber until every listed child is done. The children run on their own,
         * an empty list lets the parent continue at once, and each child's done flag stays
         * readable after tick removes that child.
         */
        private final class Join implements Frame {
            private final List<Fiber> children;

            private Join(final List<Fiber> children) {
                this.children = children;
            }

            @Override
            public boolean step(final Fiber fiber, final int tick) {
                if (children.stream().anyMatch(child -> !child.done)) return false;
                fiber.frames.pop();
                return true;
            }
        }

        /**
         * Spawns a branch of actions every interval ticks from the start tick until the end tick,
         * then waits for those branches before popping. With interval 4 and duration 20 starting
         * at tick 100, branches start at 100, 104, 108, 112 and 116, and the frame pops once all
         * five are done at or after tick 120.
         */
        private final class Repeat implements Frame {
            private final List<JsonObject> actions;
            private final int interval;
            private final int until;
            private final List<Fiber> children = new ArrayList<>();
            private int next;

            private Repeat(final JsonObject action, final int tick) {
                this.actions = children(action, "actions");
                // Both values pass through duration, so neither can drop below one tick and a zero
                // interval cannot spawn endlessly within one tick.
                interval = duration(action, "interval", 0.05d);
                until = tick + duration(action, "duration", 1.0d);
                this.next = tick;
            }

            @Override
            public boolean step(final Fiber fiber, final int tick) {
                // Finished children are dropped first, so the emptiness check below sees only
                // running ones.
                children.removeIf(child -> child.done);
                if (tick < until) {
                    if (tick >= next) {
                        // Each branch gets a fresh child scope inheriting unit, hit unit, timer,
                        // point and steps, so effects it saves stay private to that branch.
                        children.add(branch(actions, new Scope(fiber.scope,
                            fiber.scope.currentUnit, fiber.scope.hitUnit)));
                        // next advances by one interval per emission, so after a gap in ticks the
                        // missed emissions catch up one per step call rather than all at once.
                        next += interval;
                    }
                    return false;
                }
                if (!children.isEmpty()) return false;
                fiber.frames.pop();
                return true;
            }
        }

        /**
         * Drives one startTimer action on its own fiber. once fires a single callback after the
         * delay, loop fires every interval until the duration ends, and counted fires count
         * callbacks with the index bound in scope. Once scheduling ends and all callbacks are
         * done, onFinish runs and the frame completes; a stop request made before onFinish starts
         * skips it.
         */
        private final class SubTimer implements Frame {
            private final TimerHandle handle;
            private final List<JsonObject> actions, onFinish;
            private final List<Fiber> callbacks = new ArrayList<>();
            private final boolean loop, counted;
            private final String indexName;
            private final int count, clockStart;
            private final double firstDelay, stepInterval;
            private final int interval;
            private int next, until, emitted;
            private boolean scheduledAll, finishing;

            private SubTimer(final JsonObject action, final TimerHandle handle, final int tick) {
                this.handle = handle;
                actions = children(action, "actions");
                onFinish = children(action, "onFinish");
                // Any timerType other than loop or counted behaves as once.
                loop = string(action, "timerType", "once").equals("loop");
                counted = string(action, "timerType", "once").equals("counted");
                indexName = string(action, "index", "step");
                // count is read only for counted timers; the other kinds use 1.
                count = counted ? (int) number(action, "count", 5) : 1;
                // A count below one schedules no callbacks and goes straight to finishing.
                scheduledAll = count < 1;
                // With the cast clock, delays are measured from tick 0 of the cast instead of from
                // the tick the timer started.
                clockStart = string(action, "clock", "relative").equals("cast") ? 0 : tick;
                // Delay and interval are kept in seconds for the counted schedule, while interval
                // also goes through duration for loop timers, which clamps it to at least one
                // tick.
                firstDelay = number(action, "delay", 1.0d);
                stepInterval = number(action, "interval", 0.2d);
                interval = duration(action, "interval", 0.2d);
                if (counted) {
                    // A counted timer whose first emission on the chosen clock has already passed
                    // fires on its first step. until is the last emission: delay 1.0, interval 0.2
                    // and count 5 give emissions at ticks(1.0), ticks(1.2), ticks(1.4), ticks(1.6)
                    // and ticks(1.8) after the clock start.
                    next = Math.max(tick, clockStart + SpellMath.ticks(firstDelay));
                    until = clockStart + SpellMath.ticks(firstDelay + (count - 1) * stepInterval);
                } else {
                    // A loop's first callback comes one interval after start, not at start, and
                    // loop timers ignore the clock setting. A once timer fires after its delay
                    // clamped to 0..1200 ticks.
                    next = tick + (loop ? interval
                        : Math.max(0, Math.min(MAX_CAST_TICKS, SpellMath.ticks(firstDelay))));
                    // For a once timer on the cast clock the delay counts from tick 0: with a
                    // 20-tick delay, a timer started at tick 5 fires at 20, while one started at
                    // tick 30 fires at 30 at once.
                    if (!loop && clockStart == 0) next = Math.max(tick, next - tick);
                    // A loop stops scheduling when the tick reaches its duration end; for a once
                    // timer until equals next, so its single emission passes the next <= until
                    // test.
                    until = loop ? tick + duration(action, "duration", 3.0d) : next;
                }
            }

            @Override
            public boolean step(final Fiber fiber, final int tick) {
                // Finished callbacks are dropped before any test, so stopping and finishing wait
                // only for callbacks still running.
                callbacks.removeIf(child -> child.done);
                // On a stop request the frame completes only when no callback is still running;
                // the && keeps complete from being called early, and onFinish is not started.
                if (handle.stopped) return callbacks.isEmpty() && complete(fiber);
                if (!scheduledAll) {
                    // Loop and once timers emit only while next is within until; counted timers
                    // ignore until because their schedule ends by count.
                    if (tick >= next && (counted || next <= until)) {
                        // Counted callbacks see the emission number under indexName, starting at
                        // 0; other callbacks get a plain child scope.
                        final Scope callbackScope = counted
                            ? fiber.scope.iteration(indexName, emitted)
                            : new Scope(fiber.scope, fiber.scope.currentUnit, fiber.scope.hitUnit);
                        callbacks.add(branch(actions, callbackScope));
                        if (counted) {
                            emitted++;
                            // Each tick is computed from the clock start rather than by summing
                            // rounded intervals, so no drift accumulates.
                            scheduledAll = emitted == count;
                            if (!scheduledAll) next = clockStart
                                + SpellMath.ticks(firstDelay + emitted * stepInterval);
                        } else if (loop) next += interval;
                        else scheduledAll = true;
                    }
                    // The loop end is checked even on ticks with no emission, so an interval
                    // longer than the remaining duration still lets the timer finish.
                    if (loop && tick >= until) scheduledAll = true;
                }
                // onFinish starts only after scheduling ended and every callback finished;
                // finishing makes sure it starts once, and the frame then waits for it like any
                // callback. With an empty onFinish the timer completes in the same step.
                if (scheduledAll && callbacks.isEmpty()) {
                    if (!finishing) {
                        finishing = true;
                        if (!onFinish.isEmpty()) {
                            callbacks.add(branch(onFinish, new Scope(fiber.scope,
                                fiber.scope.currentUnit, fiber.scope.hitUnit)));
                            return false;
                        }
                    }
                    return complete(fiber);
                }
                return false;
            }

            /**
             * Marks the handle done before popping, so a later startTimer with the same name in
             * the same scope does not set stopped on it.
             */
            private boolean complete(final Fiber fiber) {
                handle.done = true;
                fiber.frames.pop();
                return true;
            }
        }

        /**
         * Base for frames that move an effect along pointAt over travelTicks. Each step moves it
         * in subdivisions segments covering the ticks since the last move, tests targets along
         * each segment against a radius ramping from hitRadius toward endHitRadius, and branches
         * onHit for new hits. The frame pops only when travel ended or stopped and every onHit
         * callback finished.
         */
        private abstract class Motion implements Frame {
            protected final AnimatedMdxProjectile effect;
            protected final Scope scope;
            /**
             * Left non-final so MoveTo can shorten it in its constructor once it knows the
             * distance.
             */
            protected int travelTicks;
            /**
             * started is fixed at construction and all elapsed values are measured from it.
             */
            private final int started, repeatInterval;
            /**
             * A null radius field gives a zero hitRadius, which disables hit testing; an endRadius
             * of 0 or less keeps the radius constant.
             */
            private final double hitRadius, endHitRadius;
            private final boolean stopOnHit;
            private final List<JsonObject> onHit;
            private final Set<UUID> sharedHits;  // targets already hit within the same hit group
            private final Map<UUID, Integer> nextHit = new HashMap<>();// earliest tick of the next hit
            private final List<Fiber> callbacks = new ArrayList<>();
            private int lastTick;
            private boolean initialized;
            private boolean stopped;

            private Motion(final JsonObject action, final Fiber fiber, final int tick,
                           final String radiusField) {
                this.scope = fiber.scope;
                effect = effect(action, scope);
                started = tick;
                lastTick = tick;
                travelTicks = duration(action, "duration", 1.0d);
                hitRadius = radiusField == null ? 0.0d
                    : number(action, radiusField, 0.75d);
                final double configuredEnd = number(action, "endRadius", 0.0d);
                // With radius 0.75 and endRadius 2.0 the interpolation in step gives 1.375 at half
                // progress.
                endHitRadius = configuredEnd > 0.0d ? configuredEnd : hitRadius;
                // Once mode uses Integer.MAX_VALUE as a sentinel, so a target hit once is never
                // hit again by this frame.
                repeatInterval = string(action, "hitMode", "once").equals("repeat")
                    ? duration(action, "hitInterval", 0.2d) : Integer.MAX_VALUE;
                stopOnHit = string(action, "stopOnHit", "no").equals("yes");
                onHit = children(action, "onHit");
                final String hitGroup = string(action, "hitGroup", "none");
                // Shares the cast-wide set for the group name, creating it on first use.
                sharedHits = hitGroup.equals("none") ? null
                    : hitGroups.computeIfAbsent(hitGroup, unused -> new HashSet<>());
            }

            protected abstract Vec3 pointAt(double elapsedTicks);
            protected int subdivisions() { return 1; }
            protected boolean faceMovement() { return true; }
            protected void updateFacing(final Vec3 movement) {
                // Horizontal facing follows movement only when the subclass allows it and the
                // movement's m_165925_ exceeds 1e-10, so a step without motion keeps the last
                // facing.
                if (faceMovement() && movement.m_165925_() > 1.0e-10d) {
                    effect.setHorizontalFacingDeg(Wc3Actions.modelYaw(movement));
                }
            }

            @Override
            public boolean step(final Fiber fiber, final int tick) {
                callbacks.removeIf(child -> child.done);
                // A missing or removed effect stops the motion; the frame then only waits for
                // existing callbacks.
                if (effect == null || effect.m_213877_()) stopped = true;
                // The first step places the effect at pointAt(0) without using a segment; an
                // unresolved or unloaded start stops the motion before any travel.
                if (!stopped && !initialized) {
                    final Vec3 start = pointAt(0.0d);
                    if (start == null || !Wc3Actions.isLoaded(context, start)) stopped = true;
                    else effect.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
                    initialized = true;
                }
                // Movement happens only on a tick later than the last move and not past the end of
                // travel, so a repeat pass within the same tick changes nothing.
                if (!stopped && tick > lastTick && tick <= started + travelTicks) {
                    final int segments = subdivisions();
                    for (int segment = 1; segment <= segments && !stopped; segment++) {
                        consumeStep();
                        // Elapsed time is split evenly across the tick gap: started 10, lastTick
                        // 12, tick 14 and 2 segments sample elapsed 3 and then 4.
                        final double elapsed = lastTick - started
                            + (tick - lastTick) * (double) segment / segments;
                        // The old position is read from the effect, so each segment runs from
                        // where the effect actually stands.
                        final Vec3 oldPosition = effect.m_20182_();
                        final Vec3 newPosition = pointAt(elapsed);
                        if (newPosition == null || !Wc3Actions.isLoaded(context, newPosition)) {
                            stopped = true;// Never continue traveling through an unloaded chunk.
                            break;
                        }
                        effect.m_6034_(newPosition.f_82479_, newPosition.f_82480_, newPosition.f_82481_);
                        final Vec3 movement = newPosition.m_82546_(oldPosition);
                        updateFacing(movement);
                        // With no hit radius only position and facing are updated.
                        if (hitRadius <= 0.0d) continue;
                        // Progress for the radius ramp: elapsed 5 of 20 travel ticks gives 0.25.
                        final double progress = Math.max(0.0d, Math.min(1.0d, elapsed / travelTicks));
                        final double radius = hitRadius + (endHitRadius - hitRadius) * progress;
                        // Candidates are ordered by their m_20238_ value against the segment start
                        // and capped at 64, so nearer targets are handled first and win under
                        // stopOnHit.
                        for (LivingEntity target : Wc3Actions.enemiesAlongSegment(context,
                                targeting, oldPosition, newPosition, radius).stream()
                            .sorted(Comparator.comparingDouble(e -> e.m_20238_(oldPosition)))
                            .limit(MAX_NEARBY_TARGETS).toList()) {
                            final UUID targetId = target.m_20148_();
                            // A full group or one that already holds the target skips it, so one
                            // group hits a target at most once across all motions and queries
                            // using that group.
                            if (sharedHits != null && (sharedHits.size() >= MAX_NEARBY_TARGETS
                                || sharedHits.contains(targetId))) continue;
                            final Integer avoidUntil = nextHit.get(targetId);
                            // Targets still inside their repeat interval are skipped; a once-mode
                            // target has Integer.MAX_VALUE stored and never passes this check
                            // again.
                            if (avoidUntil != null && tick < avoidUntil) continue;
                            // New targets are ignored after this frame tracks 64 distinct ones,
                            // bounding nextHit.
                            if (avoidUntil == null && nextHit.size() >= MAX_NEARBY_TARGETS) continue;
                            consumeStep();
                            // In repeat mode an interval of 4 and a hit at tick 20 allow the next
                            // hit on that target at tick 24.
                            nextHit.put(targetId, repeatInterval == Integer.MAX_VALUE
                                ? Integer.MAX_VALUE : tick + repeatInterval);
                            if (sharedHits != null) sharedHits.add(targetId);
                            if (!onHit.isEmpty()) {
                                // The hit target becomes both current unit and hit unit of a scope
                                // that is a child of the scope the motion started in.
                                callbacks.add(branch(onHit, new Scope(scope, target, target)));
                            }
                            // stopOnHit ends the target loop here and the segment loop through its
                            // !stopped test, leaving the effect at this segment's end.
                            if (stopOnHit) { stopped = true; break; }
                        }
                    }
                    // lastTick moves only after actual travel, so the next step resumes from this
                    // tick.
                    lastTick = tick;
                }
                // Travel ends by time or by stopping, but the frame still waits for onHit
                // callbacks before popping.
                if (stopped || tick >= started + travelTicks) {
                    if (callbacks.isEmpty()) { fiber.frames.pop(); return true; }
                }
                return false;
            }
        }

        /**
         * Moves an effect in a line or arc from where it stands at construction toward a computed
         * end, testing hits with the radius field.
         */
        private final class Move extends Motion {
            private final Vec3 start;
            private final Vec3 end;
            private final double arcHeight;
            private final boolean aimPitch;
            private final float pitchOffset;

            private Move(final JsonObject action, final Fiber fiber, final int tick) {
                super(action, fiber, tick, "radius");
                // A null effect uses Vec3.f_82478_ as start; Motion stops such a frame on its
                // first step anyway.
                start = effect == null ? Vec3.f_82478_ : effect.m_20182_();
                final String directionMode = string(action, "direction", "forward");
                // Only travel toward the target also tilts the model along its path; the first
                // pitch of each effect is kept as an offset.
                aimPitch = directionMode.equals("towardTarget");
                // The offset is captured once per effect UUID for the whole cast, so later aimed
                // moves of the same effect tilt relative to the pitch it had before its first
                // aimed move.
                pitchOffset = effect != null && aimPitch
                    ? aimingPitchOffsets.computeIfAbsent(effect.m_20148_(),
                        unused -> effect.getVerticalFacingDeg()) : 0.0f;
                // Unknown direction names fall back to the cast direction; horizontal uses the
                // Runner's forwardDirection, and towardTarget points from the effect's start to
                // the cast target point.
                Vec3 direction = switch (directionMode) {
                    case "horizontal" -> forwardDirection;
                    case "reverse" -> context.direction().m_82490_(-1.0d);
                    case "towardTarget" -> context.target().m_82546_(start);
                    default -> context.direction();
                };
                // An effect already at the target point gives a zero vector, so the cast direction
                // is used instead.
                if (aimPitch && direction.m_82556_() < 1.0e-10d) {
                    direction = context.direction();
                }
                // angle is given in degrees and negated before conversion to radians for m_82524_.
                direction = direction.m_82541_()
                    .m_82524_((float) -Math.toRadians(number(action, "angle", 0.0d)));
                final double speed = number(action, "speed", 10.0d);
                // speed is scaled by travelTicks over TICKS_PER_SECOND, the travel time in
                // seconds, so the same speed with twice the duration reaches twice as far.
                end = start.m_82549_(direction.m_82490_(speed * travelTicks / SpellMath.TICKS_PER_SECOND));
                arcHeight = number(action, "arcHeight", 0.0d);
                // Facing is set before the first step: aimed moves set yaw and pitch through
                // updateFacing, the others set yaw only.
                if (effect != null) {
                    if (aimPitch) updateFacing(direction);
                    else effect.setHorizontalFacingDeg(Wc3Actions.modelYaw(direction));
                }
            }

            @Override
            protected void updateFacing(final Vec3 movement) {
                super.updateFacing(movement);
                // Pitch is the stored offset minus the atan2 angle, in degrees, of the movement's
                // y component against the square root of its m_165925_ value.
                if (aimPitch && movement.m_82556_() > 1.0e-10d) {
                    effect.setVerticalFacingDeg(pitchOffset - (float) Math.toDegrees(
                        Math.atan2(movement.f_82480_, Math.sqrt(movement.m_165925_()))));
                }
            }

            @Override
            protected Vec3 pointAt(final double elapsedTicks) {
                // Progress is elapsed over travelTicks, so the last segment of travel lands
                // exactly on end.
                return arcPoint(start, end, elapsedTicks / travelTicks, arcHeight);
            }
        }

        /**
         * Moves an effect to a point resolved once at construction, with no hit testing since no
         * radius field is passed; the point is not followed if its source later moves.
         */
        private final class MoveTo extends Motion {
            private final Vec3 start, end;
            private final double arcHeight;
            private final boolean faceMovement;

            private MoveTo(final JsonObject action, final Fiber fiber, final int tick) {
                super(action, fiber, tick, null);
                start = effect == null ? Vec3.f_82478_ : effect.m_20182_();
                end = position(action, scope);
                arcHeight = number(action, "arcHeight", 0.0d);
                faceMovement = !string(action, "facing", "movement").equals("fixed");
                // Speed timing replaces the duration with the m_82554_ distance over speed in
                // ticks, at least one. The duration then becomes an upper limit: if a distance of
                // 20 at speed 10 needs ticks(2.0) and that exceeds the duration's ticks, the
                // constructor throws.
                if (effect != null && end != null && string(action, "timing", "duration").equals("speed")) {
                    final double speed = number(action, "speed", 10.0d);
                    final int computed = Math.max(1, SpellMath.ticks(start.m_82554_(end) / speed));
                    if (computed > travelTicks) {
                        throw new IllegalStateException("Effect cannot reach its destination within the movement time limit");
                    }
                    travelTicks = computed;
                }
            }

            @Override protected Vec3 pointAt(final double elapsedTicks) {
                // A null end makes the first step stop the motion.
                return end == null ? null : arcPoint(start, end, elapsedTicks / travelTicks, arcHeight);
            }
            @Override protected boolean faceMovement() { return faceMovement; }
        }

        /**
         * Circles an effect around a position resolved again at every sample, so the orbit follows
         * a moving unit or effect; radius is the orbit radius and hitRadius the hit test radius.
         */
        private final class Orbit extends Motion {
            private final JsonObject action;
            private final double radius, startAngle, angularSpeed, radialSpeed;

            private Orbit(final JsonObject action, final Fiber fiber, final int tick) {
                super(action, fiber, tick, "hitRadius");
                this.action = action;
                radius = number(action, "radius", 3.0d);
                startAngle = number(action, "startAngle", 0.0d);
                angularSpeed = number(action, "angularSpeed", 180.0d);
                radialSpeed = number(action, "radialSpeed", 0.0d);
            }

            @Override
            protected Vec3 pointAt(final double elapsedTicks) {
                final Vec3 center = position(action, scope);
                if (center == null) return null;
                // The radius changes by radialSpeed per second of elapsed time and is clamped to
                // 0..64; radius 3 with radialSpeed -1 reaches 0 after three seconds and stays
                // there.
                final double currentRadius = radius + radialSpeed * elapsedTicks / SpellMath.TICKS_PER_SECOND;
                // angularSpeed is degrees per second added to startAngle.
                return orbitPoint(center, Math.max(0.0d, Math.min(64.0d, currentRadius)),
                    startAngle + angularSpeed * elapsedTicks / SpellMath.TICKS_PER_SECOND);
            }

            @Override
            protected int subdivisions() {
                // Faster orbits get more segments per tick so hit tests follow shorter chords: 180
                // degrees per second gives 1, 450 gives 3, and anything above 3000 is capped at
                // 16.
                return Math.max(1, Math.min(16, (int) Math.ceil(Math.abs(angularSpeed) / 200.0d)));
            }
        }

        /**
         * Performs one action for the fiber at the given tick. Instant actions finish here,
         * actions that take time push a frame onto the same fiber, and fan-out actions create
         * fibers through branch and push a Join.
         */
        private void execute(final JsonObject action, final Fiber fiber, final int tick) {
            final Scope scope = fiber.scope;
            switch (string(action, "type", "")) {
                case "group" -> {
                    final List<JsonObject> children = children(action, "actions");
                    // Parallel mode gives each child action its own fiber and child scope, so
                    // names one child saves are not visible to siblings or to the parent after the
                    // Join; sequence mode runs children on this fiber and scope, so their saved
                    // names remain visible afterwards.
                    if (string(action, "mode", "sequence").equals("parallel")) {
                        final List<Fiber> branches = new ArrayList<>();
                        for (JsonObject child : children) {
                            branches.add(branch(List.of(child),
                                new Scope(scope, scope.currentUnit, scope.hitUnit)));
                        }
                        fiber.push(new Join(branches));
                    } else {
                        fiber.push(new Sequence(children));
                    }
                }
                case "startTimer" -> {
                    final TimerHandle handle = new TimerHandle();
                    // Replacing an unfinished timer of the same name in this scope requests it to
                    // stop; same-named timers of other scopes are untouched.
                    final TimerHandle previous = scope.timers.put(
                        string(action, "name", "Sub timer"), handle);
                    if (previous != null && !previous.done) previous.stopped = true;
                    // The timer runs on its own fiber whose scope carries the handle as current
                    // timer, and this fiber does not wait for it but continues with its next
                    // action.
                    final Fiber child = branch(List.of(), new Scope(scope, scope.currentUnit,
                        scope.hitUnit, handle));
                    child.push(new SubTimer(action, handle, tick));
                }
                case "stopTimer" -> {
                    final TimerHandle handle = scope.findTimer(string(action, "timer", "current"));
                    // An unknown timer name does nothing; a stopped SubTimer ends once its running
                    // callbacks finish.
                    if (handle != null) handle.stopped = true;
                }
                case "spawnEffect" -> {
                    // An unresolved position skips the action entirely, so saveAs keeps whatever
                    // it held before.
                    final Vec3 position = position(action, scope);
                    if (position == null) return;
                    // Lifetime is capped at 60 seconds; the other values are passed as read.
                    final SpellSettings.Effect settings = new SpellSettings.Effect(
                        string(action, "model", ""),
                        (float) number(action, "scale", 1.0d),
                        true,
                        string(action, "animation", "Stand"),
                        Math.min(60.0d, number(action, "lifetime", 5.0d)),
                        number(action, "fadeSeconds", 0.0d),
                        0.0d);
                    final String playback = string(action, "playback", "auto");
                    // Looping is either explicit loop, or auto when the animation is Stand in any
                    // letter case.
                    final boolean looping = playback.equals("loop")
                        || (playback.equals("auto") && settings.animation().equalsIgnoreCase("Stand"));
                    final AnimatedMdxProjectile effect = cast.track(
                        Wc3Actions.spawnEffect(context, position, settings, looping), false);
                    if (effect != null) {
                        // Yaw is the model yaw of the cast direction plus yawOffset, plus an
                        // m_188501_ draw from the level's f_46441_ times 360 when randomYaw is
                        // yes.
                        effect.setHorizontalFacingDeg(Wc3Actions.modelYaw(context.direction())
                            + (float) number(action, "yawOffset", 0.0d)
                            + (string(action, "randomYaw", "no").equals("yes")
                                ? context.level().f_46441_.m_188501_() * 360.0f : 0.0f));
                        effect.setVerticalFacingDeg((float) number(action, "pitch", 0.0d));
                        double speed = number(action, "animationSpeed", 1.0d);
                        final double maxSpeed = number(action, "animationSpeedMax", 0.0d);
                        // With animationSpeedMax above animationSpeed, the speed is raised by an
                        // m_188500_ draw times the difference; a max at or below the base keeps
                        // the base.
                        if (maxSpeed > speed) {
                            speed += context.level().f_46441_.m_188500_() * (maxSpeed - speed);
                        }
                        effect.setMdxAnimationSpeed((float) speed);
                        final String death = string(action, "deathAnimation", "none");
                        if (!death.equals("none")) {
                            effect.setMdxDeathAnimation(death);
                            effect.setMdxDeathAnimationOnLifespanEnd(true,
                                SpellMath.ticks(number(action, "deathSeconds", 0.0d)));
                        }
                    }
                    final String name = string(action, "saveAs", "effect");
                    // The result is saved even when null, which hides same-named effects of outer
                    // scopes; an effect previously saved under this name in this scope has
                    // m_146870_ called on it.
                    final AnimatedMdxProjectile replaced = scope.effects.put(name, effect);
                    if (replaced != null) replaced.m_146870_();
                }
                case "wait" -> fiber.push(new Wait(tick + Math.max(0,
                    Math.min(MAX_CAST_TICKS,
                        SpellMath.ticks(number(action, "seconds", 1.0d))))));
                case "moveProjectile" -> fiber.push(new Move(action, fiber, tick));
                case "moveEffectTo" -> {
                    // Instant mode sets the position at once, with no hits and no frame, and does
                    // nothing if the effect is gone or the target point is missing or not loaded.
                    if (string(action, "timing", "duration").equals("instant")) {
                        final AnimatedMdxProjectile effect = effect(action, scope);
                        final Vec3 target = position(action, scope);
                        if (effect != null && !effect.m_213877_() && target != null
                            && Wc3Actions.isLoaded(context, target)) {
                            final Vec3 direction = target.m_82546_(effect.m_20182_());
                            effect.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
                            if (!string(action, "facing", "movement").equals("fixed")
                                && direction.m_165925_() > 1.0e-10d) {
                                effect.setHorizontalFacingDeg(Wc3Actions.modelYaw(direction));
                            }
                        }
                    } else {
                        fiber.push(new MoveTo(action, fiber, tick));
                    }
                }
                case "orbitEffect" -> fiber.push(new Orbit(action, fiber, tick));
                case "randomChoice" -> {
                    final List<JsonObject> choices = children(action, "actions");
                    if (!choices.isEmpty()) {
                        // One child is picked with m_188503_ bounded by the list size and run as a
                        // one-action Sequence on this fiber and scope; an empty list does nothing.
                        fiber.push(new Sequence(List.of(choices.get(
                            context.level().f_46441_.m_188503_(choices.size())))));
                    }
                }
                case "atPoints" -> {
                    // The center skips ground resolution because each ring point is placed on the
                    // ground on its own below.
                    final Vec3 center = position(action, scope, false);
                    if (center == null) return;
                    // count is truncated to an int; zero or less creates no branches and the Join
                    // pops at once.
                    final int count = (int) number(action, "count", 4.0d);
                    final double radius = number(action, "radius", 3.0d);
                    final double startAngle = number(action, "startAngle", 0.0d);
                    final boolean random = string(action, "layout", "ring").equals("random");
                    final List<Fiber> branches = new ArrayList<>();
                    final List<JsonObject> children = children(action, "actions");
                    for (int index = 0; index < count; index++) {
                        // In ring layout fraction is 1, so every point sits at the full radius at
                        // startAngle + index * 360 / count; count 4 and startAngle 0 give 0, 90,
                        // 180 and 270 degrees.
                        final double fraction = random ? context.level().f_46441_.m_188500_() : 1.0d;
                        // Area mode takes the square root of the draw, which pushes radii outward
                        // compared with linear mode: a draw of 0.25 gives half the radius instead
                        // of a quarter.
                        final double currentRadius = radius * (random
                            && !string(action, "randomRadius", "area").equals("linear")
                            ? Math.sqrt(fraction) : fraction);
                        final double angle = random ? context.level().f_46441_.m_188500_() * 360.0d
                            : startAngle + index * 360.0d / count;
                        Vec3 point = orbitPoint(center, currentRadius, angle);
                        // Ground mode lowers the point by y before EffectPlacement.onGround, as
                        // position does; points onGround cannot place are skipped, so fewer
                        // branches than count may start.
                        if (string(action, "heightMode", "relative").equals("ground")) {
                            final double offset = number(action, "y", 0.0d);
                            point = EffectPlacement.onGround(context.level(),
                                point.m_82520_(0.0d, -offset, 0.0d), offset);
                            if (point == null) continue;
                        }
                        // Each branch's scope carries its point as currentPoint for the
                        // currentPoint position source.
                        branches.add(branch(children, new Scope(scope, scope.currentUnit,
                            scope.hitUnit, scope.currentTimer, point)));
                    }
                    fiber.push(new Join(branches));
                }
                case "repeat" -> fiber.push(new Repeat(action, tick));
                case "addToEffectGroup" -> {
                    final AnimatedMdxProjectile effect = effect(action, scope);
                    // A missing or removed effect is ignored rather than added.
                    if (effect == null) return;
                    final String groupName = string(action, "group", "effects");
                    Set<AnimatedMdxProjectile> group = effectGroups.get(groupName);
                    if (group == null) {
                        if (effectGroups.size() >= MAX_EFFECT_GROUPS) {
                            throw new IllegalStateException("Spell exceeded its effect group limit");
                        }
                        group = new LinkedHashSet<>();
                        effectGroups.put(groupName, group);
                    }
                    // Removed effects are pruned before the size check, so only live ones count
                    // toward 64, and re-adding an effect already present never throws.
                    group.removeIf(Entity::m_213877_);
                    if (!group.contains(effect) && group.size() >= MAX_EFFECT_GROUP_SIZE) {
                        throw new IllegalStateException("Spell exceeded its effect group size limit");
                    }
                    group.add(effect);
                }
                case "forEachEffect" -> {
                    final Set<AnimatedMdxProjectile> group = effectGroups.get(
                        string(action, "group", "effects"));
                    // A group never created does nothing and pushes no Join.
                    if (group == null) return;
                    group.removeIf(Entity::m_213877_);
                    final String name = string(action, "saveAs", "effect");
                    final List<JsonObject> children = children(action, "actions");
                    final List<Fiber> branches = new ArrayList<>();
                    // Iterates over a copy of the pruned group; each branch gets the effect under
                    // saveAs and its position at this moment as currentPoint.
                    for (AnimatedMdxProjectile effect : List.copyOf(group)) {
                        final Scope child = new Scope(scope, scope.currentUnit, scope.hitUnit,
                            scope.currentTimer, effect.m_20182_());
                        child.effects.put(name, effect);
                        branches.add(branch(children, child));
                    }
                    fiber.push(new Join(branches));
                }
                case "forEachNearby" -> {
                    final Vec3 center = position(action, scope);
                    if (center == null) return;
                    final double radius = number(action, "radius", 3.0d);
                    final String filter = string(action, "filter", "enemies");
                    final String hitGroup = string(action, "hitGroup", "none");
                    final Set<UUID> seen = hitGroup.equals("none") ? null
                        : hitGroups.computeIfAbsent(hitGroup, unused -> new HashSet<>());
                    // The box query is narrowed to the radius sphere, availability, the filter and
                    // the hit group; results are ordered by m_20238_ to the center and capped,
                    // with hit-group queries capped at the room left in the group, so 60 ids
                    // already seen leaves 4.
                    final List<LivingEntity> targets = context.level().m_6443_(LivingEntity.class,
                        new AABB(center, center).m_82400_(radius),
                        entity -> available(entity) && entity.m_20238_(center) <= radius * radius
                            && matchesFilter(entity, filter)
                            && (seen == null || !seen.contains(entity.m_20148_()))).stream()
                        .sorted(Comparator.comparingDouble(e -> e.m_20238_(center)))
                        .limit(seen == null ? MAX_NEARBY_TARGETS
                            : MAX_NEARBY_TARGETS - seen.size()).toList();
                    final List<Fiber> branches = new ArrayList<>();
                    for (LivingEntity target : targets) {
                        // Targets are marked before their branches run, so a Motion or query
                        // sharing the group later skips them.
                        if (seen != null) seen.add(target.m_20148_());
                        branches.add(branch(children(action, "actions"),
                            new Scope(scope, target, scope.hitUnit)));
                    }
                    fiber.push(new Join(branches));
                }
                case "damage" -> {
                    final LivingEntity target = target(action, scope);
                    if (!canAffect(target)) return;
                    double amount = number(action, "amount", 1.0d);
                    final String ramp = string(action, "rampGroup", "none");
                    if (!ramp.equals("none")) {
                        // Each counted damage raises the ramp group's hit number, capped at 64,
                        // and adds rampStep per hit: amount 5 and rampStep 2 deal 7, then 9, then
                        // 11, with the total capped at 10000. Damage refused by canAffect does not
                        // advance the ramp.
                        final int hit = Math.min(64,
                            damageRamps.getOrDefault(ramp, 0) + 1);
                        damageRamps.put(ramp, hit);
                        amount = Math.min(10000.0d,
                            amount + number(action, "rampStep", 0.0d) * hit);
                    }
                    Wc3Actions.damage(context, target, amount);
                }
                case "pull" -> {
                    final LivingEntity target = target(action, scope);
                    final Vec3 toward = position(action, scope);
                    if (canAffect(target) && toward != null) {
                        Wc3Actions.pullToward(target, toward, number(action, "speed", 2.0d));
                    }
                }
                case "stun" -> {
                    final LivingEntity target = target(action, scope);
                    if (canAffect(target)) {
                        // The same tick count goes to StunEvents.apply and to cast.retainForTicks.
                        final int ticks = duration(action, "seconds", 1.0d);
                        StunEvents.apply(context, target, ticks);
                        cast.retainForTicks(ticks);
                    }
                }
                case "slow" -> {
                    final LivingEntity target = target(action, scope);
                    // Slow applies only to targets that pass both canAffect and the enemy test;
                    // amplifier is truncated, so 1.9 becomes 1.
                    if (!canAffect(target) || !Wc3Actions.isEnemy(context, targeting, target)) return;
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        duration(action, "seconds", 1.0d), (int) number(action, "amplifier", 0)),
                        context.caster());
                }
                case "knockback" -> {
                    final LivingEntity target = target(action, scope);
                    final Vec3 source = position(action, scope);
                    if (!canAffect(target) || source == null
                        || !Wc3Actions.isEnemy(context, targeting, target)) return;
                    Vec3 push = target.m_20182_().m_82546_(source).m_82542_(1.0, 0.0, 1.0);
                    // When the m_82542_ result is too short, as for a target standing exactly at
                    // the source, Wc3Actions.horizontalDirection supplies the push direction
                    // instead.
                    if (push.m_82556_() < 1.0e-10d) push = Wc3Actions.horizontalDirection(context);
                    final double speed = number(action, "speed", 8.0d);
                    // speed and verticalSpeed are per second and are divided by TICKS_PER_SECOND
                    // before m_20334_ receives them.
                    final Vec3 velocity = push.m_82541_().m_82490_(speed / SpellMath.TICKS_PER_SECOND);
                    target.m_20334_(velocity.f_82479_, number(action, "verticalSpeed", 0.0d) / SpellMath.TICKS_PER_SECOND,
                        velocity.f_82481_);
                    target.f_19864_ = true;
                }
                case "removeEffect" -> {
                    final AnimatedMdxProjectile effect = effect(action, scope);
                    if (effect != null) {
                        // animated calls endMdxNow; any other mode calls m_146870_.
                        if (string(action, "mode", "immediate").equals("animated")) effect.endMdxNow();
                        else effect.m_146870_();
                    }
                }
                case "playAnimation" -> {
                    final AnimatedMdxProjectile effect = effect(action, scope);
                    if (effect != null) {
                        final String animation = string(action, "animation", "Stand");
                        final String playback = string(action, "playback", "auto");
                        // Same looping rule as spawnEffect: loop, or auto with Stand.
                        effect.setMdxAnimationLooping(playback.equals("loop")
                            || (playback.equals("auto") && animation.equalsIgnoreCase("Stand")));
                        effect.setMdxReturnToStand(false);
                        effect.playMdxAnimation(animation);
                        effect.restartMdxAnimation();
                    }
                }
                case "playSound" -> {
                    // Sounds beyond 64 per cast or 4 per tick are skipped silently without
                    // throwing; the position passed may be null when its source does not resolve.
                    if (soundsPlayed >= 64 || soundsThisTick >= 4) return;
                    soundsPlayed++;
                    soundsThisTick++;
                    PlaySoundAction.execute(context,
                        string(action, "source", "event"),
                        string(action, "sound", "minecraft:entity.blaze.shoot"),
                        position(action, scope),
                        number(action, "volume", 1.0d), number(action, "pitch", 1.0d));
                }
                case "if" -> {
                    final LivingEntity target = target(action, scope);
                    // Unknown conditions count as false and run otherwise, and effectExists
                    // ignores the target. The chosen list runs as a Sequence on this fiber and
                    // scope, so a missing list pushes an empty Sequence that pops at once.
                    final boolean condition = switch (string(action, "condition", "unitAlive")) {
                        case "unitAlive" -> available(target);
                        case "unitEnemy" -> available(target)
                            && Wc3Actions.isEnemy(context, targeting, target);
                        case "effectExists" -> effect(action, scope) != null;
                        default -> false;
                    };
                    fiber.push(new Sequence(children(action,
                        condition ? "actions" : "otherwise")));
                }
                // Unknown types throw rather than being skipped.
                default -> throw new IllegalArgumentException("Unknown spell action type");
            }
        }

        private boolean matchesFilter(final LivingEntity entity, final String filter) {
            // all accepts every entity; allies accepts the caster and entities related to it
            // through m_7307_ in either direction; any other value, enemies included, uses the
            // enemy test.
            return switch (filter) {
                case "all" -> true;
                case "allies" -> entity == context.caster()
                    || entity.m_7307_(context.caster()) || context.caster().m_7307_(entity);
                default -> Wc3Actions.isEnemy(context, targeting, entity);
            };
        }

        private boolean available(final LivingEntity entity) {
            // Null-safe, and also requires the entity to be in the cast's level, so a unit in
            // another level counts as unavailable.
            return entity != null && entity.m_6084_() && !entity.m_213877_()
                && !entity.m_5833_() && entity.m_9236_() == context.level();
        }

        // Custom actions never affect players.
        private boolean canAffect(final LivingEntity entity) {
            return available(entity) && !(entity instanceof Player);
        }

        private LivingEntity target(final JsonObject action, final Scope scope) {
            // caster is returned without the availability check, targetUnit only when available,
            // and hitUnit and currentUnit as stored, possibly null; callers filter with canAffect
            // or available.
            return switch (string(action, "target", "currentUnit")) {
                case "caster" -> context.caster();
                case "targetUnit" -> available(context.targetEntity()) ? context.targetEntity() : null;
                case "hitUnit" -> scope.hitUnit;
                default -> scope.currentUnit;
            };
        }

        private AnimatedMdxProjectile effect(final JsonObject action, final Scope scope) {
            // The effect name defaults to effect, the same default saveAs uses.
            return scope.findEffect(string(action, "effect", "effect"));
        }

        private Vec3 position(final JsonObject action, final Scope scope) {
            // Ground placement is resolved by default; atPoints alone asks for the raw point.
            return position(action, scope, true);
        }

        private Vec3 position(final JsonObject action, final Scope scope,
                              final boolean resolveGround) {
            // A source starting with effect: reads the named effect's position through the scope
            // chain, the prefix being 7 characters; unknown sources throw.
            final String source = string(action, "position", "caster");
            final Vec3 base;
            if (source.startsWith("effect:")) {
                final AnimatedMdxProjectile effect = scope.findEffect(source.substring(7));
                base = effect == null ? null : effect.m_20182_();
            } else {
                base = switch (source) {
                    case "caster" -> context.caster().m_20182_();
                    case "target" -> context.target();
                    case "targetUnit" -> available(context.targetEntity())
                        ? context.targetEntity().m_20182_() : null;
                    case "hitUnit" -> available(scope.hitUnit) ? scope.hitUnit.m_20182_() : null;
                    case "currentUnit" -> available(scope.currentUnit)
                        ? scope.currentUnit.m_20182_() : null;
                    case "currentPoint" -> scope.currentPoint;
                    default -> throw new IllegalArgumentException("Unknown spell position source");
                };
            }
            // A missing base makes the whole position missing, which callers treat as a reason to
            // skip.
            if (base == null) return null;
            final double vertical = number(action, "y", 0.0d);
            // x, y and z are fixed offsets; forward and right are relative to forwardDirection, or
            // to the direction toward the cast target when offsetDirection is towardTarget.
            final Vec3 anchored = base.m_82520_(number(action, "x", 0.0d), vertical,
                number(action, "z", 0.0d));
            final double forward = number(action, "forward", 0.0d);
            final double right = number(action, "right", 0.0d);
            Vec3 offsetForward = forwardDirection;
            // Right starts from the same vector as forward and is replaced in towardTarget mode
            // only when the adjusted flatForward is long enough; otherwise forwardDirection is
            // kept.
            Vec3 offsetRight = forwardDirection;
            if (string(action, "offsetDirection", "horizontal").equals("towardTarget")) {
                offsetForward = context.target().m_82546_(base);
                // A target point equal to the base falls back to the cast direction.
                if (offsetForward.m_82556_() < 1.0e-10d) offsetForward = context.direction();
                offsetForward = offsetForward.m_82541_();
                final Vec3 flatForward = offsetForward.m_82542_(1.0, 0.0, 1.0);
                if (flatForward.m_82556_() >= 1.0e-10d) offsetRight = flatForward.m_82541_();
            }
            final float offsetAngle =
                (float) -Math.toRadians(number(action, "offsetAngle", 0.0d));
            // offsetAngle turns both vectors by the same negated radians; with offsetRight (0, 0,
            // 1) and right 1, the right offset passed below is (-1, 0, 0).
            if (offsetAngle != 0.0f) {
                offsetForward = offsetForward.m_82524_(offsetAngle);
                offsetRight = offsetRight.m_82524_(offsetAngle);
            }
            // (-z, x) is the horizontal right-hand perpendicular of the forward direction.
            final Vec3 point = anchored.m_82549_(offsetForward.m_82490_(forward))
                .m_82520_(-offsetRight.f_82481_ * right, 0.0d, offsetRight.f_82479_ * right);
            // Ground mode takes y back out and lets EffectPlacement.onGround place the point with
            // y as its offset, which can yield null.
            return resolveGround && string(action, "heightMode", "relative").equals("ground")
                ? EffectPlacement.onGround(context.level(), point.m_82520_(0.0d, -vertical, 0.0d),
                    vertical) : point;
        }

        private List<JsonObject> children(final JsonObject action, final String field) {
            // A missing field gives an empty list; a present field that is not an array of objects
            // makes Gson throw instead of being skipped.
            if (!action.has(field)) return List.of();
            final JsonArray source = action.getAsJsonArray(field);
            final List<JsonObject> children = new ArrayList<>(source.size());
            for (JsonElement child : source) children.add(child.getAsJsonObject());
            return children;
        }

        private JsonElement value(final JsonObject action, final String name) {
            // Looks for the field on the action first, then for the default declared for the
            // action's type in ActionCatalog. The result goes through StepValues.resolve with the
            // spell variables and the active scope's step indexes, or an empty map when no fiber
            // is running; null comes back when neither source has the field.
            JsonElement value = action.get(name);
            if (value == null && action.has("type")) {
                value = ActionCatalog.find(action.get("type").getAsString())
                    .flatMap(entry -> entry.fields().stream()
                        .filter(candidate -> candidate.name().equals(name)).findFirst())
                    .map(ActionCatalog.Field::defaultValue).orElse(null);
            }
            return value == null ? null : StepValues.resolve(value, variables,
                activeScope == null ? Map.of() : activeScope.steps, name);
        }

        private String string(final JsonObject action, final String name, final String fallback) {
            final JsonElement value = value(action, name);
            // The fallback applies only when value returns null.
            return value == null ? fallback : value.getAsString();
        }

        private double number(final JsonObject action, final String name, final double fallback) {
            final JsonElement value = value(action, name);
            final double parsed = value == null ? fallback : value.getAsDouble();
            // NaN and infinities are rejected for every numeric field, including values produced
            // by variables.
            if (!Double.isFinite(parsed)) {
                throw new IllegalArgumentException("Spell values must be finite");
            }
            return parsed;
        }

        /** Converts seconds to ticks, clamped between one tick and the cast time limit. */
        private int duration(final JsonObject action, final String name, final double fallback) {
            // 0 seconds becomes 1 tick, and any value whose ticks exceed 1200 becomes 1200.
            return Math.max(1, Math.min(MAX_CAST_TICKS, SpellMath.ticks(number(action, name, fallback))));
        }
    }
}
