// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Runs one plugin in a stand-in server and plays its players from input lines: a plain line is a
 * console command, the verbs (join, quit, as, tab, move, click, drag, damage, inv, wait, stop)
 * act for players. Every line is handled on the server's main thread.
 */
public final class BukkitStandIn {
    private final StandInServer server;
    private final Path serverDir;
    private final ConsoleSender console;
    private JavaPlugin plugin;
    private boolean enabled;
    private boolean stopped;

    private BukkitStandIn(StandInServer server, Path serverDir) {
        this.server = server;
        this.serverDir = serverDir;
        this.console = new ConsoleSender(server);
    }

    /** args: plugin jar, then the server directory (default "."). Reads lines until "stop" or the end of input. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java -cp <stand-in jar> standin.bukkit.BukkitStandIn <plugin jar> [server dir]");
            System.exit(2);
        }
        Path jar = Path.of(args[0]);
        Path dir = Path.of(args.length > 1 ? args[1] : ".");
        // Classes come from the stand-in first, then the jar; files (plugin.yml, config.yml, ...) only from the jar.
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, BukkitStandIn.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                return findResource(name);
            }
        };
        BukkitStandIn standIn = start(dir, loader, true);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!standIn.stopped && (line = input.readLine()) != null) {
            System.out.println("> " + line);
            standIn.run(line);
        }
        standIn.stop();
        loader.close();
        // Threads the plugin may have left behind do not keep the process alive.
        System.exit(0);
    }

    /**
     * Reads plugin.yml through pluginClasses, creates the main class and calls onEnable; the data
     * folder is serverDir/plugins/name. The main thread is ticking when this returns.
     */
    public static BukkitStandIn start(Path serverDir, ClassLoader pluginClasses) {
        return start(serverDir, pluginClasses, false);
    }

    private static BukkitStandIn start(Path serverDir, ClassLoader pluginClasses, boolean echo) {
        StandInServer server = new StandInServer(echo);
        Bukkit.setServer(server);
        BukkitStandIn standIn = new BukkitStandIn(server, serverDir);
        server.startThread();
        standIn.onMain(() -> standIn.load(pluginClasses));
        return standIn;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Handles one line as main() does; returns every line printed since the previous call, '\n'-joined. */
    public String run(String line) {
        String text = line.stripLeading();
        if (text.strip().equals("stop")) {
            stop();
        } else if (!stopped) {
            onMain(() -> handle(text));
        }
        return String.join("\n", server.drainOutput());
    }

    /** onDisable, then the main thread ends. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        onMain(() -> {
            disable();
            server.print("Server stopped");
        });
        server.shutdown();
    }

    private void onMain(Runnable job) {
        if (server.isPrimaryThread()) {
            job.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(job, null);
        server.execute(task);
        try {
            task.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            server.getLogger().log(Level.SEVERE, "Error on the server thread", exception.getCause());
        }
    }

    // ---- loading ----

    @SuppressWarnings("unchecked")
    private void load(ClassLoader loader) {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("plugin.yml not found");
            }
            description = (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read plugin.yml", exception);
        }
        // A missing name or version becomes the text "null" here. Bukkit refuses to load a
        // plugin.yml that lacks either of them.
        String name = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        PluginSetup.set(new PluginSetup(server, new PluginDescriptionFile(name, version),
                serverDir.resolve("plugins").resolve(name).toFile(), loader, server.newLogger()));
        try {
            plugin = Class.forName(String.valueOf(description.get("main")), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create the main class of " + name, exception);
        } finally {
            PluginSetup.set(null);
        }
        readCommands((Map<String, Object>) description.get("commands"));
        readPermissions((Map<String, Object>) description.get("permissions"));

        plugin.getLogger().info("Enabling " + name + " v" + version);
        enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name + " (Is it up to date?)", throwable);
            disable();
        }
    }

    private void disable() {
        if (!enabled) {
            return;
        }
        enabled = false;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getName(), throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private void readCommands(Map<String, Object> commands) {
        if (commands == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : commands.entrySet()) {
            Map<String, Object> values = entry.getValue() instanceof Map ? (Map<String, Object>) entry.getValue() : Map.of();
            List<String> aliases = new ArrayList<>();
            if (values.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (values.get("aliases") != null) {
                aliases.add(String.valueOf(values.get("aliases")));
            }
            String usage = values.get("usage") == null ? "" : String.valueOf(values.get("usage"));
            // Only aliases and usage are read. Bukkit also reads description, permission and
            // permission-message, and stops a sender who lacks the command's permission from
            // running it.
            server.registerCommand(new StandInCommand(entry.getKey(), aliases, usage));
        }
    }

    @SuppressWarnings("unchecked")
    private void readPermissions(Map<String, Object> permissions) {
        if (permissions == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : permissions.entrySet()) {
            Map<String, Object> values = entry.getValue() instanceof Map ? (Map<String, Object>) entry.getValue() : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (values.get("children") instanceof Map<?, ?> map) {
                map.forEach((child, value) -> children.put(String.valueOf(child), !Boolean.FALSE.equals(value)));
            } else if (values.get("children") instanceof List<?> list) {
                list.forEach(child -> children.put(String.valueOf(child), true));
            }
            server.addPermission(new StandInServer.Permission(entry.getKey(), permissionDefault(values.get("default")), children));
        }
    }

    /** "true", "false", "op" or "not op"; unset means op. */
    private String permissionDefault(Object value) {
        // Bukkit first strips every character other than a to z and '!' from the lowercased text,
        // so "not_op" or "is op" also match there. It also rejects an unknown value with an
        // exception instead of falling back to op.
        String text = value == null ? "op" : String.valueOf(value).toLowerCase(Locale.ROOT);
        return switch (text) {
            case "true", "false" -> text;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> "op";
            case "not op", "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> "not op";
            default -> {
                server.getLogger().warning("Unknown permission default '" + value + "', using op");
                yield "op";
            }
        };
    }

    // ---- lines ----

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(words);
                case "quit" -> quit(words);
                case "as" -> {
                    StandInPlayer player = online(words, 1);
                    if (player != null) {
                        dispatch(player, rest(line, 2));
                    }
                }
                case "tab" -> tab(words, line);
                case "move" -> move(words);
                case "click" -> click(words);
                case "drag" -> drag(words);
                case "damage" -> damage(words);
                case "inv" -> inventory(words);
                case "wait" -> {
                    long ticks = Long.parseLong(words[1]);
                    // These ticks run back to back on this thread, not 50 ms apart as on a Bukkit
                    // server.
                    for (long tick = 0; tick < ticks; tick++) {
                        server.scheduler().tick();
                    }
                    server.print("waited " + ticks + " ticks");
                }
                default -> dispatch(console, line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException exception) {
            server.print("error: " + (exception instanceof ArrayIndexOutOfBoundsException ? "missing arguments" : exception.getMessage()) + " in: " + line.trim());
        }
    }

