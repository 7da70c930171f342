// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** A setup event whose enqueued work runs on the main thread once every listener has run. */
public class ParallelDispatchEvent extends Event {
    private final List<Work> work = new ArrayList<>();

    public synchronized CompletableFuture<Void> enqueueWork(Runnable task) {
        Work item = new Work(task, new CompletableFuture<>());
        work.add(item);
        return item.done;
    }

    /** Called by the launcher after posting the event; a failing task stops the loading. */
    public synchronized void runEnqueuedWork() {
        for (Work item : work) {
            item.task.run();
            item.done.complete(null);
        }
        work.clear();
    }

    private record Work(Runnable task, CompletableFuture<Void> done) {
    }
}
