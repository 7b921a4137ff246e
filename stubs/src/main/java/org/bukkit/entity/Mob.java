// Stand-in for the Paper server API: a mob with a target; no AI moves it.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityTargetEvent;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType type, Location location) { super(type, location); }

    public LivingEntity getTarget() { return target; }

    /** Raises EntityTargetEvent; a cancelled event leaves the target unchanged. */
    public void setTarget(LivingEntity target) {
        EntityTargetEvent event = new EntityTargetEvent(this, target);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) this.target = target;
    }
}
