// Stand-in for the Paper server API: the potion effect types the plug-in names.
package org.bukkit.potion;

public enum PotionEffectType { ABSORPTION, FIRE_RESISTANCE, RESISTANCE }
