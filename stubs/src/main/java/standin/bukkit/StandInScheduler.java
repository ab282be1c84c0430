// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks due at a tick count; the main thread runs the due ones on each tick. */
final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Integer.compare(a.id, b.id));
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            synchronized (queue) {
                this.id = nextId++;
                // A delay below one tick still waits for the next tick.
                this.due = currentTick + Math.max(1L, delay);
                queue.add(this);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (queue) {
                queue.remove(this);
            }
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // Neither a null plugin nor a disabled one is rejected here, whereas Bukkit throws
        // IllegalArgumentException for the first and IllegalPluginAccessException for the second.
        return new Task(plugin, task, delay, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, delay, Math.max(1L, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        new Task(plugin, future, 0L, -1L);
        return future;
    }

    /** One tick on the main thread: the tick count goes up and every task due by then runs. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().due <= currentTick) {
                due.add(queue.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable throwable) {
                server.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getDescription().getName() + " generated an exception", throwable);
            }
            if (task.period > 0 && !task.cancelled) {
                synchronized (queue) {
                    task.due = currentTick + task.period;
                    queue.add(task);
                }
            }
        }
    }
}
