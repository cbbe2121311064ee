// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plug-in channels: which plug-in may send on a channel, and who listens to it. */
public final class Messenger {
    private record Incoming(Plugin plugin, PluginMessageListener listener) { }

    private final Map<String, Set<Plugin>> outgoing = new ConcurrentHashMap<>();
    private final Map<String, Set<Incoming>> incoming = new ConcurrentHashMap<>();

    /**
     * Channel names are taken as given, with no check, unlike Bukkit, which throws for a
     * malformed, too long or reserved channel name.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(channel, k -> new CopyOnWriteArraySet<>()).add(plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<Plugin> s = outgoing.get(channel);
        if (s != null) s.remove(plugin);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, k -> new CopyOnWriteArraySet<>()).add(new Incoming(plugin, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        Set<Incoming> s = incoming.get(channel);
        if (s != null) s.remove(new Incoming(plugin, listener));
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<Plugin> s = outgoing.get(channel);
        return s != null && s.contains(plugin);
    }

    public Set<String> getIncomingChannels() { return Set.copyOf(incoming.keySet()); }

    /** Hands a message that came in from the proxy over a player's connection to the listeners. */
    public int dispatchIncomingMessage(Player source, String channel, byte[] message) {
        // The count of listeners is returned here, where Bukkit's dispatchIncomingMessage returns
        // nothing.
        Set<Incoming> s = incoming.getOrDefault(channel, Set.of());
        for (Incoming i : s) i.listener().onPluginMessageReceived(channel, source, message);
        return s.size();
    }
}
