/*
 * Runs a moving tornado disaster on a Bukkit server. start saves the world's weather and time,
 * forces a thunderstorm at night, and schedules tick once per server tick. Each tick moves the
 * shared centre location in place, draws the smoke funnel, and pushes and damages nearby entities.
 * When falling blocks are enabled, it also queues block pickups and moves the resulting debris.
 * stop cancels the timer, removes any debris displays still tracked, and restores the saved
 * weather and time.
 */
package com.telmenia.disasters;

import com.telmenia.DMSP;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Tornado — a moving swirling vortex of storm blocks.
 *
 * Config keys (all optional):
 *   radius          (default 8)    — vortex funnel radius
 *   move-speed      (default 0.4)  — blocks/tick base speed
 *   blocks-per-tick (default 3)    — block pickups per tick
 *   max-debris      (default 40)   — max flying BlockDisplay entities
 *   entity-damage   (default 4.0)  — damage to mobs inside vortex
 *   lift-velocity   (default 0.8)  — upward velocity for sucked entities
 */
public class TornadoDisaster extends Disaster {

    private final int radius;
    private final double moveSpeed;
    private final int blocksPerTick;
    private final int maxDebris;
    private final double entityDamage;
    private final double liftVelocity;

    /**
     * Unit horizontal heading. moveVortex reassigns it on steering and flips it in place when the
     * centre leaves loaded chunks.
     */
    private Vector direction;

    // ── BlockDisplay debris ───────────────────────────────────────────────
    private static final class DebrisBlock {
        final BlockDisplay entity;
        /**
         * Velocity in blocks per tick, added to the display's position by teleport each tick. age
         * counts ticks since spawn, and the debris is removed once it passes 80.
         */
        double vx, vy, vz;
        int age;

        DebrisBlock(BlockDisplay entity, double vx, double vy, double vz) {
            this.entity = entity;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.age = 0;
        }
    }

    /**
     * Debris spawned by queued pickup callbacks. updateDisplayDebris advances and prunes it, and
     * stop empties it.
     */
    private final List<DebrisBlock> displayDebris = new ArrayList<>();

    /**
     * Captured in start and written back in stop, but only when the centre's world is non-null.
     */
    private long originalTime;
    private boolean originalStorm;
    private boolean originalThunder;

    public TornadoDisaster(DMSP plugin, Location centre, int durationTicks) {
        // The centre is cloned because moveVortex mutates it in place, so the caller's Location is
        // never moved.
        super(plugin, centre.clone(), durationTicks);
        this.radius = plugin.getConfig().getInt("tornado.radius", 8);
        this.moveSpeed = plugin.getConfig().getDouble("tornado.move-speed", 0.4);
        this.blocksPerTick = plugin.getConfig().getInt("tornado.blocks-per-tick", 3);
        this.maxDebris = plugin.getConfig().getInt("tornado.max-debris", 40);
        this.entityDamage = plugin.getConfig().getDouble("tornado.entity-damage", 4.0);
        this.liftVelocity = plugin.getConfig().getDouble("tornado.lift-velocity", 0.8);

        // Starting heading is a random angle on the horizontal plane.
        double angle = Math.random() * Math.PI * 2;
        this.direction = new Vector(Math.cos(angle), 0, Math.sin(angle)).normalize();
    }

