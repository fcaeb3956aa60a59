// Stand-in for the game server's API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/** One player's tasks, run on the server thread when due. */
public class EntityScheduler {
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long tick;

    /** Runs the task on the next tick. */
    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        // A task is always returned and queued, even for a player who has quit; Paper returns null
        // once the entity is retired.
        ScheduledTask scheduled = new ScheduledTask(task, tick + delayTicks);
        scheduled.retired = retired;
        tasks.add(scheduled);
        return scheduled;
    }

    /** Advances one tick and runs the tasks due; one may cancel another. */
    public void tick() {
        tick++;
        for (ScheduledTask task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.dueTick <= tick) task.body.accept(task);
        }
        tasks.removeIf(task -> task.cancelled || task.dueTick <= tick);
    }

    /** The player quit: each waiting task's retired callback runs in its place. */
    public void retire() {
        for (ScheduledTask task : tasks) if (!task.cancelled && task.retired != null) task.retired.run();
        tasks.clear();
    }
}
