// Stand-in for the Paper server API: a stack of items. getItemMeta returns a copy; setItemMeta stores one.
package org.bukkit.inventory;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type)             { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType()      { return type; }
    public int getAmount()         { return amount; }
    public void setAmount(int a)   { amount = a; }
    public boolean hasItemMeta()   { return meta != null; }
    /**
     * Gives a fresh empty meta even for AIR, where Paper gives null.
     */
    public ItemMeta getItemMeta()  { return meta != null ? meta.copy() : new ItemMeta(); }

    /**
     * Always true, whereas Paper returns false when the meta does not suit the material.
     */
    public boolean setItemMeta(ItemMeta m) {
        meta = m != null ? m.copy() : null;
        return true;
    }

    @Override public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override public String toString() {
        String name = meta != null && meta.displayName() != null
                ? " \"" + LegacyComponentSerializer.legacyAmpersand().serialize(meta.displayName()) + "\"" : "";
        return amount + "x " + type + name;
    }
}
