package com.telmenia.managers;

import com.telmenia.DMSP;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Provides the "Disaster Shop" — a chest-GUI that lets players spend
 * accumulated Disaster Coins on protective items and abilities.
 *
 * <h3>Shop Items</h3>
 * <ul>
 *   <li><b>Extra Life</b>       — Grants a Totem of Undying.</li>
 *   <li><b>Temporary Shield</b> — Applies Resistance + Absorption for 60 s.</li>
 *   <li><b>Protection Kit</b>   — A full set of golden armour.</li>
 *   <li><b>Anchor Charm</b>     — Gives an Anchor Charm against tornado knockback.</li>
 *   <li><b>Disaster Warning</b> — Provides an early 30-second alert for the
 *       <em>next</em> disaster.</li>
 *   <li><b>Random Shard</b>     — Obtain a random Disaster Shard item.</li>
 *   <li><b>Exp Boost</b>        — Grant 5 levels of experience.</li>
 * </ul>
 */
public class DisasterShopManager implements Listener {

    // ─── State ────────────────────────────────────────────────────────────────

    private final DMSP plugin;

    // ─── Colours ──────────────────────────────────────────────────────────────

    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    /** The GUI window title. */
    private static final String SHOP_TITLE = "§5§lDisaster Shop";

    // ─── Constructor ──────────────────────────────────────────────────────────

