package com.telmenia.disasters;

import com.telmenia.DMSP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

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
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Meteor shower disaster with two spawn modes:
 *
 * <ul>
 *   <li><b>Falling blocks ON</b> — BlockDisplay entities descend from the sky
 *       toward randomly chosen cluster targets near players.
 *   <li><b>Falling blocks OFF</b> — a flame particle column marks the target
 *       and the impact fires after a delay; no entities are spawned.
 * </ul>
 *
 * Impact plays the same explosion sequence regardless of mode.
 */
public class MeteorShowerDisaster extends Disaster {

    // ── Config ────────────────────────────────────────────────────────────
    protected final int    clustersPerWave;
    protected final int    clusterRadius;
    protected final int    waveInterval;
    protected final int    spawnHeightMin;
    protected final int    spawnHeightMax;
    protected final float  explosionPower;
    protected final boolean explosionBreaksBlocks;
    protected final double shockwaveRadius;
    protected final double shockwavePush;
    protected final double shockwaveLift;
    protected final int    displacementBlocks;
    protected final int    displacementPerTick;
    protected final double chanceDiamond;
    protected final double chanceEmerald;
    protected final double chanceGold;
    protected final double chanceIron;
    protected final double chanceCoal;
    protected final Random random = new Random();

    protected static final Material[] METEOR_MATS = {
        Material.STONE,
        Material.DEEPSLATE,
        Material.MAGMA_BLOCK,
        Material.BLACKSTONE,
        Material.BASALT,
        Material.COBBLESTONE,
    };

    // ── Active meteor entities ──────────────────────────────────────────────
    /**
     * One in-flight meteor backed by a BlockDisplay (falling blocks ON).
     *
     * Movement is driven manually every tick: the horizontal velocity is
     * aimed at the target once at spawn, and the vertical velocity is
     * reduced each tick by a constant gravity term.
     *
     * Each tick: pos += velocity.
     */
    protected static final class MeteorDisplay {
        final BlockDisplay entity;
        final int    targetX, targetY, targetZ;
        final double sizeFactor;
        double vx, vy, vz;     // velocity, blocks/tick
        boolean spent  = false;
        int     age    = 0;    // ticks alive

        MeteorDisplay(BlockDisplay e, int tx, int ty, int tz,
                      double sf, double vx, double vy, double vz) {
            this.entity = e; this.targetX = tx; this.targetY = ty; this.targetZ = tz;
            this.sizeFactor = sf; this.vx = vx; this.vy = vy; this.vz = vz;
        }
    }
    protected final List<MeteorDisplay> activeMeteors = new ArrayList<>();
    private BukkitTask meteorMoveTask;  // single repeating task that moves all meteors

    // ── Task handles ─────────────────────────────────────────────────────────
    private final List<BukkitTask> noDebrisTimers = new ArrayList<>();

    // ── Constructor ───────────────────────────────────────────────────────
    public MeteorShowerDisaster(DMSP plugin, Location centre, int durationTicks) {
        // The centre is cloned so later changes to the caller's Location do not move the disaster.
        super(plugin, centre.clone(), durationTicks);
        this.clustersPerWave        = plugin.getConfig().getInt("meteor.clusters-per-wave",      3);
        this.clusterRadius          = plugin.getConfig().getInt("meteor.cluster-radius",         3);
        this.waveInterval           = plugin.getConfig().getInt("meteor.wave-interval",          60);
        this.spawnHeightMin         = plugin.getConfig().getInt("meteor.spawn-height-min",       30);
        this.spawnHeightMax         = plugin.getConfig().getInt("meteor.spawn-height-max",       50);
        this.explosionPower         = (float) plugin.getConfig().getDouble("meteor.explosion-power", 4.0);
        this.explosionBreaksBlocks  = plugin.getConfig().getBoolean("meteor.explosion-breaks-blocks", true);
        this.shockwaveRadius        = plugin.getConfig().getDouble("meteor.shockwave-radius",    8.0);
        this.shockwavePush          = plugin.getConfig().getDouble("meteor.shockwave-push",      1.8);
        this.shockwaveLift          = plugin.getConfig().getDouble("meteor.shockwave-lift",      0.9);
        this.displacementBlocks     = plugin.getConfig().getInt("meteor.displacement-blocks",    12);
        this.displacementPerTick    = plugin.getConfig().getInt("meteor.displacement-per-tick",  4);
        this.chanceDiamond          = plugin.getConfig().getDouble("meteor.ore-chances.diamond", 0.08);
        this.chanceEmerald          = plugin.getConfig().getDouble("meteor.ore-chances.emerald", 0.12);
        this.chanceGold             = plugin.getConfig().getDouble("meteor.ore-chances.gold",    0.25);
        this.chanceIron             = plugin.getConfig().getDouble("meteor.ore-chances.iron",    0.40);
        this.chanceCoal             = plugin.getConfig().getDouble("meteor.ore-chances.coal",    0.60);
        // This sets the rate of the shared block queue that drains the crater and displacement
        // removals.
        plugin.getBlockQueueManager().setOpsPerTick(displacementPerTick);
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────
    @Override
    public void start() {
        active = true;
        ticksElapsed = 0;
        // Runs every tick; tick() decides when to spawn a wave.
        mainTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 0L, 1L);
        startMeteorMovement();
    }

