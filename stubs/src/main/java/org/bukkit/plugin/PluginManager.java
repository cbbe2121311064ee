// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Consumer<Plugin> onDisable;

    /** onDisable: what the host clears for a plug-in that is disabled (tasks, services). */
    public PluginManager(Consumer<Plugin> onDisable) { this.onDisable = onDisable; }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }

    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        HandlerList.unregisterAll(plugin);
        onDisable.accept(plugin);
    }

    /** Registers each public @EventHandler method that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, where Bukkit also registers the class's own non-public
        // handlers; a disabled plug-in is not rejected, where Bukkit throws
        // IllegalPluginAccessException.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            // A handler with a wrong signature is skipped silently, where Bukkit logs it as
            // invalid.
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            HandlerList list = handlerListOf(m.getParameterTypes()[0]);
            list.register(new HandlerList.Registration(plugin, eh.priority(), eh.ignoreCancelled(),
                    e -> {
                        if (m.getParameterTypes()[0].isInstance(e)) m.invoke(listener, e);
                    }));
        }
    }

    private static HandlerList handlerListOf(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null; c = c.getSuperclass()) {
            try {
                Method get = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(get.getModifiers())) {
                    get.setAccessible(true);
                    return (HandlerList) get.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No static getHandlerList in " + eventClass.getName());
    }

    /** Runs the handlers in priority order; an exception in one is logged and the rest still run. */
    public void callEvent(Event event) {
        // No thread check is made, where Paper throws IllegalStateException for an asynchronous
        // event fired on the main thread or a synchronous one elsewhere.
        for (HandlerList.Registration r : event.getHandlers().getRegistrations()) {
            if (!r.plugin().isEnabled()) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.handler().call(event);
            } catch (Throwable e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ite ? ite.getCause() : e;
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + r.plugin().getName(), cause);
            }
        }
    }
}
