/*
 * Runs disasters through the disaster manager in a simulated server and checks the extras around
 * them. These are the special mob and its shard drop, the loot chest, the aftermath blocks, the
 * combo that follows two quick endings, the feature switches, and the Disaster Orb item. Most
 * tests start and stop a disaster at once, then advance server ticks at 20 per second to reach
 * delayed effects. The same world carries block-change counts across calls within a test, so later
 * assertions compare against running totals.
 */
package com.telmenia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class DisasterEventManagerTest extends PluginTestBase {

    private World world() { return server.getWorld(); }

    /**
     * Reads how many blocks of a material the world has recorded as changed, with 0 for a material
     * never touched.
     */
    private int changed(Material m) { return world().getChangedBlockCounts().getOrDefault(m, 0); }

    /**
     * Ends the disaster straight away, so the tests can look at what happens after a disaster ends
     * without waiting out its duration.
     */
    private void startAndStop(String type, Player at) {
        plugin.getDisasterManager().startDisaster(type, at.getLocation());
        plugin.getDisasterManager().stopCurrentDisaster();
    }

    // ── Special mob and shards ───────────────────────────────────────────────

    @Test
    void specialMobSpawnsDuringTheDisasterAndDropsAShardOrXp() {
        // Makes the earthquake long enough that it is still running when the special mob is due.
        plugin.getConfig().set("earthquake.duration", 2000);
        Player steve = server.join("Steve", false);
        plugin.getDisasterManager().startDisaster("earthquake", steve.getLocation());
        // No spawn message has arrived after 299 ticks, but one has arrived by tick 880 (299 +
        // 581), so the mob appears somewhere in that window.
        server.tick(299);
        assertFalse(received(steve, "has spawned"));
        server.tick(581);
        assertTrue(received(steve, "&eEarthbreaker &7has spawned during the disaster!"));
        LivingEntity mob = (LivingEntity) world().getEntities().stream()
                .filter(e -> e.getType() == EntityType.RAVAGER).findFirst().orElseThrow();
        assertEquals("&eEarthbreaker", text(mob.customName()));

        // The drop is random, so both outcomes are accepted: no items with 100 XP and a "no shard"
        // message, or an earthquake-tagged echo shard with 200 XP.
        EntityDeathEvent death = mob.die(steve);
        if (death.getDrops().isEmpty()) {
            assertEquals(100, death.getDroppedExp());
            assertTrue(received(steve, "No shard this time"));
        } else {
            ItemStack shard = death.getDrops().get(0);
            assertEquals(Material.ECHO_SHARD, shard.getType());
            assertEquals("earthquake", shard.getItemMeta().getPersistentDataContainer()
                    .get(plugin.getEventManager().KEY_SHARD, PersistentDataType.STRING));
            assertEquals(200, death.getDroppedExp());
            assertTrue(received(steve, "You obtained a &eQuake Shard"));
        }
    }

    @Test
    void noSpecialMobOnceTheDisasterHasEnded() {
        Player steve = server.join("Steve", false);
        startAndStop("meteor", steve);
        // 900 ticks is past the 880 that were enough for the earthquake's mob, yet no blaze may
        // appear because the meteor disaster was already stopped.
        server.tick(900);
        assertTrue(world().getEntities().stream().noneMatch(e -> e.getType() == EntityType.BLAZE));
    }

    // ── End of disaster ──────────────────────────────────────────────────────

    @Test
    void lootChestAppearsFilledAndIsRemovedAfterFiveMinutes() {
        Player steve = server.join("Steve", false);
        startAndStop("tornado", steve);
        // The chest announcement is searched across all of Steve's messages joined together; the
        // -? lets the coordinates be negative.
        Matcher m = Pattern.compile("appeared at &f(-?\\d+), (-?\\d+), (-?\\d+)").matcher(String.join("\n", messages(steve)));
        assertTrue(m.find());
        int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2)), z = Integer.parseInt(m.group(3));
        assertEquals(Material.CHEST, world().getBlockAt(x, y, z).getType());
        Inventory loot = world().getChestInventory(x, y, z);
        // Empty slots come back as null and are dropped, so items.get(0) is the first real stack,
        // which must be 2 to 4 golden apples.
        List<ItemStack> items = Arrays.stream(loot.getContents()).filter(Objects::nonNull).toList();
        assertEquals(Material.GOLDEN_APPLE, items.get(0).getType());
        assertTrue(items.get(0).getAmount() >= 2 && items.get(0).getAmount() <= 4);
        assertTrue(items.stream().anyMatch(i -> i.getItemMeta().getPersistentDataContainer()
                .has(plugin.getEventManager().KEY_SHARD, PersistentDataType.STRING)));

        // 6000 ticks is five minutes at 20 ticks per second, after which the chest block must be
        // air again.
        server.tick(6000);
        assertEquals(Material.AIR, world().getBlockAt(x, y, z).getType());
    }

    @Test
    void aftermathScarsTheGroundTwoSecondsAfterTheEnd() {
        plugin.getConfig().set("features.loot-chest", false);
        Player steve = server.join("Steve", false);
        startAndStop("lightning", steve);
        // The aftermath lands on exactly the 40th tick, two seconds after the end: after 39 ticks
        // no coarse dirt has changed, and one more tick brings it.
        server.tick(39);
        assertEquals(0, changed(Material.COARSE_DIRT));
        server.tick();
        assertTrue(changed(Material.COARSE_DIRT) > 100);
        // Equal counts show that each scarred block was paired with a fire block.
        assertEquals(changed(Material.COARSE_DIRT), changed(Material.FIRE));
        // The counters keep running from the lightning run, so this checks only that earthquake
        // water passes 100.
        startAndStop("earthquake", steve);
        server.tick(40);
        assertTrue(changed(Material.WATER) > 100, "an earthquake leaves pools on the ground");
    }

    @Test
    void twoEndsWithinFiveMinutesStartADeadlyDisaster() {
        Player steve = server.join("Steve", false);
        startAndStop("earthquake", steve);
        // The second ending comes 200 ticks after the first, well inside the five-minute window of
        // 6000 ticks.
        server.tick(200);
        assertFalse(plugin.getDisasterManager().isDisasterActive());
        startAndStop("tornado", steve);
        // The combo starts exactly 100 ticks after the second ending: it is absent after 99 and
        // present after 100.
        server.tick(99);
        assertFalse(plugin.getDisasterManager().isDisasterActive());
        server.tick();
        assertTrue(received(steve, "DISASTER COMBO!"));
        assertTrue(plugin.getDisasterManager().getCurrentDisaster().getId().startsWith("deadly_"));
    }

    @Test
    void featureSwitchesTurnTheExtrasOff() {
        // With all three switches off, two meteor endings in a row must give no combo, no chest
        // and no magma or basalt blocks.
        for (String f : List.of("loot-chest", "aftermath", "disaster-combo")) plugin.getConfig().set("features." + f, false);
        Player steve = server.join("Steve", false);
        startAndStop("meteor", steve);
        startAndStop("meteor", steve);
        server.tick(200);
        assertFalse(plugin.getDisasterManager().isDisasterActive());
        assertEquals(0, changed(Material.CHEST) + changed(Material.MAGMA_BLOCK) + changed(Material.BASALT));
    }

    // ── Disaster Orb ─────────────────────────────────────────────────────────

    @Test
    void orbIsConsumedAndStartsAnEnabledDisasterASecondLater() {
        // Only lightning is enabled, so the disaster the orb picks is known in advance.
        for (String type : DisasterManager.getValidTypes())
            plugin.getConfig().set("general.enabled-disasters." + type, type.equals("lightning"));
        Player steve = server.join("Steve", false);
        // The orb recipe is discovered on join under the dmsp namespace.
        assertTrue(steve.getDiscoveredRecipes().contains(new NamespacedKey("dmsp", "disaster_orb")));
        craft(steve, "disaster_orb").setAmount(3);
        server.interact(steve, Action.LEFT_CLICK_AIR);
        assertEquals(3, steve.getInventory().getItemInMainHand().getAmount(), "only a right click uses an orb");
        // A right click fires one event per hand; the first is cancelled, and the count dropping
        // from 3 to 2 shows only one orb was used.
        List<PlayerInteractEvent> click = server.interact(steve, Action.RIGHT_CLICK_BLOCK);
        assertTrue(click.get(0).isCancelled());
        assertEquals(2, steve.getInventory().getItemInMainHand().getAmount(), "the off-hand event of the click uses none");
        assertFalse(received(steve, "already active"));
        assertTrue(received(steve, "Steve &7activated a &5Disaster Orb"));
        // The orb starts its disaster 20 ticks (one second) after the click: nothing after 19
        // ticks, lightning after 20.
        server.tick(19);
        assertFalse(plugin.getDisasterManager().isDisasterActive());
        server.tick();
        assertEquals("lightning", plugin.getDisasterManager().getCurrentDisaster().getId());

        // A second use while a disaster runs is refused with a message and uses no orb, so the
        // count stays at 2.
        server.interact(steve, Action.RIGHT_CLICK_AIR);
        assertTrue(received(steve, "A disaster is already active!"));
        assertEquals(2, steve.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void plainItemsDoNothingOnRightClick() {
        Player steve = server.join("Steve", false);
        // A nether star is not an orb, so the click is left uncancelled and nothing starts even 40
        // ticks later.
        steve.getInventory().setItemInMainHand(new ItemStack(Material.NETHER_STAR));
        assertFalse(server.interact(steve, Action.RIGHT_CLICK_AIR).get(0).isCancelled());
        server.tick(40);
        assertNull(plugin.getDisasterManager().getCurrentDisaster());
    }
}
