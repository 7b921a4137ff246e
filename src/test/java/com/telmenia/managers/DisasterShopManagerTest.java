/*
 * Exercises the coin shop as a player would: opening it with the dmsp shop command, then firing
 * inventory-click events through the plugin manager so the shop's listener handles them. The tests
 * cover the price and reward of each slot, dropping the item when the inventory is full, refusing
 * a purchase when coins are short, and leaving empty slots and other windows alone. Every purchase
 * attempt closes the shop, so a test that buys several times reopens it each time.
 */
package com.telmenia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class DisasterShopManagerTest extends PluginTestBase {

    /**
     * Builds a click on the player's currently open view at the given slot and dispatches it, so
     * the caller can see whether a listener cancelled it.
     */
    private InventoryClickEvent click(Player p, int slot) {
        InventoryClickEvent event = new InventoryClickEvent(p.getOpenInventory(), slot);
        server.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void eachSlotChargesItsCostGrantsItsRewardAndCloses() {
        Player steve = server.join("Steve", false);
        UUID id = steve.getUniqueId();
        // The sum is 205 coins, the total of the seven slot prices, so the last purchase must
        // succeed with a balance exactly equal to its cost.
        plugin.getStatsManager().awardCoins(id, 50 + 30 + 45 + 20 + 15 + 35 + 10);
        for (int slot : new int[] {2, 4, 6, 11, 13, 15, 22}) {
            // Each purchase closes the shop, so it is reopened before every click.
            command(steve, "dmsp shop");
            assertTrue(click(steve, slot).isCancelled());
            assertNull(steve.getOpenInventory());
        }
        assertEquals(0, plugin.getStatsManager().coins(id), "a balance equal to the last cost is enough");

        // The first six inventory slots hold the totem, four golden armour pieces and a compass.
        // Slot 6 holds a shard, and the remaining purchases show up as the anchor-charm
        // protection, two potion effects, the early-warning flag and five levels.
        ItemStack[] items = steve.getInventory().getContents();
        assertEquals(List.of(Material.TOTEM_OF_UNDYING, Material.GOLDEN_HELMET, Material.GOLDEN_CHESTPLATE,
                        Material.GOLDEN_LEGGINGS, Material.GOLDEN_BOOTS, Material.COMPASS),
                Arrays.stream(items, 0, 6).map(ItemStack::getType).toList());
        assertTrue(plugin.getProtectionManager().hasProtection(steve, "anchor_charm"));
        assertTrue(items[6].getItemMeta().getPersistentDataContainer()
                .has(plugin.getEventManager().KEY_SHARD, PersistentDataType.STRING));
        assertEquals(Set.of(PotionEffectType.RESISTANCE, PotionEffectType.ABSORPTION), steve.getActivePotionEffects()
                .stream().map(PotionEffect::getType).collect(Collectors.toSet()));
        assertTrue(plugin.getStatsManager().hasEarlyWarning(id));
        assertEquals(5, steve.getLevel());
    }

    @Test
    void aPurchaseThatFindsNoRoomIsDroppedAtThePlayersFeet() {
        Player steve = server.join("Steve", false);
        // With the 36 dirt items in place, the totem from slot 2 is expected to find no room and
        // to lie at Steve's exact location instead.
        for (int i = 0; i < 36; i++) steve.getInventory().addItem(new ItemStack(Material.DIRT));
        plugin.getStatsManager().awardCoins(steve.getUniqueId(), 50);
        command(steve, "dmsp shop");
        click(steve, 2);
        Item drop = (Item) server.getWorld().getEntities().stream().filter(e -> e instanceof Item).findFirst().orElseThrow();
        assertEquals(Material.TOTEM_OF_UNDYING, drop.getItemStack().getType());
        assertEquals(steve.getLocation(), drop.getLocation());
    }

    @Test
    void tooFewCoinsIsRefusedWithoutCharge() {
        Player steve = server.join("Steve", false);
        // 29 coins is one short of the 30-coin price of slot 4; the refusal keeps the balance,
        // gives no effects and still closes the shop.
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
        // Slot 0 of the shop is empty: the click is cancelled, but no coins are taken.
        assertTrue(click(steve, 0).isCancelled());
        assertEquals(100, plugin.getStatsManager().coins(steve.getUniqueId()));
        // A 27-slot chest that is not the shop, with an item placed in slot 2, a slot the shop
        // sells from; the click must not be cancelled.
        steve.openInventory(new Inventory(27, Component.text("Chest")));
        steve.getOpenInventory().getTopInventory().setItem(2, new ItemStack(Material.STONE));
        assertFalse(click(steve, 2).isCancelled());
    }
}
