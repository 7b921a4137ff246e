package com.telmenia.managers;

import com.telmenia.DMSP;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages per-player persistent statistics and currency for DMSP.
 *
 * <h3>Tracked Data</h3>
 * <ul>
 *   <li><b>Disaster Coins</b> — earned by surviving disasters; spent in
 *       {@link DisasterShopManager}.</li>
 *   <li><b>Survival Streak</b> — consecutive disasters survived without dying.</li>
 *   <li><b>Disasters Survived</b> — total count.</li>
 *   <li><b>Deaths</b> — total count.</li>
 *   <li><b>Rank</b> — cosmetic rank based on total survived.</li>
 * </ul>
 *
 * <h3>Storage</h3>
 * Stored in {@code stats.yml} in the plugin's data folder using Bukkit's YamlConfiguration.
 */
public class DisasterStatsManager {

    // ─── State ────────────────────────────────────────────────────────────────

    private final DMSP plugin;

    /** Backing YAML file. */
    private final File statsFile;

    /** In-memory cache — flushed to disk on {@link #save()}. */
    private YamlConfiguration stats;

    /**
     * Tracks which players were alive when the current disaster started,
     * so we can determine who survived at the end.
     */
    private final Set<UUID> aliveAtStart = new HashSet<>();

    /** Players from {@link #aliveAtStart} who died during the current disaster. */
    private final Set<UUID> diedDuring = new HashSet<>();

    /**
     * UUIDs of players who purchased an early-warning alert from the shop.
     * Cleared once the warning fires.
     */
    private final Set<UUID> earlyWarningBuyers = new HashSet<>();

    // ─── Colors ───────────────────────────────────────────────────────────────

    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    // ─── Rank Thresholds ──────────────────────────────────────────────────────
    // Each entry: {minSurvived, rankName, chatColor}

    private record Rank(int minSurvived, String name, String color) {}

    /**
     * The ranks must stay in ascending minSurvived order, because getRank keeps the last threshold
     * met. For example, 20 survived gives Veteran.
     */
    private static final List<Rank> RANKS = List.of(
            new Rank(0,   "Novice",       "&7"),
            new Rank(5,   "Survivor",     "&a"),
            new Rank(15,  "Veteran",      "&e"),
            new Rank(30,  "Elite",        "&6"),
            new Rank(50,  "Disaster God", "&c"),
            new Rank(100, "Apocalypse Lord","&4&l")
    );

    // ─── Constructor ──────────────────────────────────────────────────────────

    public DisasterStatsManager(DMSP plugin) {
        this.plugin    = plugin;
        this.statsFile = new File(plugin.getDataFolder(), "stats.yml");
        load();
    }

    // ─── Load/Save ────────────────────────────────────────────────────────────

    /** Load from disk, creating a blank file if it doesn't exist. */
    private void load() {
        // If the file cannot be created, the error is dropped and loading goes on.
        if (!statsFile.exists()) {
            try { statsFile.createNewFile(); }
            catch (IOException ignored) {}
        }
        // Top-level keys are player UUID strings. Each holds coins, streak, survived, deaths and
        // name.
        stats = YamlConfiguration.loadConfiguration(statsFile);
    }

