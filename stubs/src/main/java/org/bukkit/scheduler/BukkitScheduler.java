// Stand-in of the host (Paper) API: runs plug-in tasks on server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task after delay ticks (at least one), then every period ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Plugin and task go unchecked here, unlike Bukkit, which throws for a null or disabled
        // plugin.
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), Math.max(1L, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.owner == plugin) {
                task.cancel();
            }
        });
        tasks.removeIf(BukkitTask::isCancelled);
    }

    /** Host side: one tick passes and the tasks that are due run. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.isCancelled() && task.nextRunTick <= currentTick) {
                task.nextRunTick += task.period;
                task.task.run();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
