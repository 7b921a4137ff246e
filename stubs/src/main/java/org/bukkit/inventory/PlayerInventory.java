// Stand-in for the Paper server API: a player's inventory: 36 slots, slot 0 the main hand, and four armour slots.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private final ItemStack[] armor = new ItemStack[4];

    public PlayerInventory() { super(36, Component.text("Inventory")); }

    public ItemStack getItemInMainHand() {
        ItemStack hand = getItem(0);
        return hand != null ? hand : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    public ItemStack[] getArmorContents()         { return armor.clone(); }
}
