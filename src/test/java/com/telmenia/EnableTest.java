/*
 * Checks enable and disable by the state and files they leave behind. Enabling registers exactly
 * five recipes, starts the scheduler and writes config.yml; disabling with a meteor shower running
 * stops both the scheduler and the disaster and leaves a non-empty stats.yml.
 */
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
        // Comparing whole sets fails on an extra recipe as well as on a missing one.
        assertEquals(Set.of("dmsp:recipe_stormguard", "dmsp:recipe_heat_boots", "dmsp:recipe_anchor_charm",
                "dmsp:disaster_orb", "dmsp:disaster_ward"), recipes);
        assertTrue(plugin.getScheduler().isRunning());
        assertTrue(new File(root, "plugins/DMSP/config.yml").isFile());
    }

    @Test
    void disableStopsTheRunningDisasterAndSavesStats() {
        Player steve = server.join("Steve", false);
        plugin.getDisasterManager().startDisaster("meteor", steve.getLocation());
        // A few ticks let the shower run before the plug-in is disabled in the middle of it.
        server.tick(5);
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(plugin.getScheduler().isRunning());
        assertFalse(plugin.getDisasterManager().isDisasterActive());
        assertTrue(new File(root, "plugins/DMSP/stats.yml").length() > 0);
    }
}
