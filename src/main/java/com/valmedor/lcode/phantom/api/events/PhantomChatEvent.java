/*
 * Carries one NPC chat line through the Bukkit event system before it is spoken. The NPC is fixed
 * at construction, while the message and the cancelled flag are plain mutable fields that each
 * listener may change in turn. The firing code reads both once dispatch has finished.
 */
package com.valmedor.lcode.phantom.api.events;

import com.valmedor.lcode.phantom.model.PhantomNpc;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a phantom's chat line is broadcast. Listeners may cancel it or replace the message;
 * only the message held here when the event returns is broadcast, relayed and stored.
 */
public final class PhantomChatEvent extends Event implements Cancellable {
    /**
     * Bukkit finds listeners through the static getHandlerList, so the instance and static
     * accessors must return this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final PhantomNpc npc;
    private String message;
    private boolean cancelled;

    public PhantomChatEvent(PhantomNpc npc, String message) {
        this.npc = npc;
        this.message = message;
    }

    public PhantomNpc getNpc() {
        return npc;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stored as given. A null or blank message makes the caller drop the line, as if cancelled.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
