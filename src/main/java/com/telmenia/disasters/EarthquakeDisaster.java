package com.telmenia.disasters;

import com.telmenia.DMSP;

import java.util.Collection;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Earthquake disaster — base class for standard and deadly variants.
 *
 * Effects:
 *  - Screen shake at a configurable interval via controlled velocity on players
 *  - Block cracking and falling — DEFERRED to BlockQueueManager for server protection
 *  - FallingBlock entities spawned for visual flair (configurable)
 *  - Dust clouds, creaking sounds, ambient violence
 *  - Drift toward players
 */
public class EarthquakeDisaster extends Disaster {

    protected final int     effectRadius;
    protected final double  blockFallChance;
    protected final int     blocksPerTick;
    protected final boolean generateCracks;
    protected final double  crackChance;
    protected final double  shakeIntensity;
    protected final int     shakeIntervalTicks;

    protected final Random random = new Random();

    private long    originalTime;
    private boolean originalStorm;
    private boolean originalThunder;

    public EarthquakeDisaster(DMSP plugin, Location centre, int durationTicks) {
        // Cloned because drift mutates the centre in place; the caller's Location stays untouched.
        super(plugin, centre.clone(), durationTicks);
        this.effectRadius       = plugin.getConfig().getInt("earthquake.radius",               20);
        this.blockFallChance    = plugin.getConfig().getDouble("earthquake.block-fall-chance", 0.05);
        // This value also becomes the shared queue manager's ops-per-tick below, and together with
        // block-fall-chance it sets the attempts per tick.
        this.blocksPerTick      = plugin.getConfig().getInt("earthquake.blocks-per-tick",      6);
        this.generateCracks     = plugin.getConfig().getBoolean("earthquake.generate-cracks",  true);
        this.crackChance        = plugin.getConfig().getDouble("earthquake.crack-chance",      0.15);
        this.shakeIntensity     = plugin.getConfig().getDouble("earthquake.shake-intensity",   0.25);
        this.shakeIntervalTicks = plugin.getConfig().getInt("earthquake.shake-interval-ticks", 10);

        // ── BlockQueueManager: cap block ops to protect the server ────────────
        plugin.getBlockQueueManager().setOpsPerTick(blocksPerTick);
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void start() {
        active     = true;
        ticksElapsed = 0;
        World w = centre.getWorld();
        if (w != null) {
            // Saved so stop() can restore the time, storm and thunder state.
            originalTime    = w.getTime();
            originalStorm   = w.hasStorm();
            originalThunder = w.isThundering();
            // Overcast, diminished lighting — ambient violence mood
            w.setStorm(true);
            w.setThundering(false);
            w.setTime(14000L);
        }
        // Runs every tick, starting immediately; each run counts as one elapsed tick.
        mainTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 0L, 1L);
    }

    @Override
    public void stop() {
        active = false;
        cancelMainTask();
        // Clears every pending block operation in the shared queue, including chasm and crater
        // columns not yet applied.
        plugin.getBlockQueueManager().clearQueue();
        World w = centre.getWorld();
        if (w != null) { w.setStorm(originalStorm); w.setThundering(originalThunder); w.setTime(originalTime); }
    }

    @Override public String getDisplayName() { return "EARTHQUAKE"; }
    @Override public String getId()          { return "earthquake"; }

    // ── Main tick ─────────────────────────────────────────────────────────────

    protected void tick() {
        // Checked before the increment, so exactly durationTicks ticks run. Stopping goes through
        // the disaster manager.
        if (ticksElapsed >= durationTicks) {
            plugin.getDisasterManager().stopCurrentDisaster();
            return;
        }
        ticksElapsed++;

        // Every 40 ticks the centre moves up to 2 blocks toward the nearest player and stays at
        // least 8 blocks away.
        if (ticksElapsed % 40 == 0) driftTowardNearestPlayer(2.0, 8.0);

        playEffects();

        // shakeIntervalTicks must be above zero, or this modulo throws.
        if (ticksElapsed % shakeIntervalTicks == 0) shakePlayers();

        // Block cracking goes through the queue — never modifies blocks directly
        queueBlockFalls();
    }

    // ── Visuals (all main-thread safe) ────────────────────────────────────────

    protected void playEffects() {
        World w = centre.getWorld();
        if (w == null) return;
        // Skips all visuals when no player is within 80 blocks of the centre.
        if (!hasNearbyPlayer(centre, 80)) return; // skip if no players to see it

        double scale = getEffectScale();
        double r     = effectRadius;

        if (ticksElapsed % 5 == 0) {
            // The dust count scales with player load: 0.7 gives int(5.6) = 5 puffs, and 0.3 gives
            // 2.
            for (int i = 0; i < (int)(8 * scale); i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double dist  = random.nextDouble() * r;
                Location dustLoc = centre.clone().add(
                    Math.cos(angle) * dist, 0.5, Math.sin(angle) * dist);
                w.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, dustLoc, 2, 0.5, 0.1, 0.5, 0.02);
            }
        }

