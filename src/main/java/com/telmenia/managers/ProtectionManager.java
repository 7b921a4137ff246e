package com.telmenia.managers;

import com.telmenia.DMSP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Disaster Protection
 *
 * Provides three protection items:
 *
 *   1. Stormguard Chestplate
 *      - Blocks lightning damage + Warden targeting of the holder
 *
 *   2. Heat-Resistant Boots
 *      - Reduces lava/fire damage and grants temporary fire resistance
 *
 *   3. Anchor Charm
 *      - Reduces tornado knockback (default 55%)
 *
 * The item type is stored on the ItemMeta's PersistentDataContainer
 * via NamespacedKey(plugin, "protection_type").
 */
public class ProtectionManager implements Listener {

    private final DMSP plugin;

    /** Shared key for identifying protection items across all item types. */
    public final NamespacedKey KEY_PROTECTION;

    /**
     * PDC key tagging custom mobs spawned by disasters.
     * Tagged mobs get config-defined drops when they die.
     */
    public final NamespacedKey KEY_CUSTOM_MOB;

    // Serializer for '&' colour codes
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    // Crafting recipe keys
    private final NamespacedKey KEY_RECIPE_STORMGUARD;
    private final NamespacedKey KEY_RECIPE_HEAT_BOOTS;
    private final NamespacedKey KEY_RECIPE_ANCHOR_CHARM;

    /**
     * Recipe keys must stay identical to the ones compared in onPrepareCraft, or crafted items
     * lose their protection tag.
     */
    public ProtectionManager(DMSP plugin) {
        this.plugin = plugin;
        this.KEY_PROTECTION = new NamespacedKey(plugin, "protection_type");
        this.KEY_CUSTOM_MOB = new NamespacedKey(plugin, "custom_mob");
        this.KEY_RECIPE_STORMGUARD = new NamespacedKey(plugin, "recipe_stormguard");
        this.KEY_RECIPE_HEAT_BOOTS = new NamespacedKey(plugin, "recipe_heat_boots");
        this.KEY_RECIPE_ANCHOR_CHARM = new NamespacedKey(plugin, "recipe_anchor_charm");
        Bukkit.getPluginManager().registerEvents(this, plugin);
        registerRecipes();
    }

    // =========================================================================
    // Crafting Recipes
    // =========================================================================

    private void registerRecipes() {
        // -- Stormguard Chestplate --
        // Shape: lightning_rod + iron_ingot + lightning_rod
        //        iron_ingot    + iron_ingot + iron_ingot
        //        lightning_rod + iron_ingot + lightning_rod
        if (Bukkit.getRecipe(KEY_RECIPE_STORMGUARD) == null) {
            // Only built when no recipe holds this key yet, so constructing the manager again
            // while the recipe is still registered skips adding it a second time.
            ShapedRecipe stormguard = new ShapedRecipe(KEY_RECIPE_STORMGUARD,
                    new ItemStack(Material.CHAINMAIL_CHESTPLATE));
            stormguard.shape("LIL", "III", "LIL");
            stormguard.setIngredient('L', Material.LIGHTNING_ROD);
            stormguard.setIngredient('I', Material.IRON_INGOT);
            Bukkit.addRecipe(stormguard);
        }

        // -- Heat-Resistant Boots --
        // Shape: magma_cream + _ + magma_cream
        //        gold_ingot  + _ + gold_ingot
        //        fire_charge + _ + fire_charge
        if (Bukkit.getRecipe(KEY_RECIPE_HEAT_BOOTS) == null) {
            ShapedRecipe heatBoots = new ShapedRecipe(KEY_RECIPE_HEAT_BOOTS,
                    new ItemStack(Material.GOLDEN_BOOTS));
            // Middle column is blank, so only the two outer columns of the grid take ingredients.
            heatBoots.shape("M M", "G G", "F F");
            heatBoots.setIngredient('M', Material.MAGMA_CREAM);
            heatBoots.setIngredient('G', Material.GOLD_INGOT);
            heatBoots.setIngredient('F', Material.FIRE_CHARGE);
            Bukkit.addRecipe(heatBoots);
        }

        // -- Anchor Charm --
        // Shape: obsidian         + phantom_membrane + obsidian
        //        phantom_membrane + compass          + phantom_membrane
        //        obsidian         + phantom_membrane + obsidian
        if (Bukkit.getRecipe(KEY_RECIPE_ANCHOR_CHARM) == null) {
            // Result is an untagged compass, and a plain compass is also an ingredient; the tag is
            // only added by onPrepareCraft.
            ShapedRecipe anchorCharm = new ShapedRecipe(KEY_RECIPE_ANCHOR_CHARM,
                    new ItemStack(Material.COMPASS));
            anchorCharm.shape("OPO", "PCP", "OPO");
            anchorCharm.setIngredient('O', Material.OBSIDIAN);
            anchorCharm.setIngredient('P', Material.PHANTOM_MEMBRANE);
            anchorCharm.setIngredient('C', Material.COMPASS);
            Bukkit.addRecipe(anchorCharm);
        }

        plugin.getLogger().info("[Protection] Crafting recipes registered.");
    }

