// Stand-in for NeoForge's TicketController: a registered owner of forced chunks; tickets are kept per level in memory.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<UUID, TicketSet>> tickets = new WeakHashMap<>();
    boolean registered;

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    /**
     * Adds or removes the ticket of an entity-owned chunk; true when the set of forced chunks
     * changed. The controller must have been registered through RegisterTicketControllersEvent.
     */
    public synchronized boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!registered) {
            throw new IllegalStateException("Ticket controller " + id + " is not registered");
        }
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        Map<UUID, TicketSet> owners = tickets.computeIfAbsent(level, l -> new HashMap<>());
        if (add) {
            TicketSet set = owners.computeIfAbsent(owner, o -> new TicketSet(new LongOpenHashSet(), new LongOpenHashSet()));
            return (ticking ? set.ticking() : set.nonTicking()).add(chunk);
        }
        TicketSet set = owners.get(owner);
        if (set == null) {
            return false;
        }
        LongSet chunks = ticking ? set.ticking() : set.nonTicking();
        boolean changed = chunks.remove(chunk);
        if (set.ticking().isEmpty() && set.nonTicking().isEmpty()) {
            owners.remove(owner);
        }
        return changed;
    }

    /** Whether this controller holds any ticket (ticking or not) on the chunk in that level. */
    public synchronized boolean isForced(ServerLevel level, long chunk) {
        Map<UUID, TicketSet> owners = tickets.get(level);
        if (owners == null) {
            return false;
        }
        for (TicketSet set : owners.values()) {
            if (set.ticking().contains(chunk) || set.nonTicking().contains(chunk)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the validation callback over this level's tickets, as when the level loads. */
    public synchronized void validateTickets(ServerLevel level) {
        callback.validateTickets(level, new TicketHelper(tickets.computeIfAbsent(level, l -> new HashMap<>())));
    }
}
