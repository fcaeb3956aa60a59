// Stand-in for the game server's API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

/** A task that runs once, at its tick, unless it is cancelled first. */
public class ScheduledTask {
    final Consumer<ScheduledTask> body;
    final long dueTick;
    Runnable retired;
    volatile boolean cancelled;

    ScheduledTask(Consumer<ScheduledTask> body, long dueTick) {
        this.body = body;
        this.dueTick = dueTick;
    }

    /**
     * Returns nothing here, while Paper's cancel returns a CancelledState.
     */
    public void cancel() {
        cancelled = true;
    }
}
