// Stand-in for the Paper server API: the state of a block.
package org.bukkit.block;

public class BlockState {
    /** The stand-in's states are live, so there is nothing to write back. */
    public boolean update(boolean force, boolean applyPhysics) { return true; }
}
