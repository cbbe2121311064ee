/*
 * Bukkit event carrying one PhantomNpc to listeners, stored once in the constructor and only read
 * afterwards.
 */
package com.valmedor.lcode.phantom.api.events;

import com.valmedor.lcode.phantom.model.PhantomNpc;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PhantomDespawnEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final PhantomNpc npc;

    public PhantomDespawnEvent(PhantomNpc npc) {
        this.npc = npc;
    }

    public PhantomNpc getNpc() {
        return npc;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection when listeners register, so it must stay
     * public and static.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
