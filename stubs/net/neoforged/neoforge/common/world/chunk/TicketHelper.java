// Stand-in for NeoForge's TicketHelper: a validation callback's view of its entity-owned tickets, able to remove them.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Covers only entity-owned tickets, while NeoForge's helper also holds block-owned ones.
 */
public class TicketHelper {
    private final Map<UUID, TicketSet> entityTickets;

    TicketHelper(Map<UUID, TicketSet> entityTickets) {
        this.entityTickets = entityTickets;
    }

    public Map<UUID, TicketSet> getEntityTickets() {
        return Collections.unmodifiableMap(entityTickets);
    }

    public void removeAllTickets(UUID owner) {
        entityTickets.remove(owner);
    }

    public void removeTicket(UUID owner, long chunk, boolean ticking) {
        TicketSet set = entityTickets.get(owner);
        if (set != null) {
            (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
            if (set.ticking().isEmpty() && set.nonTicking().isEmpty()) {
                entityTickets.remove(owner);
            }
        }
    }
}
