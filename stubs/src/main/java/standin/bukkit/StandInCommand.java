// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** A command from plugin.yml with its aliases and usage text. */
final class StandInCommand extends PluginCommand {
    private final List<String> aliases;
    private final String usage;

    StandInCommand(String name, Plugin owner, List<String> aliases, String usage) {
        super(name, owner);
        this.aliases = aliases;
        this.usage = usage;
    }

    List<String> getAliases() {
        return aliases;
    }

    String getUsage() {
        return usage;
    }
}
