/*
 * Puts server-side entities onto a scoreboard team when they have none. Each successful assignment
 * is recorded in the entity's persistent data as a managed flag plus the assigned team name. A
 * join event uses those markers to move managed entities with the silent_heaven encode id from
 * "dnv_boss" to "dnv_guardians". Terminal removal uses them to take the entity off only the team
 * it was given.
 */
package com.telrelin.doggiesnewvehicle.compat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvBossTeamMembership {
    public static final String DEFAULT_TEAM = "dnv_boss";
    private static final String MANAGED_KEY = "doggiesnewvehicle.boss_team_managed";
    private static final String ASSIGNED_TEAM_KEY = "doggiesnewvehicle.boss_team_assigned_name";
    private static final String INITIALIZED_KEY = "doggiesnewvehicle.boss_team_initialized";

    private DnvBossTeamMembership() {
    }

    /**
     * Returns false without changes on the client, or when the entity already has any team, so an
     * existing team is never replaced.
     */
    public static boolean assignIfUnassigned(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level) || entity.getTeam() != null) {
            return false;
        }
        Scoreboard scoreboard = level.getScoreboard();
        PlayerTeam team = DnvDefaultTeams.getOrCreate(scoreboard,
                isGuardian(entity) ? "dnv_guardians" : DEFAULT_TEAM);
        return joinManagedTeam(entity, team);
    }

    private static boolean isGuardian(Entity entity) {
        return "doggievehicle:silent_heaven".equals(entity.getEncodeId());
    }

    /**
     * The initialized flag makes this a one-time step: it is set even when assignment fails or a
     * team already existed, so later calls never retry.
     */
    public static void initializeIfNeeded(Entity entity) {
        if (!(entity.level() instanceof ServerLevel)) {
            return;
        }
        if (entity.getPersistentData().getBoolean(INITIALIZED_KEY)) {
            return;
        }
        if (!entity.getPersistentData().getBoolean(MANAGED_KEY)) {
            assignIfUnassigned(entity);
        }
        entity.getPersistentData().putBoolean(INITIALIZED_KEY, true);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        reconcileManagedDefault(event.getEntity());
    }

    public static void reconcileManagedDefault(Entity entity) {
        // Acts only when the managed flag, the current team and the recorded name all say
        // "dnv_boss"; memberships without matching markers are left alone.
        if (!(entity.level() instanceof ServerLevel level)
                || !(entity.getTeam() instanceof PlayerTeam team)
                || !entity.getPersistentData().getBoolean(MANAGED_KEY)
                || !DEFAULT_TEAM.equals(team.getName())
                || !DEFAULT_TEAM.equals(entity.getPersistentData().getString(ASSIGNED_TEAM_KEY))) {
            return;
        }
        if (isGuardian(entity)) {
            joinManagedTeam(entity, DnvDefaultTeams.getOrCreate(level.getScoreboard(),
                    "dnv_guardians"));
        } else {
            // For non-guardians this only makes sure the default team exists on this scoreboard;
            // membership is unchanged.
            DnvDefaultTeams.getOrCreate(level.getScoreboard(), DEFAULT_TEAM);
        }
    }

    /**
     * Same as assignIfUnassigned but with a caller-supplied team, and it still refuses to override
     * an existing team.
     */
    public static boolean inheritIfUnassigned(Entity entity, PlayerTeam team) {
        if (!(entity.level() instanceof ServerLevel) || entity.getTeam() != null) {
            return false;
        }
        return joinManagedTeam(entity, team);
    }

    /**
     * Membership is re-read after the add, and the markers are written only if the entity ended up
     * on exactly this team.
     */
    private static boolean joinManagedTeam(Entity entity, PlayerTeam team) {
        entity.level().getScoreboard().addPlayerToTeam(entity.getScoreboardName(), team);
        if (entity.getTeam() != team) {
            return false;
        }
        entity.getPersistentData().putBoolean(MANAGED_KEY, true);
        entity.getPersistentData().putString(ASSIGNED_TEAM_KEY, team.getName());
        return true;
    }

    /**
     * Unloading and dimension changes keep both team and markers, so the entity still has its team
     * when it reappears. Other reasons remove it from its current team only if that team's name
     * matches the recorded one, then clear both markers but not the initialized flag.
     */
    public static void releaseOnTerminalRemoval(Entity entity, Entity.RemovalReason reason) {
        if (reason == null
                || !(entity.level() instanceof ServerLevel level)
                || !entity.getPersistentData().getBoolean(MANAGED_KEY)
                || reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER
                || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            return;
        }
        if (entity.getTeam() instanceof PlayerTeam team && entity.getPersistentData()
                .getString(ASSIGNED_TEAM_KEY).equals(team.getName())) {
            level.getScoreboard().removePlayerFromTeam(entity.getScoreboardName(), team);
        }
        entity.getPersistentData().remove(MANAGED_KEY);
        entity.getPersistentData().remove(ASSIGNED_TEAM_KEY);
    }
}
