// Stand-in for the Paper server API: a player clicks, or steps on a pressure plate (PHYSICAL); Server.interact raises
// it as Paper does.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends CancellableEvent {
    private final Player player;
    private final Action action;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player player, Action action, EquipmentSlot hand) {
        this.player = player;
        this.action = action;
        this.hand = hand;
    }

    public Player getPlayer()        { return player; }
    public Action getAction()        { return action; }
    public EquipmentSlot getHand()   { return hand; }
}