    @Override
    public void stop() {
        active = false;
        cancelMainTask();
        if (meteorMoveTask != null && !meteorMoveTask.isCancelled()) {
            meteorMoveTask.cancel();
            meteorMoveTask = null;
        }
        // Stopping cancels the particle columns. Their self-check on active covers any that
        // outlive this loop.
        for (BukkitTask t : noDebrisTimers) if (!t.isCancelled()) t.cancel();
        noDebrisTimers.clear();
        // Remove all live meteor entities
        for (MeteorDisplay md : activeMeteors) {
            if (md.entity.isValid()) md.entity.remove();
        }
        activeMeteors.clear();
        // Dropping the queue discards crater and displacement removals that have not run yet.
        plugin.getBlockQueueManager().clearQueue();
    }

    @Override public String getDisplayName() { return "METEOR SHOWER"; }
    @Override public String getId()          { return "meteor"; }

    // ── Tick ───────────────────────────────────────────────────────────────
    protected void tick() {
        // The check runs before the increment, so ticks 1..durationTicks each get a chance to
        // spawn before the stop.
        if (ticksElapsed >= durationTicks) {
            plugin.getDisasterManager().stopCurrentDisaster();
            return;
        }
        ticksElapsed++;
        // Spawn a wave immediately on the very first tick, and every
        // waveInterval ticks after that for the full duration.
        if (ticksElapsed == 1 || ticksElapsed % waveInterval == 0) {
            spawnWave();
        }
    }

