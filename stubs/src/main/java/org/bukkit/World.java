// Stand-in for the Paper server API: one flat generated world. Blocks the plug-in changes are kept in a map;
// entities are plain data, and explosions, lightning, particles and sounds are counted.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Nothing here changes as ticks pass: the time stays as set and a storm or thunder never ends,
 * while on a Paper server time advances each tick and weather runs out after its duration.
 */
public class World {
    /** Bedrock at the minimum height, stone, three layers of dirt, grass at SURFACE, air above. */
    public static final int MIN_HEIGHT = -64, MAX_HEIGHT = 320, SURFACE = 64;

    private record Pos(int x, int y, int z) {}

    private final Map<Pos, Material> changed = new HashMap<>();
    private final Map<Pos, Inventory> chests = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);
    private final Map<Sound, Integer> sounds = new EnumMap<>(Sound.class);
    private int explosions, lightningStrikes, topChangedY = SURFACE;
    private long time = 1000;
    private boolean storm, thundering;
    private int thunderDuration, weatherDuration;

    public int getMinHeight()     { return MIN_HEIGHT; }
    /**
     * Every chunk counts as loaded here, while on Paper only chunks held in memory do.
     */
    public boolean isChunkLoaded(int cx, int cz) { return true; }

    // ── Blocks ─────────────────────────────────────────────────────────────

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) {
        Material m = changed.get(new Pos(x, y, z));
        return m != null ? m : generated(y);
    }

    private static Material generated(int y) {
        if (y < MIN_HEIGHT || y > SURFACE) return Material.AIR;
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        if (y == SURFACE) return Material.GRASS_BLOCK;
        return y >= SURFACE - 3 ? Material.DIRT : Material.STONE;
    }

    public void setType(int x, int y, int z, Material m) {
        Pos pos = new Pos(x, y, z);
        if (m == generated(y)) changed.remove(pos); else changed.put(pos, m);
        if (m != Material.AIR) topChangedY = Math.max(topChangedY, y);
        if (m == Material.CHEST) chests.computeIfAbsent(pos, k -> new Inventory(27, null));
        else chests.remove(pos);
    }

    public Inventory getChestInventory(int x, int y, int z) { return chests.get(new Pos(x, y, z)); }

    /** Each chest block in the world, with its inventory. */
    public Map<Block, Inventory> getChests() {
        Map<Block, Inventory> all = new HashMap<>();
        chests.forEach((p, inv) -> all.put(getBlockAt(p.x(), p.y(), p.z()), inv));
        return all;
    }

    /** Blocks that differ from the generated terrain, by their material now. */
    public Map<Material, Integer> getChangedBlockCounts() {
        Map<Material, Integer> counts = new EnumMap<>(Material.class);
        changed.values().forEach(m -> counts.merge(m, 1, Integer::sum));
        return counts;
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = Math.min(MAX_HEIGHT, topChangedY); y > MIN_HEIGHT; y--)
            if (getType(x, y, z) != Material.AIR) return y;
        return MIN_HEIGHT;
    }

    // ── Time and weather ───────────────────────────────────────────────────

    public long getTime()                    { return time; }
    public void setTime(long t)              { time = t; }
    public boolean hasStorm()                { return storm; }
    public void setStorm(boolean b)          { storm = b; }
    public boolean isThundering()            { return thundering; }
    public void setThundering(boolean b)     { thundering = b; }
    public void setThunderDuration(int t)    { thunderDuration = t; }
    public void setWeatherDuration(int t)    { weatherDuration = t; }

    // ── Entities ───────────────────────────────────────────────────────────

    public Entity spawnEntity(Location loc, EntityType type) {
        Entity e = create(type, loc);
        entities.add(e);
        return e;
    }

    /** The consumer runs before the entity joins the world. */
    public <T extends Entity> T spawn(Location loc, Class<T> cls, Consumer<? super T> before) {
        EntityType type = Arrays.stream(EntityType.values()).filter(t -> t.getEntityClass() == cls)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Cannot spawn " + cls));
        T e = cls.cast(create(type, loc));
        before.accept(e);
        entities.add(e);
        return e;
    }

    private static Entity create(EntityType type, Location loc) {
        return switch (type) {
            case WARDEN -> new Warden(loc);
            case BLOCK_DISPLAY -> new BlockDisplay(loc);
            case FALLING_BLOCK -> new FallingBlock(loc);
            case PLAYER -> throw new IllegalArgumentException("Players join; they are not spawned");
            default -> new Mob(type, loc);
        };
    }

    /** The stack lies at the location as an Item entity. */
    public Item dropItemNaturally(Location loc, ItemStack stack) {
        // The item lies exactly at the given location, while Paper moves a naturally dropped item
        // by a small random offset.
        Item item = new Item(loc, stack);
        entities.add(item);
        return item;
    }

    public void addEntity(Entity e)    { if (!entities.contains(e)) entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }
    public List<Entity> getEntities()  { return List.copyOf(entities); }

    public List<Player> getPlayers() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    public Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        return entities.stream().filter(e -> {
            Location l = e.getLocation();
            return Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy
                    && Math.abs(l.getZ() - loc.getZ()) <= dz;
        }).toList();
    }

    public Collection<Player> getNearbyPlayers(Location loc, double radius) {
        return getPlayers().stream().filter(p -> p.getLocation().distanceSquared(loc) <= radius * radius).toList();
    }

    // ── Effects ────────────────────────────────────────────────────────────

    /** Counted; one that breaks blocks clears every block within {@code power} of the centre. */
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks) {
        explosions++;
        if (!breakBlocks) return true;
        int r = (int) Math.ceil(power);
        int cx = loc.getBlockX(), cy = loc.getBlockY(), cz = loc.getBlockZ();
        // Every non-air block within the sphere becomes air, bedrock and obsidian included, and
        // setFire is ignored; on Paper blast resistance spares such blocks, fire may be placed and
        // nearby entities take damage.
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++)
            if (x * x + y * y + z * z <= power * power && getType(cx + x, cy + y, cz + z) != Material.AIR)
                setType(cx + x, cy + y, cz + z, Material.AIR);
        return true;
    }

    /**
     * No lightning entity, fire or damage comes of a strike, as it would on Paper.
     */
    public void strikeLightning(Location loc) { lightningStrikes++; }

    public void spawnParticle(Particle p, Location loc, int count, double ox, double oy, double oz, double speed) {
        // Each call adds one whatever the count and offsets say, and nothing reaches any player,
        // while Paper sends the particles to nearby players.
        particles.merge(p, 1, Integer::sum);
    }

    public <T> void spawnParticle(Particle p, Location loc, int count, double ox, double oy, double oz,
                                  double speed, T data) {
        particles.merge(p, 1, Integer::sum);
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        sounds.merge(sound, 1, Integer::sum);
    }

    public int getExplosions()                   { return explosions; }
    public int getLightningStrikes()             { return lightningStrikes; }
    public Map<Particle, Integer> getParticles() { return particles; }
    public Map<Sound, Integer> getSounds()       { return sounds; }
}
