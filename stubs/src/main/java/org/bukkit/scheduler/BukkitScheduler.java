// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's main thread; delays and periods count ticks, 20 per second. */
public interface BukkitScheduler {
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs the callable on the main thread at the next tick; the future completes there. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
