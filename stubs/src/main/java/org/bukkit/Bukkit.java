// Stand-in for the Paper server API: static facade over the one stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer()                 { return server; }
    public static void setServer(Server s)           { server = s; }
    public static BukkitScheduler getScheduler()     { return server.getScheduler(); }
    public static PluginManager getPluginManager()   { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id)          { return server.getPlayer(id); }
    public static Recipe getRecipe(NamespacedKey key) { return server.getRecipe(key); }
    public static boolean addRecipe(Recipe recipe)   { return server.addRecipe(recipe); }

    /**
     * The holder argument is ignored here; in Paper the new inventory reports it as its holder.
     */
    public static Inventory createInventory(Object holder, int size, Component title) {
        return new Inventory(size, title);
    }
}
