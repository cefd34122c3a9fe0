/*
 * Adapts the world-independent route check in DnvAirRouteValidation to a live server level. It
 * supplies a terrain sampler that reads the world-surface height at each queried horizontal
 * position, and reports positions in chunks the level does not have as unloaded samples.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts;
import com.telrelin.doggiesnewvehicle.route.DnvRouteWaypoint;

import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DnvAirRouteWorldValidation {
    private DnvAirRouteWorldValidation() {
    }

    public static DnvAirRouteValidation.Result validate(
            ServerLevel level,
            List<DnvRouteWaypoint> route,
            DnvTacticalRouteDrafts.Bounds bounds,
            DnvAirRouteValidation.FlightEnvelope envelope) {
        Objects.requireNonNull(level, "level");
        return DnvAirRouteValidation.validate(route, bounds, envelope, (x, z) -> {
            int blockX = (int) Math.floor(x);
            int blockZ = (int) Math.floor(z);
            // Shifting a block coordinate right by 4 gives its chunk coordinate: x = -0.5 floors
            // to block -1, which is in chunk -1.
            if (!level.hasChunk(blockX >> 4, blockZ >> 4)) {
                return DnvAirRouteValidation.TerrainSample.unloaded();
            }
            return DnvAirRouteValidation.TerrainSample.loaded(level.getHeight(
                    Heightmap.Types.WORLD_SURFACE, blockX, blockZ));
        });
    }
}
