/*
 * Runs at most one disaster at a time. startDisaster builds a disaster from a type name and its
 * configured duration, starts it, notifies the UI, stats and event managers, and schedules both a
 * boss-bar progress timer and a one-shot auto-stop. stopCurrentDisaster tears the disaster down.
 * The scheduled tasks compare against the shared currentDisaster and activeProgressTask fields by
 * identity, so a stale timer never ends a newer disaster. Alongside this the class serves per-type
 * chat info, picks a centre point from online players, forwards join and quit events to UIManager,
 * and lists the valid and enabled types.
 */
package com.telmenia.managers;

import com.telmenia.DMSP;
import com.telmenia.disasters.DeadlyEarthquakeDisaster;
import com.telmenia.disasters.DeadlyMeteorDisaster;
import com.telmenia.disasters.Disaster;
import com.telmenia.disasters.EarthquakeDisaster;
import com.telmenia.disasters.LightningStormDisaster;
import com.telmenia.disasters.MeteorShowerDisaster;
import com.telmenia.disasters.TornadoDisaster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * DisasterManager.
 *
 * Disaster start/stop notifications are routed through UIManager
 * (animations, boss bar and broadcasts). Informational lines about the
 * running disaster are sent to chat.
 *
 * Adaptive scaling: when the server has 60+ players, disasters centre on
 * the centroid of the most-populated world's players.
 */
public class DisasterManager implements Listener {

    private final DMSP               plugin;
    /**
     * The most recently started disaster, or null after stopCurrentDisaster. It can still point at
     * a disaster whose isActive is false until one of the stop paths runs.
     */
    private       Disaster           currentDisaster;
    /**
     * The repeating boss-bar task for the current disaster. startDisaster replaces it, and
     * stopCurrentDisaster and shutdown cancel it.
     */
    private       BukkitTask         activeProgressTask;

    // ── Disaster info content ──────────────────────────────────────────────────
    private static final Map<String, List<String>> DISASTER_INFO = new LinkedHashMap<>();

    static {
        // Keys must match the lowercase type names handled by buildDisaster and isValidType,
        // because startDisaster passes its raw type here through getInfoLines. LinkedHashMap keeps
        // the entries in insertion order.
        DISASTER_INFO.put("tornado", List.of(
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━",
                "&c&l🌪 TORNADO — What to expect:",
                "&7A massive vortex of wind tears through the land,",
                "&7lifting blocks and entities high into the air.",
                "&7The tornado FOLLOWS the nearest player.",
                "",
                "&a&l🛡 How to survive:",
                "&a  • Get underground or inside stone buildings",
                "&a  • Equip the &bAnchor Charm&a to resist knockback",
                "&a  • Sprint away from the vortex path",
                "",
                "&d⚔ Special mob: &bTornado Wraith&7 (Vex) — 25% shard drop",
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"
        ));
        DISASTER_INFO.put("meteor", List.of(
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━",
                "&6&l☄ METEOR SHOWER — What to expect:",
                "&7Meteors fall directly toward players, causing",
                "&7explosions, shockwaves, and craters on impact.",
                "",
                "&a&l🛡 How to survive:",
                "&a  • Hide in a cave or under overhangs",
                "&a  • Stay moving — meteors track your position",
                "&a  • Equip &6Heat Boots&a to resist fire/lava damage",
                "",
                "&d⚔ Special mob: &6Meteor Spawn&7 (Blaze) — 25% shard drop",
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"
        ));
        DISASTER_INFO.put("earthquake", List.of(
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━",
                "&e&l⚡ EARTHQUAKE — What to expect:",
                "&7The ground shakes violently. Blocks fall,",
                "&7chasms open, and everything is unstable.",
                "&7The quake slowly drifts toward players.",
                "",
                "&a&l🛡 How to survive:",
                "&a  • Avoid cliff edges and overhangs",
                "&a  • Stay in open flat areas",
                "&a  • Get to high ground before the ground collapses",
                "",
                "&d⚔ Special mob: &eEarthbreaker&7 (Ravager) — 20% shard drop",
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"
        ));
        DISASTER_INFO.put("lightning", List.of(
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━",
                "&b&l⚡ LIGHTNING STORM — What to expect:",
                "&7Intense lightning bursts strike randomly near players.",
                "&7Fires spread, mobs may transform, and a colossus can spawn.",
                "",
                "&a&l🛡 How to survive:",
                "&a  • Go underground — lightning can't reach you there",
                "&a  • Wear the &bStormguard Chestplate&a to negate strikes",
                "&a  • Stay away from tall trees and metal structures",
                "",
                "&d⚔ Special mob: &bStorm Colossus&7 (Elder Guardian) — 25% shard drop",
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"
        ));
        DISASTER_INFO.put("deadly_earthquake", List.of(
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━",
                "&4&l💀 DEADLY EARTHQUAKE — EXTREME DANGER!",
                "&cDeep chasms form instantly. The ground tears apart.",
                "&cBlock damage is doubled and covers a huge radius.",
                "",
                "&a&l🛡 How to survive:",
                "&a  • Get to the highest point you can find IMMEDIATELY",
                "&a  • Do NOT stay near any cliffs or overhangs",
                "&a  • This disaster is almost unavoidable — good luck",
                "",
                "&d⚔ Special mob: &4Doom Crusher&7 (Iron Golem) — 30% shard drop",
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"
        ));
        DISASTER_INFO.put("deadly_meteor", List.of(
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━",
                "&4&l💀 CATACLYSM — EXTINCTION LEVEL EVENT!",
                "&cMassive meteors rain on EVERY player simultaneously.",
                "&cExplosions are enormous. Nothing is safe.",
                "",
                "&a&l🛡 How to survive:",
                "&a  • There is no truly safe spot — go deep underground",
                "&a  • Use &6Heat Boots&a and stay in water if possible",
                "&a  • Pray.",
                "",
                "&d⚔ Special mob: &4Cataclysm Herald&7 (Elder Guardian) — 35% shard drop",
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"
        ));
    }

