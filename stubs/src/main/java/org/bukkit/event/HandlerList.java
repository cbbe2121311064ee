// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;

/** The handlers registered for one event class, called in priority order. */
public class HandlerList {
    /** One registered @EventHandler method. */
    public record Registration(Plugin plugin, EventPriority priority, boolean ignoreCancelled, Handler handler) { }

    /** Calls the handler method on its listener. */
    public interface Handler {
        void call(Event event) throws Exception;
    }

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    /**
     * Duplicates are accepted, where Bukkit's HandlerList throws IllegalStateException for a
     * listener already registered.
     */
    public void register(Registration r) {
        List<Registration> next = new ArrayList<>(registrations);
        next.add(r);
        next.sort(Comparator.comparing(Registration::priority));
        registrations.clear();
        registrations.addAll(next);
    }

    public List<Registration> getRegistrations() { return registrations; }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) h.registrations.removeIf(r -> r.plugin() == plugin);
    }
}
