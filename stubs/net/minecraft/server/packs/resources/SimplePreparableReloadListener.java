// Stand-in for Minecraft's SimplePreparableReloadListener: prepare returns a value that apply then installs.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Not abstract here: prepare gives null and apply does nothing, where Minecraft makes both
 * abstract.
 */
public class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public final CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
            ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> prepare(manager, preparationsProfiler), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(prepared -> apply(prepared, manager, reloadProfiler), gameExecutor);
    }

    protected T prepare(ResourceManager manager, ProfilerFiller profiler) {
        return null;
    }

    protected void apply(T prepared, ResourceManager manager, ProfilerFiller profiler) {
    }
}
