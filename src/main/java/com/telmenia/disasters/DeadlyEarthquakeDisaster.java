/*
 * Adds straight trenches to the base earthquake, which still shakes players and cracks the
 * surface. On every 30th tick a trench starts at a random point within effectRadius of the centre
 * and runs 5 to 14 blocks in a random horizontal direction. Each step queues one column-clearing
 * job per cell on the block queue, so the removal is paced together with the base class's other
 * queued block work.
 */
package com.telmenia.disasters;

import com.telmenia.DMSP;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

// ──────────────────────────────────────────────────────────────────────────────
//  Deadly Earthquake — carves chasms
// ──────────────────────────────────────────────────────────────────────────────

public class DeadlyEarthquakeDisaster extends EarthquakeDisaster {

    /**
     * Both values are read once at construction. Depth is how many blocks each column job tries to
     * clear below the surface. Width sets the square of columns per step: width 3 gives dx and dz
     * in -1..1, which is nine columns.
     */
    private final int chasmDepth;
    private final int chasmWidth;

    public DeadlyEarthquakeDisaster(DMSP plugin, Location centre, int durationTicks) {
        super(plugin, centre, durationTicks);
        chasmDepth = plugin.getConfig().getInt("deadly_earthquake.chasm-depth", 40);
        chasmWidth = plugin.getConfig().getInt("deadly_earthquake.chasm-width", 3);
    }

    @Override public String getDisplayName() { return "DEADLY EARTHQUAKE"; }
    @Override public String getId()          { return "deadly_earthquake"; }

    @Override
    protected void tick() {
        super.tick();
        // Runs after the base tick, so ticksElapsed is already incremented; a chasm segment starts
        // every 30 ticks, unless that base tick has just stopped the quake.
        if (active && ticksElapsed % 30 == 0) createChasmSegment();
    }

    private void createChasmSegment() {
        World w = centre.getWorld();
        if (w == null) return;

        // The distance is uniform in [0, effectRadius), so start points land more densely near the
        // centre. The direction has y of 0, so trenches stay horizontal.
        double angle = random.nextDouble() * Math.PI * 2;
        double dist  = random.nextDouble() * effectRadius;
        double sx    = centre.getX() + Math.cos(angle) * dist;
        double sz    = centre.getZ() + Math.sin(angle) * dist;
        Vector dir   = new Vector(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5).normalize();
        int length   = 5 + random.nextInt(10);

        for (int i = 0; i < length; i++) {
            double curX = sx + dir.getX() * i;
            double curZ = sz + dir.getZ() * i;
            Block surface = findSurface(w, (int)curX, (int)centre.getY(), (int)curZ);
            // The surface height is read now, when the job is queued. With no surface found, the
            // centre's Y is used. The job later clears downward from this fixed height even if the
            // terrain has changed by then.
            int surfaceY  = (surface != null) ? surface.getY() : (int)centre.getY();

            for (int dx = -chasmWidth / 2; dx <= chasmWidth / 2; dx++) {
                for (int dz = -chasmWidth / 2; dz <= chasmWidth / 2; dz++) {
                    final int fx = (int)curX + dx;
                    final int fz = (int)curZ + dz;
                    plugin.getBlockQueueManager().enqueue(ignored -> {
                        for (int dy = 0; dy < chasmDepth; dy++) {
                            int targetY = surfaceY - dy;
                            // The loop stops before reaching the world's minimum height, so that
                            // layer is never cleared. Protected blocks are skipped, but the column
                            // keeps clearing below them.
                            if (targetY <= w.getMinHeight()) break;
                            Block b = w.getBlockAt(fx, targetY, fz);
                            if (!isProtected(b)) b.setType(Material.AIR, false);
                        }
                    });
                }
            }
            // Smoke and sound play on every other step, so a 14-step trench gets 7 of each.
            if (i % 2 == 0) {
                w.spawnParticle(Particle.LARGE_SMOKE,
                        new Location(w, curX, surfaceY, curZ), 5, 0.5, 0.5, 0.5, 0.05);
                w.playSound(new Location(w, curX, surfaceY, curZ),
                        Sound.BLOCK_STONE_BREAK, 1.0f, 0.5f);
            }
        }
    }
}
