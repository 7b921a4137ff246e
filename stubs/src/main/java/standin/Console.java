// Stand-in for the Paper server API: a console launcher. It creates the stand-in server with one
// world, loads the plug-in from the plugin.yml on the classpath, enables it, then reads standard input
// line by line until "stop" or the end of input, and disables the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import java.util.Arrays;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    /**
     * Bukkit's Server is an interface that the platform implements; this stub constructs it
     * directly, and its getWorld() takes no name, unlike Bukkit's.
     */
    private final Server server = new Server(new File("."));

    private Console() {}

    public static void main(String[] args) throws IOException {
        Console console = new Console();
        JavaPlugin plugin = console.server.loadPlugin();
        console.server.getPluginManager().enablePlugin(plugin);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("stop")) break;
            if (line.isEmpty()) continue;
            try {
                console.run(line, line.split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("Bad line '" + line + "': " + e);
            }
        }
        console.server.getPluginManager().disablePlugin(plugin);
    }

    private void run(String line, String[] a) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        switch (a[0]) {
            case "tick" -> server.tick(Integer.parseInt(a[1]));
            case "join" -> server.join(a[1], a.length > 2 && a[2].equals("op"));
            case "quit" -> server.quit(player(a[1]));
            case "as" -> {
                String cmd = line.split("\\s+", 3)[2];
                if (!cmd.startsWith("/")) throw new IllegalArgumentException("expected /command");
                server.dispatchCommand(player(a[1]), cmd.substring(1));
            }
            case "tp" -> player(a[1]).teleport(new Location(server.getWorld(),
                    Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
            case "gamemode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase()));
            case "give" -> player(a[1]).getInventory().addItem(
                    new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "craft" -> craft(player(a[1]), a[2]);
            case "set" -> server.getWorld().getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                    Integer.parseInt(a[3])).setType(Material.valueOf(a[4].toUpperCase()), false);
            case "use" -> server.interact(player(a[1]), a.length > 2 ? Action.valueOf(a[2].toUpperCase()) : Action.RIGHT_CLICK_AIR)
                    .forEach(e -> System.out.println(e.getAction() + " with " + e.getHand() + (e.isCancelled() ? " (cancelled)" : "")));
            case "click" -> {
                InventoryView view = player(a[1]).getOpenInventory();
                if (view == null) throw new IllegalArgumentException(a[1] + " has no open window");
                // Bukkit's InventoryClickEvent also needs a slot type, a click and an action; this
                // stub builds one from only the view and the raw slot.
                server.getPluginManager().callEvent(new InventoryClickEvent(view, Integer.parseInt(a[2])));
            }
            case "damage" -> {
                Player p = player(a[1]);
                // Bukkit's Player.damage returns nothing; this stub returns the fired event, so
                // the line can print whether it was cancelled and the final damage.
                EntityDamageEvent event = p.damage(Double.parseDouble(a[3]), DamageCause.valueOf(a[2].toUpperCase()));
                System.out.println(event.isCancelled() ? "Damage cancelled"
                        : String.format("Dealt %.2f, health %.2f", event.getDamage(), p.getHealth()));
            }
            case "kill" -> kill(a);
            case "look" -> look();
            default -> System.out.println("Unknown line: " + line);
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** The stand-in neither checks nor takes the ingredients. */
    private void craft(Player p, String key) {
        Recipe recipe = server.getRecipes().values().stream().filter(r -> r.getKey().toString().equals(key))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no recipe " + key));
        // Bukkit's CraftingInventory is an interface, and its PrepareItemCraftEvent needs a view
        // and a repair flag; this stub builds both from the recipe alone.
        PrepareItemCraftEvent event = new PrepareItemCraftEvent(recipe, new CraftingInventory(recipe.getResult()));
        server.getPluginManager().callEvent(event);
        p.getInventory().addItem(event.getInventory().getResult());
        System.out.println(p.getName() + " crafted " + event.getInventory().getResult());
    }

    private void kill(String[] a) {
        Player named = server.getPlayerExact(a[1]);
        if (named != null) {
            named.die(null);
            System.out.println(named.getName() + " died and respawned at " + named.getLocation());
            return;
        }
        EntityType type = EntityType.valueOf(a[1].toUpperCase());
        LivingEntity victim = server.getWorld().getEntities().stream()
                .filter(e -> e.getType() == type && e instanceof LivingEntity).map(e -> (LivingEntity) e)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no living " + type));
        // Bukkit's LivingEntity has no die method; this stub's version takes an optional killer
        // and returns the EntityDeathEvent whose drops and XP are printed.
        EntityDeathEvent event = victim.die(a.length > 2 ? player(a[2]) : null);
        System.out.println(type + " died; drops " + event.getDrops() + ", XP " + event.getDroppedExp());
    }

    private void look() {
        World w = server.getWorld();
        System.out.println("Time " + w.getTime() + ", storm " + w.hasStorm() + ", thunder " + w.isThundering());
        System.out.println("Blocks changed: " + w.getChangedBlockCounts());
        w.getChests().forEach((b, inv) -> System.out.println("Chest at " + b.getX() + ", " + b.getY() + ", " + b.getZ()
                + ": " + Arrays.stream(inv.getContents()).filter(i -> i != null).toList()));
        for (Entity e : w.getEntities()) {
            if (e instanceof Player) continue;
            System.out.println("Entity " + e.getType() + " at " + e.getLocation()
                    + (e instanceof Item i ? " " + i.getItemStack() : "")
                    + (e.customName() != null ? " named " + text(e.customName()) : "")
                    + (e instanceof Mob m && m.getTarget() != null ? " targeting " + m.getTarget().getType() : ""));
        }
        System.out.println("Explosions " + w.getExplosions() + ", lightning " + w.getLightningStrikes()
                + ", particles " + w.getParticles() + ", sounds " + w.getSounds());
        for (Player p : server.getOnlinePlayers()) {
            System.out.println(p.getName() + " at " + p.getLocation() + ", velocity " + p.getVelocity()
                    + ", health " + p.getHealth() + ", effects " + p.getActivePotionEffects()
                    + ", level " + p.getLevel() + ", mode " + p.getGameMode());
            System.out.println("  inventory " + Arrays.stream(p.getInventory().getContents())
                            .filter(i -> i != null && i.getType() != Material.AIR).toList()
                    + (p.getOpenInventory() != null ? ", window " + text(p.getOpenInventory().title()) : "")
                    + ", boss bars " + p.getBossBars().stream()
                            .map(b -> text(b.name()) + " " + Math.round(b.progress() * 100) + "%").toList());
        }
    }

    private static String text(Component c) { return LegacyComponentSerializer.legacyAmpersand().serialize(c); }
}
