// Stand-in for the Paper server API: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {
    /**
     * Only six causes exist here; Paper's DamageCause has many more, such as FALL.
     */
    public enum DamageCause { CUSTOM, FIRE, FIRE_TICK, HOT_FLOOR, LAVA, LIGHTNING }

    private final Entity entity;
    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity; this.cause = cause; this.damage = damage;
    }

    public Entity getEntity()       { return entity; }
    public DamageCause getCause()   { return cause; }
    public double getDamage()       { return damage; }
    public void setDamage(double d) { damage = d; }
}
