// Stand-in for the Paper server API: an entity as plain data. Velocity is stored, never integrated: there is no physics.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private Vector velocity = new Vector();
    private Component customName;
    private boolean customNameVisible;
    private boolean removed;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public EntityType getType()          { return type; }
    public UUID getUniqueId()            { return uuid; }
    public World getWorld()              { return location.getWorld(); }
    public Location getLocation()        { return location.clone(); }
    public Vector getVelocity()          { return velocity.clone(); }
    public void setVelocity(Vector v)    { velocity = v.clone(); }
    public Component customName()        { return customName; }
    public void customName(Component c)  { customName = c; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean teleport(Location to) {
        if (to.getWorld() != getWorld()) { getWorld().removeEntity(this); to.getWorld().addEntity(this); }
        location = to.clone();
        return true;
    }

    /**
     * False only after remove(), while on Paper an entity also stops being valid when it dies or
     * its chunk unloads.
     */
    public boolean isValid() { return !removed; }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }
}
