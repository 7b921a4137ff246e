// Stand-in for the Paper server API: the server console. Every line sent to it is printed and kept.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ConsoleCommandSender implements CommandSender {
    private final List<Component> messages = new ArrayList<>();

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }

    @Override public void sendMessage(Component message) {
        messages.add(message);
        System.out.println(LegacyComponentSerializer.legacyAmpersand().serialize(message));
    }

    public List<Component> getMessages() { return messages; }
}