    public DisasterShopManager(DMSP plugin) {
        this.plugin = plugin;
        // The listener is registered in the constructor, and shutdown() removes it.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ─── Open Shop ────────────────────────────────────────────────────────────

    /**
     * Open the Disaster Shop GUI for the given player.
     * Gracefully handles the "features.shop: false" config setting.
     */
    public void openShop(Player player) {
        // This is checked only when opening. Clicks in a shop window that is already open are
        // still handled.
        if (!plugin.getConfig().getBoolean("features.shop", true)) {
            player.sendMessage(LEGACY.deserialize("&cThe Disaster Shop is currently disabled."));
            return;
        }

        // Build a 27-slot (3-row) chest inventory
        Inventory gui = Bukkit.createInventory(null, 27,
                Component.text(SHOP_TITLE));

        // The balance is read once here, and the lore does not change while the window stays open.
        int coins = plugin.getStatsManager().coins(player.getUniqueId());

        // Place shop items at specific GUI slots
        gui.setItem(2,  shopItem(Material.TOTEM_OF_UNDYING,   "&6Extra Life",
                List.of("&7Receive 1 Totem of Undying.", "&7Cost: &650 Disaster Coins",
                        "", "&aCurrent coins: &6" + coins), 50));

        // Each slot index used in these setItem calls must match a case label in onShopClick.
        gui.setItem(4,  shopItem(Material.SHIELD,             "&bTemporary Shield",
                List.of("&760s Resistance II + Absorption II.", "&7Cost: &630 Disaster Coins",
                        "", "&aCurrent coins: &6" + coins), 30));

        // The cost printed in the lore and the cost argument are separate literals. Only the
        // argument is stored and charged.
        gui.setItem(6,  shopItem(Material.GOLDEN_CHESTPLATE,  "&eProtection Kit",
                List.of("&7Full golden armour set.", "&7Cost: &645 Disaster Coins",
                        "", "&aCurrent coins: &6" + coins), 45));

        gui.setItem(11, shopItem(Material.COMPASS,            "&7Anchor Charm",
                List.of("&7Resist tornado knockback.", "&7Cost: &620 Disaster Coins",
                        "", "&aCurrent coins: &6" + coins), 20));

        gui.setItem(13, shopItem(Material.BELL,               "&dDisaster Warning",
                List.of("&7Next disaster sends you a", "&7personal early alert (+30s).",
                        "&7Cost: &615 Disaster Coins", "", "&aCurrent coins: &6" + coins), 15));

        gui.setItem(15, shopItem(Material.PRISMARINE_CRYSTALS,"&5Random Shard",
                List.of("&7Get a random Disaster Shard.", "&7Cost: &635 Disaster Coins",
                        "", "&aCurrent coins: &6" + coins), 35));

        gui.setItem(22, shopItem(Material.EXPERIENCE_BOTTLE,  "&aExp Boost",
                List.of("&7Get 5 levels of experience.", "&7Cost: &610 Disaster Coins",
                        "", "&aCurrent coins: &6" + coins), 10));

        player.openInventory(gui);
    }

    // ─── Shop Click ───────────────────────────────────────────────────────────

    /**
     * InventoryClickEvent: handle purchases in the shop GUI.
     */
    @EventHandler
    public void onShopClick(InventoryClickEvent event) {
        // Clicks by anything other than a player are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Only act on our custom shop window
        String viewTitle = LegacyComponentSerializer.legacySection()
                .serialize(event.getView().title());
        // The shop view is recognised only by its title. SHOP_TITLE uses § codes and the title is
        // serialised back with legacySection, so both must stay in that format for the match to
        // hold.
        if (!viewTitle.equals(SHOP_TITLE)) return;

        // Every click in this view is cancelled, including clicks in the player's own inventory
        // part, so nothing moves in or out.
        event.setCancelled(true); // prevent item movement

        ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without meta stop here without any charge.
        if (clicked == null || !clicked.hasItemMeta()) return;

        // Look up the cost from the item's persistent data container
        if (!clicked.getItemMeta().getPersistentDataContainer().has(
                new NamespacedKey(plugin, "shop_cost"),
                PersistentDataType.INTEGER)) return;

        // The key must match the one written in shopItem. The has() check above keeps this
        // unboxing from meeting null.
        int cost = clicked.getItemMeta().getPersistentDataContainer().get(
                new NamespacedKey(plugin, "shop_cost"),
                PersistentDataType.INTEGER);

        UUID uuid = player.getUniqueId();
        // Coins are taken before anything is granted. A short balance closes the shop with no
        // reward.
        if (!plugin.getStatsManager().spendCoins(uuid, cost)) {
            player.sendMessage(LEGACY.deserialize(
                    "&cNot enough Disaster Coins! You need " + cost + " coins."));
            player.closeInventory();
            return;
        }

        // Grant the purchased item / effect based on slot
        switch (event.getSlot()) {
            // getSlot() is the index within the clicked inventory. It is matched against the slots
            // set in openShop: the cost comes from the item, but the reward is chosen by slot.
            case 2 -> {   // Extra Life
                giveOrDrop(player, new ItemStack(Material.TOTEM_OF_UNDYING));
                player.sendMessage(LEGACY.deserialize(
                        "&8[&5ᴅᴍꜱᴘ&8] &6Purchased Extra Life!"));
            }
            case 4 -> {   // Temporary Shield
                // 20 * 60 ticks is 60 s, and amplifier 1 is level II.
                player.addPotionEffect(new PotionEffect(
                        PotionEffectType.RESISTANCE, 20 * 60, 1));
                player.addPotionEffect(new PotionEffect(
                        PotionEffectType.ABSORPTION, 20 * 60, 1));
                player.sendMessage(LEGACY.deserialize(
                        "&8[&5ᴅᴍꜱᴘ&8] &bTemporary Shield active for 60s!"));
            }
            case 6 -> {   // Protection Kit
                List.of(
                        new ItemStack(Material.GOLDEN_HELMET),
                        new ItemStack(Material.GOLDEN_CHESTPLATE),
                        new ItemStack(Material.GOLDEN_LEGGINGS),
                        new ItemStack(Material.GOLDEN_BOOTS)
                ).forEach(item -> giveOrDrop(player, item));
                player.sendMessage(LEGACY.deserialize(
                        "&8[&5ᴅᴍꜱᴘ&8] &eProtection Kit received!"));
            }
            case 11 -> {  // Anchor Charm
                // The charm is added only when the factory returns an item, but the message is
                // sent regardless.
                ItemStack charm = plugin.getProtectionManager().createItem("anchor_charm");
                if (charm != null) giveOrDrop(player, charm);
                player.sendMessage(LEGACY.deserialize(
                        "&8[&5ᴅᴍꜱᴘ&8] &7Anchor Charm received!"));
            }
            case 13 -> {  // Disaster Warning (early alert for the next disaster)
                // Buying again before the alert fires leaves a single entry, so it still yields
                // one alert.
                plugin.getStatsManager().grantEarlyWarning(uuid);
                player.sendMessage(LEGACY.deserialize(
                        "&8[&5ᴅᴍꜱᴘ&8] &dYou'll get an early disaster alert next time!"));
            }
            // The shard is drawn from every valid type, not only the types enabled for the
            // scheduler.
            case 15 -> {  // Random Shard
                // Pick a random disaster type and give its shard
                String randomDisaster = DisasterManager.getValidTypes().get(
                        new Random().nextInt(DisasterManager.getValidTypes().size()));
                ItemStack shard = plugin.getEventManager().createShard(randomDisaster);
                if (shard != null) giveOrDrop(player, shard);
                player.sendMessage(LEGACY.deserialize(
                        "&8[&5ᴅᴍꜱᴘ&8] &5Random Disaster Shard received!"));
            }
            case 22 -> {  // Exp Boost
                player.giveExpLevels(5);
                player.sendMessage(LEGACY.deserialize(
                        "&8[&5ᴅᴍꜱᴘ&8] &a+5 Exp levels granted!"));
            }
        }
        // Every handled purchase ends by closing the shop, so the next opening shows the new
        // balance.
        player.closeInventory();
    }

    /** A purchased item that finds no room in the inventory is dropped at the player's feet. */
    private void giveOrDrop(Player player, ItemStack item) {
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    // ─── Item Factory ─────────────────────────────────────────────────────────

    /**
     * Create a shop display item with a name, lore, and stored cost.
     *
     * @param mat      display material
     * @param name     item name (& codes)
     * @param loreRaw  individual lore lines (& codes)
     * @param cost     the Disaster Coins cost — stored in the persistent data container for click handling
     * @return configured {@link ItemStack}
     */
    private ItemStack shopItem(Material mat, String name, List<String> loreRaw, int cost) {
        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();

        meta.displayName(LEGACY.deserialize(name));
        meta.lore(loreRaw.stream()
                .map(LEGACY::deserialize)
                .toList());

        // Every shop item glows regardless of its material.
        meta.setEnchantmentGlintOverride(true);
        // Store the cost as a persistent data tag so the click handler
        // can read it without parsing the lore
        meta.getPersistentDataContainer().set(
                new NamespacedKey(plugin, "shop_cost"),
                PersistentDataType.INTEGER,
                cost);

        item.setItemMeta(meta);
        return item;
    }

    // ─── Shutdown ─────────────────────────────────────────────────────────────

    public void shutdown() {
        // This removes the listener registered in the constructor.
        HandlerList.unregisterAll(this);
    }
}
