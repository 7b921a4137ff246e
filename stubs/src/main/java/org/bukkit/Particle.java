// Stand-in for the Paper server API: the particles the plug-in names.
package org.bukkit;

public enum Particle {
    BLOCK, CAMPFIRE_COSY_SMOKE, CLOUD, ELECTRIC_SPARK, EXPLOSION, EXPLOSION_EMITTER, FLAME, FLASH,
    HAPPY_VILLAGER, LARGE_SMOKE, LAVA, SMOKE, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING
}
