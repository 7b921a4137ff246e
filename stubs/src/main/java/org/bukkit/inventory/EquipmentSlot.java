// Stand-in for the Paper server API: the hand an interaction was made with.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
