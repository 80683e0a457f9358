// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Plain event bus. Listeners run in priority order (HIGHEST first), in registration order within
 * a priority; a listener gets every posted event that is an instance of its event type. A canceled
 * event only reaches listeners that receive canceled events.
 */
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus() {
    }

    @Override
    public void register(Object target) {
        if (listeners.stream().anyMatch(listener -> listener.owner == target)) {
            return;
        }
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) {
                continue;
            }
            if (Modifier.isStatic(method.getModifiers()) != statics) {
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + method + " to be "
                        + (statics ? "static because register() was called with a class type"
                        : "non-static because register() was called with an instance"));
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("Method " + method
                        + " has @SubscribeEvent annotation but does not take exactly one Event argument");
            }
            try {
                method.setAccessible(true);
            } catch (RuntimeException ignored) {
                // Public method of a reachable class: invoke works without it.
            }
            Object receiver = statics ? null : target;
            add(new Listener(target, subscribe.priority(), subscribe.receiveCanceled(), parameters[0],
                    event -> invoke(method, receiver, event)));
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot call listener " + method, exception);
        }
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.owner == target);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        addConsumer(priority, receiveCanceled, eventTypeOf(consumer), consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                              Consumer<T> consumer) {
        addConsumer(priority, receiveCanceled, eventType, consumer);
    }

    @SuppressWarnings("unchecked")
    private void addConsumer(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<?> consumer) {
        Consumer<Event> call = (Consumer<Event>) consumer;
        add(new Listener(consumer, priority, receiveCanceled, type, call));
    }

    /**
     * The event type of a consumer: from its generic Consumer<T> interface for a plain class;
     * null for a lambda or method reference, whose type is then learned on first delivery (its
     * generated accept casts the event before any of the listener's code runs).
     */
    private static Class<?> eventTypeOf(Consumer<?> consumer) {
        Class<?> type = consumer.getClass();
        // A lambda or method reference gets null here, so its event type is found by trial on
        // delivery, unlike Forge, which resolves the type when the listener is added.
        if (type.isHidden() || type.isSynthetic()) {
            return null;
        }
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            for (Type face : at.getGenericInterfaces()) {
                if (face instanceof ParameterizedType parameterized && parameterized.getRawType() == Consumer.class
                        && parameterized.getActualTypeArguments()[0] instanceof Class<?> argument
                        && Event.class.isAssignableFrom(argument)) {
                    return argument;
                }
            }
        }
        throw new IllegalArgumentException("Cannot resolve the event type of listener " + consumer
                + "; use addListener(EventPriority, boolean, Class, Consumer)");
    }

    private void add(Listener listener) {
        int index = listeners.size();
        while (index > 0 && listeners.get(index - 1).priority.ordinal() > listener.priority.ordinal()) {
            index--;
        }
        listeners.add(index, listener);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            listener.deliver(event);
        }
        return event.isCanceled();
    }

    private static final class Listener {
        final Object owner;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> type;
        final Consumer<Event> call;
        /** For listeners of unknown type: event class -> accepted. */
        final Map<Class<?>, Boolean> accepts = new HashMap<>();

        Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
            this.owner = owner;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.call = call;
        }

        void deliver(Event event) {
            if (type != null) {
                if (type.isInstance(event)) {
                    call.accept(event);
                }
                return;
            }
            // With no known type, the first event of each class is passed straight to the
            // listener: a ClassCastException from the lambda's own entry marks that class as not
            // accepted, and a normal return or any other failure marks it accepted. Forge instead
            // filters by the resolved type and never calls a listener just to test it.
            Boolean accepted = accepts.get(event.getClass());
            if (accepted == null) {
                try {
                    probe(call, event);
                    accepts.put(event.getClass(), true);
                } catch (ClassCastException exception) {
                    boolean rejected = castFailedAtEntry(exception);
                    accepts.put(event.getClass(), !rejected);
                    if (!rejected) {
                        throw exception;
                    }
                } catch (RuntimeException | Error exception) {
                    accepts.put(event.getClass(), true);
                    throw exception;
                }
            } else if (accepted) {
                call.accept(event);
            }
        }

        private static void probe(Consumer<Event> call, Event event) {
            call.accept(event);
        }

        /** True when the cast failed in the lambda's own entry, before any listener code ran. */
        private static boolean castFailedAtEntry(ClassCastException exception) {
            List<StackTraceElement> frames = new ArrayList<>(List.of(exception.getStackTrace()));
            frames.removeIf(frame -> frame.getClassName().contains("$$Lambda"));
            return !frames.isEmpty() && frames.get(0).getClassName().equals(Listener.class.getName())
                    && frames.get(0).getMethodName().equals("probe");
        }
    }
}
