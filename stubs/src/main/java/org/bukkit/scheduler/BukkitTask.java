// Stand-in for the Paper server API: a task of the stand-in scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    final JavaPlugin owner;
    final Runnable runnable;
    final long period;
    long nextRun;
    boolean done;
    private boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable runnable, long nextRun, long period) {
        this.owner = owner; this.runnable = runnable; this.nextRun = nextRun; this.period = period;
    }

    public void cancel()          { cancelled = true; }
    public boolean isCancelled()  { return cancelled; }
}
