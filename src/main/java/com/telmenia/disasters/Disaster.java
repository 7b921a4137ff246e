package com.telmenia.disasters;

import com.telmenia.DMSP;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Base class for all disaster types.
 *
 * Responsibilities:
 *   - Lifecycle management (start / stop)
 *   - Duration tracking
 *   - Utility: finding nearest player, drifting centre
 */
public abstract class Disaster {

    protected final DMSP plugin;

    /** Live centre of the disaster — may drift toward the nearest player. */
    protected final Location centre;

    /** Total intended duration in ticks. */
    protected final int durationTicks;

    /** The main BukkitTask — typically a repeating scheduler task. */
    protected BukkitTask mainTask;

    /** Whether this disaster is currently running. */
    protected boolean active = false;

    /** Ticks elapsed since start. */
    protected int ticksElapsed = 0;

    // ── Constructor ──────────────────────────────────────────────────────────

    public Disaster(DMSP plugin, Location centre, int durationTicks) {
        this.plugin        = plugin;
        this.centre        = centre;
        this.durationTicks = durationTicks;
    }

    // ── Abstract API ─────────────────────────────────────────────────────────

    /** Called to begin the disaster effects. */
    public abstract void start();

    /** Called to tear down effects and cancel tasks. */
    public abstract void stop();

    /** Human-readable name of the disaster. */
    public abstract String getDisplayName();

    /** Identifier of this disaster type. */
    public abstract String getId();

    // ── Helpers ──────────────────────────────────────────────────────────────

    public boolean isActive()         { return active; }
    public int     getDurationTicks() { return durationTicks; }
    public int     getTicksElapsed()  { return ticksElapsed; }
    /**
     * Returns a copy, so callers cannot move the live centre.
     */
    public Location getCentre()       { return centre.clone(); }

    /**
     * Returns the online player closest to this disaster centre in the same world,
     * ignoring creative and spectator players, or null if none qualifies.
     */
    protected Player findNearestPlayer() {
        World w = centre.getWorld();
        if (w == null) return null;

        Player nearest = null;
        double bestSq  = Double.MAX_VALUE;

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Location.distanceSquared throws for locations in different worlds, so other worlds
            // are filtered out first.
            if (!p.getWorld().equals(w))                      continue;
            if (p.getGameMode() == GameMode.CREATIVE
             || p.getGameMode() == GameMode.SPECTATOR)        continue;
            // Squared distance gives the same ordering without a square root.
            double d = centre.distanceSquared(p.getLocation());
            if (d < bestSq) { bestSq = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * Moves the centre up to {@code speed} blocks toward the nearest player,
     * never closer than {@code minDist}. Mutates {@code centre} in place.
     */
    protected void driftTowardNearestPlayer(double speed, double minDist) {
        Player target = findNearestPlayer();
        if (target == null) return;

        // Drift is horizontal only; the centre's Y never changes here.
        double dx   = target.getLocation().getX() - centre.getX();
        double dz   = target.getLocation().getZ() - centre.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);

        // This also returns when the player stands exactly on the centre, so the division below
        // never uses a zero distance while minDist is positive.
        if (dist < minDist) return;

        // The step is capped so the centre stops at minDist. With speed 2, minDist 8 and distance
        // 9, it moves 1 block.
        centre.add(
            (dx / dist) * Math.min(speed, dist - minDist),
            0,
            (dz / dist) * Math.min(speed, dist - minDist)
        );
    }

    /**
     * Scaling multiplier based on online player count.
     * Above 60 players, effects run at 30% intensity to protect performance.
     */
    protected double getEffectScale() {
        // Up to 20 players gives 1.0, 21 to 40 gives 0.7, 41 to 60 gives 0.5, and more than 60
        // gives 0.3.
        int n = Bukkit.getOnlinePlayers().size();
        if (n <= 20) return 1.0;
        if (n <= 40) return 0.7;
        if (n <= 60) return 0.5;
        return 0.3;
    }

    /** Whether at least one player is within {@code radius} of {@code loc}. */
    protected boolean hasNearbyPlayer(Location loc, double radius) {
        World w = loc.getWorld();
        return w != null && !w.getNearbyPlayers(loc, radius).isEmpty();
    }

    /** Safely cancels {@link #mainTask} if it exists and is not already cancelled. */
    protected void cancelMainTask() {
        // The reference is cleared only when this call cancels the task; a task that is already
        // cancelled keeps its reference.
        if (mainTask != null && !mainTask.isCancelled()) {
            mainTask.cancel();
            mainTask = null;
        }
    }

    /**
     * Returns whether FallingBlock entity spawning is enabled.
     * Can be disabled via config to avoid entity lag.
     */
    protected boolean isFallingBlocksEnabled() {
        // Read on every call, so a config reload takes effect mid-disaster.
        return plugin.getConfig().getBoolean("features.falling-blocks", true);
    }
}
