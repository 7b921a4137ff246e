/*
 * Drives the automatic disaster cycle through real ticks with a short interval and only the
 * earthquake enabled. It checks the warning, the boss-bar countdown, the early alert for a player
 * who bought it, and the launch. It also covers cycles that cannot launch, restarts and stops.
 * Each test depends on the scheduler having been restarted after the configuration changes below.
 */
package com.telmenia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import java.util.List;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DisasterSchedulerTest extends PluginTestBase {

    /**
     * The scheduler is stopped before the settings change and started after, so the new interval,
     * the 31-second warning and the earthquake-only list are the ones in force.
     */
    @BeforeEach
    void shortCycle() {
        plugin.getScheduler().stop();
        plugin.getConfig().set("general.min-interval", 1);
        plugin.getConfig().set("general.max-interval", 2);
        plugin.getConfig().set("general.warning-time", 31);
        for (String type : DisasterManager.getValidTypes())
            plugin.getConfig().set("general.enabled-disasters." + type, type.equals("earthquake"));
        plugin.getScheduler().start();
    }

    @Test
    void cycleWarnsCountsDownAlertsBuyersAndLaunchesAnEnabledDisaster() {
        Player buyer = server.join("Buyer", false);
        Player other = server.join("Other", false);
        plugin.getStatsManager().grantEarlyWarning(buyer.getUniqueId());

        // By tick 45 the warning has gone out and the bar reads 30. The early alert reaches only
        // the buyer and then uses up the buyer's flag.
        server.tick(45);
        assertTrue(received(other, "A disaster is approaching!"));
        assertEquals("&e&l⚠ DISASTER IN &f&l30", text(other.getBossBars().iterator().next().name()));
        assertTrue(received(other, "Something ominous stirs"));
        assertTrue(received(buyer, "EARLY ALERT"));
        assertFalse(received(other, "EARLY ALERT"));
        assertFalse(plugin.getStatsManager().hasEarlyWarning(buyer.getUniqueId()));

        // 400 ticks, twenty seconds, take the count from 30 to 10 and bring the ten-second
        // message, action bar and sounds, while nothing has launched yet.
        server.tick(400);
        assertTrue(received(other, "DISASTER IN &f&l10..."));
        assertTrue(other.getActionBars().stream().anyMatch(c -> text(c).contains("10s")));
        assertTrue(other.getHeardSounds().containsAll(List.of(Sound.BLOCK_BEACON_AMBIENT, Sound.ENTITY_WITHER_AMBIENT)));
        assertFalse(plugin.getDisasterManager().isDisasterActive());

        // At tick 665 in total the earthquake has begun, and its own bar has replaced the
        // countdown bar.
        server.tick(220);
        assertEquals("earthquake", plugin.getDisasterManager().getCurrentDisaster().getId());
        assertTrue(received(other, "Earthquake &7has begun!"));
        assertEquals(1, other.getBossBars().size(), "the countdown bar gives way to the disaster's");
    }

    @Test
    void cyclesThatCannotLaunchWaitForPlayersAndAnEnabledDisaster() {
        // Ticks pass with nobody online, and a player who joins afterwards sees no countdown bar.
        server.tick(200);
        Player steve = server.join("Steve", false);
        assertTrue(steve.getBossBars().isEmpty(), "no countdown began while nobody was online");
        // With no disaster enabled the cycle still warns but launches nothing. Enabling the meteor
        // lets the next cycle launch it.
        plugin.getConfig().set("general.enabled-disasters.earthquake", false);
        server.tick(700);
        assertTrue(received(steve, "A disaster is approaching!"));
        assertFalse(plugin.getDisasterManager().isDisasterActive(), "none is enabled");
        plugin.getConfig().set("general.enabled-disasters.meteor", true);
        server.tick(700);
        assertEquals("meteor", plugin.getDisasterManager().getCurrentDisaster().getId());
    }

    @Test
    void restartAfterALaunchLeavesOneCycle() {
        Player steve = server.join("Steve", false);
        // 665 ticks is when the first test saw its launch, so here the restart happens after a
        // disaster has started.
        server.tick(665);
        assertTrue(plugin.getDisasterManager().isDisasterActive());
        plugin.getScheduler().stop();
        plugin.getScheduler().start();
        server.tick(800);
        assertEquals(2, messages(steve).stream().filter(m -> m.contains("A disaster is approaching!")).count(),
                "one warning before the launch, one after the restart; none from a second cycle");
    }

    @Test
    void stopDuringCountdownHidesTheBarAndLaunchesNothing() {
        Player steve = server.join("Steve", false);
        // 100 ticks puts the scheduler inside a countdown; stopping it must remove the bar at once
        // and keep anything from launching over the next 1000 ticks.
        server.tick(100);
        assertEquals(1, steve.getBossBars().size());
        plugin.getScheduler().stop();
        assertTrue(steve.getBossBars().isEmpty());
        server.tick(1000);
        assertFalse(plugin.getDisasterManager().isDisasterActive());
    }
}
