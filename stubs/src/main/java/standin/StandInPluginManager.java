/*
 * Stand-in of the Minecraft server: the plug-in manager. It keeps the plug-ins in load order and
 * hands each event to the @EventHandler methods that take it, by priority.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {}

    private final StandInServer server;
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // No check that the plug-in is enabled, which Bukkit makes before registering; getMethods
        // finds only public methods, while Bukkit also scans the class's declared private ones.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            // A tagged method with another signature is passed over silently; Bukkit logs it as an
            // invalid handler.
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Handler handler : snapshot) {
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.report("Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(),
                        e.getCause());
            } catch (IllegalAccessException e) {
                server.report("Could not pass event " + event.getEventName(), e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.disable(plugin);
    }

    synchronized void forget(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
