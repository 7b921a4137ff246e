// Stand-in for the Paper server API: a falling block entity; with no physics it never lands.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public class FallingBlock extends Entity {
    private BlockData blockData;
    private boolean dropItem = true, hurtEntities;

    public FallingBlock(Location location) { super(EntityType.FALLING_BLOCK, location); }

    public void setBlockData(BlockData data) { blockData = data; }
    public void setDropItem(boolean b)       { dropItem = b; }
    public void setHurtEntities(boolean b)   { hurtEntities = b; }
}
