/*
 * Bukkit event carrying one PhantomNpc to listeners, stored at construction and never changed.
 */
package com.valmedor.lcode.phantom.api.events;

import com.valmedor.lcode.phantom.model.PhantomNpc;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PhantomSpawnEvent extends Event {
    /**
     * Shared by every instance and returned by both handler methods, so all listeners of this
     * event type sit in one list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final PhantomNpc npc;

    public PhantomSpawnEvent(PhantomNpc npc) {
        this.npc = npc;
    }

    public PhantomNpc getNpc() {
        return npc;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
