// Stand-in of the host (Paper) API: a repeating task of a plug-in.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Lacks the getOwner and getTaskId of Bukkit's task.
 */
public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextRunTick;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextRunTick, long period) {
        this.owner = owner;
        this.task = task;
        this.nextRunTick = nextRunTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
