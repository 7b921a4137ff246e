// Stand-in for the Paper server API: a chest's block state, a snapshot as on Paper. getInventory() is the
// live inventory of the chest in the world, getSnapshotInventory() a copy taken when the state was got,
// and update(...) writes the snapshot, its inventory included, back over the block.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Chest extends BlockState {
    private final Block block;
    private final Inventory live, snapshot;

    public Chest(Block block) {
        this.block = block;
        live = block.getWorld().getChestInventory(block.getX(), block.getY(), block.getZ());
        snapshot = new Inventory(live.getSize(), live.getTitle());
        copy(live, snapshot);
    }

    public Inventory getInventory()         { return live; }
    public Inventory getSnapshotInventory() { return snapshot; }

    /** A block that is no longer a chest is left alone, unless force makes it a chest again. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != Material.CHEST) {
            if (!force) return false;
            block.setType(Material.CHEST, applyPhysics);
        }
        copy(snapshot, block.getWorld().getChestInventory(block.getX(), block.getY(), block.getZ()));
        return true;
    }

    private static void copy(Inventory from, Inventory to) {
        for (int i = 0; i < from.getSize(); i++) {
            ItemStack item = from.getItem(i);
            to.setItem(i, item == null ? null : item.clone());
        }
    }
}
