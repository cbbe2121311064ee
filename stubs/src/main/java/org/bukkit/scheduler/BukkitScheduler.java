// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import org.bukkit.plugin.Plugin;

/**
 * Work queued from any thread and run on the main thread at its tick, in the order it was queued.
 */
public final class BukkitScheduler {
    private final Queue<BukkitTask> incoming = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> pending = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final BiConsumer<BukkitTask, Throwable> onError;
    private volatile long currentTick;

    public BukkitScheduler(BiConsumer<BukkitTask, Throwable> onError) { this.onError = onError; }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    /**
     * The plug-in is not checked, so a null or disabled plug-in can still queue work, unlike
     * Bukkit, which throws IllegalPluginAccessException for a disabled one.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(ids.incrementAndGet(), plugin, task, currentTick + Math.max(0, delay),
                period <= 0 ? -1 : period);
        incoming.add(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : incoming) if (t.owner == plugin) t.cancel();
        synchronized (pending) {
            for (BukkitTask t : pending) if (t.owner == plugin) t.cancel();
        }
    }

    /** Main thread only: runs every task due at this tick, including ones queued while running. */
    public void runDue(long tick) {
        currentTick = tick;
        List<BukkitTask> due = new ArrayList<>();
        BukkitTask t;
        while ((t = incoming.poll()) != null) pending.add(t);
        for (BukkitTask p : pending) if (p.nextTick <= tick) due.add(p);
        pending.removeAll(due);
        for (BukkitTask d : due) {
            if (d.isCancelled()) continue;
            try {
                d.work.run();
            } catch (Throwable e) {
                onError.accept(d, e);
            }
            if (d.period > 0 && !d.isCancelled()) {
                d.nextTick = tick + d.period;
                pending.add(d);
            }
        }
        // Tasks queued by the ones that just ran with no delay run now too, as at this tick.
        boolean more = false;
        for (BukkitTask q : incoming) if (q.nextTick <= tick) more = true;
        if (more) runDue(tick);
    }
}
