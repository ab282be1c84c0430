// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.command;

/** A command a plugin declares in plugin.yml; it runs through the executor and completer set here. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        // A null executor stays null in this stub; Bukkit falls back to the owning plugin.
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
