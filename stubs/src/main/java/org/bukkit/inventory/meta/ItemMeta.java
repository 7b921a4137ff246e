// Stand-in for the Paper server API: an item's name, lore, glint and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Boolean glint;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName()          { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore()           { return lore; }
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : List.<Component>copyOf(lines); }
    /**
     * The override is only stored; unlike Paper's ItemMeta, nothing reads it back.
     */
    public void setEnchantmentGlintOverride(Boolean b) { glint = b; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public ItemMeta copy() {
        ItemMeta m = new ItemMeta();
        m.displayName = displayName; m.lore = lore; m.glint = glint; m.data = data.copy();
        return m;
    }
}
