// Stand-in for the Paper server API: handler priorities, run from first to last in this order.
package org.bukkit.event;

public enum EventPriority { NORMAL, HIGH }
