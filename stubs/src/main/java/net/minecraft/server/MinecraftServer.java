// Stand-in for Minecraft's MinecraftServer: not the real Minecraft. Its own server thread runs the tasks
// handed to execute() in order; it holds the player list, the commands and three dimensions.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MinecraftServer {
    private final Thread thread = new Thread(this::runServer, "Server thread");
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private volatile boolean running = true;

    public MinecraftServer() {
        for (String dimension : new String[] {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"}) {
            levels.put(dimension, new ServerLevel(new ResourceKey(ResourceLocation.parse(dimension))));
        }
    }

    public void startThread() {
        thread.start();
    }

    /** Lets the server thread finish the queued tasks and end; waits for it. */
    public void halt() throws InterruptedException {
        running = false;
        tasks.add(() -> { });
        thread.join();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** On the server thread the task runs at once, otherwise it is queued for the server thread. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", 4, null);
    }

    /** The level of a dimension id such as "minecraft:the_nether", or null. */
    public ServerLevel getLevel(String dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get("minecraft:overworld");
    }

    private void runServer() {
        while (running || !tasks.isEmpty()) {
            try {
                tasks.take().run();
            } catch (InterruptedException exception) {
                return;
            } catch (RuntimeException | LinkageError exception) {
                System.err.println("[Server thread] task failed: " + exception);
                exception.printStackTrace();
            }
        }
    }
}
