// Stands in for the host's ParallelDispatchEvent.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

/**
 * A setup event of one mod. The stand-in dispatches on the main thread, so enqueued work runs at once.
 */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final ModContainer container;

    protected ParallelDispatchEvent(ModContainer container) {
        this.container = container;
    }

    public ModContainer getContainer() {
        return container;
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return CompletableFuture.runAsync(work, Runnable::run);
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        return CompletableFuture.supplyAsync(work, Runnable::run);
    }
}
