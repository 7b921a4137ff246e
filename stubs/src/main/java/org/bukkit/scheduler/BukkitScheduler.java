// Stand-in for the Paper server API: the scheduler. Everything runs on the thread that calls Server.tick(); a task
// runs at the earliest on the tick after the one it was scheduled in, and due tasks run in the order
// they were scheduled.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), 0);
        tasks.add(t);
        return t;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** Called by Server.tick(). */
    public void tick() {
        currentTick++;
        for (BukkitTask t : List.copyOf(tasks)) {
            if (t.isCancelled() || t.nextRun > currentTick) continue;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                Bukkit.getServer().reportError("Task of " + t.owner.getName() + " generated an exception", e);
            }
            if (t.period > 0) t.nextRun = currentTick + t.period;
            else t.done = true;
        }
        tasks.removeIf(t -> t.isCancelled() || t.done);
    }
}
