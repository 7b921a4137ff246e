// Stand-in for the Paper server API: a potion effect as plain data.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, true, true);
    }

    public PotionEffectType getType() { return type; }

    @Override public String toString() { return type + " " + (amplifier + 1) + " " + duration + "t"; }
}
