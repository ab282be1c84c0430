// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import org.bukkit.command.CommandSender;

/** The server console: it has every permission and prints what it receives as "[console] ...". */
final class ConsoleSender implements CommandSender {
    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[console] " + message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
