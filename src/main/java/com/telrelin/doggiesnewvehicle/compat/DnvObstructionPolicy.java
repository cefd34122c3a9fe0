/*
 * Maps a count of consecutive obstructed ticks to a recovery stage and boolean checks over it,
 * plus a side-switching yaw offset for maneuvering. Negative counts are treated as 0, so 0 is
 * CLEAR, 1–9 AIM_ADJUST, 10–59 REPOSITION, 60–199 RETARGET and 200 or more TELEPORT.
 */
package com.telrelin.doggiesnewvehicle.compat;

/** Escalates obstruction recovery from aim adjustment through repositioning and retargeting to teleporting. */
public final class DnvObstructionPolicy {
    public static final int REPOSITION_AFTER_TICKS = 10;
    public static final int RETARGET_AFTER_TICKS = 60;
    public static final int TELEPORT_AFTER_TICKS = 200;
    public static final int RETARGET_INTERVAL_TICKS = 20;
    public static final float MANEUVER_YAW_DEGREES = 38.0F;

    private DnvObstructionPolicy() {
    }

    public static Stage stage(int obstructedTicks) {
        int ticks = Math.max(0, obstructedTicks);
        if (ticks >= TELEPORT_AFTER_TICKS) {
            return Stage.TELEPORT;
        }
        if (ticks >= RETARGET_AFTER_TICKS) {
            return Stage.RETARGET;
        }
        if (ticks >= REPOSITION_AFTER_TICKS) {
            return Stage.REPOSITION;
        }
        return ticks == 0 ? Stage.CLEAR : Stage.AIM_ADJUST;
    }

    public static boolean shouldReposition(int obstructedTicks) {
        // Compares ordinals, so this depends on Stage being declared in escalation order.
        return stage(obstructedTicks).ordinal() >= Stage.REPOSITION.ordinal();
    }

    public static boolean shouldRetarget(int obstructedTicks) {
        Stage stage = stage(obstructedTicks);
        return stage == Stage.RETARGET || stage == Stage.TELEPORT;
    }

    public static boolean shouldTeleport(int obstructedTicks) {
        return stage(obstructedTicks) == Stage.TELEPORT;
    }

    /**
     * The side flips every 40 obstructed ticks, and entity id parity chooses the starting side.
     * Example: id 7 at 45 ticks gives phase 1, and 8 is even, so the result is +38. floorMod keeps
     * negative ids in range.
     */
    public static float maneuverYawOffset(int entityId, int obstructedTicks) {
        int phase = Math.floorDiv(Math.max(0, obstructedTicks), 40);
        return Math.floorMod(entityId + phase, 2) == 0
                ? MANEUVER_YAW_DEGREES
                : -MANEUVER_YAW_DEGREES;
    }

    /**
     * Declaration order is the escalation order that shouldReposition relies on.
     */
    public enum Stage {
        CLEAR,
        AIM_ADJUST,
        REPOSITION,
        RETARGET,
        TELEPORT
    }
}
