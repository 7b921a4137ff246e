// Stand-in for the Paper server API: the state of a block.
package org.bukkit.block;

public class BlockState {
    /** Only a chest's state holds anything to write back (see Chest). */
    public boolean update(boolean force, boolean applyPhysics) { return true; }
}
