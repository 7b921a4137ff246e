/*
 * Follows one meteor shower through the screens the UI manager shows: the start title and a boss
 * bar that drains, then the info and tip messages, then the end title. It also checks that bars
 * are shown to players who join late and removed when they quit. Finally it checks that broadcasts
 * skip empty or missing messages and fill in placeholders.
 */
package com.telmenia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmenia.PluginTestBase;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class UIManagerTest extends PluginTestBase {

    @Test
    void disasterShowsTitleDrainingBarInfoTipAndEndAnimation() {
        // A duration of 200 makes the disaster end on tick 200: the ticks below add up to 100,
        // when the bar is near half, then 199, when it is still active, then 200.
        plugin.getConfig().set("meteor.duration", 200);
        Player steve = server.join("Steve", false);
        plugin.getDisasterManager().startDisaster("meteor", steve.getLocation());
        assertEquals("&c&l⚠ METEOR SHOWER ⚠", text(steve.getTitles().get(0).title()));
        BossBar bar = steve.getBossBars().iterator().next();
        assertEquals("&c&lMETEOR SHOWER", text(bar.name()));

        // The info message is due by tick 20 and the tip by tick 60.
        server.tick(20);
        assertTrue(received(steve, "METEOR SHOWER — What to expect:"));
        server.tick(40);
        assertTrue(received(steve, "Tip: &7Find shelter under trees"));
        server.tick(40);
        assertTrue(bar.progress() < 0.6f && bar.progress() > 0.4f, "half the duration has passed");

        server.tick(99);
        assertTrue(plugin.getDisasterManager().isDisasterActive());
        server.tick();
        assertEquals("&a&lDISASTER OVER", text(steve.getTitles().get(1).title()));
        assertTrue(received(steve, "The disaster is over."));
        assertTrue(steve.getBossBars().isEmpty());
    }

    @Test
    void barsFollowPlayersWhoJoinAndQuit() {
        Player steve = server.join("Steve", false);
        plugin.getDisasterManager().startDisaster("earthquake", steve.getLocation());
        Player late = server.join("Late", false);
        // A player who joins during a disaster gets the same bars as the others, and they
        // disappear when that player quits.
        assertEquals(steve.getBossBars(), late.getBossBars());
        server.quit(late);
        assertTrue(late.getBossBars().isEmpty());
    }

    @Test
    void emptyOrMissingMessagesSendNothing() {
        Player steve = server.join("Steve", false);
        // Both an empty message and an unknown key send nothing. Placeholder pairs replace
        // {disaster} in the message, which is sent with the prefix in front.
        plugin.getConfig().set("messages.disaster-stop", "");
        plugin.getUIManager().broadcast("disaster-stop");
        plugin.getUIManager().broadcast("no-such-key");
        assertTrue(steve.getMessages().isEmpty());
        plugin.getUIManager().broadcast("disaster-start", "disaster", "Tornado");
        assertEquals("&8[&5ᴅᴍꜱᴘ&8] &c&lTornado &7has begun! Find shelter!", messages(steve).get(0));
    }
}
