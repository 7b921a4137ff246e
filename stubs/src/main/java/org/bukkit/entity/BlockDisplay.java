// Stand-in for the Paper server API: a block display entity.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Entity {
    private BlockData block;
    private boolean gravity = true;

    public BlockDisplay(Location location) { super(EntityType.BLOCK_DISPLAY, location); }

    public void setBlock(BlockData data) { block = data; }
    public void setGravity(boolean b)    { gravity = b; }
}
