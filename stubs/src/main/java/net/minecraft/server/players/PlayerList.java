// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;

/** The online players; names are keyed in lower case. */
public final class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();
    private final Map<String, ServerPlayer> playersByName = new ConcurrentHashMap<>();

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
    public ServerPlayer getPlayerByName(String name) { return playersByName.get(name.toLowerCase(Locale.ROOT)); }

    /** Adds a player who logged in; false when the uuid or name is already online. */
    public boolean placeNewPlayer(ServerPlayer player) {
        String lower = player.getGameProfile().name().toLowerCase(Locale.ROOT);
        // A duplicate uuid or name returns false here; the real placeNewPlayer returns nothing and
        // also sends the login and world packets to the player.
        if (playersByUUID.containsKey(player.getUUID()) || playersByName.containsKey(lower)) return false;
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        playersByName.put(lower, player);
        return true;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        playersByName.remove(player.getGameProfile().name().toLowerCase(Locale.ROOT), player);
    }
}