    /** The line after its first count words, spacing kept. */
    private static String rest(String line, int count) {
        String text = line.stripLeading();
        for (int word = 0; word < count; word++) {
            int space = text.indexOf(' ');
            if (space < 0) {
                return "";
            }
            text = text.substring(space + 1).stripLeading();
        }
        return text;
    }

    private StandInPlayer online(String[] words, int index) {
        StandInPlayer player = (StandInPlayer) server.getPlayerExact(words[index]);
        if (player == null) {
            server.print(words[index] + " is not online");
        }
        return player;
    }

    private void join(String[] words) {
        if (server.getPlayerExact(words[1]) != null) {
            server.print(words[1] + " is already online");
            return;
        }
        boolean op = words.length > 2 && words[2].equalsIgnoreCase("op");
        StandInPlayer player = server.addPlayer(words[1], op);
        server.print(player.getName() + " joined" + (op ? " as op" : ""));
        server.pluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String[] words) {
        StandInPlayer player = online(words, 1);
        if (player == null) {
            return;
        }
        server.print(player.getName() + " left");
        server.pluginManager().callEvent(new PlayerQuitEvent(player));
        player.setOffline();
        server.removePlayer(player);
    }

    /** A command line from a sender: "Unknown command" when no plugin declares it, the usage when it returns false. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // A disabled plugin's command counts as unknown here. Bukkit still finds the command and
        // answers the sender with the internal-error message.
        StandInCommand command = enabled ? server.findCommand(label) : null;
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        boolean success;
        try {
            // The label reaches onCommand as typed, whereas Bukkit lowercases it first.
            success = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, label, args);
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + plugin.getDescription().getName(), throwable);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return;
        }
        if (!success && !command.getUsage().isEmpty()) {
            for (String usageLine : command.getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(usageLine);
            }
        }
    }

    /** Completes a command name, or the arguments through the command's tab completer. */
    private void tab(String[] words, String line) {
        CommandSender sender = words[1].equalsIgnoreCase("console") ? console : online(words, 1);
        if (sender == null) {
            return;
        }
        String partial = rest(line, 2);
        if (partial.startsWith("/")) {
            partial = partial.substring(1);
        }
        List<String> completions = new ArrayList<>();
        int space = partial.indexOf(' ');
        if (space < 0) {
            for (String label : server.commandLabels()) {
                if (enabled && label.regionMatches(true, 0, partial, 0, partial.length())) {
                    completions.add(label);
                }
            }
        } else {
            StandInCommand command = enabled ? server.findCommand(partial.substring(0, space)) : null;
            String[] args = partial.substring(space + 1).split(" ", -1);
            List<String> result = null;
            if (command != null && command.getTabCompleter() != null) {
                try {
                    result = command.getTabCompleter().onTabComplete(sender, command, partial.substring(0, space), args);
                } catch (Throwable throwable) {
                    server.getLogger().log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + partial + "'", throwable);
                }
            }
            if (result == null && command != null) {
                // Without completions from the plugin, the names of online players are offered.
                result = new ArrayList<>();
                // Unlike Bukkit, these names are not sorted and are not limited to players the
                // sender can see.
                for (StandInPlayer player : onlinePlayers()) {
                    if (player.getName().regionMatches(true, 0, args[args.length - 1], 0, args[args.length - 1].length())) {
                        result.add(player.getName());
                    }
                }
            }
            if (result != null) {
                completions.addAll(result);
            }
        }
        server.print("completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    private List<StandInPlayer> onlinePlayers() {
        List<StandInPlayer> players = new ArrayList<>();
        server.getOnlinePlayers().forEach(player -> players.add((StandInPlayer) player));
        return players;
    }

