// Stand-in for the game server's API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class AsyncScheduler {
    /** Runs the task at once on a thread of its own, off the server thread. */
    public ScheduledTask runNow(JavaPlugin plugin, Consumer<ScheduledTask> task) {
        // The plugin is ignored and each call starts a new thread, where Paper runs such tasks on
        // a shared pool.
        ScheduledTask scheduled = new ScheduledTask(task, 0);
        new Thread(() -> task.accept(scheduled)).start();
        return scheduled;
    }
}
