package com.telmenia.managers;

import com.telmenia.DMSP;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Drives the automatic recurring disaster cycle.
 *
 * <h3>Cycle Structure</h3>
 * <ol>
 *   <li><b>Wait Phase</b> — idle for a random interval between
 *       {@code general.min-interval} and {@code general.max-interval} seconds.
 *       Only fires the disaster if at least one player is online.</li>
 *   <li><b>Warning Phase</b> — players are warned; the system waits
 *       {@code general.warning-time} seconds before starting the disaster.
 *       During this window the countdown is shown.</li>
 *   <li><b>Disaster Phase</b> — a randomly chosen enabled disaster starts.
 *       When it finishes, the cycle restarts.</li>
 * </ol>
 *
 * <h3>Early Warning</h3>
 * If a player has purchased a "Disaster Warning" from the shop, they receive
 * a personal alert when 30 seconds of the countdown remain. This is checked via {@link
 * com.telmenia.managers.DisasterStatsManager#hasEarlyWarning(java.util.UUID)}.
 *
 * <h3>Timer-Based (not event-based)</h3>
 * All timing uses Bukkit's {@link org.bukkit.scheduler.BukkitScheduler}.
 */
public class DisasterScheduler {

    // ─── State ────────────────────────────────────────────────────────────────

    private final DMSP plugin;
    private final Random random = new Random();

    /** The task that waits before the warning phase begins. */
    private BukkitTask waitTask;

    /** The task that counts down the warning phase. */
    private BukkitTask countdownTask;

    /** Set by {@link #start()}; cleared by {@link #stop()}. */
    private boolean running = false;

    // ─── Colors ───────────────────────────────────────────────────────────────

    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    // ─── Constructor ──────────────────────────────────────────────────────────

    public DisasterScheduler(DMSP plugin) {
        this.plugin = plugin;
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    /**
     * Start the automatic disaster cycle.
     */
    public void start() {
        // The guard keeps a second start() from queueing a parallel wait task.
        if (running) return;
        running = true;
        scheduleNextCycle();
        plugin.getLogger().info("[Scheduler] Auto-disaster scheduler started.");
    }

    /**
     * Stop the scheduler and cancel any in-progress countdown tasks.
     * The currently-running disaster is NOT stopped.
     */
    public void stop() {
        // The flag is cleared first so that tasks already queued see it and return instead of
        // advancing the cycle.
        running = false;
        cancelTask(waitTask);
        cancelTask(countdownTask);
        waitTask      = null;
        countdownTask = null;
        // The countdown display may still be showing if stop() lands during the warning phase.
        plugin.getUIManager().hideCountdown();
        plugin.getLogger().info("[Scheduler] Auto-disaster scheduler stopped.");
    }

    /** Whether the scheduler is active. */
    public boolean isRunning() { return running; }

    // ─── Internal Cycle Logic ─────────────────────────────────────────────────

    /**
     * Schedule the next wait phase with a randomised interval between the
     * configured min and max values.
     */
    private void scheduleNextCycle() {
        // Nothing is scheduled while the scheduler is stopped.
        if (!running) return;

        // With the defaults, 600 + nextInt(600) gives a wait of 600 to 1199 seconds, because the
        // bound is exclusive. If max is not above min, nextInt(1) returns 0 and the wait is
        // exactly min.
        int minS = plugin.getConfig().getInt("general.min-interval", 600);
        int maxS = plugin.getConfig().getInt("general.max-interval", 1200);

        // Pick a random number of seconds within the range
        int waitSeconds = minS + random.nextInt(Math.max(1, maxS - minS));
        // There are 20 ticks per second, and the long literal keeps the product in long. For
        // example, 600 s becomes 12000 ticks.
        long waitTicks  = waitSeconds * 20L;

        plugin.getLogger().info("[Scheduler] Next disaster in " + waitSeconds + "s.");

        // After the wait period, begin the warning countdown
        waitTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // This is checked when the wait ends, not when it is scheduled. An empty server keeps
            // looping through fresh waits without warning anyone.
            if (plugin.getServer().getOnlinePlayers().isEmpty()) {
                // No players online — just reschedule without firing
                plugin.getLogger().info("[Scheduler] No players online — rescheduling.");
                scheduleNextCycle();
                return;
            }
            beginCountdown();
        }, waitTicks);
    }

    /**
     * Begin the warning countdown. After {@code warning-time} seconds,
     * launch a disaster. Shows chat messages every minute and in the last
     * ten seconds, and updates the countdown display each second.
     */
    private void beginCountdown() {
        if (!running) return;

        int warningSeconds = plugin.getConfig().getInt("general.warning-time", 300);

        // Initial warning announcement
        UIManager ui = plugin.getUIManager();
        ui.broadcast("warning-approaching");

        // Track remaining seconds (counts down to zero then fires)
        int[] secondsLeft = { warningSeconds };

        // Tick every 20 server ticks = 1 real second
        countdownTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Each run rechecks the flag, because stop() can land between runs. The task then
            // cancels itself.
            if (!running) {
                cancelTask(countdownTask);
                ui.hideCountdown();
                return;
            }

            // secondsLeft is a one-element array because the lambda cannot reassign a captured
            // local. It runs from warning-time down to 0 inclusive, so with 300 the task runs 301
            // times and the launch comes 300 s after the first run.
            int s = secondsLeft[0];
            // This is the share of time left: 1.0 on the first run, 0.5 at 150 of 300, and 0 at
            // launch.
            float progress = (float) s / warningSeconds;
            String timeStr = formatTime(s);

            // Update the countdown display every second
            ui.showCountdown(timeStr, progress);

            // Chat messages: every minute while > 10 s remains; per-second below
            if (s > 10 && s % 60 == 0) {
                // With 300 s this fires at 5:00, 4:00, 3:00, 2:00 and 1:00. Other values above ten
                // get no chat line.
                broadcastCountdown(ui, timeStr);
            } else if (s <= 10 && s > 0) {
                // This covers 10 down to 1. The final run at 0 sends no countdown line.
                broadcastSeconds(ui, s);
                // Warning siren for the final seconds
                plugin.getEventManager().playWarningSiren(s);
            }

            // ── Ambience countdown sounds (configurable via features.ambience) ──
            if (plugin.getConfig().getBoolean("features.ambience", true)) {
                // The cues play only at exactly 30, 20 and 15 s left. If warning-time is below one
                // of these, that cue never plays.
                if (s == 30) {
                    // Ominous build-up
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.playSound(p.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_AMBIENT, 1.5f, 0.4f);
                        p.playSound(p.getLocation(), Sound.WEATHER_RAIN,                  1.0f, 0.3f);
                        p.sendMessage(LEGACY.deserialize(
                            "&8[&5ᴅᴍꜱᴘ&8] &7Something ominous stirs in the distance..."));
                    }
                } else if (s == 20) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.playSound(p.getLocation(), Sound.ENTITY_RAVAGER_STEP, 2.0f, 0.3f);
                        p.playSound(p.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 1.0f, 0.5f);
                    }
                } else if (s == 15) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.playSound(p.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 2.0f, 0.6f);
                    }
                }
            }

            // ── Alert System: deliver early warnings purchased from shop ─────
            if (plugin.getConfig().getBoolean("features.alert-system", true)
                    && s == 30) {   // Alert fires at exactly 30s remaining
                // This only fires when warning-time is at least 30. The alert is consumed right
                // after delivery, so one purchase covers one alert, and players offline at that
                // second keep theirs.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (plugin.getStatsManager().hasEarlyWarning(p.getUniqueId())) {
                        p.sendMessage(LEGACY.deserialize(
                            "&8[&5ᴅᴍꜱᴘ&8] &d⚠ EARLY ALERT: &cA disaster strikes in 30 seconds! "
                            + "You were warned early!"));
                        p.playSound(p.getLocation(),
                            Sound.BLOCK_BELL_USE, 3.0f, 1.2f);
                        plugin.getStatsManager().consumeEarlyWarning(p.getUniqueId());
                    }
                }
            }

            // The run at 0 still updates the display before it is hidden. The task is cancelled
            // before launching so that no further runs follow.
            if (s <= 0) {
                // Countdown finished — launch!
                cancelTask(countdownTask);
                ui.hideCountdown();
                launchDisaster();
                return;
            }

            secondsLeft[0]--;
        }, 0L, 20L); // every 1 second
    }

    /**
     * Pick a random enabled disaster and start it at the disaster centre
     * location. After it ends, a new cycle begins automatically.
     */
    private void launchDisaster() {
        if (!running) return;

        // Build a list of enabled disasters from config
        List<String> pool = new ArrayList<>();
        for (String type : DisasterManager.getValidTypes()) {
            // Types absent from the config count as enabled, because the default is true.
            if (plugin.getConfig().getBoolean("general.enabled-disasters." + type, true)) {
                pool.add(type);
            }
        }

        // An empty pool skips this disaster but keeps the cycle going.
        if (pool.isEmpty()) {
            plugin.getLogger().warning("[Scheduler] No disasters are enabled! Skipping cycle.");
            scheduleNextCycle();
            return;
        }

        String chosen = pool.get(random.nextInt(pool.size()));

        // Ask the disaster manager where the disaster should be centred
        Optional<Location> locOpt =
                plugin.getDisasterManager().getDisasterCentreLocation();

        if (locOpt.isEmpty()) {
            plugin.getLogger().info("[Scheduler] No players online at launch time — rescheduling.");
            scheduleNextCycle();
            return;
        }

        Location loc = locOpt.get();
        boolean started = plugin.getDisasterManager().startDisaster(chosen, loc);
        // Only a successful start is announced. The follow-up cycle below is queued either way.
        if (started) {
            String displayName = capitalise(chosen);
            plugin.getUIManager().broadcast("disaster-start", "disaster", displayName);
            plugin.getLogger().info("[Scheduler] Launched " + chosen + " disaster.");
        }

        // Schedule the next cycle to start when this disaster's duration ends
        int disasterDur = plugin.getConfig().getInt(chosen + ".duration", 600);
        // The configured duration is added straight to a tick count, so it is read as ticks here.
        // The default 600 plus 40 gives 640 ticks before the next wait begins.
        long afterTicks = disasterDur + 40L; // add 2 s buffer
        // Stored as the wait task, so stop() cancels it and a restart cannot leave it running beside
        // the new cycle.
        waitTask = plugin.getServer().getScheduler().runTaskLater(plugin, this::scheduleNextCycle, afterTicks);
    }

    // ─── Chat Broadcasts ──────────────────────────────────────────────────────

    /** Broadcast a countdown timer message (e.g. "⚠ DISASTER IN 4:32"). */
    private void broadcastCountdown(UIManager ui, String timeStr) {
        String prefix   = plugin.getConfig().getString("messages.prefix",
                "&8[&5ᴅᴍꜱᴘ&8] &r");
        String template = plugin.getConfig().getString("messages.warning-countdown",
                "&e&l⚠ DISASTER IN &f&l{time}");
        // Only {time} is replaced, and any other placeholder in the template is left as written.
        ui.broadcastRaw(prefix + template.replace("{time}", timeStr));
    }

    /** Broadcast a per-second message (e.g. "⚠ DISASTER IN 3...") in the last 10 seconds. */
    private void broadcastSeconds(UIManager ui, int s) {
        String prefix   = plugin.getConfig().getString("messages.prefix",
                "&8[&5ᴅᴍꜱᴘ&8] &r");
        String template = plugin.getConfig().getString("messages.warning-seconds",
                "&6&l⚠ DISASTER IN &f&l{seconds}...");
        ui.broadcastRaw(prefix + template.replace("{seconds}", String.valueOf(s)));
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    /** Format seconds as "M:SS" or just "S" if under a minute. */
    private static String formatTime(int totalSeconds) {
        // Examples: 272 gives "4:32", 65 gives "1:05", and 45 gives "45" with no leading "0:".
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (minutes > 0) return String.format("%d:%02d", minutes, seconds);
        return String.valueOf(totalSeconds);
    }

    private static String capitalise(String s) {
        // Null and empty strings are returned unchanged. Only the first character is upper-cased
        // and the rest is kept as is.
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void cancelTask(BukkitTask task) {
        // This accepts null and already-cancelled tasks, so callers need no checks of their own.
        if (task != null && !task.isCancelled()) task.cancel();
    }
}
