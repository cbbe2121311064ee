/*
 * Adds an NPC ServerPlayer to, and removes it from, the three PlayerList collections reached
 * through reflection: the player list, the uuid map and the lower-cased name map. ensureInit looks
 * the fields up once. If any lookup fails, isAvailable reports false and register and unregister
 * do nothing. register runs only on the server's main thread and refuses a uuid or name that is
 * already present, so it never replaces an existing entry. register, unregister and the one-time
 * lookup synchronize on the instance.
 */
package com.valmedor.lcode.phantom.nms;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;

/**
 * Registers/unregisters a {@link ServerPlayer} handle in the vanilla {@link PlayerList} collections
 * (accessed reflectively) so {@code Bukkit.getOnlinePlayers()} and other plugins treat the NPC as a
 * real player.
 *
 * <p>Reports {@link #isAvailable() false} if the fields cannot be found.
 */
public final class OnlinePlayerRegistrar {

    /**
     * Set by ensureInit; null before it runs, and possibly left partly set if a later lookup
     * throws.
     */
    private Field playersField;
    private Field playersByUuidField;
    private Field playersByNameField;
    private boolean initialized = false;
    private boolean available = false;

    private synchronized void ensureInit() {
        if (initialized) return;
        // The flag is set before the lookups, so a failed lookup is never retried and available
        // stays false for the life of the instance.
        initialized = true;
        try {
            playersField = PlayerList.class.getDeclaredField("players");
            playersField.setAccessible(true);
            playersByUuidField = PlayerList.class.getDeclaredField("playersByUUID");
            playersByUuidField.setAccessible(true);
            playersByNameField = PlayerList.class.getDeclaredField("playersByName");
            playersByNameField.setAccessible(true);
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
    }

    public boolean isAvailable() {
        ensureInit();
        return available;
    }

    /** Inserts the NPC ServerPlayer into the server's live player registry. */
    @SuppressWarnings("unchecked")
    public synchronized boolean register(ServerPlayer handle) {
        ensureInit();
        // Called from any other thread, it returns false without touching the collections.
        if (!available || handle == null || !Bukkit.isPrimaryThread()) return false;
        try {
            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            PlayerList pl = server.getPlayerList();
            List<ServerPlayer> list = (List<ServerPlayer>) playersField.get(pl);
            Map<UUID, ServerPlayer> byUuid = (Map<UUID, ServerPlayer>) playersByUuidField.get(pl);
            Map<String, ServerPlayer> byName = (Map<String, ServerPlayer>) playersByNameField.get(pl);

            // Names are keyed in lower case with Locale.ROOT, e.g. "Bob" is stored as "bob", so
            // the check also catches a duplicate that differs only in case.
            String lower = handle.getGameProfile().name().toLowerCase(Locale.ROOT);
            if (byUuid.containsKey(handle.getUUID()) || byName.containsKey(lower)) {
                return false; // uuid or name already registered — skip registration
            }
            // All three collections are written together, so the list and both maps stay
            // consistent.
            list.add(handle);
            byUuid.put(handle.getUUID(), handle);
            byName.put(lower, handle);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Removes the NPC from the live player registry. */
    @SuppressWarnings("unchecked")
    public synchronized void unregister(ServerPlayer handle) {
        ensureInit();
        if (!available || handle == null) return;
        try {
            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            PlayerList pl = server.getPlayerList();
            List<ServerPlayer> list = (List<ServerPlayer>) playersField.get(pl);
            Map<UUID, ServerPlayer> byUuid = (Map<UUID, ServerPlayer>) playersByUuidField.get(pl);
            Map<String, ServerPlayer> byName = (Map<String, ServerPlayer>) playersByNameField.get(pl);

            list.remove(handle);
            // The two-argument removes delete an entry only while it maps to this handle. If
            // register was refused because another player held the uuid or name, that player's
            // entries stay in place.
            byUuid.remove(handle.getUUID(), handle);
            byName.remove(handle.getGameProfile().name().toLowerCase(Locale.ROOT), handle);
        } catch (Throwable ignored) {
            // best-effort
        }
    }
}
