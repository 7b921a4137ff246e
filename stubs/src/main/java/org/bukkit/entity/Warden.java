// Stand-in for the Paper server API: a warden, whose anger toward entities is kept as plain data.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;

public class Warden extends Mob {
    private final Map<Entity, Integer> anger = new HashMap<>();

    public Warden(Location location) { super(EntityType.WARDEN, location); }

    public void setAnger(Entity entity, int level) { anger.put(entity, level); }
    public int getAnger(Entity entity)             { return anger.getOrDefault(entity, 0); }
}
