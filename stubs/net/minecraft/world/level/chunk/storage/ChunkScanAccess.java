// Stand-in for Minecraft's ChunkScanAccess: reads saved chunk data from disk; nothing is saved here.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

public interface ChunkScanAccess {
    /** Completes at once without visiting anything: no chunk is stored on disk. */
    default CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor) {
        return CompletableFuture.completedFuture(null);
    }
}