        // Ambient violence — ravager steps + stone breaking
        if (ticksElapsed % 20 == 0) {
            w.playSound(centre, Sound.ENTITY_RAVAGER_STEP,    4.0f, 0.4f);
            w.playSound(centre, Sound.BLOCK_STONE_BREAK,      3.0f, 0.3f);
            w.playSound(centre, Sound.ENTITY_ENDER_DRAGON_FLAP, 2.0f, 0.5f); // rumble
        }
        if (ticksElapsed % 7 == 0) {
            w.playSound(centre, Sound.BLOCK_GRAVEL_BREAK, 2.5f, 0.6f);
        }
    }

    /**
     * Screen shake via controlled velocity addition.
     * We never teleport players — just add a small directional impulse.
     * Creative/spectator players are skipped.
     */
    protected void shakePlayers() {
        // From 60 online players onward, the nearby lookup is skipped and every online player in
        // this world is shaken.
        Collection<? extends Player> targets = Bukkit.getOnlinePlayers().size() >= 60
                ? Bukkit.getOnlinePlayers()
                : centre.getWorld().getNearbyPlayers(centre, effectRadius + 10);

        for (Player p : targets) {
            if (!p.getWorld().equals(centre.getWorld())) continue;
            if (p.getGameMode() == GameMode.CREATIVE
             || p.getGameMode() == GameMode.SPECTATOR) continue;

            // Each horizontal component falls in ±shakeIntensity; the default of 0.25 gives
            // -0.25..0.25.
            double sx = (random.nextDouble() - 0.5) * 2 * shakeIntensity;
            double sz = (random.nextDouble() - 0.5) * 2 * shakeIntensity;
            // Only add upward kick occasionally to avoid sending players flying
            double sy = random.nextDouble() < 0.2 ? shakeIntensity * 0.5 : 0;
            // Added to the current velocity, so the player's own movement is kept.
            p.setVelocity(p.getVelocity().add(new Vector(sx, sy, sz)));
        }
    }

    /**
     * Queues block fractures through the BlockQueueManager.
     *
     * Strategy:
     *  - Compute how many block-break "attempts" to make this tick (capped at 60),
     *    roll each against the fall chance, and delegate all actual setType()
     *    calls through the BlockQueueManager.
     *
     * FallingBlock spawning is gated behind the isFallingBlocksEnabled() flag so
     * servers can disable it via config.
     */
    protected void queueBlockFalls() {
        World w = centre.getWorld();
        if (w == null) return;

        // How many blocks would realistically break this tick, capped to avoid flooding
        int attempts = (int)(blocksPerTick / blockFallChance);
        // With the defaults, 6 / 0.05 = 120, capped to 60; at a 5% roll that averages about 3
        // breaks per tick. A chance of 0 yields Infinity, which casts to Integer.MAX_VALUE and is
        // capped to 60.
        attempts = Math.min(attempts, 60); // hard cap — never more than 60 candidates

        for (int i = 0; i < attempts; i++) {
            if (random.nextDouble() > blockFallChance) continue;

            double angle = random.nextDouble() * Math.PI * 2;
            double dist  = random.nextDouble() * effectRadius;
            int bx = (int)(centre.getX() + Math.cos(angle) * dist);
            int bz = (int)(centre.getZ() + Math.sin(angle) * dist);
            // Y only sets the start of the fallback scan in findSurface.
            int by = (int)centre.getY();

            Block surface = findSurface(w, bx, by, bz);
            if (surface == null || isProtected(surface)) continue;

            // ── Enqueue the actual destruction through BlockQueueManager ──────
            plugin.getBlockQueueManager().enqueue(ignored -> {
                // The operation runs on a later tick, so the chunk may have unloaded and the block
                // may have changed since it was queued.
                if (!surface.getChunk().isLoaded()) return;
                if (!surface.getType().isSolid())   return; // block may have changed

                // Captured before clearing, so the particle and the falling block use the original
                // material.
                Material mat = surface.getType();

                // Crack + maybe remove the block below
                surface.setType(Material.AIR, false);
                // A crack removes at most one extra block, the one directly below.
                if (generateCracks && random.nextDouble() < crackChance) {
                    Block below = surface.getRelative(0, -1, 0);
                    if (below.getChunk().isLoaded() && below.getType().isSolid() && !isProtected(below))
                        below.setType(Material.AIR, false);
                }

                // Small dust puff where the block left
                Location partLoc = surface.getLocation().add(0.5, 1, 0.5);
                w.spawnParticle(Particle.BLOCK, partLoc, 5, 0.3, 0.3, 0.3, 0, mat.createBlockData());

                // ── Optional FallingBlock flair (configurable gate) ───────────
                if (!isFallingBlocksEnabled()) return;

                try {
                    Location spawnLoc = surface.getLocation().add(0.5, 1, 0.5);
                    // Block data is set inside the spawn callback, before the entity joins the
                    // world.
                    FallingBlock fb = w.spawn(spawnLoc, FallingBlock.class, entity ->
                        entity.setBlockData(mat.createBlockData())
                    );
                    fb.setDropItem(false);
                    fb.setHurtEntities(false);
                    // Very light upward kick — mostly just for visual duration
                    double kickX = (random.nextDouble() - 0.5) * 0.3;
                    double kickZ = (random.nextDouble() - 0.5) * 0.3;
                    fb.setVelocity(new Vector(kickX, 0.15, kickZ));
                } catch (Exception ex) {
                    plugin.getLogger().warning("[Earthquake] FallingBlock spawn failed: " + ex.getMessage());
                }
            });
        }
    }

    /**
     * Finds the surface block at (x, z) from the heightmap, falling back to
     * scanning down from startY + 5 for the first solid block.
     */
    protected Block findSurface(World w, int x, int startY, int z) {
        // The heightmap is used unless the column is empty down to the minimum height; only then
        // does the downward scan from startY + 5 run.
        int highY = w.getHighestBlockYAt(x, z);
        if (highY > w.getMinHeight() + 1) return w.getBlockAt(x, highY, z);
        for (int y = startY + 5; y >= w.getMinHeight() + 1; y--) {
            Block b = w.getBlockAt(x, y, z);
            if (b.getType().isSolid()) return b;
        }
        // Returns null when no solid block is found; callers must handle that.
        return null;
    }

    /** Bedrock, barrier and obsidian blocks are never destroyed. */
    protected boolean isProtected(Block b) {
        Material m = b.getType();
        return m == Material.BEDROCK || m == Material.BARRIER || m == Material.OBSIDIAN;
    }
}
