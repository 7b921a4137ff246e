// Stand-in for the Paper server API: a shaped crafting recipe.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();
    private String[] shape = {};

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult()  { return result.clone(); }

    /**
     * Rows are not checked, whereas Paper rejects more than three rows or rows of unequal length.
     */
    public ShapedRecipe shape(String... rows) { shape = rows.clone(); return this; }

    public ShapedRecipe setIngredient(char c, Material m) { ingredients.put(c, m); return this; }
}
