/*
 * Runs one spell cast as a per-tick task on the caster. start runs the initial actions, then
 * schedules tick each tick; tick advances the cast clock, passes the elapsed count to the gameplay
 * actions until finish is called, and prunes removed entities. Entities the cast spawns are
 * tracked, so finish can drop those marked for gameplay end and cancel can drop all of them. The
 * session closes after finish once no tracked entity remains and the retention tick has passed. It
 * also closes on cancel, at the deadline, on caster loss or when an action fails. Closing releases
 * its stun entries, the scheduled task and its runtime entry.
 */
package com.jalletix.spell;

import com.mojang.logging.LogUtils;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayer;

import org.slf4j.Logger;

/** Scheduled and entity actions owned by one cast session. */
final class CastSession {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cap on entities tracked at once; past it, track refuses new ones.
     */
    private static final int MAX_VISUALS_PER_CAST = 256;

    private final SpellContext context;
    private final String taskId;
    private final SpellTimeline clock = new SpellTimeline();
    private final List<OwnedEntity> entities = new ArrayList<>();
    private boolean gameplayFinished;
    private boolean closed;
    /**
     * 0 means no retention wait, and MAX_VALUE below means no deadline until one is set.
     */
    private int retainUntilTick;
    private int deadlineTick = Integer.MAX_VALUE;

    CastSession(SpellContext context) {
        this.context = context;
        this.taskId = "jalletix:" + context.castId();
    }

    SpellContext context() {
        return context;
    }

    <T extends Entity> T track(T entity, boolean removeAtGameplayEnd) {
        // A closed or full session does not keep the entity: it is handed to m_146870_ and null is
        // returned, so callers must handle null. A null entity is simply returned.
        if (entity != null && (closed || entities.size() >= MAX_VISUALS_PER_CAST)) {
            entity.m_146870_();
            return null;
        }
        if (entity != null) {
            entities.add(new OwnedEntity(entity, removeAtGameplayEnd));
        }
        return entity;
    }

    void retainForTicks(int ticks) {
        // Keeps the longest request: at elapsed 10, retainForTicks(20) then retainForTicks(5)
        // leaves 30.
        retainUntilTick = Math.max(retainUntilTick, clock.elapsed() + ticks);
    }

    void deadlineAfterTicks(int ticks) {
        // Keeps the earliest deadline, and tick counts below 1 count as 1. At elapsed 10,
        // deadlineAfterTicks(0) gives 11, so the next tick cancels.
        deadlineTick = Math.min(deadlineTick, clock.elapsed() + Math.max(1, ticks));
    }

    void start(Runnable initialActions, IntConsumer tickActions) {
        // If the initial actions or the scheduling throw, cancel cleans up tracked entities and
        // registrations before the exception is rethrown.
        try {
            initialActions.run();
            // Runs every tick with no loop limit until the task is removed.
            ActionCoreTickEventMethods.loopAction(
                    context.caster(),
                    taskId,
                    1,
                    -1,
                    0,
                    ignored -> tick(tickActions),
                    ignored -> cancel(),
                    false);
        } catch (RuntimeException exception) {
            cancel();
            throw exception;
        }
    }

    private void tick(IntConsumer tickActions) {
        // The scheduled task can still fire after closing, so a closed session ignores it.
        if (closed) {
            return;
        }
        // The cast ends once its caster is dead, removed, in another level or no longer the connected player.
        ServerPlayer current = context.caster();
        // Fake players skip the player-list identity check.
        if (!current.m_6084_() || current.m_213877_() || current.m_284548_() != context.level()
                || (!(current instanceof FakePlayer)
                        && current.m_20194_().m_6846_().m_11259_(current.m_20148_()) != current)) {
            cancel();
            return;
        }
        try {
            // The clock advances first, so the first tick sees elapsed 1.
            int elapsed = clock.advance();
            if (elapsed >= deadlineTick) {
                cancel();
                return;
            }
            // After finish the gameplay actions stop, but ticks continue so entities can be pruned
            // and retention can run out.
            if (!gameplayFinished) {
                tickActions.accept(elapsed);
            }
            // Entities removed elsewhere are pruned here, which is what lets the empty check below
            // succeed.
            entities.removeIf(owned -> owned.entity().m_213877_());
            if (gameplayFinished && entities.isEmpty() && elapsed >= retainUntilTick) {
                close();
            }
        } catch (RuntimeException exception) {
            LOGGER.error("Cancelled spell cast {} after an action failed", context.castId(), exception);
            if (!(context.caster() instanceof FakePlayer)) {
                // IllegalStateException messages starting with "Spell " are shown as they are, and
                // anything else gets a generic message. Fake players get no message.
                String message = exception instanceof IllegalStateException
                        && exception.getMessage() != null
                        && exception.getMessage().startsWith("Spell ")
                        ? exception.getMessage()
                        : "Spell stopped because an action failed.";
                context.caster().m_5661_(Component.m_237113_(message), true);
            }
            cancel();
        }
    }

    /**
     * Does not close the session itself; a later tick closes it once the remaining entities are
     * gone and retention has passed.
     */
    void finish() {
        gameplayFinished = true;
        entities.stream()
                .filter(OwnedEntity::removeAtGameplayEnd)
                .forEach(owned -> owned.entity().m_146870_());
    }

    void cancel() {
        // Repeat calls do nothing once closed.
        if (!closed) {
            entities.forEach(owned -> owned.entity().m_146870_());
            close();
        }
    }

    private void close() {
        if (closed) {
            return;
        }
        // Set before the cleanup calls, so any re-entry during them, such as the task's cancel
        // callback, returns at once.
        closed = true;
        entities.clear();
        StunEvents.cancelCast(context.castId());
        ActionCoreTickEventMethods.removeTask(context.caster(), taskId);
        SpellRuntime.forget(this);
    }

    private record OwnedEntity(Entity entity, boolean removeAtGameplayEnd) {}
}
