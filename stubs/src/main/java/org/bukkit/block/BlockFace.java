// Stand-in for the Paper server API: the block faces the plug-in names.
package org.bukkit.block;

public enum BlockFace {
    UP(0, 1, 0);

    private final int modX, modY, modZ;

    BlockFace(int x, int y, int z) { modX = x; modY = y; modZ = z; }

    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }
}
