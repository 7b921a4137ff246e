/*
 * Starts each disaster type next to a joined player and advances the server tick by tick. It then
 * reads the world's record of weather, time, particles, explosions, lightning strikes, entities
 * and changed blocks. Several tests first overwrite config keys so that one behaviour stands out,
 * such as a single meteor cluster or a certain mob spawn. Stopping a disaster is checked to undo
 * its weather and remove its display entities.
 */
package com.telmenia.disasters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Each disaster started as the command starts it, run tick by tick on the stand-in world. */
class DisasterTest extends PluginTestBase {

    private World world() { return server.getWorld(); }

    /**
     * Steve joins without admin rights and the disaster is centred on where he stands; the start
     * must succeed.
     */
    private Player startWithPlayer(String type) {
        Player steve = server.join("Steve", false);
        assertTrue(plugin.getDisasterManager().startDisaster(type, steve.getLocation()));
        return steve;
    }

    private long count(Class<?> cls) {
        return world().getEntities().stream().filter(cls::isInstance).count();
    }

    private int changed(Material m) {
        return world().getChangedBlockCounts().getOrDefault(m, 0);
    }

    @Test
    void tornadoDarkensPullsDamagesAndLiftsDebris() {
        Player steve = startWithPlayer("tornado");
        server.tick(20);
        assertTrue(world().hasStorm() && world().isThundering());
        assertEquals(18000, world().getTime());
        assertTrue(steve.getVelocity().getY() > 0);
        assertEquals(16.0, steve.getHealth());
        assertTrue(count(BlockDisplay.class) > 0);
        assertTrue(changed(Material.AIR) > 0);

        plugin.getDisasterManager().stopCurrentDisaster();
        // Stopping must remove every debris display and clear the storm at once, with no tick in
        // between.
        assertEquals(0, count(BlockDisplay.class));
        assertFalse(world().hasStorm() || world().isThundering());
    }

    @Test
    void meteorShowerDropsMeteorsThatExplodeAndSeedOres() {
        startWithPlayer("meteor");
        server.tick(2);
        assertTrue(count(BlockDisplay.class) >= 9, "three clusters of meteors");
        server.tick(120);
        assertTrue(world().getExplosions() > 0);
        assertTrue(changed(Material.AIR) > 0);
        assertTrue(world().getParticles().containsKey(Particle.CLOUD), "shockwave ring");
        long ores = world().getChangedBlockCounts().keySet().stream().filter(m -> m.name().endsWith("_ORE")).count();
        assertTrue(ores > 0);
    }

    @Test
    void aMeteorClusterImpactsOnceAndItsCraterKeepsTheSeededOres() {
        // One cluster, a wave interval and duration too long to come round within the test, one
        // block of movement per tick and a diamond chance of 1.0 leave a single slow meteor whose
        // ores can be watched.
        plugin.getConfig().set("meteor.clusters-per-wave", 1);
        plugin.getConfig().set("meteor.wave-interval", 100000);
        plugin.getConfig().set("meteor.duration", 100000);
        plugin.getConfig().set("meteor.displacement-per-tick", 1);
        plugin.getConfig().set("meteor.ore-chances.diamond", 1.0);
        startWithPlayer("meteor");
        int ores = 0;
        for (int t = 0; t < 2000; t++) {
            server.tick();
            // Checked on every tick: the diamond ore count may only grow, so no later crater step
            // may turn ore that the impact placed back into air.
            assertTrue(changed(Material.DIAMOND_ORE) >= ores, "a crater removal turned seeded ore into air");
            ores = changed(Material.DIAMOND_ORE);
        }
        assertEquals(1, world().getExplosions(), "one cluster, one impact");
        assertTrue(ores > 0);
    }

    @Test
    void meteorShowerWithoutFallingBlocksMarksTargetsWithFlameAndStillImpacts() {
        plugin.getConfig().set("features.falling-blocks", false);
        plugin.getConfig().set("meteor.wave-interval", 1000);
        startWithPlayer("meteor");
        server.tick(60);
        assertEquals(0, count(BlockDisplay.class));
        int flames = world().getParticles().get(Particle.FLAME);
        assertTrue(flames > 0);
        assertTrue(world().getExplosions() > 0);
        server.tick(40);
        // Forty ticks later the flame count is unchanged: each target's column stopped at its
        // impact, and the long wave interval brought no new targets.
        assertEquals(flames, world().getParticles().get(Particle.FLAME), "a target's flame column ends at its impact");
    }

    @Test
    void earthquakeShakesPlayersAndBreaksBlocksThroughTheQueue() {
        Player steve = startWithPlayer("earthquake");
        server.tick(40);
        assertTrue(world().hasStorm() && !world().isThundering());
        assertEquals(14000, world().getTime());
        assertNotEquals(0.0, steve.getVelocity().lengthSquared());
        assertTrue(changed(Material.AIR) > 0);
        assertTrue(count(FallingBlock.class) > 0);
        plugin.getDisasterManager().stopCurrentDisaster();
        assertFalse(world().hasStorm());
    }

