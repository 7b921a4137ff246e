/*
 * Checks the two ways of cutting damage during a disaster. Standing enclosed on at least 4 of 5
 * sides (four walls and a roof) halves the damage, and a placed ward lowers damage within ten
 * blocks for three minutes. Both take effect only while the disaster manager reports an active
 * disaster. Each hit is a fixed 10 CUSTOM damage, so the reduced value shows which reductions
 * applied.
 */
package com.telmenia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.Test;

class ShelterManagerTest extends PluginTestBase {

    private void use(Player p) {
        server.interact(p, Action.RIGHT_CLICK_AIR);
    }

    /**
     * Deals 10 damage of a cause no item protects against and returns what is left after the
     * listeners.
     */
    private double hit(Player p) {
        return p.damage(10, DamageCause.CUSTOM).getDamage();
    }

    @Test
    void shelterOfFourSidesHalvesDamageOnlyWhileADisasterIsActive() {
        Player steve = server.join("Steve", false);
        steve.teleport(new Location(server.getWorld(), 0.5, 61, 0.5));
        // At this spot Steve is already sheltered, but no reduction applies until a disaster
        // starts: the hit does 10 before the earthquake and 5 after it.
        assertEquals(10.0, hit(steve));
        plugin.getDisasterManager().startDisaster("earthquake", steve.getLocation());
        assertEquals(5.0, hit(steve));
        Player alex = server.join("Alex", false);
        alex.teleport(new Location(server.getWorld(), 10.5, 65, 10.5));
        // Around Alex at block 10, 65, 10 there are walls east, west and south at foot level and a
        // roof at y 67, just above the head block at 66.
        for (int[] b : new int[][] {{11, 65, 10}, {9, 65, 10}, {10, 65, 11}, {10, 67, 10}})
            server.getWorld().getBlockAt(b[0], b[1], b[2]).setType(Material.STONE, false);
        assertEquals(5.0, hit(alex), "three walls at the feet and a roof above the head are 4 of 5 sides");
        steve.teleport(new Location(server.getWorld(), 0.5, 64, 0.5));
        assertEquals(5.0, hit(steve), "four walls without a roof are 4 of 5 sides");
        // Removing the east wall at foot level leaves 3 of 5 sides.
        server.getWorld().getBlockAt(1, 64, 0).setType(Material.AIR, false);
        assertEquals(10.0, hit(steve), "3 of 5 sides are no shelter");
        // Standing at -9.5 puts Alex in block -10, because a block coordinate is the floor of the
        // position; the walls are placed around that block.
        alex.teleport(new Location(server.getWorld(), -9.5, 65, -9.5));
        for (int[] b : new int[][] {{-9, 65, -10}, {-11, 65, -10}, {-10, 65, -9}, {-10, 65, -11}})
            server.getWorld().getBlockAt(b[0], b[1], b[2]).setType(Material.STONE, false);
        assertEquals(5.0, hit(alex), "the walls around block -10, -10, where Alex stands");
    }

    @Test
    void wardCutsDamageWithinTenBlocksForThreeMinutes() {
        Player steve = server.join("Steve", false);
        Player far = server.join("Far", false);
        // Far stands 11 blocks away, outside the ten-block reach of the ward.
        far.teleport(far.getLocation().add(11, 0, 0));
        ItemStack ward = craft(steve, "disaster_ward");
        assertEquals(Material.END_CRYSTAL, ward.getType());
        ward.setAmount(2);
        server.interact(steve, Action.LEFT_CLICK_BLOCK);
        assertEquals(2, steve.getInventory().getItemInMainHand().getAmount(), "only a right click places a ward");
        server.interact(steve, Action.RIGHT_CLICK_BLOCK);
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount(), "one click, one ward, whatever the hand events");
        // A duration of 10000 keeps the earthquake running after the ward expires, so the final
        // hit still counts as during a disaster.
        plugin.getConfig().set("earthquake.duration", 10000);
        plugin.getDisasterManager().startDisaster("earthquake", steve.getLocation());

        // Inside the ward's reach the 10 damage falls to 2.
        assertEquals(2.0, hit(steve), 1e-9);
        assertEquals(10.0, hit(far));
        // 3600 ticks is three minutes, after which the ward has expired and hits do the full 10
        // again.
        server.tick(3600);
        assertTrue(received(steve, "has expired"));
        assertEquals(10.0, hit(steve));
    }

    @Test
    void atMostThreeWardsAtOnce() {
        Player steve = server.join("Steve", false);
        // Each ward is placed 30 blocks from the last; the fourth use is refused and the crystal
        // stays in Steve's hand.
        for (int i = 0; i < 4; i++) {
            steve.teleport(steve.getLocation().add(30, 0, 0));
            craft(steve, "disaster_ward");
            use(steve);
        }
        assertTrue(received(steve, "Max 3 active wards at once!"));
        assertEquals(Material.END_CRYSTAL, steve.getInventory().getItemInMainHand().getType(), "the fourth is kept");
    }
}
