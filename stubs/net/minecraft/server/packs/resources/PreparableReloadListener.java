// Stand-in for Minecraft's PreparableReloadListener: prepares off-thread, waits at the barrier, then applies.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);

    /** Where every listener's preparation meets before any applies (CompletableFuture::completedFuture will do). */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
