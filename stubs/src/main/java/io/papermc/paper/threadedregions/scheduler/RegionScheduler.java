// Stand-in for the game server's API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in has one region: its tasks run on the server thread, at the tick they are due. */
public class RegionScheduler {
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long tick;

    /** Runs the task on the next tick. */
    public ScheduledTask run(JavaPlugin plugin, Location location, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, location, task, 1);
    }

    public ScheduledTask runDelayed(JavaPlugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        ScheduledTask scheduled = new ScheduledTask(task, tick + delayTicks);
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
}
