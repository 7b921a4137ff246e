// Stand-in for the Paper server API: a click in an open inventory view, at a raw slot of the view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final Inventory clicked;
    private final int slot;

    /** Raw slots below the top inventory's size are the top's; the rest are the player's own. */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        int topSize = view.getTopInventory().getSize();
        this.clicked = rawSlot < topSize ? view.getTopInventory() : view.getPlayer().getInventory();
        this.slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    public Entity getWhoClicked()     { return view.getPlayer(); }
    public InventoryView getView()    { return view; }
    public int getSlot()              { return slot; }
    public ItemStack getCurrentItem() { return clicked.getItem(slot); }
}
