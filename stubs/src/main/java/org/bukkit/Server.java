// Stand-in for the Paper server API: one small in-memory server. No networking, physics or mob AI;
// tick() advances one tick and runs the scheduler's due tasks.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World();
    private final List<Player> players = new ArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<Throwable> errors = new ArrayList<>();
    private final File pluginsFolder;

    /** A server with one world, whose plug-ins keep their data under {@code root/plugins}. */
    public Server(File root) {
        Bukkit.setServer(this);
        pluginsFolder = new File(root, "plugins");
    }

    public BukkitScheduler getScheduler()     { return scheduler; }
    public PluginManager getPluginManager()   { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld()                   { return world; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }
    public Map<NamespacedKey, Recipe> getRecipes() { return recipes; }

    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /** A task or event handler threw: logged as the server does, and kept for inspection. */
    public void reportError(String what, Throwable t) {
        errors.add(t);
        System.out.println("[SEVERE] " + what + ": " + t);
        t.printStackTrace(System.out);
    }

    public List<Throwable> getErrors() { return errors; }

    public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }

    public boolean addRecipe(Recipe recipe) {
        return recipes.putIfAbsent(recipe.getKey(), recipe) == null;
    }

    /** Advances one tick: the scheduler runs every task that is due, in the order scheduled. */
    public void tick() { scheduler.tick(); }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    // ── Players ────────────────────────────────────────────────────────────

    /** A player joins at the world's surface near 0,0; PlayerJoinEvent is raised. */
    public Player join(String name, boolean op) {
        World w = getWorld();
        Player p = new Player(name, op, new Location(w, 0.5, w.getHighestBlockYAt(0, 0) + 1, 0.5));
        players.add(p);
        w.addEntity(p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** PlayerQuitEvent is raised, then the player leaves. */
    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p);
        p.getWorld().removeEntity(p);
    }

    /**
     * The player clicks with what they hold. As on Paper, a right click on a block is raised for each hand, the
     * main hand first; any other action once, for the main hand.
     */
    public List<PlayerInteractEvent> interact(Player p, Action action) {
        List<PlayerInteractEvent> events = new ArrayList<>();
        for (EquipmentSlot hand : action == Action.RIGHT_CLICK_BLOCK ? EquipmentSlot.values() : new EquipmentSlot[]{EquipmentSlot.HAND}) {
            PlayerInteractEvent event = new PlayerInteractEvent(p, action, hand);
            pluginManager.callEvent(event);
            events.add(event);
        }
        return events;
    }

    // ── Plug-in loading and commands ───────────────────────────────────────

    /** Loads the plug-in whose plugin.yml is on the classpath, as the server does from a jar. */
    public JavaPlugin loadPlugin() {
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found on the classpath");
            Map<String, Object> desc = new Yaml().load(in);
            String name = (String) desc.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main"))
                    .getDeclaredConstructor().newInstance();
            plugin.setup(this, name, new File(pluginsFolder, name), createLogger(name));
            Object cmds = desc.get("commands");
            if (cmds instanceof Map<?, ?> m)
                for (Object c : m.keySet()) commands.put(c.toString(), new PluginCommand(c.toString(), plugin));
            return plugin;
        } catch (Exception e) {
            throw new IllegalStateException("Could not load plugin: " + e, e);
        }
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    /** Runs a command line (without the slash) as the sender; false if no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(net.kyori.adventure.text.Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private static Logger createLogger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                System.out.println("[" + r.getLevel() + "] [" + name + "] " + r.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }
}
