// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task queued on the main thread: run once at a tick, or every period ticks. */
public final class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable work;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable work, long nextTick, long period) {
        this.id = id;
        this.owner = owner;
        this.work = work;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
