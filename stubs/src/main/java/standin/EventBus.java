// Stand-in for Forge's event bus implementation (not a class the mod names): dispatches posted events to listeners.
package standin;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    /** Sorted by priority, then in the order added; posting walks a snapshot. */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus() {
    }

    /**
     * One listener: a @SubscribeEvent method (target null for a static one) for the events of its
     * parameter type, or a lambda (eventType null) whose type was erased.
     */
    private record Listener(EventPriority priority, Class<?> eventType, Object target, Method method, Consumer<Event> lambda) {
    }

    @Override
    public void register(Object p0) {
        boolean statics = p0 instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) p0 : p0.getClass();
        for (Method method : statics ? type.getDeclaredMethods() : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but takes "
                        + parameters.length + " arguments; it must take exactly one Event");
            }
            method.setAccessible(true);
            add(new Listener(subscribe.priority(), parameters[0], statics ? null : p0, method, null));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> p0) {
        add(new Listener(EventPriority.NORMAL, null, null, null, (Consumer<Event>) (Consumer<?>) p0));
    }

    private void add(Listener listener) {
        int index = 0;
        while (index < listeners.size() && listeners.get(index).priority().ordinal() <= listener.priority().ordinal()) {
            index++;
        }
        listeners.add(index, listener);
    }

    /** A cancelled event goes to no later listener. A listener that throws is reported on stderr. */
    @Override
    public boolean post(Event p0) {
        for (Listener listener : listeners) {
            // Stops here; Forge still calls later listeners marked receiveCanceled.
            if (p0.isCanceled()) {
                break;
            }
            if (listener.eventType() != null && !listener.eventType().isInstance(p0)) {
                continue;
            }
            // Forge rethrows a listener's exception after handing it to its handler; this bus
            // reports it and goes on.
            try {
                if (listener.method() != null) {
                    listener.method().invoke(listener.target(), p0);
                } else {
                    deliver(listener.lambda(), p0);
                }
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return p0.isCanceled();
    }

    /**
     * Calls a lambda listener. A ClassCastException from the lambda's own cast of its argument
     * (thrown in the lambda class, or at this call site since lambda frames are hidden) means the
     * event is of another type than the lambda takes: it is not for this listener.
     */
    private static void deliver(Consumer<Event> lambda, Event event) {
        try {
            lambda.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            String top = trace.length > 0 ? trace[0].getClassName() : "";
            boolean ownCast = top.equals(lambda.getClass().getName())
                    || top.equals(EventBus.class.getName()) && trace[0].getMethodName().equals("deliver");
            if (!ownCast) {
                throw e;
            }
        }
    }
}
