// Stand-in for Minecraft's ChunkMap: tells which players of a level track a chunk (every player of the flat world).
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        return boundaryOnly ? List.of() : level.players();
    }
}
