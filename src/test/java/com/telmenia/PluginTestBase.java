package com.telmenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Loads and enables DMSP on a fresh stand-in server, as the server does from plugin.yml. */
public abstract class PluginTestBase {

    @TempDir
    protected File root;

    protected Server server;
    protected DMSP plugin;

    @BeforeEach
    void enablePlugin() {
        server = new Server(root);
        plugin = (DMSP) server.loadPlugin();
        server.getPluginManager().enablePlugin(plugin);
    }

    @AfterEach
    void noTaskOrHandlerFailed() {
        assertEquals(List.of(), server.getErrors());
    }

    protected static String text(Component c) {
        return LegacyComponentSerializer.legacyAmpersand().serialize(c);
    }

    protected static List<String> messages(Player p) {
        return p.getMessages().stream().map(PluginTestBase::text).toList();
    }

    /** Runs a typed command as the server dispatches it and returns the lines it sent back. */
    protected List<String> command(CommandSender sender, String line) {
        List<Component> log = sender instanceof Player p ? p.getMessages() : server.getConsoleSender().getMessages();
        int before = log.size();
        server.dispatchCommand(sender, line);
        return log.subList(before, log.size()).stream().map(PluginTestBase::text).toList();
    }

    /** Crafts a registered recipe as the crafting grid does and puts the result in the player's inventory. */
    protected ItemStack craft(Player p, String recipeKey) {
        Recipe recipe = server.getRecipe(new NamespacedKey("dmsp", recipeKey));
        PrepareItemCraftEvent event = new PrepareItemCraftEvent(recipe, new CraftingInventory(recipe.getResult()));
        server.getPluginManager().callEvent(event);
        p.getInventory().addItem(event.getInventory().getResult());
        return event.getInventory().getResult();
    }

    protected static boolean received(Player p, String part) {
        return messages(p).stream().anyMatch(m -> m.contains(part));
    }
}
