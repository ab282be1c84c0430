// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: worlds, online players, plugin commands and permissions, the printed output, and a
 * main thread ("Server thread") that ticks 20 times a second and runs queued work between ticks.
 */
public final class StandInServer implements Server {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final boolean echo;
    private final List<String> output = new ArrayList<>();
    private final Logger logger;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final Map<String, StandInCommand> commands = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private final Thread mainThread;
    private volatile boolean running = true;

    /** echo: also print every output line to standard output as it happens. */
    StandInServer(boolean echo) {
        this.echo = echo;
        this.logger = newLogger();
        for (String[] world : new String[][]{{"world", "0.5", "64", "0.5"}, {"world_nether", "0.5", "70", "0.5"}, {"world_the_end", "100.5", "49", "0.5"}}) {
            worlds.put(world[0], new StandInWorld(this, world[0], Double.parseDouble(world[1]), Double.parseDouble(world[2]), Double.parseDouble(world[3])));
        }
        this.mainThread = new Thread(this::loop, "Server thread");
    }

    void startThread() {
        mainThread.start();
    }

    // ---- output ----

    /** Removes section-sign colour codes. */
    static String strip(String text) {
        return text == null ? "" : text.replaceAll("\u00a7.", "");
    }

    /** Prints one output line (or several, split at line breaks), colour codes removed. */
    void print(String text) {
        for (String line : strip(text).split("\n", -1)) {
            synchronized (output) {
                output.add(line);
            }
            if (echo) {
                System.out.println(line);
            }
        }
    }

    /** Everything printed since the last call. */
    List<String> drainOutput() {
        synchronized (output) {
            List<String> lines = new ArrayList<>(output);
            output.clear();
            return lines;
        }
    }

    /** A logger that prints "[log] LEVEL: message". */
    Logger newLogger() {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String message = formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    message += ": " + record.getThrown();
                    if (echo) {
                        record.getThrown().printStackTrace();
                    }
                }
                print("[log] " + record.getLevel().getName() + ": " + message);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    // ---- main thread ----

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                scheduler.tick();
                nextTick += TICK_NANOS;
                // After a long stall the clock restarts instead of catching up in a burst.
                if (now - nextTick > TimeUnit.SECONDS.toNanos(1)) {
                    nextTick = now + TICK_NANOS;
                }
                continue;
            }
            try {
                Runnable job = work.poll(nextTick - now, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException exception) {
                logger.log(java.util.logging.Level.SEVERE, "Error on the server thread", exception);
            }
        }
        // Whatever was queued after the stop is still run, so no caller waits for ever.
        Runnable job;
        while ((job = work.poll()) != null) {
            job.run();
        }
    }

    /** Queues work for the main thread, which runs it between ticks. */
    void execute(Runnable job) {
        work.add(job);
    }

    /** Ends the main thread after the work queued so far. */
    void shutdown() {
        execute(() -> running = false);
        try {
            mainThread.join(TimeUnit.SECONDS.toMillis(30));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    boolean isRunning() {
        return running && mainThread.isAlive();
    }

    // ---- players ----

    StandInPlayer addPlayer(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(this, name, op, getWorld("world").getSpawnLocation());
        players.add(player);
        return player;
    }

    void removePlayer(StandInPlayer player) {
        players.remove(player);
    }

    // ---- commands and permissions ----

    void registerCommand(StandInCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    StandInCommand findCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    Collection<String> commandLabels() {
        return commands.keySet();
    }

    /** A permission from plugin.yml: who has it by default, and the children holding it sets. */
    record Permission(String name, String defaultValue, Map<String, Boolean> children) {
        boolean defaultFor(boolean op) {
            // Only these exact spellings count in this stub; Bukkit's PermissionDefault
            // lower-cases the name and also accepts aliases such as "isop" and "notop".
            return switch (defaultValue) {
                case "true" -> true;
                case "op" -> op;
                case "not op" -> !op;
                default -> false;
            };
        }
    }

    void addPermission(Permission permission) {
        permissions.put(permission.name().toLowerCase(Locale.ROOT), permission);
    }

    /**
     * Declared nodes: the defaults for op or non-op, then the children of every node held, each
     * child set to its value (inverted under a node set to false). Undeclared nodes: ops only.
     */
    boolean hasPermission(boolean op, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission permission : permissions.values()) {
            if (permission.defaultFor(op)) {
                apply(permission.name().toLowerCase(Locale.ROOT), true, effective, 0);
            }
        }
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = effective.get(key);
        if (value != null) {
            return value;
        }
        return !permissions.containsKey(key) && op;
    }

    private void apply(String node, boolean value, Map<String, Boolean> effective, int depth) {
        effective.put(node, value);
        Permission permission = permissions.get(node);
        if (permission == null || depth > 32) {
            return;
        }
        for (Map.Entry<String, Boolean> child : permission.children().entrySet()) {
            apply(child.getKey().toLowerCase(Locale.ROOT), child.getValue() == value, effective, depth + 1);
        }
    }

    // ---- Server ----

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        // A fixed name here, where Bukkit reports the name of the server implementation that is
        // running.
        return "StandInBukkit";
    }

    @Override
    public String getVersion() {
        return "1.0 (stand-in)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot in this stub, so players who join or leave later are not reflected, unlike
        // the live unmodifiable view Bukkit returns.
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive here, whereas Bukkit lower-cases the name first, so "World"
        // finds nothing in this stub.
        return worlds.get(name);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return findCommand(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    StandInPluginManager pluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 between 9 and 54, was " + size);
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }
}
