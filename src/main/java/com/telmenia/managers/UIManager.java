package com.telmenia.managers;

import com.telmenia.DMSP;

import java.time.Duration;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Disaster animations, boss bars and broadcasts.
 *
 * Two boss bars can be up at once: the running disaster's, draining with its progress, and the
 * scheduler's warning countdown. Both are shown to every online player and follow players who
 * join or quit while they are up.
 */
public class UIManager {

    private final DMSP plugin;

    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    private static final Title.Times TITLE_TIMES =
            Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofSeconds(1));

    /** Null while no disaster bar is up. */
    private BossBar activeBar;

    /** Null while no countdown bar is up. */
    private BossBar countdownBar;

    public UIManager(DMSP plugin) {
        this.plugin = plugin;
    }

    // ── Animations ───────────────────────────────────────────────────────────

    public void playDisasterAnimation(String type, String displayName) {
        // Deadly variants get the darker red.
        String colour = type.toLowerCase().startsWith("deadly") ? "&4&l" : "&c&l";
        showTitleToAll(Title.title(
                LEGACY.deserialize(colour + "⚠ " + displayName + " ⚠"),
                LEGACY.deserialize("&7Find shelter now!"), TITLE_TIMES), Sound.ENTITY_WITHER_SPAWN);
    }

    public void playDisasterEndAnimation() {
        showTitleToAll(Title.title(
                LEGACY.deserialize("&a&lDISASTER OVER"),
                LEGACY.deserialize("&7You made it through."), TITLE_TIMES), Sound.BLOCK_BELL_USE);
    }

    private void showTitleToAll(Title title, Sound sound) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.showTitle(title);
            p.playSound(p.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    // ── Disaster boss bar ────────────────────────────────────────────────────

    public void showActive(String displayName, float progress) {
        hideActive();
        activeBar = BossBar.bossBar(LEGACY.deserialize("&c&l" + displayName), progress,
                BossBar.Color.RED, BossBar.Overlay.PROGRESS);
        showToAll(activeBar);
    }

    public void updateActiveProgress(float progress) {
        if (activeBar != null) activeBar.progress(progress);
    }

    public void hideActive() {
        hideFromAll(activeBar);
        activeBar = null;
    }

    // ── Countdown boss bar ───────────────────────────────────────────────────

    public void showCountdown(String timeStr, float progress) {
        Component name = LEGACY.deserialize("&e&l⚠ DISASTER IN &f&l" + timeStr);
        if (countdownBar == null) {
            countdownBar = BossBar.bossBar(name, progress, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
            showToAll(countdownBar);
        } else {
            countdownBar.name(name);
            countdownBar.progress(progress);
        }
    }

    public void hideCountdown() {
        hideFromAll(countdownBar);
        countdownBar = null;
    }

    private void showToAll(BossBar bar) {
        for (Player p : Bukkit.getOnlinePlayers()) p.showBossBar(bar);
    }

    private void hideFromAll(BossBar bar) {
        if (bar == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(bar);
    }

    // ── Broadcasts ───────────────────────────────────────────────────────────

    /** Sends {@code messages.<key>} after the prefix; an empty or missing message sends nothing. */
    public void broadcast(String key) {
        broadcast(key, null, null);
    }

    /** As {@link #broadcast(String)}, with {@code {placeholder}} replaced by value. */
    public void broadcast(String key, String placeholder, String value) {
        String message = plugin.getConfig().getString("messages." + key, "");
        if (message.isEmpty()) return;
        if (placeholder != null) message = message.replace("{" + placeholder + "}", value);
        broadcastRaw(plugin.getConfig().getString("messages.prefix", "&8[&5ᴅᴍꜱᴘ&8] &r") + message);
    }

    /** Sends {@code &}-coded text to every online player. */
    public void broadcastRaw(String text) {
        Component message = LEGACY.deserialize(text);
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(message);
    }

    // ── Player sessions ──────────────────────────────────────────────────────

    public void onPlayerJoin(Player player) {
        if (activeBar != null)    player.showBossBar(activeBar);
        if (countdownBar != null) player.showBossBar(countdownBar);
    }

    public void onPlayerQuit(Player player) {
        if (activeBar != null)    player.hideBossBar(activeBar);
        if (countdownBar != null) player.hideBossBar(countdownBar);
    }
}
