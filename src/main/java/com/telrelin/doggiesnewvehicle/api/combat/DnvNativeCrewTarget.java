/*
 * Contract for an entity a server player can crew remotely from a station. beginRemoteCrew starts
 * the link from a station id, positions and server tick. The remote* accessors then expose the
 * crewed entity, owner, station, positions and counters, and readiness reads "ready" unless an
 * implementer overrides it.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public interface DnvNativeCrewTarget {
    Entity remoteCrewEntity();

    boolean isDestroyed();

    UUID remoteManualOwner();

    boolean beginRemoteCrew(ServerPlayer player, UUID station, BlockPos stationPosition, long stationServerTick,
                            BlockPos basePosition);

    UUID remoteStation();

    BlockPos remoteStationPosition();

    long remoteStationRevision();

    long remoteCrewGeneration();

    BlockPos remoteBodyPosition();

    boolean isRemoteOperator(Entity candidate);

    default String remoteCrewReadiness() {
        return "ready";
    }
}
