/*
 * Immutable Bukkit event: the three strings are set once in the constructor and only read
 * afterwards, and every instance shares one static HandlerList.
 */
package com.valmedor.lcode.phantom.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Carries a learned item: its scope, topic and a summary.
 */
public final class PhantomLearnEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String scope;
    private final String topic;
    private final String summary;

    /**
     * Arguments are stored as given, with no null or empty check, so listeners must cope with
     * either.
     */
    public PhantomLearnEvent(String scope, String topic, String summary) {
        this.scope = scope;
        this.topic = topic;
        this.summary = summary;
    }

    public String getScope() { return scope; }
    public String getTopic() { return topic; }
    public String getSummary() { return summary; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
