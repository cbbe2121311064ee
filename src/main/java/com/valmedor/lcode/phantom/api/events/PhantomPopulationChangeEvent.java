/*
 * Bukkit event holding a human count and an NPC count, both fixed at construction.
 */
package com.valmedor.lcode.phantom.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PhantomPopulationChangeEvent extends Event {
    /**
     * One list shared by all instances, returned by both getHandlers and the static getHandlerList
     * that Bukkit uses to register listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final int humanCount;
    private final int npcCount;

    public PhantomPopulationChangeEvent(int humanCount, int npcCount) {
        this.humanCount = humanCount;
        this.npcCount = npcCount;
    }

    public int getHumanCount() {
        return humanCount;
    }

    public int getNpcCount() {
        return npcCount;
    }

    /**
     * The sum is computed on each call rather than stored, e.g. 12 humans and 5 NPCs give 17; two
     * very large counts overflow int and wrap negative.
     */
    public int getCombinedCount() {
        return humanCount + npcCount;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
