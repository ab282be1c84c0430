// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** What a JavaPlugin receives from the server that creates it, handed over while its constructor runs. */
public record PluginSetup(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader, Logger logger) {
    private static final ThreadLocal<PluginSetup> CURRENT = new ThreadLocal<>();

    public static PluginSetup current() {
        return CURRENT.get();
    }

    static void set(PluginSetup setup) {
        if (setup == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(setup);
        }
    }
}
