package com.telmenia.managers;

import com.telmenia.DMSP;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Shelter Protection + Disaster Ward
 *
 * --- Shelter Protection ---
 * When {@code features.shelter: true}, a player standing inside an enclosed
 * space takes 50% less damage while a disaster is active. "Inside shelter" is
 * detected by checking for solid blocks on at least 4 of the 5 neighbouring
 * positions (N, S, E, W at the player's Y-level, and the block above).
 *
 * --- Disaster Ward ---
 * When {@code features.disaster-ward: true}, players can craft a Disaster Ward
 * item. Using it places a temporary 10-block protection bubble that lasts
 * 3 minutes and reduces disaster damage by 80% for any player within it.
 *
 * Recipe: 2 Totems + 2 Obsidian + Nether Star
 */
public class ShelterManager implements Listener {

    private final DMSP plugin;

    /** PDC key that identifies a Disaster Ward item. */
    public final NamespacedKey KEY_WARD;

    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    /**
     * Active wards keyed by the world Location where they were placed.
     * Value is the expiration task.
     */
    private final Map<Location, BukkitTask> activeWards = new HashMap<>();

    /** Active ward particle tasks keyed by location - cancelled on expiry or shutdown. */
    private final Map<Location, BukkitTask> wardParticleTasks = new HashMap<>();

    /**
     * The lore and broadcasts hard-code "10-block" and "3 minutes"; change them together with
     * these values.
     */
    private static final int WARD_RADIUS   = 10; // blocks
    /**
     * 3600 ticks is 180 seconds at 20 ticks per second.
     */
    private static final int WARD_DURATION = 3600; // ticks (3 minutes)

    public ShelterManager(DMSP plugin) {
        this.plugin = plugin;
        this.KEY_WARD = new NamespacedKey(plugin, "disaster_ward");
        Bukkit.getPluginManager().registerEvents(this, plugin);
        registerWardRecipeIfAbsent();
    }

    // =========================================================================
    // Disaster Ward - Use to place
    // =========================================================================

    @EventHandler
    public void onWardActivate(PlayerInteractEvent event) {
        // A main-hand right click with a tagged item activates a ward; left clicks, pressure plates
        // and the off-hand event of the same click do not.
        if (!plugin.getConfig().getBoolean("features.disaster-ward", true)) return;
        if (!event.getAction().isRightClick() || event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR || !hand.hasItemMeta()) return;

        PersistentDataContainer pdc = hand.getItemMeta().getPersistentDataContainer();
        if (!pdc.has(KEY_WARD, PersistentDataType.BYTE)) return;

        // The cap counts wards across all players and worlds.
        if (activeWards.size() >= 3) {
            player.sendMessage(LEGACY.deserialize(
                    "&8[&5\u1d05\u1d0d\ua731\u1d18&8] &cMax 3 active wards at once!"));
            // Cancelled here too, so the ward is not placed as a vanilla end crystal.
            event.setCancelled(true);
            return;
        }

        // This Location serves as the key in both ward maps, so it must not be mutated after
        // placement.
        Location loc = player.getLocation().clone();
        // Consume item
        if (hand.getAmount() > 1) hand.setAmount(hand.getAmount() - 1);
        else player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));

        placeWard(loc, player);
        // Cancelling stops the vanilla use of the end crystal.
        event.setCancelled(true);
    }

    private void placeWard(Location loc, Player placer) {
        World w = loc.getWorld();
        if (w == null) return;

        // Particle scheduler - ring effect
        BukkitTask particleTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // A step of PI/16 gives 32 points on a radius-10 ring, 1.5 blocks up.
            for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 16) {
                Location ring = loc.clone().add(
                        Math.cos(angle) * WARD_RADIUS,
                        1.5,
                        Math.sin(angle) * WARD_RADIUS);
                w.spawnParticle(Particle.ELECTRIC_SPARK, ring, 1, 0, 0, 0, 0);
            }
        }, 0L, 20L); // every second

        // Both maps share the same Location key, and the expiry task removes both entries.
        wardParticleTasks.put(loc, particleTask);

        // Expiration - store task in map so shutdown() can cancel it
        BukkitTask expiryTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            activeWards.remove(loc);
            wardParticleTasks.remove(loc);
            particleTask.cancel();
            w.spawnParticle(Particle.LARGE_SMOKE, loc, 40, 5, 1, 5, 0.05);
            plugin.getUIManager().broadcastRaw(
                    "&8[&5\u1d05\u1d0d\ua731\u1d18&8] &7A Disaster Ward at &f" +
                    (int) loc.getX() + ", " + (int) loc.getZ() + " &7has expired.");
        }, WARD_DURATION);

        activeWards.put(loc, expiryTask);
        w.playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 2f, 1.2f);
        w.spawnParticle(Particle.TOTEM_OF_UNDYING, loc, 80, 3, 3, 3, 0.3);
        plugin.getUIManager().broadcastRaw(
                "&8[&5\u1d05\u1d0d\ua731\u1d18&8] &a" + placer.getName() +
                " &7placed a &aDisaster Ward&7! Protection bubble active for 3 minutes.");
    }

    /**
     * Reduce disaster damage for players near an active ward bubble,
     * or standing inside a shelter block-space.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDisasterDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // While a disaster is active, damage from every cause is reduced, not only disaster
        // damage.
        if (!plugin.getDisasterManager().isDisasterActive()) return;

        // Ward reduction
        if (plugin.getConfig().getBoolean("features.disaster-ward", true)) {
            // The first ward in range applies and returns. Overlapping wards do not stack, and
            // shelter is skipped.
            for (Location wardLoc : activeWards.keySet()) {
                // The world check comes first because distanceSquared throws for Locations in
                // different worlds.
                if (wardLoc.getWorld() == null || !wardLoc.getWorld().equals(player.getWorld())) continue;
                // Comparing squared distances avoids a square root: within 10 blocks means at most
                // 100.
                if (player.getLocation().distanceSquared(wardLoc) <= (double) WARD_RADIUS * WARD_RADIUS) {
                    // 10.0 damage becomes 2.0. Combined with heat boots (0.3), 10.0 becomes 0.6.
                    event.setDamage(event.getDamage() * 0.2); // 80% reduction
                    player.sendActionBar(LEGACY.deserialize("&a\u2b21 Ward Protection Active"));
                    return;
                }
            }
        }

        // Shelter block-space check
        if (plugin.getConfig().getBoolean("features.shelter", true)) {
            if (isInsideShelter(player)) {
                // 10.0 damage becomes 5.0.
                event.setDamage(event.getDamage() * 0.5); // 50% reduction
                player.sendActionBar(LEGACY.deserialize("&7\ud83c\udfe0 Shelter Protection Active"));
            }
        }
    }

    // =========================================================================
    // Shelter detection
    // =========================================================================

    /**
     * A player is "inside a shelter" if solid blocks surround them on at
     * least 4 of the 5 directions (N, S, E, W at feet Y-level, and Up).
     */
    private boolean isInsideShelter(Player player) {
        Location loc = player.getLocation();
        World w = loc.getWorld();
        if (w == null) return false;

        // Offsets in order: east (+x), west (-x), south (+z), north (-z), and up (the block above the head),
        // from the block the player stands in, so negative coordinates floor rather than truncate.
        int[] dx = {1, -1, 0, 0, 0};
        int[] dy = {0,  0, 0, 0, 2};
        int[] dz = {0,  0, 1,-1, 0};

        int solidCount = 0;
        for (int i = 0; i < 5; i++) {
            Block b = w.getBlockAt(
                    loc.getBlockX() + dx[i],
                    loc.getBlockY() + dy[i],
                    loc.getBlockZ() + dz[i]);
            if (b.getType().isSolid()) solidCount++;
        }
        // With 4 of 5 required, a room with one open side still counts, as do four walls with no
        // roof.
        return solidCount >= 4;
    }

    // =========================================================================
    // Disaster Ward Crafting Recipe
    // =========================================================================

    private void registerWardRecipeIfAbsent() {
        // The recipe is registered only if the feature is enabled at construction.
        if (!plugin.getConfig().getBoolean("features.disaster-ward", true)) return;
        if (Bukkit.getRecipe(KEY_WARD) != null) {
            plugin.getLogger().info("[Shelter] Ward recipe already registered \u2014 skipping.");
            return;
        }

        ItemStack ward = createWardItem();
        // The result is already tagged, so no prepare-craft swap is needed; the recipe key doubles
        // as the item tag key.
        ShapedRecipe recipe = new ShapedRecipe(KEY_WARD, ward);
        recipe.shape(" T ", "ONO", " T ");
        recipe.setIngredient('T', Material.TOTEM_OF_UNDYING);
        recipe.setIngredient('O', Material.OBSIDIAN);
        recipe.setIngredient('N', Material.NETHER_STAR);
        Bukkit.addRecipe(recipe);
        plugin.getLogger().info("[Shelter] Disaster Ward recipe registered.");
    }

    public ItemStack createWardItem() {
        ItemStack item = new ItemStack(Material.END_CRYSTAL);
        ItemMeta meta = item.getItemMeta();
        // Component-based display name and lore
        meta.displayName(LEGACY.deserialize("&a&l\u2b21 Disaster Ward"));
        meta.lore(List.of(
                LEGACY.deserialize("&7Right-click to activate a 10-block"),
                LEGACY.deserialize("&7protection bubble for 3 minutes."),
                LEGACY.deserialize("&7Reduces disaster damage by &a80%&7."),
                LEGACY.deserialize(""),
                LEGACY.deserialize("&eRecipe: 2x Totem + 2x Obsidian + Nether Star"),
                LEGACY.deserialize(""),
                LEGACY.deserialize("&5&lDMSP &dWard")));
        // setEnchantmentGlintOverride(true) forces glint without a real enchant
        meta.setEnchantmentGlintOverride(true);
        // Only the presence of a BYTE under KEY_WARD is checked; the value 1 is never read.
        meta.getPersistentDataContainer().set(KEY_WARD, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    // =========================================================================
    // Shutdown
    // =========================================================================

    public void shutdown() {
        // Cancelling the expiry tasks means no expiry messages are sent. Wards do not persist past
        // shutdown.
        activeWards.values().forEach(t -> { if (!t.isCancelled()) t.cancel(); });
        activeWards.clear();
        wardParticleTasks.values().forEach(t -> { if (!t.isCancelled()) t.cancel(); });
        wardParticleTasks.clear();
        HandlerList.unregisterAll(this);
    }
}
