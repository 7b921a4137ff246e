// Stand-in for the Paper server API: a living entity. damage() raises EntityDamageEvent and applies what is left;
// a death raises EntityDeathEvent, after which a mob leaves the world.
package org.bukkit.entity;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;

public class LivingEntity extends Entity {
    public static final double MAX_HEALTH = 20;

    protected double health = MAX_HEALTH;
    private Player killer;

    public LivingEntity(EntityType type, Location location) { super(type, location); }

    public double getHealth()  { return health; }
    public Player getKiller()  { return killer; }

    public void damage(double amount) { damage(amount, DamageCause.CUSTOM); }

    /** Returns the event raised, so a caller can see what was dealt or that it was cancelled. */
    public EntityDamageEvent damage(double amount, DamageCause cause) {
        EntityDamageEvent event = new EntityDamageEvent(this, cause, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !isValid() || health <= 0) return event;
        health = Math.max(0, health - event.getDamage());
        if (health <= 0) die(null);
        return event;
    }

    /** Dies, killed by {@code killer} (or null), and returns the death event with its drops and XP. */
    public EntityDeathEvent die(Player killer) {
        this.killer = killer;
        health = 0;
        EntityDeathEvent event = deathEvent();
        Bukkit.getPluginManager().callEvent(event);
        afterDeath();
        return event;
    }

    protected EntityDeathEvent deathEvent() { return new EntityDeathEvent(this, new ArrayList<>(), 0); }

    protected void afterDeath() { remove(); }
}
