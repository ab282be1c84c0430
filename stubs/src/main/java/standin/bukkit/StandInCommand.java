// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.util.List;

import org.bukkit.command.PluginCommand;

/** A command from plugin.yml with its aliases and usage text. */
final class StandInCommand extends PluginCommand {
    private final List<String> aliases;
    private final String usage;

    StandInCommand(String name, List<String> aliases, String usage) {
        super(name);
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
