// Stand-in for the Paper server API: a console launcher. It creates the stand-in server with one
// world, loads the plug-in from the plugin.yml on the classpath, enables it, then reads standard input
// line by line until "stop" or the end of input, and disables the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private final Server server = new Server(new File("."));

    private Console() {}

    public static void main(String[] args) throws IOException {
        Console console = new Console();
        JavaPlugin plugin = console.server.loadPlugin();
        console.server.getPluginManager().enablePlugin(plugin);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("stop")) break;
            if (line.isEmpty()) continue;
            try {
                console.run(line, line.split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("Bad line '" + line + "': " + e.getMessage());
            }
        }
        console.server.getPluginManager().disablePlugin(plugin);
    }

    private void run(String line, String[] a) {
        if (line.startsWith("/")) server.dispatchCommand(server.getConsoleSender(), line.substring(1));
        else if (a[0].equals("tick")) server.tick(Integer.parseInt(a[1]));
        else System.out.println("Unknown line: " + line);
    }
}
