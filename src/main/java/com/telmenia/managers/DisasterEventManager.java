/*
 * Adds side features around disasters run by the plugin's disaster manager. When one starts, it
 * sends a delayed tip and schedules a timed special mob; when one ends, it places a loot chest,
 * applies surface aftermath and updates a combo counter. Spawned mobs carry a data tag, so the
 * death listener can recognise them and roll for a shard. Shards and the craftable orb are items
 * tagged with their own keys, and right-clicking an orb starts a random enabled disaster one
 * second later. Pending mob spawns and tracked mob ids last from a disaster's start until its end
 * or shutdown, which also unregisters the listeners.
 */
package com.telmenia.managers;

import com.telmenia.DMSP;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class DisasterEventManager implements Listener {

    private final DMSP plugin;

    // NamespacedKeys
    public final NamespacedKey KEY_SHARD;
    /**
     * Marks orb items with a byte; onPlayerInteract only checks that the key is present, not its
     * value.
     */
    public final NamespacedKey KEY_ORB;
    /**
     * Stored on spawned special mobs as a string holding the disaster id, which onEntityDeath
     * reads back to look up the drop chance and the shard to give.
     */
    public final NamespacedKey KEY_DISASTER_MOB;

    // ── Connected Disasters tracking ──────────────────────────────────────────
    private long lastDisasterEndTime   = 0;
    private int  disastersSinceReset   = 0; // resets after 5 minutes of no disasters

    // ── Disaster tips ─────────────────────────────────────────────────────────
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    /**
     * Keyed by disaster id; ids missing here get the generic line in sendTip.
     */
    private static final Map<String, String> TIPS = Map.of(
            "tornado",
            "&b💨 Tip: &7Get underground or inside buildings to avoid the tornado!",
            "meteor",
            "&6☄ Tip: &7Find shelter under trees or in caves during meteor showers!",
            "earthquake",
            "&e⚡ Tip: &7Stay away from cliffs — they collapse during earthquakes!",
            "lightning",
            "&b⚡ Tip: &7Crouch and avoid tall structures during lightning storms!",
            "deadly_earthquake",
            "&4💀 Tip: &cThis is a DEADLY quake — get to high ground immediately!",
            "deadly_meteor",
            "&4💀 Tip: &cExtinction-level impact — there is nowhere safe!"
    );

    // ── Shard metadata ────────────────────────────────────────────────────────
    private static final Map<String, String> SHARD_NAMES = Map.of(
            "tornado", "&bTornado Shard",
            "meteor", "&6Meteor Shard",
            "earthquake", "&eQuake Shard",
            "lightning", "&bStorm Shard",
            "deadly_earthquake", "&4Doom Shard",
            "deadly_meteor", "&4Cataclysm Shard"
    );

    /**
     * A shard exists only for ids found both here and in SHARD_NAMES; createShard returns null for
     * any other id.
     */
    private static final Map<String, Material> SHARD_MATERIALS = Map.of(
            "tornado", Material.PRISMARINE_CRYSTALS,
            "meteor", Material.BLAZE_ROD,
            "earthquake", Material.ECHO_SHARD,
            "lightning", Material.LIGHTNING_ROD,
            "deadly_earthquake", Material.NETHERITE_SCRAP,
            "deadly_meteor", Material.AMETHYST_SHARD
    );

    // ── Disaster special mobs ─────────────────────────────────────────────────
    private static final Map<String, Object[]> DISASTER_MOBS = Map.of(
            "tornado", new Object[]{EntityType.VEX, "&bTornado Wraith", "tornado", 0.25},
            "meteor", new Object[]{EntityType.BLAZE, "&6Meteor Spawn", "meteor", 0.25},
            "earthquake", new Object[]{EntityType.RAVAGER, "&eEarthbreaker", "earthquake", 0.20},
            "lightning", new Object[]{EntityType.ELDER_GUARDIAN, "&bStorm Colossus", "lightning", 0.25},
            "deadly_earthquake", new Object[]{EntityType.IRON_GOLEM, "&4Doom Crusher", "deadly_earthquake", 0.30},
            "deadly_meteor", new Object[]{EntityType.ELDER_GUARDIAN, "&4Cataclysm Herald", "deadly_meteor", 0.35}
    );

    /**
     * Delayed mob spawns from scheduleSpecialMob, cancelled and emptied by stopMobSpawnTasks when
     * a disaster ends or on shutdown.
     */
    private final List<BukkitTask> mobSpawnTasks = new ArrayList<>();
    /**
     * UUIDs of spawned special mobs: added on spawn, removed on death and cleared along with the
     * spawn tasks.
     */
    private final Set<UUID> disasterMobs = new HashSet<>();
    /**
     * True only during the 20-tick gap between an orb use and its disaster starting, so a second
     * orb is refused in that gap.
     */
    private boolean orbPending = false;

    public DisasterEventManager(DMSP plugin) {
        this.plugin = plugin;

        // Initialise all namespaced keys — MUST happen before registerOrbRecipeIfAbsent()
        KEY_SHARD = new NamespacedKey(plugin, "disaster_shard");
        KEY_ORB = new NamespacedKey(plugin, "disaster_orb");
        KEY_DISASTER_MOB = new NamespacedKey(plugin, "disaster_event_mob");

        // The handlers below are live from construction until shutdown unregisters them.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        registerOrbRecipeIfAbsent();
    }
    // =========================================================================
    // PUBLIC EVENT HOOKS
    // =========================================================================

    public void onDisasterStart(String disasterId, Location centre) {
        sendTip(disasterId);
        // The mob task is tracked so onDisasterEnd can cancel it if the disaster ends before the
        // random delay runs out.
        scheduleSpecialMob(disasterId, centre);
    }

    public void onDisasterEnd(Location centre, String disasterId) {
        // Both this feature and the aftermath default to on when their config key is absent.
        if (plugin.getConfig().getBoolean("features.loot-chest", true))
            spawnLootChest(centre);

        // Cancels mob spawns that have not fired yet; mobs already spawned stay in the world but
        // are no longer tracked.
        stopMobSpawnTasks();

        if (plugin.getConfig().getBoolean("features.aftermath", true))
            applyAftermath(centre, disasterId);

        // Combo trace: the first end after startup, or after 5 quiet minutes, sets the count to 1.
        // A second end within 5 minutes raises it to 2, schedules a mega disaster 100 ticks later
        // and resets the count to 0, so the next pair needs two more quick ends. With the feature
        // off and a quick end, neither branch runs and only the timestamp moves.
        long now = System.currentTimeMillis();
        // Count disasters ending within 5 minutes of each other; two in a row trigger a mega disaster.
        if (plugin.getConfig().getBoolean("features.disaster-combo", true)
                && (now - lastDisasterEndTime) < 300_000L) {
            disastersSinceReset++;
            if (disastersSinceReset >= 2) {
                Bukkit.getScheduler().runTaskLater(plugin,
                        () -> triggerMegaDisaster(centre), 100L);
                disastersSinceReset = 0;
            }
        } else if ((now - lastDisasterEndTime) >= 300_000L) {
            disastersSinceReset = 1; // reset combo window
        }
        // Updated on every end, so the 5-minute window is measured from the latest end, not from
        // the first end of a combo.
        lastDisasterEndTime = now;
    }

    public void playWarningSiren(int secondsLeft) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.playSound(p.getLocation(), Sound.BLOCK_BELL_USE,
                    2f, 0.5f + (0.05f * (10 - secondsLeft)));
            p.sendActionBar(LEGACY.deserialize(
                    "&c&l⚠ DISASTER IN &f&l" + secondsLeft + "s &c&l⚠"));
        }
    }

    // =========================================================================
    // DISASTER TIPS
    // =========================================================================

    private void sendTip(String disasterId) {
        // Ids without a tip fall back to the generic line rather than sending nothing.
        String tip = TIPS.getOrDefault(disasterId, "&7Stay safe during the disaster!");
        // Delay 3 s
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> plugin.getUIManager().broadcastRaw("&8[&5ᴅᴍꜱᴘ&8] " + tip), 60L);
    }

    // =========================================================================
    // SPECIAL DISASTER MOB
    // =========================================================================

    private void scheduleSpecialMob(String disasterId, Location centre) {
        // Each entry is {entity type, display name, disaster id stored on the mob, shard drop
        // chance}; ids without an entry get no special mob.
        Object[] config = DISASTER_MOBS.get(disasterId);
        if (config == null) return;

        int delayTicks = 20 * (15 + new Random().nextInt(30)); // 15–44 s
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!plugin.getDisasterManager().isDisasterActive()) return;
            spawnDisasterMob(centre, config);
        }, delayTicks);
        mobSpawnTasks.add(task);
    }

    private void spawnDisasterMob(Location centre, Object[] config) {
        EntityType type = (EntityType) config[0];
        String name = (String) config[1];

        // Picks a point 5 to 15 blocks from the centre at a random bearing, 2 blocks up. For
        // example, an angle of 0 and a distance of 10 put the mob 10 blocks along +X.
        double angle = Math.random() * Math.PI * 2;
        double dist = 5 + Math.random() * 10;
        Location spawnLoc = centre.clone().add(
                Math.cos(angle) * dist, 2, Math.sin(angle) * dist);

        World w = centre.getWorld();
        if (w == null) return;

        // Any failure in spawning or tagging is logged and swallowed, so the scheduled task ends
        // quietly instead of throwing.
        try {
            Entity entity = w.spawnEntity(spawnLoc, type);
            entity.customName(LEGACY.deserialize(name));
            entity.setCustomNameVisible(true);
            // Stores config[2], the disaster id, so the drop roll follows the disaster rather than
            // the entity type; two ids share ELDER_GUARDIAN yet drop different shards.
            entity.getPersistentDataContainer().set(
                    KEY_DISASTER_MOB, PersistentDataType.STRING, (String) config[2]);
            disasterMobs.add(entity.getUniqueId());

            plugin.getUIManager().broadcastRaw(
                    "&8[&5ᴅᴍꜱᴘ&8] &c" + name + " &7has spawned during the disaster!"
                            + " Kill it for a rare shard!");

            w.spawnParticle(Particle.SOUL_FIRE_FLAME, spawnLoc, 30, 1, 1, 1, 0.1);
            w.spawnParticle(Particle.LARGE_SMOKE, spawnLoc, 20, 1, 1, 1, 0.05);
            w.playSound(spawnLoc, Sound.ENTITY_WITHER_SPAWN, 3f, 0.5f);

        } catch (Exception e) {
            plugin.getLogger().warning("[DisasterEvent] Could not spawn mob: " + e.getMessage());
        }
    }

    private void stopMobSpawnTasks() {
        mobSpawnTasks.forEach(t -> {
            if (!t.isCancelled()) t.cancel();
        });
        mobSpawnTasks.clear();
        disasterMobs.clear();
    }

    // =========================================================================
    // KILL REWARDS — mob drops shard via EntityDeathEvent
    // =========================================================================

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.getPersistentDataContainer().has(KEY_DISASTER_MOB, PersistentDataType.STRING))
            return;

        String disasterId = entity.getPersistentDataContainer()
                .get(KEY_DISASTER_MOB, PersistentDataType.STRING);
        disasterMobs.remove(entity.getUniqueId());

        // Reads the chance from slot 3; an id with no entry falls back to 0.25. A roll above the
        // chance means no shard: at 0.25, about 75% of kills give 100 bonus XP and a message, and
        // the rest give the shard plus 200 XP.
        double chance = (double) DISASTER_MOBS.getOrDefault(
                disasterId, new Object[]{null, null, null, 0.25})[3];
        if (Math.random() > chance) {
            event.setDroppedExp(event.getDroppedExp() + 100);
            // getKiller is null when no player caused the death, so messages go only to player
            // killers.
            if (entity.getKiller() != null) {
                entity.getKiller().sendMessage(LEGACY.deserialize(
                        "&8[&5ᴅᴍꜱᴘ&8] &7No shard this time... Better luck next time!"));
            }
            return;
        }

        ItemStack shard = createShard(disasterId);
        // For an id with no shard, createShard gives null and the kill adds nothing beyond normal
        // drops.
        if (shard != null) {
            event.getDrops().add(shard);
            event.setDroppedExp(event.getDroppedExp() + 200);
            if (entity.getKiller() != null) {
                entity.getKiller().sendMessage(LEGACY.deserialize(
                        "&8[&5ᴅᴍꜱᴘ&8] &6✦ &fYou obtained a &6"
                                + SHARD_NAMES.getOrDefault(disasterId, "Shard") + "&f!"));
            }
        }
    }
    // =========================================================================
    // LEADERBOARD STATS
    // =========================================================================

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Every player death is forwarded, whether or not a disaster is running.
        plugin.getStatsManager().onPlayerDeath(event.getEntity().getUniqueId());
    }

    // =========================================================================
    // ORB ACTIVATION
    // =========================================================================

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only a right click with the main hand uses an orb: not a left click or pressure plate,
        // nor the off-hand event of the same click.
        if (!event.getAction().isRightClick() || event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty hand, or an item without meta, cannot carry the orb tag.
        if (hand.getType() == Material.AIR || !hand.hasItemMeta()) return;

        if (!hand.getItemMeta().getPersistentDataContainer()
                .has(KEY_ORB, PersistentDataType.BYTE)) return;

        // An orb already used counts as active during its one-second delay.
        if (plugin.getDisasterManager().isDisasterActive() || orbPending) {
            player.sendMessage(LEGACY.deserialize(
                    "&8[&5ᴅᴍꜱᴘ&8] &cA disaster is already active!"));
            return;
        }

        // One orb is used up per activation: a stack of 3 becomes 2, and a single orb empties the
        // hand.
        if (hand.getAmount() > 1) {
            hand.setAmount(hand.getAmount() - 1);
        } else {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        }

        player.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME,
                player.getLocation(), 60, 1, 1, 1, 0.2);
        player.getWorld().playSound(player.getLocation(),
                Sound.ENTITY_WITHER_SPAWN, 3f, 0.7f);

        List<String> pool = plugin.getDisasterManager().getEnabledDisasterTypes();
        if (pool.isEmpty()) return;
        // Picks uniformly among enabled types; with 4 enabled, each has a 1-in-4 chance.
        String chosen = pool.get(new Random().nextInt(pool.size()));

        plugin.getUIManager().broadcastRaw("&8[&5ᴅᴍꜱᴘ&8] &d" + player.getName()
                + " &7activated a &5Disaster Orb&7!");

        // Set before scheduling so clicks during the 20-tick wait are refused. It is cleared
        // inside the task just before the start, which uses the player's location at that moment,
        // not where the orb was used.
        orbPending = true;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            orbPending = false;
            plugin.getDisasterManager().startDisaster(chosen, player.getLocation());
        }, 20L);

        // Cancelling stops the click from also doing its usual action on the clicked block or held
        // item.
        event.setCancelled(true);
    }

    // =========================================================================
    // LOOT CHEST
    // =========================================================================

    private void spawnLootChest(Location centre) {
        World w = centre.getWorld();
        if (w == null) return;

        // Random spot within 5 blocks of the centre, one above the highest block.
        int bx = (int) centre.getX() + new Random().nextInt(11) - 5;
        int bz = (int) centre.getZ() + new Random().nextInt(11) - 5;
        // The (int) cast truncates toward zero, so a centre at x = -3.7 gives -3, not -4;
        // nextInt(11) - 5 then adds -5 to 5.
        int by = w.getHighestBlockYAt(bx, bz);

        Block block = w.getBlockAt(bx, by + 1, bz);
        // Physics is off, so neighbouring blocks are not updated by the placement.
        block.setType(Material.CHEST, false);
        BlockState bs = block.getState();
        if (bs instanceof Chest chest) {
            fillDisasterChest(chest);
            // Items go into the snapshot inventory, and update(true, false) writes that snapshot
            // to the placed chest; without it the loot would not appear.
            chest.update(true, false);
            w.spawnParticle(Particle.HAPPY_VILLAGER,
                    block.getLocation().add(0.5, 1, 0.5), 20, 0.5, 0.5, 0.5, 0);
            w.playSound(block.getLocation(), Sound.BLOCK_CHEST_OPEN, 2f, 1.2f);
            plugin.getUIManager().broadcastRaw("&8[&5ᴅᴍꜱᴘ&8] &a✦ A Disaster Loot Chest has appeared at &f"
                    + bx + ", " + (by + 1) + ", " + bz + "&a!");
            // After 6000 ticks (five minutes at 20 ticks per second), the block is cleared only if
            // it is still a chest, so a block placed there since is left alone.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (block.getType() == Material.CHEST)
                    block.setType(Material.AIR, false);
            }, 6000L);
        } else {
            plugin.getLogger().warning("[DisasterEvent] Chest spawn failed at "
                    + bx + "," + (by + 1) + "," + bz
                    + " — block state was: " + bs.getClass().getSimpleName());
        }
    }

    private void fillDisasterChest(Chest chest) {
        // Chance is compared against nextDouble, so 0.55 means about 55% of chests get that item.
        record LootEntry(Material mat, double chance, int minAmt, int maxAmt) {}
        Random r = new Random();
        Inventory inv = chest.getSnapshotInventory();
        inv.clear();
        // Every chest gets 2 to 4 golden apples before the table rolls.
        inv.addItem(new ItemStack(Material.GOLDEN_APPLE, 2 + r.nextInt(3)));
        List<LootEntry> table = List.of(
                new LootEntry(Material.DIAMOND,              0.55, 1, 3),
                new LootEntry(Material.EMERALD,              0.60, 1, 4),
                new LootEntry(Material.GOLD_INGOT,           0.80, 2, 8),
                new LootEntry(Material.IRON_INGOT,           0.90, 3, 12),
                new LootEntry(Material.EXPERIENCE_BOTTLE,    0.70, 2, 6),
                new LootEntry(Material.NETHERITE_SCRAP,      0.20, 1, 1),
                new LootEntry(Material.ENCHANTED_GOLDEN_APPLE, 0.15, 1, 1),
                new LootEntry(Material.TOTEM_OF_UNDYING,     0.10, 1, 1),
                new LootEntry(Material.ELYTRA,               0.06, 1, 1),
                new LootEntry(Material.DIAMOND_SWORD,        0.30, 1, 1),
                new LootEntry(Material.DIAMOND_CHESTPLATE,   0.25, 1, 1),
                new LootEntry(Material.OBSIDIAN,             0.65, 4, 16),
                new LootEntry(Material.COOKED_BEEF,          0.85, 4, 16)
        );
        for (LootEntry e : table) {
            if (r.nextDouble() < e.chance()) {
                // Amount is uniform over minAmt..maxAmt inclusive: gold rolls 2 + nextInt(7),
                // giving 2 to 8. Math.max keeps the bound at least 1 if maxAmt were below minAmt.
                int amt = e.minAmt() + r.nextInt(Math.max(1, e.maxAmt() - e.minAmt() + 1));
                inv.addItem(new ItemStack(e.mat(), amt));
            }
        }
        // Each chest also gets one shard of a type picked from the six shard names, including the
        // deadly ones.
        List<String> shardTypes = new ArrayList<>(SHARD_NAMES.keySet());
        ItemStack shard = createShard(shardTypes.get(r.nextInt(shardTypes.size())));
        if (shard != null) inv.addItem(shard);
    }

    // =========================================================================
    // AFTERMATH WORLD EFFECTS
    // =========================================================================

    private void applyAftermath(Location centre, String disasterId) {
        World w = centre.getWorld();
        if (w == null) return;
        Random r = new Random();
        int radius = 25;

        // Runs 40 ticks after the end. It visits each column in a disk of radius 25 (about 1,963
        // columns) and changes roughly 12%, about 236 of them.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz > radius * radius) continue;
                    if (r.nextDouble() > 0.12) continue;
                    int bx = (int) centre.getX() + dx;
                    int bz = (int) centre.getZ() + dz;
                    // Columns in unloaded chunks are skipped, so the aftermath loads none. bx >> 4
                    // turns a block coordinate into its chunk coordinate, e.g. 37 >> 4 = 2 and -1
                    // >> 4 = -1.
                    if (!w.isChunkLoaded(bx >> 4, bz >> 4)) continue;
                    // Edits either the surface block itself or the block just above it.
                    int by = w.getHighestBlockYAt(bx, bz);
                    Block b = w.getBlockAt(bx, by, bz);

                    // Tornado and any other id match no case, so those disasters leave no
                    // aftermath.
                    switch (disasterId) {
                        case "meteor", "deadly_meteor" -> {
                            if (b.getType() == Material.GRASS_BLOCK)
                                b.setType(Material.MAGMA_BLOCK, false);
                            else if (b.getType() == Material.DIRT)
                                b.setType(Material.BLACKSTONE, false);
                            else if (b.getType() == Material.STONE)
                                b.setType(Material.BASALT, false);
                        }
                        case "earthquake", "deadly_earthquake" -> {
                            Block above = b.getRelative(BlockFace.UP);
                            // Water is placed only on top of solid surface blocks, leaving
                            // scattered pools across the quake area.
                            if (above.getType() == Material.AIR && b.getType().isSolid())
                                above.setType(Material.WATER, false);
                        }
                        case "lightning" -> {
                            if (b.getType() == Material.GRASS_BLOCK || b.getType() == Material.DIRT) {
                                b.setType(Material.COARSE_DIRT, false);
                                // The fire sits on the converted block, one above the surface.
                                b.getRelative(BlockFace.UP).setType(Material.FIRE, false);
                            }
                        }
                    }
                }
            }
        }, 40L);
    }

    // =========================================================================
    // CONNECTED DISASTERS
    // =========================================================================

    private void triggerMegaDisaster(Location centre) {
        // Checked after the 100-tick delay, so a disaster started in the meantime suppresses the
        // mega one.
        if (plugin.getDisasterManager().isDisasterActive()) return;
        plugin.getUIManager().broadcastRaw("&4&l☠ DISASTER COMBO! &cTwo disasters occurred back to back — a MEGA disaster is incoming!");
        plugin.getUIManager().broadcastRaw("&8[&5ᴅᴍꜱᴘ&8] &cGet to safety NOW!");

        List<String> megaPool = List.of("deadly_earthquake", "deadly_meteor");
        String mega = megaPool.get(new Random().nextInt(megaPool.size()));
        // Starts at the location the disaster manager supplies; with none, no disaster starts
        // after the broadcasts.
        Optional<Location> loc = plugin.getDisasterManager().getDisasterCentreLocation();
        if (loc.isEmpty()) return;
        plugin.getDisasterManager().startDisaster(mega, loc.get());
    }

    // =========================================================================
    // RECIPE: Disaster Orb
    // =========================================================================

    /**
     * Registers the Disaster Orb crafting recipe unless a recipe with the same key
     * is already registered, then makes it visible to all online players.
     */
    private void registerOrbRecipeIfAbsent() {
        if (Bukkit.getRecipe(KEY_ORB) != null) {
            plugin.getLogger().info("[DisasterEvent] Orb recipe already registered — skipping.");
            discoverRecipeForAll(); // still ensure recipe visible in recipe book
            return;
        }

        ItemStack orb = createDisasterOrb();
        ShapedRecipe recipe = new ShapedRecipe(KEY_ORB, orb);
        // Rows top to bottom: crystal, blaze rod, crystal; echo shard, nether star, echo shard;
        // crystal, lightning rod, crystal.
        recipe.shape("SRS", "QNQ", "SLS");
        recipe.setIngredient('S', Material.PRISMARINE_CRYSTALS); // corners
        recipe.setIngredient('R', Material.BLAZE_ROD);           // top-centre
        recipe.setIngredient('Q', Material.ECHO_SHARD);          // left / right-centre
        recipe.setIngredient('N', Material.NETHER_STAR);         // centre binding core
        recipe.setIngredient('L', Material.LIGHTNING_ROD);       // bottom-centre
        Bukkit.addRecipe(recipe);
        plugin.getLogger().info("[DisasterEvent] Disaster Orb crafting recipe registered.");
        discoverRecipeForAll();
    }

    /**
     * Discovery adds the recipe to each player's recipe book. Players online at registration get
     * it here, and later joiners get it through onPlayerJoin.
     */
    private void discoverRecipeForAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.discoverRecipe(KEY_ORB);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        event.getPlayer().discoverRecipe(KEY_ORB);
    }

    // =========================================================================
    // SHARD + ORB ITEM BUILDERS
    // =========================================================================

    @SuppressWarnings("deprecation")
    public ItemStack createShard(String disasterId) {
        // An id lacking either entry yields null, which callers check before using the item.
        Material mat = SHARD_MATERIALS.get(disasterId);
        String name = SHARD_NAMES.get(disasterId);
        if (mat == null || name == null) return null;

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(LEGACY.deserialize("&5" + name));
        // The lore shows the id with underscores turned into spaces, so deadly_meteor reads
        // "deadly meteor".
        meta.lore(List.of(
                LEGACY.deserialize("&7A rare fragment from a " + disasterId.replace("_", " ") + " disaster."),
                LEGACY.deserialize("&7Used to craft the &5Disaster Orb&7."),
                LEGACY.deserialize(""),
                LEGACY.deserialize("&5&lDMSP &dShard")
        ));
        meta.setEnchantmentGlintOverride(true);
        // The shard's disaster id is kept in its data container under KEY_SHARD.
        meta.getPersistentDataContainer().set(KEY_SHARD, PersistentDataType.STRING, disasterId);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the Disaster Orb item; also used as the result of the orb recipe.
     */
    @SuppressWarnings("deprecation")
    public ItemStack createDisasterOrb() {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(LEGACY.deserialize("&5&l⚡ Disaster Orb"));
        meta.lore(List.of(
                LEGACY.deserialize("&7Right-click to summon a random disaster."),
                LEGACY.deserialize("&7Crafted from disaster shards."),
                LEGACY.deserialize(""),
                LEGACY.deserialize("&4&l[DANGEROUS] &cUse with caution!"),
                LEGACY.deserialize(""),
                LEGACY.deserialize("&5&lDMSP &dCraftable")
        ));
        meta.setEnchantmentGlintOverride(true);
        // The same built item is the recipe result, so crafted orbs also carry this tag and pass
        // the check in onPlayerInteract.
        meta.getPersistentDataContainer().set(KEY_ORB, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Cancels pending mob spawns and detaches all listeners registered in the constructor; the orb
     * recipe stays registered.
     */
    public void shutdown() {
        stopMobSpawnTasks();
        HandlerList.unregisterAll(this);
    }
}
