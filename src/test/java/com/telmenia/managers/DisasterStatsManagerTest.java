/*
 * Checks the per-player survival record kept by the stats manager as disasters end. It covers the
 * coins earned as ten plus the current streak, rank-ups, streak resets on death or leaving, the
 * leaderboard command, and saving to stats.yml in the plugin's data folder. Survival is judged
 * against the players online when a disaster starts, so the tests join, quit or kill players
 * between the start and stop calls.
 */
package com.telmenia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class DisasterStatsManagerTest extends PluginTestBase {

    /**
     * Runs one earthquake at the first online player, ends it at once, and ticks once so the tests
     * can read the results straight after.
     */
    private void runDisaster() {
        Player any = server.getOnlinePlayers().iterator().next();
        plugin.getDisasterManager().startDisaster("earthquake", any.getLocation());
        plugin.getDisasterManager().stopCurrentDisaster();
        server.tick();
    }

    @Test
    void survivorsEarnTenPlusStreakAndStatsAreSaved() {
        Player steve = server.join("Steve", false);
        UUID id = steve.getUniqueId();
        runDisaster();
        runDisaster();
        runDisaster();
        // Streaks 1, 2 and 3 earn 10 plus the streak each time: 11 + 12 + 13 = 36 coins.
        assertEquals(11 + 12 + 13, plugin.getStatsManager().coins(id));
        assertEquals(3, plugin.getStatsManager().streak(id));
        assertTrue(received(steve, "has survived &63 disasters in a row"));
        assertTrue(received(steve, "leads with a &e3-disaster streak"));
        assertTrue(received(steve, "&a1&7/&f1 &7players survived the &cEARTHQUAKE"));

        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "stats.yml"));
        assertEquals(3, saved.getInt(id + ".survived", 0));
        assertEquals("Steve", saved.getString(id + ".name", null));
    }

    @Test
    void fifthSurvivalRanksUpToSurvivor() {
        Player steve = server.join("Steve", false);
        for (int i = 0; i < 5; i++) runDisaster();
        assertTrue(received(steve, "ranked up to &aSurvivor"));
        assertEquals("&aSurvivor", plugin.getStatsManager().getRank(steve.getUniqueId()));
    }

    @Test
    void deathDuringDisasterResetsStreakAndCountsADeath() {
        Player steve = server.join("Steve", false);
        runDisaster();
        runDisaster();
        plugin.getDisasterManager().startDisaster("tornado", steve.getLocation());
        // Dying while the tornado runs resets the streak at once. The respawned player is still
        // counted as not surviving when the tornado ends, so survived stays at the earlier 2 and
        // one death is saved.
        steve.die(null);
        assertEquals(0, plugin.getStatsManager().streak(steve.getUniqueId()));
        plugin.getDisasterManager().stopCurrentDisaster();
        assertTrue(received(steve, "&a0&7/&f1 &7players survived"), "having respawned is not having survived");
        assertEquals(0, plugin.getStatsManager().streak(steve.getUniqueId()));
        assertEquals(2, plugin.getStatsManager().survived(steve.getUniqueId()));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "stats.yml"));
        assertEquals(1, saved.getInt(steve.getUniqueId() + ".deaths", 0));
    }

    @Test
    void playerWhoLeavesLosesTheStreakAndNoOneWhoJoinsLateEarns() {
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        runDisaster();
        plugin.getDisasterManager().startDisaster("earthquake", steve.getLocation());
        // Steve leaves mid-disaster and Late joins mid-disaster. Only Alex, of the two present at
        // the start, survives, which gives the 1/2 count, a streak of 2 for Alex and no coins for
        // Late.
        server.quit(steve);
        Player late = server.join("Late", false);
        plugin.getDisasterManager().stopCurrentDisaster();
        assertEquals(0, plugin.getStatsManager().streak(steve.getUniqueId()));
        assertEquals(2, plugin.getStatsManager().streak(alex.getUniqueId()));
        assertEquals(0, plugin.getStatsManager().coins(late.getUniqueId()));
        assertTrue(received(alex, "&a1&7/&f2 &7players survived"));
    }

    @Test
    void leaderboardListsTheTenBestSurvivorsInOrder() {
        // Each Pi joins just before disaster i, so P1 survives all 11 and P10 survives 2. P11,
        // with 1, falls outside the top ten shown below the heading.
        for (int i = 1; i <= 11; i++) {
            server.join("P" + i, false);
            runDisaster();
        }
        List<String> top = command(server.getConsoleSender(), "dmsp top");
        assertEquals(11, top.size(), "a heading and ten players");
        assertTrue(top.get(1).endsWith("#1 &fP1 &7- &a11 survived"));
        assertTrue(top.get(10).endsWith("#10 &fP10 &7- &a2 survived"));
    }
}