    @Override
    public void start() {
        active = true;
        ticksElapsed = 0;

        World w = centre.getWorld();
        if (w != null) {
            originalTime = w.getTime();
            originalStorm = w.hasStorm();
            originalThunder = w.isThundering();
            w.setStorm(true);
            w.setThundering(true);
            // Forces night for the length of the disaster, since 18000 is the night portion of the
            // day cycle.
            w.setTime(18000L);
        }

        // No initial delay and a period of 1, so tick runs every server tick.
        mainTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 0L, 1L);
    }

    @Override
    public void stop() {
        active = false;
        cancelMainTask();

        // Displays have gravity disabled and are only moved by this class, so any left behind
        // would hang in the air.
        for (DebrisBlock db : displayDebris) {
            if (db.entity.isValid())
                db.entity.remove();
        }
        displayDebris.clear();

        World w = centre.getWorld();
        if (w != null) {
            w.setStorm(originalStorm);
            w.setThundering(originalThunder);
            w.setTime(originalTime);
        }
    }

    @Override
    public String getDisplayName() {
        return "TORNADO";
    }

    @Override
    public String getId() {
        return "tornado";
    }

    private void tick() {
        // The check runs before the increment. With durationTicks 200, effects run for
        // ticksElapsed 1 through 200, and the next call hands control to the disaster manager.
        if (ticksElapsed >= durationTicks) {
            plugin.getDisasterManager().stopCurrentDisaster();
            return;
        }
        ticksElapsed++;

        moveVortex();
        playEffects();
        affectEntities();

        if (isFallingBlocksEnabled()) {
            pickUpBlocks();
            updateDisplayDebris();
        }
    }

    /**
     * Move vortex: every 10 ticks it steers toward the nearest player,
     * or drifts randomly if there is none.
     */
    private void moveVortex() {
        // The counter is already incremented, so steering happens on ticks 10, 20, 30 and so on.
        if (ticksElapsed % 10 == 0) {
            Player target = findNearestPlayer();
            if (target != null) {
                double dx = target.getLocation().getX() - centre.getX();
                double dz = target.getLocation().getZ() - centre.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Within 3 blocks horizontally the heading is left unchanged instead of turning
                // onto the player.
                if (dist > 3) {
                    Vector toPlayer = new Vector(dx / dist, 0, dz / dist);
                    // Blend the current direction toward the player
                    Vector newDir = direction.clone().add(toPlayer.multiply(0.7));
                    // Normalizing a near-zero vector would produce NaN, so the old heading is kept
                    // in that case.
                    if (newDir.lengthSquared() > 0.0001)
                        direction = newDir.normalize();
                }
            } else {
                // Random slight direction drift
                double driftX = (Math.random() - 0.5) * 0.8;
                // Each drift component falls in [-0.4, 0.4) and nudges the heading by at most a
                // modest angle.
                double driftZ = (Math.random() - 0.5) * 0.8;
                Vector newDir = direction.clone().add(new Vector(driftX, 0, driftZ));
                if (newDir.lengthSquared() > 0.0001)
                    direction = newDir.normalize();
            }
        }

        // Last-resort reset so that a NaN heading can never be propagated into the centre
        // location.
        if (Double.isNaN(direction.getX()) || Double.isNaN(direction.getZ())) {
            direction = new Vector(1, 0, 0);
        }

        // With the default speed of 0.4, the centre advances 0.4 blocks per tick, or 8 blocks per
        // second at 20 ticks per second.
        centre.add(direction.clone().multiply(moveSpeed));
        // The step is not undone. Reversing the heading makes the next ticks walk back toward
        // loaded ground.
        if (!centre.getChunk().isLoaded())
            direction.multiply(-1);
    }

    /**
     * Campfire smoke in rotating rings forming the funnel, plus storm sounds.
     */
    private void playEffects() {
        World w = centre.getWorld();
        if (w == null)
            return;
        // Particles and sounds are skipped when no player is reported within 80 blocks. Movement
        // and entity effects still run.
        if (!hasNearbyPlayer(centre, 80))
            return;

        double scale = getEffectScale();

        // ── Tornado funnel (ring layers from bottom to top) ──────
        // Each layer: a ring of smoke particles narrowing with height
        for (int ring = 0; ring < 5; ring++) {
            // Rings sit 0, 4, 8, 12 and 16 blocks above the centre. With radius 8, their radii are
            // 8, 7.2, 6.4, 5.6 and 4.8.
            double ringY = ring * 4.0;
            double ringRad = radius - ring * 0.8; // narrower toward the top
            // Before scaling, rings get 20, 24, 28, 32 and 36 points, with a floor of 4 however
            // small the effect scale.
            int points = (int) ((20 + ring * 4) * scale);
            if (points < 4)
                points = 4;
            double angleStep = 2 * Math.PI / points;
            // Fast rotation — vortex spins
            double spin = ticksElapsed * 0.15 + ring * 0.5;
            for (int i = 0; i < points; i++) {
                double pointAngle = i * angleStep + spin;
                Location pLoc = centre.clone().add(
                        Math.cos(pointAngle) * ringRad,
                        ringY,
                        Math.sin(pointAngle) * ringRad);
                // A count of 1 with zero offsets and zero speed places each particle exactly on
                // the ring.
                w.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, pLoc, 1, 0, 0, 0, 0.0);
            }
        }

        // Extra: a spread-out burst around the base
        w.spawnParticle(
                Particle.CAMPFIRE_COSY_SMOKE,
                centre.clone().add(0, 0.5, 0),
                (int) (6 * scale),
                radius * 0.4, 0.5, radius * 0.4, 0.01);

        // Every 20 ticks two low-pitched sounds play, and every 40 ticks a rain sound is added.
        if (ticksElapsed % 20 == 0) {
            w.playSound(centre, Sound.ENTITY_ELDER_GUARDIAN_AMBIENT, 2.0f, 0.5f);
            w.playSound(centre, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.5f, 0.6f);
        }
        if (ticksElapsed % 40 == 0)
            w.playSound(centre, Sound.WEATHER_RAIN, 2.0f, 0.8f);
    }

    /**
     * Suck and upward-lift entities in the vortex.
     */
    private void affectEntities() {
        World w = centre.getWorld();
        if (w == null)
            return;

        // Entities are affected up to 2 blocks beyond the funnel radius.
        double r = radius + 2.0;

        // On large servers also apply a weaker pull to every player in the world
        boolean largeServer = Bukkit.getOnlinePlayers().size() >= 60;
        if (largeServer) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.getWorld().equals(w))
                    continue;
                if (p.getGameMode() == GameMode.CREATIVE)
                    continue;
                double dx = p.getLocation().getX() - centre.getX();
                double dz = p.getLocation().getZ() - centre.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Clamping the distance keeps the division below finite for a player standing on
                // the centre.
                if (dist < 0.1)
                    dist = 0.1;
                // Pull falls linearly to zero at twice the reach. For r=10, a player 5 blocks away
                // gets 0.75, and anyone beyond 20 gets a zero push but still takes the periodic
                // half damage.
                double pull = Math.max(0, 1.0 - (dist / (r * 2)));
                double nx = dx / dist, nz = dz / dist;
                // The tangent is the outward normal rotated 90 degrees, which produces the spin.
                // The negated normal produces the inward suck.
                double tangX = -nz, tangZ = nx;
                Vector vel = new Vector(
                        (tangX * 0.3 * pull) + (-nx * 0.6 * pull),
                        liftVelocity * pull * 0.5,
                        (tangZ * 0.3 * pull) + (-nz * 0.6 * pull));
                vel = plugin.getProtectionManager().applyAnchorCharm(p, vel);
                p.setVelocity(p.getVelocity().add(vel));
                if (ticksElapsed % 20 == 0)
                    p.damage(entityDamage * 0.5);
            }
        }

        // The box extends 2r vertically, then the horizontal check below trims it to a cylinder.
        // On large servers, players inside it receive both pushes.
        for (Entity e : w.getNearbyEntities(centre, r, r * 2, r)) {
            if (e instanceof Player p && p.getGameMode() == GameMode.CREATIVE)
                continue;
            if (e instanceof BlockDisplay)
                continue;

            double dx = e.getLocation().getX() - centre.getX();
            double dz = e.getLocation().getZ() - centre.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > r)
                continue;
            if (dist < 0.1)
                dist = 0.1;

            double nx = dx / dist, nz = dz / dist;
            // Example: r=10 at distance 4 gives pull 0.6, inward 0.54 and tangential 0.27. Lift is
            // 0.8 × 0.6 × 1.3 ≈ 0.62 with the default lift velocity.
            double pull = Math.max(0, 1.0 - (dist / r));
            double inward = 0.9 * pull;
            double tangential = 0.45 * pull;

            // Stronger rotational component — faster spin
            double tangX = -nz, tangZ = nx;
            Vector vel = new Vector(
                    (tangX * tangential) + (-nx * inward),
                    liftVelocity * pull * 1.3, // lift up hard
                    (tangZ * tangential) + (-nz * inward));

            // For players, the protection manager's anchor-charm hook can alter the push before it
            // is added to their current velocity.
            if (e instanceof Player p)
                vel = plugin.getProtectionManager().applyAnchorCharm(p, vel);
            e.setVelocity(e.getVelocity().add(vel));
            // Damage lands once every 20 ticks, not on every tick spent in the vortex.
            if (e instanceof LivingEntity le && ticksElapsed % 20 == 0)
                le.damage(entityDamage);
        }
    }

    private void pickUpBlocks() {
        if (displayDebris.size() >= maxDebris)
            return;

        World w = centre.getWorld();
        if (w == null)
            return;

        // rand is also captured by the queued callback to roll the debris launch velocity.
        Random rand = new Random();
        int picked = 0;

        // picked counts attempts, misses included, so each tick tries at most blocksPerTick spots.
        // The list only grows when the queued callbacks run later.
        while (picked < blocksPerTick && displayDebris.size() < maxDebris) {
            double angle = rand.nextDouble() * Math.PI * 2;
            // The sample ring spans 20% to 80% of the radius; with radius 8 that is 1.6 to 6.4
            // blocks from the centre.
            double dist = (0.2 + rand.nextDouble() * 0.6) * radius; // skip the innermost core

            double bx = centre.getX() + Math.cos(angle) * dist;
            double bz = centre.getZ() + Math.sin(angle) * dist;
            int by = (int) centre.getY();

            Block surface = getSurfaceBlock(w, (int) bx, by, (int) bz);
            if (surface != null && isSafe(surface)) {
                // The block is re-checked when the queue runs it, because it may have changed
                // since it was sampled.
                plugin.getBlockQueueManager().enqueue(ignored -> {
                    if (!surface.getType().isSolid())
                        return;

                    Material mat = surface.getType();
                    // Passing false skips the physics update for the block being removed.
                    surface.setType(Material.AIR, false);

                    Location spawnLoc = surface.getLocation().add(0.5, 0.5, 0.5);
                    try {
                        BlockDisplay bd = (BlockDisplay) w.spawnEntity(spawnLoc, EntityType.BLOCK_DISPLAY);
                        bd.setBlock(mat.createBlockData());
                        // Gravity is off because updateDisplayDebris moves the display itself by
                        // teleporting it.
                        bd.setGravity(false);

                        // Upward speed falls in [0.3, 0.3 + liftVelocity), and horizontal speed is
                        // 0.5 in a random direction.
                        double upV = 0.3 + rand.nextDouble() * liftVelocity;
                        double tangA = rand.nextDouble() * Math.PI * 2;
                        displayDebris.add(new DebrisBlock(bd, Math.cos(tangA) * 0.5, upV, Math.sin(tangA) * 0.5));
                    } catch (Exception ex) {
                        // On failure the block has already been set to air, and no debris is
                        // tracked for it.
                        plugin.getLogger().warning("[Tornado] BlockDisplay spawn failed: " + ex.getMessage());
                    }
                });
            }
            picked++;
        }
    }

    private void updateDisplayDebris() {
        // A single pass advances every live debris and drops the ones that returned true.
        displayDebris.removeIf(db -> {
            if (!db.entity.isValid())
                return true;

            db.age++;
            if (db.age > 80) {
                db.entity.remove();
                return true;
            }

            // Gentle gravity only in the later part of its life
            if (db.age > 30)
                db.vy -= 0.04;

            // Inward pull
            Location loc = db.entity.getLocation();
            double dx = centre.getX() - loc.getX();
            double dz = centre.getZ() - loc.getZ();
            // The small offset keeps the division below finite when debris sits on the centre
            // line.
            double dist = Math.sqrt(dx * dx + dz * dz) + 0.01;
            if (dist < radius * 3) {
                // The pull fades to zero at three radii. With radius 8, debris 12 blocks out gains
                // 0.04 per tick toward the centre.
                double s = 0.08 * (1.0 - dist / (radius * 3));
                db.vx += (dx / dist) * s;
                db.vz += (dz / dist) * s;
            }

            double horizSpeed = Math.sqrt(db.vx * db.vx + db.vz * db.vz);
            // Horizontal speed is clamped to 0.8 while its direction is kept.
            if (horizSpeed > 0.8) {
                db.vx = (db.vx / horizSpeed) * 0.8;
                db.vz = (db.vz / horizSpeed) * 0.8;
            }

            if (Double.isNaN(db.vx) || Double.isNaN(db.vy) || Double.isNaN(db.vz))
                return true;

            // loc is the display's own fetched location, shifted by the velocity and used as the
            // teleport target.
            db.entity.teleport(loc.add(db.vx, db.vy, db.vz));
            return false;
        });
    }

    private Block getSurfaceBlock(World w, int x, int by, int z) {
        // Scans 9 blocks from 3 above to 5 below the centre's height and returns the highest solid
        // one, or null if none.
        for (int y = by + 3; y >= by - 5; y--) {
            Block b = w.getBlockAt(x, y, z);
            if (b.getType().isSolid())
                return b;
        }
        return null;
    }

    private boolean isSafe(Block b) {
        Material m = b.getType();
        // Material.AIR is not solid, so getSurfaceBlock never returns it. The remaining checks
        // keep these block types from being lifted.
        return m != Material.BEDROCK
                && m != Material.OBSIDIAN
                && m != Material.CRYING_OBSIDIAN
                && m != Material.BARRIER
                && m != Material.AIR;
    }
}
