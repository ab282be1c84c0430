// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Hands each event to every registered handler whose parameter type the event is an instance of. */
final class StandInPluginManager implements PluginManager {
    private record Handler(Class<?> type, EventHandler annotation, Listener listener, Method method, Plugin plugin) {
    }

    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners from a disabled plugin are accepted here, unlike Bukkit, which throws
        // IllegalPluginAccessException for them.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(method.getParameterTypes()[0], annotation, listener, method, plugin));
        }
    }

    /** Runs the handlers from LOWEST to MONITOR priority, each priority in registration order. */
    <T extends Event> T callEvent(T event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            // Any instance of the parameter type matches here, so subclass events reach the
            // handler too; Bukkit instead routes each event through the HandlerList of the
            // handler's declared event class.
            if (handler.type().isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.annotation().priority()));
        for (Handler handler : matching) {
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getDescription().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getDescription().getName(), exception);
            }
        }
        return event;
    }
}
