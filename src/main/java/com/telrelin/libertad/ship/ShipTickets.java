/*
 * Tracks the chunks one ship keeps forced. Each update releases held chunks outside the current
 * footprint, then forces new ones. An inactive ship gets an empty footprint and so releases
 * everything.
 */
package com.telrelin.libertad.ship;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

final class ShipTickets {
    private final Set<Long> held = new LinkedHashSet<>();

    void update(ServerLevel level, LibertadEntity ship, boolean active) {
        var desired = active ? footprint(ship, 1) : Set.<Long>of();
        for (var it = held.iterator(); it.hasNext(); ) {
            long id = it.next();
            if (desired.contains(id)) continue;
            force(level, ship, id, false);
            it.remove();
        }
        // Release stale chunks first, then acquire a bounded number of new ones per update.
        int added = 0;
        for (long id : desired) {
            // Caps growth at 8 new chunks per update and 128 held in total. Skipped chunks are
            // picked up on later updates.
            if (held.size() >= 128 || added >= 8) break;
            if (held.contains(id)) continue;
            if (force(level, ship, id, true)) {
                held.add(id);
                added++;
            }
        }
    }

    /**
     * Samples 13 points along the heading and 3 across it. Each point marks its chunk plus a ring
     * of margin chunks, giving a 3×3 block for margin 1.
     */
    static Set<Long> footprint(LibertadEntity ship, int margin) {
        double yaw = Math.toRadians(ship.getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        var result = new LinkedHashSet<Long>();
        for (int i = 0; i <= 12; i++) {
            // Gives offsets 0, +13, -13, +26, -26, up to +78 and -78 at i = 11 and 12.
            int along = i == 0 ? 0 : (i + 1) / 2 * 13 * (i % 2 == 0 ? -1 : 1);
            for (int side = -9; side <= 9; side += 9) {
                // The shift by 4 floors negative coordinates too. At yaw 0 from the origin, along
                // 78 and side 9 give x 9 and z 78, which is chunk (0, 4).
                int x = Mth.floor(ship.getX() - along * sin + side * cos) >> 4;
                int z = Mth.floor(ship.getZ() + along * cos + side * sin) >> 4;
                for (int dx = -margin; dx <= margin; dx++)
                    for (int dz = -margin; dz <= margin; dz++)
                        result.add(ChunkPos.asLong(x + dx, z + dz));
            }
        }
        return result;
    }

    private static boolean force(ServerLevel level, LibertadEntity ship, long id, boolean add) {
        return ShipTicketController.forceChunk(
                level, ship.getUUID(), ChunkPos.getX(id), ChunkPos.getZ(id), add, true);
    }
}