    /**
     * The lookup key is lowercased, so "TORNADO" finds the tornado lines. An unknown type yields a
     * single-line list echoing the original string. A null type throws NullPointerException from
     * toLowerCase.
     */
    public static List<String> getInfoLines(String type) {
        return DISASTER_INFO.getOrDefault(type.toLowerCase(),
                List.of("&cUnknown disaster type: " + type));
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    public DisasterManager(DMSP plugin) {
        this.plugin = plugin;
        // Registering here means onJoin and onQuit fire from construction onward, until shutdown
        // unregisters the listener.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ── Start / Stop ──────────────────────────────────────────────────────────

    public boolean startDisaster(String type, Location centre) {
        // A disaster that has reported itself inactive but not yet been stopped does not block a
        // new start. The new instance simply replaces the reference, and the old one's auto-stop
        // then fails its identity check.
        if (currentDisaster != null && currentDisaster.isActive()) return false;

        // An unknown type returns false before any field, UI or scheduler state changes.
        Disaster disaster = buildDisaster(type, centre);
        if (disaster == null) return false;

        // Assigned before any task is scheduled, so the identity checks inside those tasks match
        // this exact instance.
        currentDisaster = disaster;
        disaster.start();

        // The type is forwarded as given, not lowercased. Unlike buildDisaster, UIManager receives
        // the caller's casing.
        plugin.getUIManager().playDisasterAnimation(type, disaster.getDisplayName());

        // Broadcast disaster info to chat one second later
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> broadcastDisasterInfo(type), 20L);

        // The stats and event managers are told of the start only after the disaster was built and
        // started successfully.
        plugin.getStatsManager().onDisasterStart();
        plugin.getEventManager().onDisasterStart(type, centre);

        // Boss bar shows disaster name with progress draining by time
        plugin.getUIManager().showActive(disaster.getDisplayName(), 1.0f);
        // The duration in ticks drives both the progress fraction and the delay of the auto-stop
        // timer.
        int duration = disaster.getDurationTicks();
        // Ticks every 10 ticks, starting one tick after start, and ends the disaster early as soon
        // as it reports itself inactive, if it is still the current one. Either this path or the
        // timer below runs the stop logic, never both for the same disaster. A previous disaster's
        // task is cancelled first, so it can neither stop this one nor run on untracked.
        if (activeProgressTask != null && !activeProgressTask.isCancelled()) activeProgressTask.cancel();
        activeProgressTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!disaster.isActive()) {
                if (currentDisaster == disaster) stopCurrentDisaster();
                return;
            }
            // Progress is the fraction of the duration still remaining. For example, duration 800
            // with 200 ticks elapsed gives 1 − 0.25 = 0.75. The clamp keeps the bar at 0 if the
            // elapsed count runs past the duration.
            float progress = Math.max(0f,
                    1f - (float) disaster.getTicksElapsed() / duration);
            plugin.getUIManager().updateActiveProgress(progress);
        }, 1L, 10L);

        // Auto-stop after duration
        // The identity check keeps this timer from ending a later disaster. If the progress task
        // already stopped this one, currentDisaster is null or another instance, and nothing
        // happens.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (currentDisaster == disaster) stopCurrentDisaster();
        }, duration);

        // True only when a new disaster was built, started and had its timers scheduled.
        return true;
    }

    /**
     * Can be called with nothing running. It then uses "Unknown" and an empty id, skips the
     * event-manager end call, and still hides the bar, plays the end animation, broadcasts and
     * records stats.
     */
    public void stopCurrentDisaster() {
        // Name, id and centre are read before the disaster is stopped and the field cleared,
        // because the notifications below need them after currentDisaster is null.
        String displayName = currentDisaster != null ? currentDisaster.getDisplayName() : "Unknown";
        String disasterId  = currentDisaster != null ? currentDisaster.getId() : "";
        Location lastCentre = currentDisaster != null ? currentDisaster.getCentre() : null;

        if (currentDisaster != null) {
            // The field is nulled right after stop so both scheduled tasks see a mismatch and do
            // nothing if they fire later.
            currentDisaster.stop();
            currentDisaster = null;
        }

        // When the progress task itself triggers the stop, this cancels it from inside its own
        // run, which prevents any further repeats.
        if (activeProgressTask != null && !activeProgressTask.isCancelled()) {
            activeProgressTask.cancel();
            activeProgressTask = null;
        }

        // The bar is hidden before the end animation and the "disaster-stop" broadcast, so the
        // stale progress bar does not linger during them.
        plugin.getUIManager().hideActive();
        plugin.getUIManager().playDisasterEndAnimation();

        plugin.getUIManager().broadcast("disaster-stop");

        plugin.getStatsManager().onDisasterEnd(displayName);

        // Notify the event manager of the disaster's end
        if (lastCentre != null) {
            // Passes the centre and id captured before the field was cleared.
            plugin.getEventManager().onDisasterEnd(lastCentre, disasterId);
        }
    }

    // ── State queries ─────────────────────────────────────────────────────────

    public boolean isDisasterActive() {
        // False once the disaster reports itself finished, even if currentDisaster has not been
        // cleared yet.
        return currentDisaster != null && currentDisaster.isActive();
    }

    /**
     * May return null, or a disaster that has already finished but has not been cleared.
     */
    public Disaster getCurrentDisaster() { return currentDisaster; }

    // ── Chat broadcasting (info content only) ─────────────────────────────────

    private void broadcastDisasterInfo(String type) {
        // The prefix comes from config with a built-in default. Each info line is sent as its own
        // message with the prefix prepended.
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&5ᴅᴍꜱᴘ&8] &r");
        for (String line : getInfoLines(type)) {
            plugin.getUIManager().broadcastRaw(prefix + line);
        }
    }

    // ── Location helpers (adaptive large-server mode) ─────────────────────────

    /** Location of a random online player. */
    public Optional<Location> getRandomPlayerLocation() {
        // Each online player is equally likely. A new Random is created on every call.
        List<? extends Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (players.isEmpty()) return Optional.empty();
        Player target = players.get(new Random().nextInt(players.size()));
        return Optional.of(target.getLocation());
    }

    /**
     * Adaptive centre-point selection:
     *
     * • Fewer than 60 players → location of a random online player.
     *
     * • 60+ players → the CENTROID of the players in the most-populated world.
     */
    public Optional<Location> getDisasterCentreLocation() {
        // The list is copied so it can be indexed and grouped. With nobody online, empty is
        // returned and the caller has no centre.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (players.isEmpty()) return Optional.empty();

        int playerCount = players.size();

        // The threshold is strict. For example, 59 players selects a random player, while 60
        // switches to the world centroid.
        if (playerCount < 60) {
            // Small/medium server: target a random single player
            Player target = players.get(new Random().nextInt(playerCount));
            return Optional.of(target.getLocation());
        }

        // Large server: find the most-populated world cluster
        Map<World, List<Player>> byWorld = new HashMap<>();
        for (Player p : players) {
            // Groups players by world so the centroid is computed over a single world's
            // coordinates.
            byWorld.computeIfAbsent(p.getWorld(), w -> new ArrayList<>()).add(p);
        }

        // The largest world group wins. On a tie, the first group the HashMap iteration reaches is
        // kept, and that order is not fixed.
        List<Player> dominant = byWorld.values().stream()
                .max(Comparator.comparingInt(List::size))
                .orElse(players); // fallback: all players

        // Calculate arithmetic centroid of the dominant cluster
        double avgX = dominant.stream()
                .mapToDouble(p -> p.getLocation().getX()).average().orElse(0);
        double avgY = dominant.stream()
                .mapToDouble(p -> p.getLocation().getY()).average().orElse(64);
        double avgZ = dominant.stream()
                .mapToDouble(p -> p.getLocation().getZ()).average().orElse(0);

        // Every player in the dominant group shares one world, so the first player's world serves
        // for the location.
        World world = dominant.get(0).getWorld();
        // The int casts truncate toward zero only in the log text, so −12.7 shows as −12. The
        // returned location keeps the full doubles.
        plugin.getLogger().info("[DisasterManager] Large-server mode: " + playerCount
                + " players — centring disaster at (" + (int)avgX + "," + (int)avgY + "," + (int)avgZ + ")");

        return Optional.of(new Location(world, avgX, avgY, avgZ));
    }

    // ── Player events ─────────────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Forwarded to UIManager whether or not a disaster is running, presumably so UI state can
        // be set up for the joining player.
        plugin.getUIManager().onPlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Forwarded to UIManager so it can drop its per-player UI state for the leaving player.
        plugin.getUIManager().onPlayerQuit(event.getPlayer());
    }

    // ── Internal builder ──────────────────────────────────────────────────────

    private Disaster buildDisaster(String type, Location centre) {
        // Lowercases the type and reads "<type>.duration" from config. The defaults are 800, 400,
        // 600, 300, 600 and 400 ticks, in case order. Any other name yields null, which
        // startDisaster treats as a failed start.
        return switch (type.toLowerCase()) {
            case "tornado" -> {
                int dur = plugin.getConfig().getInt("tornado.duration", 800);
                yield new TornadoDisaster(plugin, centre, dur);
            }
            case "meteor" -> {
                int dur = plugin.getConfig().getInt("meteor.duration", 400);
                yield new MeteorShowerDisaster(plugin, centre, dur);
            }
            case "earthquake" -> {
                int dur = plugin.getConfig().getInt("earthquake.duration", 600);
                yield new EarthquakeDisaster(plugin, centre, dur);
            }
            case "lightning" -> {
                int dur = plugin.getConfig().getInt("lightning.duration", 300);
                yield new LightningStormDisaster(plugin, centre, dur);
            }
            case "deadly_earthquake" -> {
                int dur = plugin.getConfig().getInt("deadly_earthquake.duration", 600);
                yield new DeadlyEarthquakeDisaster(plugin, centre, dur);
            }
            case "deadly_meteor" -> {
                int dur = plugin.getConfig().getInt("deadly_meteor.duration", 400);
                yield new DeadlyMeteorDisaster(plugin, centre, dur);
            }
            default -> null;
        };
    }

    /**
     * The names here must stay in step with the buildDisaster cases, the DISASTER_INFO keys and
     * getValidTypes. A null type throws from toLowerCase.
     */
    public static boolean isValidType(String type) {
        return switch (type.toLowerCase()) {
            case "tornado", "meteor", "earthquake", "lightning",
                 "deadly_earthquake", "deadly_meteor" -> true;
            default -> false;
        };
    }

    /**
     * Returns an unmodifiable list in a fixed order, which getEnabledDisasterTypes keeps.
     */
    public static List<String> getValidTypes() {
        return List.of("tornado", "meteor", "earthquake", "lightning",
                "deadly_earthquake", "deadly_meteor");
    }

    public List<String> getEnabledDisasterTypes() {
        List<String> enabled = new ArrayList<>();
        for (String type : getValidTypes()) {
            // A type counts as enabled unless general.enabled-disasters.<type> is explicitly
            // false, so a missing key means enabled.
            if (plugin.getConfig().getBoolean("general.enabled-disasters." + type, true)) {
                enabled.add(type);
            }
        }
        return enabled;
    }

    // ── Shutdown ──────────────────────────────────────────────────────────────

    public void shutdown() {
        // Cancels the boss-bar updates, then unregisters the listener so join and quit are no
        // longer forwarded to UIManager.
        if (activeProgressTask != null && !activeProgressTask.isCancelled()) {
            activeProgressTask.cancel();
            activeProgressTask = null;
        }
        HandlerList.unregisterAll(this);
    }
}
