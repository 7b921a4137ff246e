// Stand-in for the Paper server API: a mob takes a target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityTargetEvent extends CancellableEvent {
    private final Entity entity, target;

    public EntityTargetEvent(Entity entity, Entity target) { this.entity = entity; this.target = target; }

    public Entity getEntity() { return entity; }
    public Entity getTarget() { return target; }
}
