/*
 * Runs a thunderstorm that strikes lightning around random players in the centre's world,
 * sometimes setting fires and spawning a named mob. start() records the storm state, then runs two
 * repeating tasks. tick() counts ticks and fires a burst every intervalTicks, while a weather task
 * re-forces thunder every 100 ticks. Each burst schedules staggered strikes, and each strike may
 * queue a fire block and schedule a mob spawn. The delayed strike and mob tasks check active, and
 * stop() cancels both repeating tasks and restores storm and thunder.
 */
package com.telmenia.disasters;

import com.telmenia.DMSP;

import java.util.List;
import java.util.Random;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

// ──────────────────────────────────────────────────────────────────────────────
//  Lightning Storm
// ──────────────────────────────────────────────────────────────────────────────

public class LightningStormDisaster extends Disaster {
    /**
     * Settings are read from config. spreadRadius is the largest horizontal distance of a strike
     * from its chosen player, and mobChance is rolled once per strike.
     */
    private final int     strikesPerInterval;
    private final int     intervalTicks;
    private final int     spreadRadius;
    private final double  fireChance;
    private final boolean mobEnabled;
    private final EntityType mobType;
    private final String  mobName;
    private final double  mobChance;

    private long    originalTime;
    private boolean originalStorm;
    private boolean originalThunder;

