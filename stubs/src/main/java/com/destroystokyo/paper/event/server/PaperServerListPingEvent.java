// Stand-in for Paper (not served here): only what LCodePhantom calls.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PaperServerListPingEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private int numPlayers;
    /**
     * Final with no setter in this stub, whereas Paper's event lets listeners change the maximum
     * through setMaxPlayers.
     */
    private final int maxPlayers;
    private final List<ListedPlayerInfo> listedPlayers;

    /** One entry of the player sample. */
    public record ListedPlayerInfo(String name, UUID id) { }

    public PaperServerListPingEvent(int numPlayers, int maxPlayers, List<ListedPlayerInfo> sample) {
        super(true);
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
        this.listedPlayers = new ArrayList<>(sample);
    }

    public int getNumPlayers() { return numPlayers; }
    public void setNumPlayers(int numPlayers) { this.numPlayers = numPlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    public List<ListedPlayerInfo> getListedPlayers() { return listedPlayers; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