    @Test
    void lightningStormStrikesNearPlayersAndItsTaggedMobDropsConfiguredLoot() {
        plugin.getConfig().set("lightning.spawn-mob.chance", 1.0);
        plugin.getConfig().set("lightning.spawn-mob.drops",
                List.of(Map.of("material", "ECHO_SHARD", "chance", 1.0, "amount", 2)));
        Player steve = startWithPlayer("lightning");
        server.tick(60);
        assertTrue(world().isThundering());
        assertEquals(5, world().getLightningStrikes());

        // With a spawn chance of 1.0 a strike must have produced a Warden; orElseThrow fails the
        // test if none exists.
        Warden warden = (Warden) world().getEntities().stream().filter(e -> e instanceof Warden).findFirst().orElseThrow();
        assertEquals("&cᴋᴀʟᴀᴍᴏᴛᴀ", text(warden.customName()));
        assertNotNull(warden.getPersistentDataContainer()
                .get(plugin.getProtectionManager().KEY_CUSTOM_MOB, PersistentDataType.BYTE));
        assertEquals(150, warden.getAnger(steve));
        assertEquals(steve, warden.getTarget());

        // Killing it as Steve fires the death event, whose drops come from the configured list:
        // two echo shards at chance 1.0.
        EntityDeathEvent death = warden.die(steve);
        assertEquals(Material.ECHO_SHARD, death.getDrops().get(0).getType());
        assertEquals(2, death.getDrops().get(0).getAmount());
        assertTrue(death.getDroppedExp() >= 50 && death.getDroppedExp() < 100);
        plugin.getDisasterManager().stopCurrentDisaster();
        assertFalse(world().hasStorm() || world().isThundering());
    }

    @Test
    void lightningLandsOnTheColumnItFallsInAtNegativeCoordinates() {
        // A spread radius of 0 puts each strike in the player's own column, and a fire chance of
        // 1.0 lights it.
        plugin.getConfig().set("lightning.spread-radius", 0);
        plugin.getConfig().set("lightning.fire-chance", 1.0);
        plugin.getConfig().set("lightning.spawn-mob.enabled", false);
        Player steve = startWithPlayer("lightning");
        // A stone pillar from y 65 to 70 in column -1,-1; standing at -0.5 puts the player in that
        // column because block coordinates round down rather than toward zero.
        for (int y = 65; y <= 70; y++) world().getBlockAt(-1, y, -1).setType(Material.STONE, false);
        steve.teleport(new Location(world(), -0.5, 71, -0.5));
        server.tick(60);
        // Fire must sit on top of the pillar at y 71 while its base stays stone, so the strike
        // found the right column.
        assertEquals(Material.FIRE, world().getBlockAt(-1, 71, -1).getType());
        assertEquals(Material.STONE, world().getBlockAt(-1, 65, -1).getType());
    }

    @Test
    void deadlyEarthquakeCarvesChasms() {
        // Block falls are turned off so the air counted comes from the chasm alone.
        plugin.getConfig().set("earthquake.block-fall-chance", 0.0);
        startWithPlayer("deadly_earthquake");
        server.tick(30);
        // Raising the queue's rate to 500 operations per tick lets the queued chasm work finish in
        // the next two ticks.
        plugin.getBlockQueueManager().setOpsPerTick(500);
        server.tick(2);
        // One segment is 9 columns of 40 blocks each, so at least 360 blocks must have become air.
        assertTrue(changed(Material.AIR) >= 40 * 9, "a segment of 3x3 columns, each 40 deep");
    }

    @Test
    void deadlyMeteorLeavesCratersWithAMagmaFloor() {
        plugin.getConfig().set("meteor.explosion-power", 1.0);
        // An explosion power of 1.0 and 500 blocks of movement per tick make the meteors land
        // within the 100 ticks.
        plugin.getConfig().set("meteor.displacement-per-tick", 500);
        startWithPlayer("deadly_meteor");
        server.tick(100);
        assertTrue(changed(Material.MAGMA_BLOCK) > 0);
        assertTrue(world().getParticles().containsKey(Particle.EXPLOSION_EMITTER));
    }

    @Test
    void driftHeadsForTheNearestNonCreativePlayerAndStopsEightBlocksAway() {
        Player steve = server.join("Steve", false);
        // The disaster starts 9 blocks east of Steve; Builder stands one block further east but is
        // in creative, so the drift passes him over.
        Location start = steve.getLocation().add(9, 0, 0);
        Player builder = server.join("Builder", false);
        builder.setGameMode(GameMode.CREATIVE);
        builder.teleport(start.clone().add(1, 0, 0));
        plugin.getDisasterManager().startDisaster("earthquake", start);
        server.tick(40);
        // After 40 ticks the centre has moved from Steve's X plus 9 toward him and stopped at
        // Steve's X plus 8, within 1e-9.
        assertEquals(steve.getLocation().getX() + 8, plugin.getDisasterManager().getCurrentDisaster().getCentre().getX(), 1e-9);
    }
}