    private BukkitTask weatherTask;
    private final Random random = new Random();

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    public LightningStormDisaster(DMSP plugin, Location centre, int durationTicks) {
        super(plugin, centre.clone(), durationTicks);
        this.strikesPerInterval = plugin.getConfig().getInt("lightning.strikes-per-interval", 5);
        this.intervalTicks      = plugin.getConfig().getInt("lightning.interval-ticks",       40);
        this.spreadRadius       = plugin.getConfig().getInt("lightning.spread-radius",        15);
        this.fireChance         = plugin.getConfig().getDouble("lightning.fire-chance",       0.3);
        this.mobEnabled         = plugin.getConfig().getBoolean("lightning.spawn-mob.enabled", true);
        this.mobChance          = plugin.getConfig().getDouble("lightning.spawn-mob.chance",   0.04);
        this.mobName            = plugin.getConfig().getString("lightning.spawn-mob.name",
                                      "ᴋᴀʟᴀᴍᴏᴛᴀ");
        // The type name is upper-cased before lookup, so 'warden' and 'WARDEN' both resolve. Any
        // name EntityType does not know falls back to WARDEN with a warning.
        String typeStr          = plugin.getConfig().getString("lightning.spawn-mob.type", "WARDEN");
        EntityType parsed;
        try   { parsed = EntityType.valueOf(typeStr.toUpperCase()); }
        catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[Lightning] Unknown entity type '" + typeStr + "', defaulting to WARDEN.");
            parsed = EntityType.WARDEN;
        }
        this.mobType = parsed;
    }

    @Override public String getDisplayName() { return "ʟɪɢʜᴛɴɪɴɢ ꜱᴛᴏʀᴍ"; }
    @Override public String getId()          { return "lightning"; }

    @Override
    public void start() {
        active = true; ticksElapsed = 0;
        World w = centre.getWorld();
        if (w != null) { originalTime = w.getTime(); originalStorm = w.hasStorm(); originalThunder = w.isThundering(); }
        mainTask    = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 0L, 1L);
        // Weather is re-applied every 100 ticks with 600-tick durations, so the forced weather
        // cannot run out while the storm lasts. The task does nothing once active is false.
        weatherTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!active) return;
            World world = centre.getWorld();
            if (world != null) {
                world.setThundering(true); world.setStorm(true);
                world.setThunderDuration(600); world.setWeatherDuration(600);
            }
        }, 0L, 100L);
    }

    @Override
    public void stop() {
        active = false; cancelMainTask();
        if (weatherTask != null && !weatherTask.isCancelled()) { weatherTask.cancel(); weatherTask = null; }
        World w = centre.getWorld();
        if (w != null) { w.setStorm(originalStorm); w.setThundering(originalThunder); }
    }

    private void tick() {
        // Once ticksElapsed reaches durationTicks, the manager is asked to stop the disaster and
        // this tick does nothing more. With the default intervalTicks of 40, bursts come at ticks
        // 40, 80, 120 and so on.
        if (ticksElapsed >= durationTicks) { plugin.getDisasterManager().stopCurrentDisaster(); return; }
        ticksElapsed++;
        if (ticksElapsed % intervalTicks == 0) fireBurst();
    }

    private void fireBurst() {
        World w = centre.getWorld();
        if (w == null) return;
        // Targets are all players in the world, whatever their game mode. With none present, the
        // whole burst is skipped.
        List<Player> targets = w.getPlayers();
        if (targets.isEmpty()) return;
        for (int i = 0; i < strikesPerInterval; i++) {
            // The anchor is drawn anew for each strike, so one player can draw several strikes in
            // a burst.
            Player  anchor    = targets.get(random.nextInt(targets.size()));
            Location base     = anchor.getLocation();
            double   angle    = random.nextDouble() * Math.PI * 2;
            double   dist     = random.nextDouble() * spreadRadius;
            double   sx       = base.getX() + Math.cos(angle) * dist;
            double   sz       = base.getZ() + Math.sin(angle) * dist;
            // Placed one block above the highest block at that column; floored, so a negative
            // coordinate reads its own column.
            Location strikeLoc = new Location(w, sx, w.getHighestBlockYAt((int)Math.floor(sx),(int)Math.floor(sz)) + 1, sz);
            // Strikes are staggered 2 ticks apart: with 5 strikes they land 0, 2, 4, 6 and 8 ticks
            // after the burst, at locations fixed when the burst ran.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!active) return;
                doStrike(w, strikeLoc);
            }, i * 2L);
        }
    }

    private void doStrike(World w, Location loc) {
        w.strikeLightning(loc);
        w.spawnParticle(Particle.ELECTRIC_SPARK, loc, 30, 0.5, 1.0, 0.5, 0.1);
        w.spawnParticle(Particle.FLASH, loc, 2, 0, 0, 0, 0);
        w.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER,  5.0f, 0.8f + (float)random.nextDouble() * 0.4f);
        w.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_IMPACT,   4.0f, 0.8f);
        // Fire is placed at the strike location, one block above the ground block checked here.
        // The solidity check happens now, while the block change waits in the queue.
        if (random.nextDouble() < fireChance) {
            Block groundBlock = loc.clone().subtract(0, 1, 0).getBlock();
            if (groundBlock.getType().isSolid())
                plugin.getBlockQueueManager().enqueue(ignored -> loc.getBlock().setType(Material.FIRE, false));
        }
        // The mob spawns 5 ticks after the strike, with the default chance of 0.04 per strike,
        // unless the storm has stopped by then.
        if (mobEnabled && random.nextDouble() < mobChance)
            Bukkit.getScheduler().runTaskLater(plugin, () -> { if (active) spawnMob(w, loc); }, 5L);
    }

    private void spawnMob(World w, Location loc) {
        try {
            Entity entity = w.spawnEntity(loc, mobType);
            // The &c prefix makes the name red under the legacy ampersand format.
            entity.customName(LEGACY.deserialize("&c" + mobName));
            entity.setCustomNameVisible(true);
            // Tags the entity with a byte flag under the protection manager's custom-mob key.
            entity.getPersistentDataContainer()
                    .set(plugin.getProtectionManager().KEY_CUSTOM_MOB, PersistentDataType.BYTE, (byte) 1);
            // A Warden is angered at 150 toward the closest player in the whole world, of any game
            // mode. Since a Warden is also a Mob, the next block then sets a target as well.
            if (entity instanceof Warden warden) {
                Player nearest = null; double nearestDist = Double.MAX_VALUE;
                for (Player p : w.getPlayers()) {
                    double dist = p.getLocation().distanceSquared(loc);
                    if (dist < nearestDist) { nearestDist = dist; nearest = p; }
                }
                if (nearest != null) warden.setAnger(nearest, 150);
            }
            if (entity instanceof Mob mob) {
                // This target is the first player the 20-block lookup returns, which is not
                // necessarily the closest one. It may differ from the player the Warden was
                // angered at.
                Player nearest = w.getNearbyPlayers(loc, 20).stream().findFirst().orElse(null);
                if (nearest != null) mob.setTarget(nearest);
            }
        } catch (Exception e) {
            // Any failure while spawning or setting up the mob is logged instead of propagating
            // out of the scheduled task.
            plugin.getLogger().warning("[Lightning] Failed to spawn mob '" + mobType + "': " + e.getMessage());
        }
    }
}
