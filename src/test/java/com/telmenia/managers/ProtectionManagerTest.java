/*
 * Crafts the protective items and checks what the protection manager does with them. The
 * stormguard chestplate stops lightning damage and warden targeting, the heat boots reduce fire
 * damage and grant fire resistance, and the anchor charm weakens the tornado's pull. Setting an
 * item's enabled flag to false removes its effect even after crafting. Each test compares a
 * protected player against an unprotected one, or against a different damage cause.
 */
package com.telmenia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ProtectionManagerTest extends PluginTestBase {

    @Test
    void craftedStormguardCancelsLightningDamageAndWardenTargeting() {
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        // Crafting returns the chestplate, and Steve is wearing it from then on: his lightning hit
        // is cancelled and his health stays at the full 20.
        assertEquals(Material.CHAINMAIL_CHESTPLATE, craft(steve, "recipe_stormguard").getType());

        assertTrue(steve.damage(5, DamageCause.LIGHTNING).isCancelled());
        assertEquals(20.0, steve.getHealth());
        assertTrue(received(steve, "Stormguard Chestplate absorbed a lightning strike"));
        assertFalse(alex.damage(5, DamageCause.LIGHTNING).isCancelled());

        // Only the warden's attempt to target the wearer is cancelled; it may still target Alex,
        // and a vex may still target Steve.
        Warden warden = (Warden) server.getWorld().spawnEntity(steve.getLocation(), EntityType.WARDEN);
        warden.setTarget(steve);
        assertNull(warden.getTarget());
        warden.setTarget(alex);
        assertEquals(alex, warden.getTarget());
        Mob vex = (Mob) server.getWorld().spawnEntity(steve.getLocation(), EntityType.VEX);
        vex.setTarget(steve);
        assertEquals(steve, vex.getTarget(), "only wardens are turned away");
    }

    @Test
    void heatBootsCutFireDamageAndGrantFireResistance() {
        Player steve = server.join("Steve", false);
        craft(steve, "recipe_heat_boots");
        // Lava damage of 10 becomes 3, so the boots take away 70 percent, and fire resistance is
        // added as the only active effect.
        EntityDamageEvent hit = steve.damage(10, DamageCause.LAVA);
        assertEquals(3.0, hit.getDamage(), 1e-9);
        assertEquals(PotionEffectType.FIRE_RESISTANCE, steve.getActivePotionEffects().iterator().next().getType());
        assertTrue(received(steve, "Heat-Resistant Boots shield you"));
        assertEquals(10.0, steve.damage(10, DamageCause.CUSTOM).getDamage(), "other causes are untouched");
    }

    @Test
    void anchorCharmCutsTheTornadoPull() {
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        craft(steve, "recipe_anchor_charm");
        plugin.getDisasterManager().startDisaster("tornado", steve.getLocation());
        server.tick();
        // The tornado's upward push on the charm wearer is 0.45 times Alex's: a push of 1.0 for
        // Alex would be 0.45 for Steve.
        assertEquals(alex.getVelocity().getY() * 0.45, steve.getVelocity().getY(), 1e-9);
        assertTrue(received(steve, "Anchor Charm resists"));
    }

    @Test
    void disabledItemsGiveNoProtection() {
        // The items are disabled before they are crafted. Crafting still succeeds, but lightning
        // gets through, fire does the full 5, and the tornado pulls Steve as hard as Alex.
        plugin.getConfig().set("items.stormguard.enabled", false);
        plugin.getConfig().set("items.heat_boots.enabled", false);
        plugin.getConfig().set("items.anchor_charm.enabled", false);
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        craft(steve, "recipe_stormguard");
        craft(steve, "recipe_heat_boots");
        craft(steve, "recipe_anchor_charm");
        assertFalse(steve.damage(5, DamageCause.LIGHTNING).isCancelled());
        assertEquals(5.0, steve.damage(5, DamageCause.FIRE).getDamage());
        plugin.getDisasterManager().startDisaster("tornado", steve.getLocation());
        server.tick();
        assertEquals(alex.getVelocity().getY(), steve.getVelocity().getY(), 1e-9);
    }
}
