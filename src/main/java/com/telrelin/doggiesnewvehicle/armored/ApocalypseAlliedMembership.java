/*
 * Puts a vehicle on a scoreboard team once, on the server, and records the team it joined so that
 * only this membership is undone when the vehicle is destroyed. request can change the wanted team
 * only until added has run. added falls back to DEFAULT_TEAM through DnvDefaultTeams when the
 * requested team does not exist. save and load persist all three fields, so a reloaded vehicle is
 * not assigned again.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.telrelin.doggiesnewvehicle.compat.DnvDefaultTeams;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;

final class ApocalypseAlliedMembership {
    static final String DEFAULT_TEAM = "dnv_allied";

    private boolean initialized;
    private String requested = DEFAULT_TEAM;
    private String managed = "";

    void request(String team) {
        if (!this.initialized) this.requested = team == null ? DEFAULT_TEAM : team;
    }

    void added(Entity vehicle) {
        if (this.initialized || !(vehicle.level() instanceof ServerLevel level)) return;
        if (vehicle.getTeam() == null) {
            ServerScoreboard scoreboard = level.getScoreboard();
            PlayerTeam team = scoreboard.getPlayerTeam(this.requested);
            if (team == null) team = DnvDefaultTeams.getOrCreate(scoreboard, DEFAULT_TEAM);
            if (scoreboard.addPlayerToTeam(vehicle.getScoreboardName(), team)) {
                this.managed = team.getName();
            }
        }
        // Set even when the vehicle already had a team, which leaves managed empty so removed
        // never takes it off that team.
        this.initialized = true;
    }

    boolean initialized() { return this.initialized; }

    void removed(Entity vehicle, Entity.RemovalReason reason) {
        // Unloading or changing dimension has shouldDestroy false, so in those cases the
        // membership stays.
        if (!(vehicle.level() instanceof ServerLevel level) || !reason.shouldDestroy()) return;
        PlayerTeam team = level.getScoreboard().getPlayersTeam(vehicle.getScoreboardName());
        if (team != null && this.managed.equals(team.getName())) {
            level.getScoreboard().removePlayerFromTeam(vehicle.getScoreboardName(), team);
        }
    }

    void save(CompoundTag tag) {
        tag.putBoolean("TeamInitialized", this.initialized);
        tag.putString("RequestedTeam", this.requested);
        tag.putString("ManagedTeam", this.managed);
    }

    void load(CompoundTag tag) {
        this.initialized = tag.getBoolean("TeamInitialized");
        this.requested = tag.contains("RequestedTeam") ? tag.getString("RequestedTeam") : DEFAULT_TEAM;
        this.managed = tag.getString("ManagedTeam");
    }
}
