// Stand-in for the Paper server API: a player right-clicks with the item in their main hand.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class PlayerInteractEvent extends CancellableEvent {
    private final Player player;

    public PlayerInteractEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
