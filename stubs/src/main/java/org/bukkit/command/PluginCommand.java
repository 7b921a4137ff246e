// Stand-in for the Paper server API: a plug-in's command; it runs its executor, or the plug-in when none is set.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.executor = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** A false answer from the executor shows the usage, as the server does. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled) sender.sendMessage(Component.text("/" + getName()));
        return handled;
    }
}
