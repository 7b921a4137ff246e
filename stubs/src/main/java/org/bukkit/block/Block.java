// Stand-in for the Paper server API: a block position in a stand-in World; its type is read from and written to the world,
// and its state is a snapshot as on Paper (see Chest).
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public record Block(World world, int x, int y, int z) {
    public World getWorld()       { return world; }
    public int getX()             { return x; }
    public int getY()             { return y; }
    public int getZ()             { return z; }
    public Material getType()     { return world.getType(x, y, z); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk()       { return new Chunk(x >> 4, z >> 4); }

    /** Physics is never applied in the stand-in, whatever the flag says. */
    public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }

    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face)         { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public BlockState getState() {
        return getType() == Material.CHEST ? new Chest(this) : new BlockState();
    }
}
