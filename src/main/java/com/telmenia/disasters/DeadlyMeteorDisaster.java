/*
 * Adds a bowl-shaped crater to each meteor impact, after the inherited impact handling runs. It
 * queues one job per column inside a circle of craterRadius around the impact. Each job clears a
 * column whose depth shrinks toward the rim, then may turn the block beneath the cleared bottom
 * into magma. The explosion and particle burst are called directly rather than through the queue.
 */
package com.telmenia.disasters;

import com.telmenia.DMSP;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;

// ──────────────────────────────────────────────────────────────────────────────
//  Deadly Meteor Shower — craters on impact
// ──────────────────────────────────────────────────────────────────────────────

public class DeadlyMeteorDisaster extends MeteorShowerDisaster {

    private final int craterRadius;
    private final int craterDepth;

    public DeadlyMeteorDisaster(DMSP plugin, Location centre, int durationTicks) {
        super(plugin, centre, durationTicks);
        craterRadius = plugin.getConfig().getInt("deadly_meteor.crater-radius", 10);
        craterDepth  = plugin.getConfig().getInt("deadly_meteor.crater-depth",   8);
    }

    @Override public String getDisplayName() { return "DEADLY METEOR SHOWER"; }
    @Override public String getId()          { return "deadly_meteor"; }

    @Override
    protected void handleImpact(Location impact, double sizeFactor) {
        super.handleImpact(impact, sizeFactor);
        createCrater(impact);
    }

    private void createCrater(Location impact) {
        World w = impact.getWorld();
        if (w == null) return;
        int ix = impact.getBlockX(), iy = impact.getBlockY(), iz = impact.getBlockZ();
        for (int x = -craterRadius; x <= craterRadius; x++) {
            for (int z = -craterRadius; z <= craterRadius; z++) {
                // Depth falls off with squared distance. With radius 10 and depth 8, the column at
                // x=6, z=0 gets fraction 1 - 36/100 = 0.64 and depth (int)5.12 = 5, while the
                // centre column gets the full 8.
                double distSq = x*x + z*z;
                if (distSq > craterRadius * craterRadius) continue;
                double fraction = 1.0 - distSq / (craterRadius * craterRadius);
                int depthAtPoint = (int)(craterDepth * fraction);
                final int fx = ix + x, fz = iz + z;
                plugin.getBlockQueueManager().enqueue(ignored -> {
                    // The loop is inclusive, so it clears depthAtPoint + 1 blocks; a rim column of
                    // depth 0 still loses the impact-level block.
                    for (int dy = 0; dy <= depthAtPoint; dy++) {
                        Block b = w.getBlockAt(fx, iy - dy, fz);
                        if (!isProtected(b.getType())) b.setType(Material.AIR, false);
                    }
                    // This is the deepest block the loop just cleared. If it is air, the solid
                    // block under it becomes magma unless it is protected.
                    Block bottom = w.getBlockAt(fx, iy - depthAtPoint, fz);
                    if (bottom.getType() == Material.AIR) {
                        Block below = bottom.getRelative(0, -1, 0);
                        if (below.getType().isSolid() && !isProtected(below.getType()))
                            below.setType(Material.MAGMA_BLOCK, false);
                    }
                });
            }
        }
        // Power is 1.5 times the inherited explosionPower, with fire and block breaking enabled,
        // and it is called directly rather than through the block queue.
        w.createExplosion(impact, (float)(explosionPower * 1.5), true, true);
        w.spawnParticle(Particle.EXPLOSION_EMITTER, impact, 1, 0, 0, 0, 0);
    }
}
