// Stand-in for Forge's ParallelDispatchEvent (net.minecraftforge.fml.event.lifecycle): a setup event on the mod bus;
// work enqueued runs on the main thread once every mod has seen the event.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    /** Runs the enqueued work (the loader calls this after dispatching the event). */
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
