// Stand-in for the Forge and NeoForge event buses: not the real buses. register(Object) keeps the object's
// public methods that carry the bus's subscribe annotation and take one event; post(event) calls those whose
// parameter type fits the event.
package standin.mod;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus implements net.minecraftforge.eventbus.api.IEventBus, net.neoforged.bus.api.IEventBus {
    private final Class<? extends Annotation> subscribeAnnotation;
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

    public EventBus(Class<? extends Annotation> subscribeAnnotation) {
        this.subscribeAnnotation = subscribeAnnotation;
    }

    @Override
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            // Other parameter counts are skipped here; the real buses throw.
            if (method.isAnnotationPresent(subscribeAnnotation) && method.getParameterCount() == 1) {
                listeners.add(new Object[] {target, method});
            }
        }
    }

    /** A listener's exception reaches the poster, as on the real buses. */
    public void post(Object event) {
        for (Object[] listener : listeners) {
            Method method = (Method) listener[1];
            // Cancelled events still reach later listeners, unlike the real buses.
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener[0], event);
                } catch (InvocationTargetException exception) {
                    Throwable cause = exception.getCause();
                    if (cause instanceof RuntimeException runtime) {
                        throw runtime;
                    }
                    if (cause instanceof Error error) {
                        throw error;
                    }
                    throw new IllegalStateException(cause);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    /** Forgets every listener (a new stand-in server starts with none). */
    public void clear() {
        listeners.clear();
    }
}
