/*
 * Shares this backend's population counts with a proxy over one plugin-messaging channel, active
 * only when the sync-proxy config flag is set. broadcast packs the counts with encodeSyncPayload
 * into a fixed binary layout and sends them through an online human player. decodeSyncPayload
 * reads that same layout back. An incoming REQUEST_SYNC message on the channel makes the listener
 * reply with a fresh broadcast of the current counts.
 */
package com.valmedor.lcode.phantom.proxy;

import com.valmedor.lcode.phantom.LCodePhantomPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

/** Population sync between backend servers via proxy (channel: lcodephantom:population). */
public final class ProxyPopulationMessenger implements PluginMessageListener {

    public static final String CHANNEL = "lcodephantom:population";

    private final LCodePhantomPlugin plugin;

    public ProxyPopulationMessenger(LCodePhantomPlugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        if (!plugin.phantomConfig().syncProxyChannel()) {
            return;
        }
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
    }

    /**
     * Runs without the config check, so it also executes when register returned early without
     * registering anything.
     */
    public void unregister() {
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, this);
    }

    /**
     * Layout, in write order: the type tag and server id as length-prefixed modified UTF-8
     * strings, then humans, npcs and their sum as 4-byte big-endian ints, then one boolean byte.
     * For humans 3 and npcs 5 the combined field is 8, and a null server id is sent as "default".
     */
    public static byte[] encodeSyncPayload(String serverId, int humans, int npcs, boolean disclosed) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF("POPULATION_SYNC");
            out.writeUTF(serverId == null ? "default" : serverId);
            out.writeInt(humans);
            out.writeInt(npcs);
            out.writeInt(humans + npcs);
            out.writeBoolean(disclosed);
        }
        return baos.toByteArray();
    }

    /** Parsed proxy sync packet. */
    public record DecodedSync(String type, String serverId, int humans, int npcs, int combined, boolean disclosed) {}

    public static DecodedSync decodeSyncPayload(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Java evaluates arguments left to right, which matches the field order written by
            // encodeSyncPayload; a payload shorter than that layout ends in an EOFException, which
            // is an IOException.
            return new DecodedSync(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readBoolean());
        }
    }

    public void broadcast(int humans, int npcs) {
        if (!plugin.phantomConfig().syncProxyChannel()) {
            return;
        }
        // Plugin messages need a connected human to carry them (an NPC's connection drops every
        // packet), so with no human online the update is dropped without retry or error.
        Player carrier = Bukkit.getOnlinePlayers().stream()
                .filter(p -> !plugin.nms().isManagedNpc(p.getUniqueId())).findFirst().orElse(null);
        if (carrier == null) {
            return;
        }
        try {
            byte[] payload = encodeSyncPayload(plugin.phantomConfig().serverId(), humans, npcs, plugin.phantomConfig().disclosureEnabled());
            carrier.sendPluginMessage(plugin, CHANNEL, payload);
        } catch (IOException ignored) {}
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message) {
        // Only the leading operation string is read. REQUEST_SYNC matches in any letter case,
        // while other operations and unreadable payloads are ignored. The reply goes out through
        // whichever human broadcast picks, not necessarily the sender.
        if (!CHANNEL.equals(channel) || message.length == 0) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            String op = in.readUTF();
            if ("REQUEST_SYNC".equalsIgnoreCase(op)) {
                broadcast(plugin.population().getHumanCount(), plugin.population().getActiveNpcCount());
            }
        } catch (IOException ignored) {}
    }
}