    /**
     * Replaces the untagged recipe result with a stamped item; without it, crafted pieces never
     * match hasProtection.
     */
    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // The recipe is null whenever the grid matches nothing.
        if (event.getRecipe() == null) return;
        if (!(event.getRecipe() instanceof ShapedRecipe shaped)) return;

        NamespacedKey key = shaped.getKey();
        String type = null;
        // The recipe keys are distinct, so at most one assignment runs, and the strings must match
        // the cases in createItem.
        if (key.equals(KEY_RECIPE_STORMGUARD)) type = "stormguard";
        if (key.equals(KEY_RECIPE_HEAT_BOOTS)) type = "heat_boots";
        if (key.equals(KEY_RECIPE_ANCHOR_CHARM)) type = "anchor_charm";
        if (type == null) return;

        event.getInventory().setResult(createItem(type));
    }

    // =========================================================================
    // Item Factory
    // =========================================================================

    /**
     * Create a protection item of the given type.
     *
     * @param type one of {@code "stormguard"}, {@code "heat_boots"}, {@code "anchor_charm"}
     * @return the stamped {@link ItemStack}, or {@code null} if type is invalid
     */
    public ItemStack createItem(String type) {
        // Matching is case-insensitive, but buildItem stores type exactly as passed: "Stormguard"
        // is stored as "Stormguard". It still matches because isProtectionItem uses
        // equalsIgnoreCase.
        return switch (type.toLowerCase()) {
            case "stormguard" -> buildItem(Material.CHAINMAIL_CHESTPLATE, type,
                    "&b\u2726 &fStormguard Chestplate",
                    List.of("&7Absorbs lightning strikes.", "&7Blocks Warden targeting.",
                            "", "&5&lDMSP &dProtection Item"));

            case "heat_boots" -> buildItem(Material.GOLDEN_BOOTS, type,
                    "&6\u2726 &fHeat-Resistant Boots",
                    List.of("&7Reduces lava & fire damage by 70%.", "&7Grants fire resistance.",
                            "", "&5&lDMSP &dProtection Item"));

            case "anchor_charm" -> buildItem(Material.COMPASS, type,
                    "&7\u2726 &fAnchor Charm",
                    List.of("&7Resists tornado knockback.", "&7Reduces pull by 50%.",
                            "", "&5&lDMSP &dProtection Item"));

            // Unknown types give null; onPrepareCraft only ever passes the three known strings.
            default -> null;
        };
    }

    /**
     * The type string in the PDC is the only thing that marks the item. Name, lore and material
     * are not checked.
     */
    private ItemStack buildItem(Material mat, String type, String name, List<String> loreRaw) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        // Component-based display name
        meta.displayName(LEGACY.deserialize(name));

        // List<Component> lore
        List<Component> lore = new ArrayList<>();
        for (String line : loreRaw) {
            lore.add(LEGACY.deserialize(line));
        }
        meta.lore(lore);

        // setEnchantmentGlintOverride(true) forces glint without a real enchant
        meta.setEnchantmentGlintOverride(true);

        // Tag the item with its protection type
        meta.getPersistentDataContainer().set(
                KEY_PROTECTION,
                PersistentDataType.STRING,
                type);

        // getItemMeta hands back a copy, so edits only stick once written back here.
        item.setItemMeta(meta);
        return item;
    }

    // =========================================================================
    // Protection Checks
    // =========================================================================

    /**
     * Returns true if the player is wearing or carrying the given protection type.
     */
    public boolean hasProtection(Player player, String type) {
        // Check armor contents first
        for (ItemStack piece : player.getInventory().getArmorContents()) {
            if (isProtectionItem(piece, type)) return true;
        }
        // Then the rest of the inventory
        for (ItemStack item : player.getInventory().getContents()) {
            if (isProtectionItem(item, type)) return true;
        }
        return false;
    }

    private boolean isProtectionItem(ItemStack item, String type) {
        if (item == null || item.getType() == Material.AIR) return false;
        if (!item.hasItemMeta()) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // null if the item carries no protection tag
        String stored = pdc.get(KEY_PROTECTION, PersistentDataType.STRING);
        // A missing tag gives null, and equalsIgnoreCase(null) is false.
        return type.equalsIgnoreCase(stored);
    }

    // =========================================================================
    // Anchor Charm - Tornado knockback reduction
    // =========================================================================

    /**
     * Apply the Anchor Charm knockback reduction to a velocity vector.
     *
     * @param player   the player being pushed
     * @param velocity the unmodified velocity vector
     * @return the modified velocity vector (reduced if player has the charm)
     */
    public Vector applyAnchorCharm(Player player, Vector velocity) {
        if (!plugin.getConfig().getBoolean("items.anchor_charm.enabled", true))
            return velocity;
        if (!hasProtection(player, "anchor_charm")) return velocity;

        // Worked example: reduction 0.55 scales by 0.45, so (1.0, 0.4, 0) becomes (0.45, 0.18, 0).
        // A value of 1.0 zeroes the push and values above 1.0 reverse it.
        double reduction = plugin.getConfig().getDouble(
                "items.anchor_charm.knockback-reduction", 0.55);

        notifyOnce(player, "protection-tornado");
        // Vector.multiply changes the passed vector in place and returns that same object.
        return velocity.multiply(1.0 - reduction);
    }

    // =========================================================================
    // Event Handlers
    // =========================================================================

    /**
     * Block lightning damage if the player has a Stormguard Chestplate,
     * and reduce fire/lava damage if the player has Heat-Resistant Boots.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;

        // Lightning damage is cancelled outright instead of scaled. The broadcast is sent through
        // the UI manager and is not throttled by notifyOnce.
        if (event.getCause() == EntityDamageEvent.DamageCause.LIGHTNING) {
            if (!plugin.getConfig().getBoolean("items.stormguard.enabled", true)) return;
            if (hasProtection(p, "stormguard")) {
                event.setCancelled(true);
                plugin.getUIManager().broadcast("protection-lightning");
            }
            // Returning here keeps lightning damage out of the fire branch. Fire damage that
            // follows a strike arrives as separate events.
            return;
        }

        // Fire / lava damage - Heat Boots
        if (event.getCause() == EntityDamageEvent.DamageCause.LAVA
                || event.getCause() == EntityDamageEvent.DamageCause.FIRE
                || event.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK
                || event.getCause() == EntityDamageEvent.DamageCause.HOT_FLOOR) {

            if (!plugin.getConfig().getBoolean("items.heat_boots.enabled", true)) return;
            if (hasProtection(p, "heat_boots")) {
                double resistance = plugin.getConfig().getDouble(
                        "items.heat_boots.lava-resistance", 0.70);
                // Worked example: resistance 0.70 turns 10.0 damage into 3.0. A value of 1.0
                // removes the damage entirely.
                event.setDamage(event.getDamage() * (1.0 - resistance));

                // Grant fire resistance for 5 seconds
                if (plugin.getConfig().getBoolean("items.heat_boots.fire-resistance", true)) {
                    // 100 ticks is 5 seconds at 20 ticks per second, amplifier 0, with no ambient
                    // flag and no particles. It is reapplied on every qualifying hit, so it keeps
                    // refreshing while the player burns.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE,
                            100, 0, false, false));
                }
                notifyOnce(p, "protection-fire");
            }
        }
    }

    /**
     * Prevent the Warden from targeting players with a Stormguard Chestplate.
     * This is done purely by cancelling EntityTargetEvent when the target has protection.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onWardenTarget(EntityTargetEvent event) {
        // The target is null when a mob drops its target, and instanceof rejects that case.
        if (!(event.getTarget() instanceof Player p)) return;
        if (!plugin.getConfig().getBoolean("items.stormguard.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("items.stormguard.warden-protection", true)) return;

        if (event.getEntity() instanceof Warden) {
            if (hasProtection(p, "stormguard")) {
                // Cancelling only stops this one attempt; the Warden raises the event again on
                // later target attempts.
                event.setCancelled(true);
            }
        }
    }

    // =========================================================================
    // Custom mob drops (PDC mob tagging)
    // =========================================================================

    /**
     * When a custom-tagged mob dies, override drops from config and grant bonus XP.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        PersistentDataContainer pdc = event.getEntity().getPersistentDataContainer();
        // Only mobs tagged with a BYTE under KEY_CUSTOM_MOB qualify; a tag stored with another
        // type is not matched.
        if (!pdc.has(KEY_CUSTOM_MOB, PersistentDataType.BYTE)) return;

        // Clear default drops and apply config-defined drops
        event.getDrops().clear();
        // Gives 50 to 99 XP inclusive.
        event.setDroppedExp(50 + new Random().nextInt(50));

        // Parse drop list from config
        List<Map<?, ?>> dropList = plugin.getConfig().getMapList("lightning.spawn-mob.drops");
        // Vanilla drops are already cleared, so an empty or missing list leaves the mob dropping
        // nothing.
        for (Map<?, ?> map : dropList) {
            try {
                String matName = (String) map.get("material");
                Object chanceObj = map.get("chance");
                // Chance defaults to 0.5 and amount to 1. A chance of 1.0 or more always drops,
                // and 0 or less never drops.
                double chance = chanceObj instanceof Number n ? n.doubleValue() : 0.5;
                Object amountObj = map.get("amount");
                int amount = amountObj instanceof Number n2 ? n2.intValue() : 1;
                if (new Random().nextDouble() < chance) {
                    Material mat = Material.valueOf(matName.toUpperCase());
                    event.getDrops().add(new ItemStack(mat, amount));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[ProtectionManager] Bad drop entry: " + e.getMessage());
            }
        }
    }

    // =========================================================================
    // Utility
    // =========================================================================

    private final Map<UUID, Map<String, Long>> notifyCooldowns =
            new HashMap<>();

    /**
     * Send a protection notification to the player at most once per 5 seconds per key.
     * Prevents chat spam when repeated damage ticks occur.
     */
    private void notifyOnce(Player p, String messageKey) {
        long now = System.currentTimeMillis();
        notifyCooldowns.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>());
        Map<String, Long> cooldowns = notifyCooldowns.get(p.getUniqueId());
        // A missing key reads as 0L, so the first notice for each player and key always goes
        // through. After that, notices wait 5000 ms.
        if (now - cooldowns.getOrDefault(messageKey, 0L) < 5000L) return;
        // The timestamp is recorded even when the message turns out empty.
        cooldowns.put(messageKey, now);
        // Resolve the message from config directly
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&5\u1d05\u1d0d\ua731\u1d18&8] &r");
        // An empty or absent message in the config silences that notice.
        String raw = plugin.getConfig().getString("messages." + messageKey, "");
        if (!raw.isEmpty()) {
            p.sendMessage(LEGACY.deserialize(prefix + raw));
        }
    }

    public void shutdown() {
        // Only listeners are removed; recipes stay registered, which is why the constructor checks
        // each recipe key first.
        HandlerList.unregisterAll(this);
    }
}