    // ── Meteor movement – single repeating task (started once in start()) ─
    /**
     * One task, started once in start(), cancelled in stop().
     * Moves every live MeteorDisplay toward its target.
     * Spent/expired entries are removed so the list never grows.
     */
    private void startMeteorMovement() {
        meteorMoveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // handleImpact runs inside this removeIf. Anything it calls must not add to or remove
            // from activeMeteors, or ArrayList throws ConcurrentModificationException.
            activeMeteors.removeIf(md -> {
                if (md.spent || !md.entity.isValid()) {
                    if (md.entity.isValid()) md.entity.remove();
                    return true;
                }
                md.age++;
                // Safety removal — max age hit
                if (md.age > 300) {
                    md.entity.remove();
                    return true;
                }
                // Gravity — accelerate downward each tick
                md.vy -= 0.060;
                // Get current position
                Location loc = md.entity.getLocation();
                double newX = loc.getX() + md.vx;
                double newY = loc.getY() + md.vy;
                double newZ = loc.getZ() + md.vz;
                // Skip trail particles if nobody's nearby
                if (hasNearbyPlayer(loc, 80)) {
                    loc.getWorld().spawnParticle(Particle.FLAME, loc, 3, 0.2, 0.2, 0.2, 0.02);
                    loc.getWorld().spawnParticle(Particle.SMOKE, loc, 2, 0.1, 0.1, 0.1, 0.01);
                }
                // Check impact. The blocks of one cluster share its target and size, and only the
                // last of them to land sets off the cluster's one impact.
                if (newY <= md.targetY + 1) {
                    md.spent = true;
                    md.entity.remove();
                    World w = loc.getWorld();
                    if (w != null && activeMeteors.stream().noneMatch(o -> !o.spent && o.entity.isValid()
                            && o.targetX == md.targetX && o.targetY == md.targetY && o.targetZ == md.targetZ
                            && o.sizeFactor == md.sizeFactor)) {
                        Location impact = new Location(w, md.targetX + 0.5, md.targetY, md.targetZ + 0.5);
                        handleImpact(impact, md.sizeFactor);
                    }
                    return true;
                }
                // Move entity — preserve yaw/pitch, just shift position
                md.entity.teleport(new Location(loc.getWorld(), newX, newY, newZ, loc.getYaw(), loc.getPitch()));
                return false;
            });
        }, 1L, 1L);
    }

    // ── Spawn a wave ──────────────────────────────────────────────────────
    protected void spawnWave() {
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        // With 60 or more online, each player outside creative and spectator gets max(1,
        // clustersPerWave/4) clusters. The default of 3 gives 1 each. Below 60, every cluster goes
        // near the player findNearestPlayer returns, or near centre when it returns null.
        if (online.size() >= 60) {
            for (Player p : online) {
                if (p.getGameMode() == GameMode.CREATIVE) continue;
                if (p.getGameMode() == GameMode.SPECTATOR) continue;
                for (int c = 0; c < Math.max(1, clustersPerWave / 4); c++) {
                    spawnClusterAt(p.getLocation());
                }
            }
        } else {
            for (int c = 0; c < clustersPerWave; c++) spawnCluster();
        }
    }

    protected void spawnCluster() {
        Player nearest = findNearestPlayer();
        Location target = (nearest != null) ? nearest.getLocation() : centre;
        spawnClusterAt(target);
    }

    protected void spawnClusterAt(Location clusterCentre) {
        World w = clusterCentre.getWorld();
        if (w == null) return;
        // The spread is ±30 on each axis, independent of clusterRadius. The int cast truncates
        // toward zero, so -3.7 becomes -3.
        double spreadRange = 30.0;
        double ox = (random.nextDouble() - 0.5) * 2 * spreadRange;
        double oz = (random.nextDouble() - 0.5) * 2 * spreadRange;
        int targetX = (int)(clusterCentre.getX() + ox);
        int targetZ = (int)(clusterCentre.getZ() + oz);
        int targetY = getGroundY(w, targetX, (int) clusterCentre.getY(), targetZ);

        // The height falls in min..max-1, so the defaults give 30..49. Math.max keeps nextInt's
        // bound positive, and max <= min always yields min.
        int spawnHeight = spawnHeightMin + random.nextInt(Math.max(1, spawnHeightMax - spawnHeightMin));
        int spawnY = targetY + spawnHeight;
        // sizeFactor lies in [1, 3). It scales explosion power, particles, crater, displacement
        // count and shockwave, so the default power 4 becomes 4..12.
        double sizeFactor = 1.0 + random.nextDouble() * 2.0;

        if (isFallingBlocksEnabled()) {
            // ── Mode A: one BlockDisplay per block, moved every tick ──
            // Cap block count so we don't create too many individual entities
            int blockCount = Math.max(3, Math.min((int)(Math.PI * clusterRadius * clusterRadius * 0.6), 20));

            for (int i = 0; i < blockCount; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double r = random.nextDouble() * clusterRadius;
                // Slight height variation so they don't all move as a flat sheet
                double bx = targetX + Math.cos(a) * r + 0.5;
                double bz = targetZ + Math.sin(a) * r + 0.5;
                double by = spawnY  + random.nextDouble() * 2.0;  // 0-2 block height spread

                Material mat = METEOR_MATS[random.nextInt(METEOR_MATS.length)];
                Location spawnLoc = new Location(w, bx, by, bz);
                try {
                    BlockDisplay bd = (BlockDisplay) w.spawnEntity(spawnLoc, EntityType.BLOCK_DISPLAY);
                    bd.setBlock(mat.createBlockData());
                    bd.setGravity(false);
                    // Horizontal velocity aimed at the target
                    double dxN = targetX - bx;
                    double dzN = targetZ - bz;
                    // The 0.001 keeps the division finite when a block spawns directly above the
                    // target.
                    double len = Math.sqrt(dxN * dxN + dzN * dzN) + 0.001;
                    double hSpeed = 0.12;  // horizontal drift (blocks/tick)
                    double fallSpeed = -(0.50 + random.nextDouble() * 0.30);  // initial downward speed
                    activeMeteors.add(new MeteorDisplay(bd, targetX, targetY, targetZ, sizeFactor,
                        (dxN / len) * hSpeed, fallSpeed, (dzN / len) * hSpeed));
                } catch (Exception e) {
                    plugin.getLogger().warning("[Meteor] BlockDisplay spawn failed: " + e.getMessage());
                }
            }
        } else {
            // ── Mode B: repeating particle trail + a delayed impact ──
            AtomicReference<BukkitTask> taskRef = new AtomicReference<>();
            BukkitTask t = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                if (!active) {
                    BukkitTask self = taskRef.get();
                    if (self != null && !self.isCancelled()) self.cancel();
                    return;
                }
                // Particle trail at multiple heights for a "falling streak" look
                for (int dy = 0; dy < 15; dy++) {
                    w.spawnParticle(Particle.FLAME,
                        new Location(w, targetX + 0.5, targetY + dy * 3.0, targetZ + 0.5),
                        2, 0.3, 0.3, 0.3, 0.02);
                }
            }, 2L, 4L);
            taskRef.set(t);
            noDebrisTimers.add(t);

            // Timed impact: one tick of delay per block of spawn height. It ends the particle trail,
            // and does not fire once the shower has stopped.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                t.cancel();
                noDebrisTimers.remove(t);
                if (active) handleImpact(new Location(w, targetX + 0.5, targetY, targetZ + 0.5), sizeFactor);
            }, spawnHeight);
        }
    }

    // ── Impact ─────────────────────────────────────────────────────────────
    protected void handleImpact(Location impact, double sizeFactor) {
        World w = impact.getWorld();
        if (w == null) return;
        float adjPower = (float)(explosionPower * sizeFactor);

        // ── Block explosion ─────────────────────────────────────────────
        w.createExplosion(impact, adjPower, false, explosionBreaksBlocks);

        // ── Explosion sounds ─────────────────────────────────────────────
        w.playSound(impact, Sound.ENTITY_GENERIC_EXPLODE,       5.0f, 0.4f);
        w.playSound(impact, Sound.ENTITY_LIGHTNING_BOLT_IMPACT,  3.0f, 0.6f);
        w.playSound(impact, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 4.0f, 0.5f);

        // ── Explosion particles ──────────────────────────────────────────
        w.spawnParticle(Particle.EXPLOSION, impact, (int)(5 * sizeFactor), 2.0, 1.0, 2.0, 0);
        w.spawnParticle(Particle.LAVA,      impact, (int)(30*sizeFactor), 3.0, 1.0, 3.0, 0.1);
        w.spawnParticle(Particle.LARGE_SMOKE,impact,(int)(20*sizeFactor), 3.0, 2.0, 3.0, 0.05);

        // Shockwave and displacement
        applyShockwave(impact, sizeFactor);
        scheduleDisplacement(impact, sizeFactor);
        // Ores are seeded 20 ticks later. Crater and displacement removals still queued then leave
        // any block that has changed since it was queued, so they do not turn the ores into air.
        Bukkit.getScheduler().runTaskLater(plugin, () -> seedOres(impact), 20L);
    }

    protected void applyShockwave(Location impact, double sizeFactor) {
        World w = impact.getWorld();
        if (w == null) return;
        double r = shockwaveRadius;
        for (Entity e : w.getNearbyEntities(impact, r, r, r)) {
            if (e instanceof Player p && p.getGameMode() == GameMode.CREATIVE) continue;
            // BlockDisplay entities, meteors included, are not pushed. Spectators are not skipped.
            if (e instanceof BlockDisplay) continue;
            double dx = e.getLocation().getX() - impact.getX();
            double dz = e.getLocation().getZ() - impact.getZ();
            double dist = Math.sqrt(dx*dx + dz*dz) + 0.001;
            // Falloff is linear on horizontal distance. Halfway out, the defaults give a push of
            // 0.9 and a lift of 0.45. Entities in the box corners beyond r get 0.
            double mult = Math.max(0, 1.0 - dist / r);
            e.setVelocity(e.getVelocity().add(new Vector(
                (dx/dist)*shockwavePush*mult,
                shockwaveLift*mult,
                (dz/dist)*shockwavePush*mult)));
        }
        // Shockwave ring
        int points = 40;
        for (int i = 0; i < points; i++) {
            double a = 2*Math.PI/points*i;
            double px = impact.getX()+Math.cos(a)*r;
            double pz = impact.getZ()+Math.sin(a)*r;
            w.spawnParticle(Particle.CLOUD, new Location(w,px,impact.getY()+0.3,pz),1,0,0.2,0,0);
        }
    }

    protected void scheduleDisplacement(Location impact, double sizeFactor) {
        World w = impact.getWorld();
        if (w == null) return;
        int groundY = getGroundY(w,(int)impact.getX(),(int)impact.getY(),(int)impact.getZ());
        int blocksToMove = (int)(displacementBlocks * sizeFactor);
        int displaced = 0;
        Random r = new Random();

        // Crater: queued removal of blocks around the impact
        double craterRad = sizeFactor * 2.5;
        for (double dx = -craterRad; dx <= craterRad; dx++) {
            for (double dz = -craterRad; dz <= craterRad; dz++) {
                if (dx*dx+dz*dz > craterRad*craterRad) continue;
                for (int dy = 0; dy > -(craterRad); dy--) {
                    // About 60% of the candidate blocks are queued, which gives the crater a
                    // ragged shape.
                    if (r.nextDouble() > 0.6) continue;
                    int bx=(int)(impact.getX()+dx), bz=(int)(impact.getZ()+dz), by=groundY+dy;
                    Block b = w.getBlockAt(bx,by,bz);
                    if (!b.getType().isSolid() || isProtected(b.getType())) continue;
                    Material mat = b.getType();
                    plugin.getBlockQueueManager().enqueue(unused->{
                        if (b.getType() != mat) return;
                        b.setType(Material.AIR,false);
                        w.spawnParticle(Particle.BLOCK, b.getLocation().add(0.5,0.5,0.5),
                            8, 0.4,0.4,0.4,0.0, mat.createBlockData());
                    });
                }
            }
        }
        // Displaced blocks in queue
        for (int attempt = 0; attempt < blocksToMove*3 && displaced < blocksToMove; attempt++) {
            double a   = r.nextDouble()*Math.PI*2;
            double dist= r.nextDouble()*(shockwaveRadius*0.8);
            int bx=(int)(impact.getX()+Math.cos(a)*dist);
            int bz=(int)(impact.getZ()+Math.sin(a)*dist);
            int by=getGroundY(w,bx,groundY,bz);
            if (by < -60) continue;
            Block block = w.getBlockAt(bx,by,bz);
            if (!block.getType().isSolid() || isProtected(block.getType())) continue;
            Material mat = block.getType();
            plugin.getBlockQueueManager().enqueue(unused->{
                // This re-checks at run time because the crater pass or another impact may already
                // have cleared the block, or ores may have been seeded into it.
                if (block.getType() != mat) return;
                block.setType(Material.AIR,false);
                w.spawnParticle(Particle.BLOCK, block.getLocation().add(0.5,0.5,0.5),
                    6,0.3,0.3,0.3,0.0, mat.createBlockData());
            });
            displaced++;
        }
    }

    protected void seedOres(Location impact) {
        World w = impact.getWorld();
        if (w == null) return;
        int gY = getGroundY(w,(int)impact.getX(),(int)impact.getY()-1,(int)impact.getZ());
        // This covers a 5×5 area, two blocks below to one above ground. Each solid block becomes
        // an ore, or stone with 40% chance, or stays as it is.
        for (int dx=-2;dx<=2;dx++) for (int dz=-2;dz<=2;dz++) for (int dy=-2;dy<=1;dy++) {
            Block b=w.getBlockAt((int)impact.getX()+dx,gY+dy,(int)impact.getZ()+dz);
            if (!b.getType().isSolid()) continue;
            Material ore=pickOre();
            if (ore!=null) b.setType(ore,false);
            else if (random.nextDouble()<0.4) b.setType(Material.STONE,false);
        }
    }

    protected Material pickOre() {
        double r=random.nextDouble();
        if(r<chanceDiamond) return Material.DIAMOND_ORE;
        if(r<chanceEmerald) return Material.EMERALD_ORE;
        if(r<chanceGold)    return Material.GOLD_ORE;
        if(r<chanceIron)    return Material.IRON_ORE;
        // One roll is compared against ascending thresholds, so the chances are cumulative rather
        // than independent. With the defaults that gives diamond 8%, emerald 4%, gold 13%, iron
        // 15%, coal 20% and nothing 40%. A threshold no larger than the one before it can never be
        // picked.
        if(r<chanceCoal)    return Material.COAL_ORE;
        return null;
    }

    /**
     * The scan runs from 5 above startY down to minHeight+2 and returns startY when no solid block
     * is found.
     */
    protected int getGroundY(World w,int x,int startY,int z){
        for(int y=startY+5;y>w.getMinHeight()+1;y--)
            if(w.getBlockAt(x,y,z).getType().isSolid()) return y;
        return startY;
    }
    protected boolean isProtected(Material m){
        return m==Material.BEDROCK||m==Material.BARRIER||m==Material.OBSIDIAN;
    }
}
