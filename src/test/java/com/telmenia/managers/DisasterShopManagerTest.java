package com.telmenia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class DisasterShopManagerTest extends PluginTestBase {

    private InventoryClickEvent click(Player p, int slot) {
        InventoryClickEvent event = new InventoryClickEvent(p.getOpenInventory(), slot);
        server.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void purchaseChargesCoinsGrantsTheSlotsRewardAndCloses() {
        Player steve = server.join("Steve", false);
        UUID id = steve.getUniqueId();
        plugin.getStatsManager().awardCoins(id, 85);
        command(steve, "dmsp shop");
        assertTrue(click(steve, 2).isCancelled());
        assertEquals(35, plugin.getStatsManager().coins(id));
        assertEquals(Material.TOTEM_OF_UNDYING, steve.getInventory().getItem(0).getType());
        assertNull(steve.getOpenInventory());

        command(steve, "dmsp shop");
        click(steve, 13);
        assertTrue(plugin.getStatsManager().hasEarlyWarning(id));
        command(steve, "dmsp shop");
        click(steve, 11);
        assertTrue(plugin.getProtectionManager().hasProtection(steve, "anchor_charm"));
        assertEquals(0, plugin.getStatsManager().coins(id), "a balance equal to the cost is enough");
    }

    @Test
    void tooFewCoinsIsRefusedWithoutCharge() {
        Player steve = server.join("Steve", false);
        plugin.getStatsManager().awardCoins(steve.getUniqueId(), 29);
        command(steve, "dmsp shop");
        click(steve, 4);
        assertTrue(received(steve, "Not enough Disaster Coins! You need 30 coins."));
        assertEquals(29, plugin.getStatsManager().coins(steve.getUniqueId()));
        assertTrue(steve.getActivePotionEffects().isEmpty());
        assertNull(steve.getOpenInventory());
    }

    @Test
    void emptySlotsAndOtherWindowsCostNothing() {
        Player steve = server.join("Steve", false);
        plugin.getStatsManager().awardCoins(steve.getUniqueId(), 100);
        command(steve, "dmsp shop");
        assertTrue(click(steve, 0).isCancelled());
        assertEquals(100, plugin.getStatsManager().coins(steve.getUniqueId()));
        steve.openInventory(new Inventory(27, Component.text("Chest")));
        steve.getOpenInventory().getTopInventory().setItem(2, new ItemStack(Material.STONE));
        assertFalse(click(steve, 2).isCancelled());
    }
}