    private void move(String[] words) {
        StandInPlayer player = online(words, 1);
        if (player == null) {
            return;
        }
        World world = server.getWorld(words[2]);
        if (world == null) {
            server.print("unknown world " + words[2]);
            return;
        }
        player.moveTo(new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
        printLocation(player);
    }

    private void printLocation(StandInPlayer player) {
        server.print(player.getName() + " is in " + player.getWorld().getName() + " at " + StandInPlayer.coordinates(player.getLocation()));
    }

    private void click(String[] words) {
        StandInPlayer player = online(words, 1);
        if (player == null) {
            return;
        }
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            server.print(player.getName() + " has no inventory open");
            return;
        }
        int slot = Integer.parseInt(words[2]);
        InventoryClickEvent event = server.pluginManager().callEvent(new InventoryClickEvent(view, player, slot));
        server.print("click by " + player.getName() + " on slot " + slot + " of " + view.getTitle() + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
    }

    private void drag(String[] words) {
        StandInPlayer player = online(words, 1);
        if (player == null) {
            return;
        }
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            server.print(player.getName() + " has no inventory open");
            return;
        }
        InventoryDragEvent event = server.pluginManager().callEvent(new InventoryDragEvent(view));
        server.print("drag by " + player.getName() + " in " + view.getTitle() + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
    }

    /** damage NAME CAUSE [by PLAYER | by mob | by arrow from PLAYER] */
    private void damage(String[] words) {
        StandInPlayer victim = online(words, 1);
        if (victim == null) {
            return;
        }
        DamageCause cause;
        try {
            cause = DamageCause.valueOf(words[2].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("unknown damage cause " + words[2]);
        }
        EntityDamageEvent event;
        if (words.length == 3) {
            event = new EntityDamageEvent(victim, cause);
        } else if (!words[3].equalsIgnoreCase("by")) {
            throw new IllegalArgumentException("expected 'by'");
        } else {
            Entity damager;
            if (words[4].equalsIgnoreCase("mob")) {
                damager = new StandInEntity(victim.getLocation());
            } else if (words[4].equalsIgnoreCase("arrow") && words.length > 6 && words[5].equalsIgnoreCase("from")) {
                StandInPlayer shooter = online(words, 6);
                if (shooter == null) {
                    return;
                }
                damager = new StandInEntity.Arrow(shooter.getLocation(), shooter);
            } else {
                damager = online(words, 4);
                if (damager == null) {
                    return;
                }
            }
            event = new EntityDamageByEntityEvent(damager, victim, cause);
        }
        server.pluginManager().callEvent(event);
        server.print("damage to " + victim.getName() + " (" + cause + "): " + (event.isCancelled() ? "cancelled" : "applied"));
    }

    private void inventory(String[] words) {
        StandInPlayer player = online(words, 1);
        if (player == null) {
            return;
        }
        server.print(player.getName() + " inventory: " + ((StandInInventory) player.getInventory()).describe(false));
        InventoryView view = player.getOpenInventory();
        if (view != null && view.getTopInventory() instanceof StandInInventory top) {
            server.print(player.getName() + " open inventory " + view.getTitle() + ": " + top.describe(true));
        }
        printLocation(player);
    }
}
