/*
 * Decides from team names and flags whether an entity is hostile to the actor, and whether it may
 * be pulled, which also admits team-less empty vehicles.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

public final class VacuumTargetRules {
    private VacuumTargetRules() {
    }

    public static boolean hostile(String sourceTeam, String targetTeam, boolean friendly, boolean hostileMob) {
        if (friendly) {
            return false;
        }
        if (sourceTeam != null && sourceTeam.equals(targetTeam)) {
            return false;
        }
        // After those checks, hostile mobs qualify; otherwise both sides must be in different
        // named factions, e.g. dnv_allied against dnv_boss. faction(null) is false, so sourceTeam
        // is non-null when equals runs.
        return hostileMob || faction(sourceTeam) && faction(targetTeam) && !sourceTeam.equals(targetTeam);
    }

    public static boolean pullable(String sourceTeam, String targetTeam, boolean friendly, boolean hostileMob, boolean emptyVehicle) {
        return hostile(sourceTeam, targetTeam, friendly, hostileMob) || !friendly && targetTeam == null && emptyVehicle;
    }

    private static boolean faction(String team) {
        return "dnv_allied".equals(team) || "dnv_boss".equals(team) || "dnv_guardians".equals(team);
    }
}