    /** Persist stats to disk. Called after each disaster and each purchase. */
    public void save() {
        try {
            // This writes the whole in-memory config. Changes made since the last call exist only
            // in memory until then.
            stats.save(statsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("[Stats] Failed to save stats.yml: " + e.getMessage());
        }
    }

    // ─── Disaster Lifecycle Callbacks ─────────────────────────────────────────

    /**
     * Called when a disaster starts.
     * Records which players are alive so we can calculate "survived".
     */
    public void onDisasterStart() {
        // Membership means being online at the start; health is not checked. Clearing first drops
        // any set left from a start without a matching end.
        aliveAtStart.clear();
        diedDuring.clear();
        for (Player p : Bukkit.getOnlinePlayers()) {
            aliveAtStart.add(p.getUniqueId());
        }
    }

    /**
     * Called when a disaster ends. Awards coins to survivors.
     *
     * @param disasterDisplayName name of the disaster that ended
     */
    public void onDisasterEnd(String disasterDisplayName) {
        // With no start snapshot, nothing is awarded and no summary is sent.
        if (aliveAtStart.isEmpty()) return;

        int total      = aliveAtStart.size();
        int survivors  = 0;
        List<String> survivorNames = new ArrayList<>();

        for (UUID uuid : aliveAtStart) {
            Player p = Bukkit.getPlayer(uuid);
            // Anyone from the start set who is still online and did not die counts as a survivor.
            // Players who joined mid-disaster are not in the set and get nothing.
            if (p != null && p.isOnline() && !diedDuring.contains(uuid)) {
                survivors++;
                survivorNames.add(p.getName());

                // ── Award stats ──────────────────────────────────────────────
                int oldSurvived = survived(uuid);
                // oldSurvived is read before this increment so that checkRankUp can see a
                // threshold being crossed.
                incrementStat(uuid, "survived");
                // The streak is raised before the award, so coins use the new streak. A streak
                // going from 2 to 3 pays 10 + 3 = 13.
                incrementStreak(uuid);
                checkRankUp(uuid, oldSurvived);

                // Award Disaster Coins — bonus scales with streak
                awardCoins(uuid, 10 + streak(uuid));

            } else {
                // Player died or disconnected — break their streak
                resetStreak(uuid);
            }
        }

        // Broadcast the survivor summary
        String survivorMsg = "&8[&5ᴅᴍꜱᴘ&8] &a" + survivors + "&7/&f" + total
                + " &7players survived the &c" + disasterDisplayName + "&7!";
        plugin.getUIManager().broadcastRaw(survivorMsg);

        // Announce top-streak leaders
        announceStreakLeaders();

        // The set is cleared so that later deaths are not charged to this disaster.
        aliveAtStart.clear();

        // Saved on the main thread, where the stats are changed, so no other thread reads them
        // mid-change
        save();
    }

    /**
     * Called when a player dies mid-disaster. Resets their streak and
     * increments the death counter.
     */
    public void onPlayerDeath(UUID uuid) {
        // Deaths of players outside the start set are ignored, including any after the set is
        // cleared at the end.
        if (!aliveAtStart.contains(uuid)) return;
        resetStreak(uuid);
        diedDuring.add(uuid);
        // This is not saved here; it is written with the next save().
        incrementStat(uuid, "deaths");
    }

    // ─── Stat Queries ─────────────────────────────────────────────────────────

    public int streak(UUID uuid) { return stats.getInt(uuid + ".streak", 0); }
    /**
     * Missing entries read as 0.
     */
    public int coins(UUID uuid)  { return stats.getInt(uuid + ".coins", 0); }
    public int survived(UUID uuid) { return stats.getInt(uuid + ".survived", 0); }

    /** Award the given amount of Disaster Coins to the player. */
    public void awardCoins(UUID uuid, int amount) {
        // This does not save, so the balance reaches disk on the next save(). Offline players are
        // credited without a message.
        int current = coins(uuid);
        stats.set(uuid + ".coins", current + amount);
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) {
            p.sendMessage(LEGACY.deserialize(
                    "&8[&5ᴅᴍꜱᴘ&8] &6+" + amount + " Disaster Coins &7(Total: &e"
                             + (current + amount) + "&7)"));
        }
    }

    /**
     * Deduct coins from the player's balance (used by the shop).
     * @return true if the purchase succeeded (player had enough coins).
     */
    public boolean spendCoins(UUID uuid, int amount) {
        int current = coins(uuid);
        // A balance equal to the cost is enough: 30 coins buys a 30-coin item and leaves 0.
        if (current < amount) return false;
        stats.set(uuid + ".coins", current - amount);
        save();
        return true;
    }

    /** Return the top-10 players by total disasters survived. */
    public List<Map.Entry<String, Integer>> getLeaderboard() {
        // Collect all stored entries, sort descending by survived count
        List<Map.Entry<String, Integer>> board = new ArrayList<>();
        // Top-level keys that are not UUIDs are skipped.
        for (String key : stats.getKeys(false)) {
            UUID uuid;
            try { uuid = UUID.fromString(key); }
            catch (Exception e) { continue; }

            int count = stats.getInt(key + ".survived", 0);
            // Players with no survivals are left off the board.
            if (count == 0) continue;

            // Use the cached name, falling back to the start of the UUID
            String name = stats.getString(key + ".name", uuid.toString().substring(0, 8));
            // The name is the last one cached by incrementStat. Without it, the first 8 characters
            // of the UUID stand in.
            board.add(Map.entry(name, count));
        }
        // The sort is descending by count. List.sort is stable, so ties keep the order that
        // getKeys returned.
        board.sort((a, b) -> b.getValue() - a.getValue());
        // The result has at most 10 entries and is a view of the local list.
        return board.subList(0, Math.min(10, board.size()));
    }

