/*
 * Runs /dmsp through the server's dispatcher as a player, an admin or the console, then checks
 * both the reply lines and the plug-in state they should have changed. Replies are compared as
 * &-coded strings with the prefix included, so colour codes are part of each expectation. The last
 * test walks through every refusal: usage, permission, players only, unknown type, nothing active,
 * already active and no players online.
 */
package com.telmenia.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class DisasterCommandTest extends PluginTestBase {

    private static String joined(List<String> lines) { return String.join("\n", lines); }

    @Test
    void startMatchesTypeWithoutCaseAndPassesItInLowerCase() {
        Player admin = server.join("Admin", true);
        // Mixed case must still start the tornado, and the id it is stored under must be lower
        // case.
        assertTrue(joined(command(admin, "dmsp start ToRnAdO")).contains("Started &cTORNADO"));
        assertEquals("tornado", plugin.getDisasterManager().getCurrentDisaster().getId());
        server.tick(60);
        // Sixty ticks in, the tornado's tip must have been sent, which shows the type reached that
        // lookup in lower case.
        assertTrue(received(admin, "Get underground"), "the tornado tip is keyed in lower case");
    }

    @Test
    void startFromConsoleCentresOnAnOnlinePlayer() {
        Player steve = server.join("Steve", false);
        steve.teleport(steve.getLocation().add(500, 0, 0));
        command(server.getConsoleSender(), "dmsp start earthquake");
        // The centre is Steve's spot: the join X of 0.5 plus the 500-block move gives 500.5.
        assertEquals(500.5, plugin.getDisasterManager().getCurrentDisaster().getCentre().getX());
    }

    @Test
    void stopEndsTheActiveDisaster() {
        Player admin = server.join("Admin", true);
        command(admin, "dmsp start lightning");
        assertTrue(joined(command(admin, "dmsp stop")).contains("Disaster stopped"));
        assertFalse(plugin.getDisasterManager().isDisasterActive());
    }

    @Test
    void schedulerStopsStartsAndReports() {
        CommandSender console = server.getConsoleSender();
        assertTrue(joined(command(console, "dmsp scheduler stop")).contains("&cstopped"));
        assertFalse(plugin.getScheduler().isRunning());
        assertTrue(joined(command(console, "dmsp scheduler")).contains("&cstopped"));
        assertTrue(joined(command(console, "dmsp scheduler start")).contains("&arunning"));
        assertTrue(plugin.getScheduler().isRunning());
    }

    @Test
    void statusShowsDisasterProgressSchedulerAndQueue() {
        Player admin = server.join("Admin", true);
        command(admin, "dmsp start tornado");
        server.tick(40);
        // Forty ticks into the tornado the status reads 40 of its 800 ticks; the expected queue
        // size is taken from the manager, since it depends on the disaster's block work.
        assertEquals(List.of("&8[&5ᴅᴍꜱᴘ&8] &7Disaster: &cTORNADO &7(40/800 ticks)",
                        "&8[&5ᴅᴍꜱᴘ&8] &7Scheduler: &arunning",
                        "&8[&5ᴅᴍꜱᴘ&8] &7Block queue: &f" + plugin.getBlockQueueManager().getQueueSize()),
                command(admin, "dmsp status"));
    }

    @Test
    void reloadMakesEditedConfigTakeEffect() throws Exception {
        Player steve = server.join("Steve", false);
        File config = new File(plugin.getDataFolder(), "config.yml");
        // The file on disk is edited after enable, so only the reload can make the shop see shop:
        // false.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("shop: true", "shop: false"));
        assertTrue(joined(command(server.getConsoleSender(), "dmsp reload")).contains("Config reloaded"));
        command(steve, "dmsp shop");
        assertTrue(received(steve, "The Disaster Shop is currently disabled."));
    }

    @Test
    void shopOpensTheShopWindow() {
        Player steve = server.join("Steve", false);
        command(steve, "dmsp shop");
        assertEquals("§5§lDisaster Shop", text(steve.getOpenInventory().title()));
    }

    @Test
    void statsAndTopAnswerFromSurvivals() {
        Player steve = server.join("Steve", false);
        // Before any survival the board is empty and the placeholder line is the whole reply.
        assertEquals(List.of("&8[&5ᴅᴍꜱᴘ&8] &7No one has survived a disaster yet."), command(steve, "dmsp top"));
        plugin.getDisasterManager().startDisaster("earthquake", steve.getLocation());
        plugin.getDisasterManager().stopCurrentDisaster();
        // One tick after the stop the survival is counted, so both the stats line and the board
        // reflect one earthquake lived through.
        server.tick();

        assertEquals(List.of("&8[&5ᴅᴍꜱᴘ&8] &6Coins: &e11 &7| &6Streak: &e1 &7| &6Survived: &e1 &7| &6Rank: &7Novice"),
                command(steve, "dmsp stats"));
        // The console may run top too, and Steve heads it as #1.
        assertEquals(List.of("&8[&5ᴅᴍꜱᴘ&8] &6&lTop survivors", "&8[&5ᴅᴍꜱᴘ&8] &e#1 &fSteve &7- &a1 survived"),
                command(server.getConsoleSender(), "dmsp top"));
    }

    @Test
    void refusalsAndErrors() {
        CommandSender console = server.getConsoleSender();
        Player steve = server.join("Steve", false);
        Player admin = server.join("Admin", true);
        String usage = "&8[&5ᴅᴍꜱᴘ&8] &7Usage: &f/dmsp <start|stop|scheduler|status|reload|shop|stats|top>";
        assertEquals(List.of(usage), command(admin, "dmsp"));
        // An unknown subcommand gets the same usage line as no subcommand at all.
        assertEquals(List.of(usage), command(admin, "dmsp volcano"));
        // Steve lacks the permission, so each admin subcommand is refused; the next assert shows
        // that scheduler stop really did nothing.
        for (String sub : List.of("start tornado", "stop", "scheduler stop", "status", "reload"))
            assertTrue(joined(command(steve, "dmsp " + sub)).contains("permission"), sub);
        assertTrue(plugin.getScheduler().isRunning());
        assertTrue(joined(command(console, "dmsp shop")).contains("players only"));
        assertTrue(joined(command(console, "dmsp stats")).contains("players only"));
        // An unknown type lists every valid type, in this order.
        assertTrue(joined(command(admin, "dmsp start volcano"))
                .contains("tornado, meteor, earthquake, lightning, deadly_earthquake, deadly_meteor"));
        assertTrue(joined(command(admin, "dmsp stop")).contains("No disaster is active"));
        command(admin, "dmsp start meteor");
        // A second start is refused and the meteor shower keeps running.
        assertTrue(joined(command(admin, "dmsp start tornado")).contains("already active"));
        assertEquals("meteor", plugin.getDisasterManager().getCurrentDisaster().getId());

        // The disaster is stopped and both players leave, so the console start finds nobody to
        // centre on.
        command(admin, "dmsp stop");
        server.quit(steve);
        server.quit(admin);
        assertTrue(joined(command(console, "dmsp start tornado")).contains("No players online"));
    }
}
