// Stand-in for Minecraft's server chunk cache: every chunk of the flat world is loaded; region tickets are recorded.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;

public class ChunkSource {
    /** Only for server levels; null on others. */
    public final ChunkMap chunkMap;
    private final Level level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final ChunkScanAccess scanner = new ChunkScanAccess() {
    };

    public ChunkSource(Level level) {
        this.level = level;
        this.chunkMap = level instanceof ServerLevel serverLevel ? new ChunkMap(serverLevel) : null;
    }

    /** The chunk at chunk coordinates; all chunks are loaded, so never null. */
    public synchronized LevelChunk getChunkNow(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(level, new ChunkPos(x, z)));
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public ChunkScanAccess chunkScanner() {
        return scanner;
    }

    public synchronized <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.removeIf(ticket -> ticket.matches(type, pos, distance, key));
        tickets.add(new Ticket(type, pos, distance, key, level.getGameTime()));
    }

    public synchronized <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.removeIf(ticket -> ticket.matches(type, pos, distance, key));
    }

    /** Whether a ticket of this type and key is held on the chunk (for hosts and tests). */
    public synchronized boolean hasTicket(TicketType<?> type, ChunkPos pos, Object key) {
        return tickets.stream().anyMatch(ticket -> ticket.type == type && ticket.pos.equals(pos) && Objects.equals(ticket.key, key));
    }

    /** Drops tickets whose type lifetime has run out; called once per level tick. */
    public synchronized void tick() {
        long now = level.getGameTime();
        tickets.removeIf(ticket -> ticket.type.timeout() > 0 && now - ticket.createdAt >= ticket.type.timeout());
    }

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object key, long createdAt) {
        boolean matches(TicketType<?> otherType, ChunkPos otherPos, int otherDistance, Object otherKey) {
            return type == otherType && pos.equals(otherPos) && distance == otherDistance && Objects.equals(key, otherKey);
        }
    }
}
