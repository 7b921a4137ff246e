package com.telmenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class EnableTest extends PluginTestBase {

    @Test
    void enableRegistersRecipesStartsSchedulerAndWritesConfig() {
        Set<String> recipes = server.getRecipes().keySet().stream().map(Object::toString).collect(Collectors.toSet());
        assertEquals(Set.of("dmsp:recipe_stormguard", "dmsp:recipe_heat_boots", "dmsp:recipe_anchor_charm",
                "dmsp:disaster_orb", "dmsp:disaster_ward"), recipes);
        assertTrue(plugin.getScheduler().isRunning());
        assertTrue(new File(root, "plugins/DMSP/config.yml").isFile());
    }

    @Test
    void disasterRunsItsDurationThenEndsWithBroadcastAndNoBar() {
        plugin.getConfig().set("tornado.duration", 100);
        Player steve = server.join("Steve", false);
        assertTrue(plugin.getDisasterManager().startDisaster("tornado", steve.getLocation()));
        server.tick();
        assertEquals(1, steve.getBossBars().size());

        server.tick(98);
        assertTrue(plugin.getDisasterManager().isDisasterActive());
        server.tick();
        assertFalse(plugin.getDisasterManager().isDisasterActive());
        assertTrue(received(steve, "The disaster is over."));
        assertTrue(steve.getBossBars().isEmpty());
    }

    @Test
    void disableStopsTheRunningDisasterAndSavesStats() {
        Player steve = server.join("Steve", false);
        plugin.getDisasterManager().startDisaster("meteor", steve.getLocation());
        server.tick(5);
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(plugin.getScheduler().isRunning());
        assertFalse(plugin.getDisasterManager().isDisasterActive());
        assertTrue(new File(root, "plugins/DMSP/stats.yml").length() > 0);
    }
}
