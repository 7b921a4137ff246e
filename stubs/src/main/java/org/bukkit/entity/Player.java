// Stand-in for the Paper server API: an online player, an adventure Audience. What it is shown (messages, action
// bars, titles, boss bars) is kept and printed. A player who dies respawns at once at the world's spawn
// with full health, as after pressing Respawn.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends LivingEntity implements CommandSender {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final String name;
    private final boolean op;
    private final Location spawn;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Set<NamespacedKey> discovered = new LinkedHashSet<>();
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> actionBars = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final List<Sound> sounds = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;
    private int level;

    public Player(String name, boolean op, Location spawn) {
        super(EntityType.PLAYER, spawn);
        this.name = name; this.op = op; this.spawn = spawn.clone();
    }

    @Override public String getName()              { return name; }
    /**
     * Every check answers with the op flag alone, whereas Paper also grants non-ops any permission
     * whose default is true.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    public boolean isOnline()                      { return Bukkit.getServer().getOnlinePlayers().contains(this); }
    @Override public boolean isValid()             { return isOnline(); }
    public GameMode getGameMode()                  { return gameMode; }
    public void setGameMode(GameMode mode)         { gameMode = mode; }
    public PlayerInventory getInventory()          { return inventory; }
    public int getLevel()                          { return level; }
    /**
     * There is no lower bound here, whereas Paper stops the level at zero when negative levels
     * would take it below.
     */
    public void giveExpLevels(int levels)          { level += levels; }
    public boolean discoverRecipe(NamespacedKey k) { return discovered.add(k); }
    public Set<NamespacedKey> getDiscoveredRecipes() { return discovered; }

    /**
     * Each effect replaces the one of its type and true is returned, whereas Paper merges it into
     * an existing effect of that type.
     */
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public Collection<PotionEffect> getActivePotionEffects() { return effects.values(); }

    /**
     * Only the sound is recorded; location, volume and pitch are ignored.
     */
    public void playSound(Location loc, Sound sound, float volume, float pitch) { sounds.add(sound); }
    public List<Sound> getHeardSounds() { return sounds; }

    // ── Inventory views ────────────────────────────────────────────────────

    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top, this);
        return openView;
    }

    public InventoryView getOpenInventory() { return openView; }
    public void closeInventory()            { openView = null; }

    // ── Audience: what the player is shown ─────────────────────────────────

    @Override public void sendMessage(Component message) {
        messages.add(message);
        System.out.println("[" + name + "] " + LEGACY.serialize(message));
    }

    @Override public void sendActionBar(Component message) {
        actionBars.add(message);
        System.out.println("[" + name + " action bar] " + LEGACY.serialize(message));
    }

    @Override public void showTitle(Title title) {
        titles.add(title);
        System.out.println("[" + name + " title] " + LEGACY.serialize(title.title()) + " | " + LEGACY.serialize(title.subtitle()));
    }

    @Override public void showBossBar(BossBar bar) { bossBars.add(bar); }
    @Override public void hideBossBar(BossBar bar) { bossBars.remove(bar); }

    public List<Component> getMessages()   { return messages; }
    public List<Component> getActionBars() { return actionBars; }
    public List<Title> getTitles()         { return titles; }
    public Set<BossBar> getBossBars()      { return bossBars; }

    // ── Death and respawn ──────────────────────────────────────────────────

    @Override protected EntityDeathEvent deathEvent() { return new PlayerDeathEvent(this, new ArrayList<>(), 0); }

    @Override protected void afterDeath() {
        health = MAX_HEALTH;
        effects.clear();
        teleport(spawn);
    }
}
