// Stand-in for the Paper server API: a window a player has open; its title is the inventory's.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public record InventoryView(Inventory top, Player player) {
    public Inventory getTopInventory() { return top; }
    public Player getPlayer()          { return player; }
    public Component title()           { return top.getTitle(); }
}
