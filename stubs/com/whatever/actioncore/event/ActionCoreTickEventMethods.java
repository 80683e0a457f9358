// Stand-in for actioncore (com.whatever.actioncore): plain replacement so the mod can run here.
package com.whatever.actioncore.event;

import com.whatever.actioncore.util.MethodAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-entity task scheduler run on the server tick (END phase). Tasks are keyed by the entity's
 * UUID and a task id. All calls happen on the server thread.
 */
@Mod.EventBusSubscriber
public final class ActionCoreTickEventMethods {
    private static final Logger LOGGER = LoggerFactory.getLogger("actioncore");
    private static final Map<UUID, Map<String, Task>> TASKS = new HashMap<>();

    /** Runs the action for the entity at once, on the calling thread. Exceptions propagate. */
    public static void execute(LivingEntity entity, MethodAction action) {
        action.executeAction(entity);
    }

    /**
     * Schedules a repeating task for the entity.
     *
     * @param interval       ticks between runs (at least 1)
     * @param loops          number of runs; negative means no limit (until the task is removed)
     * @param delay          ticks to wait before the first run; 0 runs on the next server tick
     * @param action         run on each loop with the entity
     * @param onEnd          run once with the entity when the task ends for any reason (loops
     *                       done, removed, entity gone, action failed, server stopping)
     * @param runImmediately also run once right now, counting as a loop
     */
    public static void loopAction(LivingEntity entity, String taskId, int interval, int loops, int delay,
            Consumer<LivingEntity> action, Consumer<LivingEntity> onEnd, boolean runImmediately) {
        Task task = new Task(entity, taskId, Math.max(1, interval), loops, Math.max(0, delay), action, onEnd);
        Task old = TASKS.computeIfAbsent(entity.m_20148_(), ignored -> new LinkedHashMap<>()).put(taskId, task);
        if (old != null) {
            old.end();
        }
        if (runImmediately) {
            task.countdown = task.interval - 1;
            task.run();
        }
    }

    /** Removes the entity's task; its end callback runs. Unknown ids are ignored. */
    public static void removeTask(LivingEntity entity, String taskId) {
        Map<String, Task> tasks = TASKS.get(entity.m_20148_());
        Task task = tasks == null ? null : tasks.get(taskId);
        if (task != null) {
            task.end();
        }
    }

    public static boolean isTaskActive(LivingEntity entity, String taskId) {
        Map<String, Task> tasks = TASKS.get(entity.m_20148_());
        return tasks != null && tasks.containsKey(taskId);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // A snapshot, so tasks added or removed by callbacks do not disturb this pass; tasks
        // added during it first run on the next tick.
        for (Task task : snapshot()) {
            if (task.ended) {
                continue;
            }
            if (task.entity.m_213877_()) {
                task.end();
                continue;
            }
            if (task.countdown > 0) {
                task.countdown--;
                continue;
            }
            task.countdown = task.interval - 1;
            task.run();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        snapshot().forEach(Task::end);
        TASKS.clear();
    }

    private static List<Task> snapshot() {
        List<Task> all = new ArrayList<>();
        TASKS.values().forEach(tasks -> all.addAll(tasks.values()));
        return all;
    }

    private static final class Task {
        final LivingEntity entity;
        final String id;
        final int interval;
        final Consumer<LivingEntity> action;
        final Consumer<LivingEntity> onEnd;
        int remaining;
        int countdown;
        boolean ended;

        Task(LivingEntity entity, String id, int interval, int loops, int delay,
                Consumer<LivingEntity> action, Consumer<LivingEntity> onEnd) {
            this.entity = entity;
            this.id = id;
            this.interval = interval;
            this.remaining = loops;
            this.countdown = delay;
            this.action = action;
            this.onEnd = onEnd;
        }

        void run() {
            if (remaining == 0) {
                end();
                return;
            }
            try {
                action.accept(entity);
            } catch (RuntimeException exception) {
                LOGGER.error("ActionCore task {} failed and was removed", id, exception);
                end();
                return;
            }
            if (remaining > 0 && --remaining == 0) {
                end();
            }
        }

        /** Unregisters first, so re-entrant removeTask calls from the callback do nothing. */
        void end() {
            if (ended) {
                return;
            }
            ended = true;
            Map<String, Task> tasks = TASKS.get(entity.m_20148_());
            if (tasks != null && tasks.get(id) == this) {
                tasks.remove(id);
                if (tasks.isEmpty()) {
                    TASKS.remove(entity.m_20148_());
                }
            }
            if (onEnd != null) {
                try {
                    onEnd.accept(entity);
                } catch (RuntimeException exception) {
                    LOGGER.error("ActionCore task {} end callback failed", id, exception);
                }
            }
        }
    }
}
