// Stand-in for NeoForge's TicketSet: one owner's forced chunks (packed chunk positions), non-ticking and ticking.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

public record TicketSet(LongSet nonTicking, LongSet ticking) {
}
