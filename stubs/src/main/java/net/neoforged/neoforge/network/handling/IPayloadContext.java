// Stands in for the host's IPayloadContext.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload's arrival. */
public interface IPayloadContext {
    /** On the server the sending player; on the client the local player. */
    Player player();

    /** Runs the work on the receiving side's main thread (the stand-in runs on it already). */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
