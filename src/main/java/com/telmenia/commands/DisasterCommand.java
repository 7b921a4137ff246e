/*
 * Parses /dmsp and sends every reply with the prefix in front and its &-codes turned into
 * formatted text. onCommand lowercases the first argument and refuses the admin subcommands to
 * senders without dmsp.admin before anything runs. It then dispatches to one handler per
 * subcommand, and anything else gets a usage line. The handlers drive the disaster manager,
 * scheduler, block queue, stats and shop through the plug-in and report each outcome, success or
 * refusal, to the sender.
 */
package com.telmenia.commands;

import com.telmenia.DMSP;
import com.telmenia.disasters.Disaster;
import com.telmenia.managers.DisasterManager;
import com.telmenia.managers.DisasterStatsManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /dmsp command: start, stop, scheduler, status and reload for admins (dmsp.admin); shop and
 * stats for players; top for everyone.
 */
public class DisasterCommand implements CommandExecutor {

    private final DMSP plugin;

    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    private static final String PREFIX = "&8[&5ᴅᴍꜱᴘ&8] ";

    /**
     * Only these subcommands need dmsp.admin; shop, stats and top are limited here by sender type
     * alone.
     */
    private static final List<String> ADMIN_SUBCOMMANDS =
            List.of("start", "stop", "scheduler", "status", "reload");

    public DisasterCommand(DMSP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument gives the empty string, which matches no case and prints the usage;
        // lowercasing lets START or Stop match.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        // The check runs before the switch, so a denied subcommand has no effect: a non-admin
        // sending scheduler stop leaves the scheduler running.
        if (ADMIN_SUBCOMMANDS.contains(sub) && !sender.hasPermission("dmsp.admin")) {
            send(sender, "&cYou don't have permission to do that.");
            return true;
        }
        switch (sub) {
            case "start"     -> start(sender, args);
            case "stop"      -> stop(sender);
            case "scheduler" -> scheduler(sender, args);
            case "status"    -> status(sender);
            case "reload"    -> {
                // reloadConfig rereads config.yml from disk, so edits made since enable apply to
                // any code that reads getConfig afterwards.
                plugin.reloadConfig();
                send(sender, "&aConfig reloaded.");
            }
            case "shop"      -> {
                if (sender instanceof Player player) plugin.getShopManager().openShop(player);
                else send(sender, "&cThis command is for players only.");
            }
            case "stats"     -> stats(sender);
            case "top"       -> top(sender);
            default          -> send(sender, "&7Usage: &f/dmsp <start|stop|scheduler|status|reload|shop|stats|top>");
        }
        // Returning true in every case keeps Bukkit from also sending the command's plugin.yml
        // usage text.
        return true;
    }

    // ── Admin subcommands ────────────────────────────────────────────────────

    private void start(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "&7Usage: &f/dmsp start <type>");
            return;
        }
        // The type check ignores case, so ToRnAdO passes here and is lowercased just below.
        if (!DisasterManager.isValidType(args[1])) {
            send(sender, "&cUnknown disaster type: &f" + args[1] + "&c. Valid types: &f"
                    + String.join(", ", DisasterManager.getValidTypes()));
            return;
        }
        // Lower case, because the tips, special mobs and info lines are keyed in lower case.
        String type = args[1].toLowerCase();
        // A player centres the disaster on where they stand; the console borrows a random online
        // player's location, which is empty when nobody is online.
        Optional<Location> centre = sender instanceof Player player
                ? Optional.of(player.getLocation())
                : plugin.getDisasterManager().getRandomPlayerLocation();
        if (centre.isEmpty()) {
            send(sender, "&cNo players online.");
            return;
        }
        // A false result is reported as a disaster already being underway.
        if (!plugin.getDisasterManager().startDisaster(type, centre.get())) {
            send(sender, "&cA disaster is already active!");
            return;
        }
        // Right after a successful start the current disaster is the one just created, so its
        // display name is shown.
        send(sender, "&aStarted &c" + plugin.getDisasterManager().getCurrentDisaster().getDisplayName() + "&a.");
    }

    private void stop(CommandSender sender) {
        if (!plugin.getDisasterManager().isDisasterActive()) {
            send(sender, "&cNo disaster is active.");
            return;
        }
        plugin.getDisasterManager().stopCurrentDisaster();
        send(sender, "&aDisaster stopped.");
    }

    private void scheduler(CommandSender sender, String[] args) {
        // A missing action only reports the state; start or stop changes it and then reports;
        // anything else prints usage and returns without reporting.
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        if (action.equals("start")) plugin.getScheduler().start();
        else if (action.equals("stop")) plugin.getScheduler().stop();
        else if (!action.isEmpty()) {
            send(sender, "&7Usage: &f/dmsp scheduler <start|stop>");
            return;
        }
        send(sender, "&7Scheduler: " + (plugin.getScheduler().isRunning() ? "&arunning" : "&cstopped"));
    }

    private void status(CommandSender sender) {
        Disaster d = plugin.getDisasterManager().getCurrentDisaster();
        // Shows none unless a current disaster exists and is active; progress is elapsed over
        // total ticks, for example (40/800 ticks) for a tornado 40 ticks in.
        send(sender, d != null && d.isActive()
                ? "&7Disaster: &c" + d.getDisplayName() + " &7(" + d.getTicksElapsed() + "/" + d.getDurationTicks() + " ticks)"
                : "&7Disaster: &fnone");
        send(sender, "&7Scheduler: " + (plugin.getScheduler().isRunning() ? "&arunning" : "&cstopped"));
        send(sender, "&7Block queue: &f" + plugin.getBlockQueueManager().getQueueSize());
    }

    // ── Player subcommands ───────────────────────────────────────────────────

    private void stats(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, "&cThis command is for players only.");
            return;
        }
        DisasterStatsManager stats = plugin.getStatsManager();
        UUID uuid = player.getUniqueId();
        send(sender, "&6Coins: &e" + stats.coins(uuid) + " &7| &6Streak: &e" + stats.streak(uuid)
                + " &7| &6Survived: &e" + stats.survived(uuid) + " &7| &6Rank: &r" + stats.getRank(uuid));
    }

    private void top(CommandSender sender) {
        // Entries pair a player name with a survival count in the order getLeaderboard returns
        // them; positions are numbered from 1.
        List<Map.Entry<String, Integer>> board = plugin.getStatsManager().getLeaderboard();
        if (board.isEmpty()) {
            send(sender, "&7No one has survived a disaster yet.");
            return;
        }
        send(sender, "&6&lTop survivors");
        for (int i = 0; i < board.size(); i++) {
            send(sender, "&e#" + (i + 1) + " &f" + board.get(i).getKey() + " &7- &a" + board.get(i).getValue() + " survived");
        }
    }

    private static void send(CommandSender sender, String text) {
        // PREFIX is joined on before the &-codes are parsed, so the prefix's own colours apply as
        // well.
        sender.sendMessage(LEGACY.deserialize(PREFIX + text));
    }
}
