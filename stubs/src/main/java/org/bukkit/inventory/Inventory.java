// Stand-in for the Paper server API: an inventory of numbered slots, with a title when it is a window.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] contents;
    private final Component title;

    public Inventory(int size, Component title) {
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public int getSize()                        { return contents.length; }
    public Component getTitle()                 { return title; }
    public ItemStack getItem(int slot)          { return contents[slot]; }
    public void setItem(int slot, ItemStack it) { contents[slot] = it; }
    public ItemStack[] getContents()            { return contents.clone(); }
    public void clear()                         { Arrays.fill(contents, null); }

    /** Each stack goes into the first free slot; what finds no room is returned by its index in the arguments. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            leftover.put(n, items[n]);
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] == null || contents[i].getType() == Material.AIR) {
                    contents[i] = items[n];
                    leftover.remove(n);
                    break;
                }
            }
        }
        return leftover;
    }
}