    // ─── Streak Helpers ───────────────────────────────────────────────────────

    private void incrementStat(UUID uuid, String stat) {
        String path = uuid + "." + stat;
        stats.set(path, stats.getInt(path, 0) + 1);
        // Cache player name alongside stats for the leaderboard
        Player p = Bukkit.getPlayer(uuid);
        // The name is refreshed only while the player is online.
        if (p != null) stats.set(uuid + ".name", p.getName());
    }

    private void incrementStreak(UUID uuid) {
        String path = uuid + ".streak";
        int s = stats.getInt(path, 0) + 1;
        stats.set(path, s);

        // Milestone announcement at streaks of 3, 5 and every multiple of 10
        Player p = Bukkit.getPlayer(uuid);
        // This fires at 3, 5, 10, 20, 30 and every further multiple of 10.
        if (p != null && (s == 3 || s == 5 || s == 10 || s % 10 == 0)) {
            plugin.getUIManager().broadcastRaw(
                    "&8[&5ᴅᴍꜱᴘ&8] &e⚡ &f" + p.getName()
                            + " &7has survived &6" + s + " disasters in a row&7!");
        }
    }

    private void resetStreak(UUID uuid) {
        stats.set(uuid + ".streak", 0);
    }

    // ─── Rank System ──────────────────────────────────────────────────────────

    /**
     * Return the formatted rank name (with color codes) for a player
     * based on their total disasters survived.
     */
    public String getRank(UUID uuid) {
        int s = survived(uuid);
        Rank current = RANKS.get(0);
        for (Rank r : RANKS) {
            if (s >= r.minSurvived()) current = r;
        }
        return current.color() + current.name();
    }

    /** Broadcast a message if the player just ranked up. */
    private void checkRankUp(UUID uuid, int oldSurvived) {
        // Offline players get no rank-up broadcast.
        Player p = Bukkit.getPlayer(uuid);
        if (p == null) return;
        int newSurvived = survived(uuid);
        for (Rank r : RANKS) {
            // Each threshold strictly crossed is announced. Since survived rises by one per
            // disaster, going from 4 to 5 gives Survivor.
            if (oldSurvived < r.minSurvived() && newSurvived >= r.minSurvived()) {
                plugin.getUIManager().broadcastRaw(
                        "&8[&5ᴅᴍꜱᴘ&8] &6🏅 &f" + p.getName()
                                + " &7ranked up to &r" + r.color() + r.name() + "&7!");
            }
        }
    }

    // ─── Early Warning (shop feature) ─────────────────────────────────────────

    /** Grant the player a 30-second early warning before the next disaster. */
    public void grantEarlyWarning(UUID uuid) { earlyWarningBuyers.add(uuid); }

    /**
     * Warnings are held only in memory and are never written to stats.yml.
     */
    public boolean hasEarlyWarning(UUID uuid)    { return earlyWarningBuyers.contains(uuid); }
    public void consumeEarlyWarning(UUID uuid)   { earlyWarningBuyers.remove(uuid); }

    // ─── Announce Streak Leaders ──────────────────────────────────────────────

    /** Broadcast the top-streak player after a disaster ends. */
    private void announceStreakLeaders() {
        // Find the player with the highest streak right now
        int best     = 0;
        String bestName = null;
        for (Player p : Bukkit.getOnlinePlayers()) {
            int s = streak(p.getUniqueId());
            // Only online players compete. On equal streaks, the first one seen keeps the lead
            // because the comparison is strict.
            if (s > best) { best = s; bestName = p.getName(); }
        }
        // Nothing is announced below a streak of 3.
        if (bestName != null && best >= 3) {
            plugin.getUIManager().broadcastRaw(
                    "&8[&5ᴅᴍꜱᴘ&8] &6🏆 &f" + bestName + " &7leads with a &e"
                            + best + "-disaster streak&7!");
        }
    }
}
