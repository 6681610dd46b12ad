// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Dispatches posted events to listeners by event type, priority and cancellation. */
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();
    private long order;

    private final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final long seq = order++;
        final Class<?> type;          // null for a lambda, whose type is learned on dispatch
        final Object owner;
        final Method method;
        final Consumer<Event> consumer;
        final Set<Class<?>> refused = new HashSet<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Object owner, Method method, Consumer<Event> consumer) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.owner = owner;
            this.method = method;
            this.consumer = consumer;
        }

        boolean accepts(Event e) {
            return type != null ? type.isInstance(e) : !refused.contains(e.getClass());
        }

        void invoke(Event e) {
            if (consumer != null) {
                try {
                    consumer.accept(e);
                } catch (ClassCastException cce) {
                    // A lambda listener of another event type: the cast in its bridge fails here.
                    StackTraceElement top = cce.getStackTrace().length > 0 ? cce.getStackTrace()[0] : null;
                    if (top != null && top.getClassName().equals(Listener.class.getName())) {
                        refused.add(e.getClass());
                        return;
                    }
                    throw cce;
                }
                return;
            }
            try {
                method.invoke(owner, e);
            } catch (InvocationTargetException ite) {
                Throwable t = ite.getCause();
                if (t instanceof RuntimeException re) throw re;
                if (t instanceof Error err) throw err;
                throw new RuntimeException(t);
            } catch (IllegalAccessException iae) {
                throw new IllegalStateException(iae);
            }
        }
    }

    @Override
    public synchronized void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
                }
                m.setAccessible(true);
                listeners.add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0],
                        isClass ? null : target, m, null));
                found++;
            }
            if (isClass) break;
        }
        if (found == 0) {
            throw new IllegalArgumentException(cls.getName() + " has no @SubscribeEvent methods of the "
                    + (isClass ? "static" : "instance") + " kind");
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // Forge works out the lambda's event type when it is added. This stub stores no type, so
        // it calls the lambda for every event until a ClassCastException in its bridge marks that
        // event class as refused.
        listeners.add(new Listener(priority, false, null, null, null, (Consumer<Event>) consumer));
    }

    /** Whether the class has handlers on this bus (its static methods, or an instance of it). */
    public synchronized boolean isRegistered(Class<?> cls) {
        return listeners.stream().anyMatch(l -> l.method != null && l.method.getDeclaringClass() == cls);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        snapshot.sort(Comparator.<Listener, EventPriority>comparing(l -> l.priority).thenComparingLong(l -> l.seq));
        for (Listener l : snapshot) {
            if (!l.accepts(event)) continue;
            if (event.isCanceled() && !l.receiveCanceled) continue;
            l.invoke(event);
        }
        return event.isCanceled();
    }
}
