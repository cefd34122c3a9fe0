/*
 * Range thresholds and retaliation pursuit state for the mothership. An instance remembers one
 * attacker and a tick deadline. onAttacked locks onto an attacker for 400 ticks, and pursuitTarget
 * drops it once time runs out or a distance leaves its limit. remaining and restore let the
 * countdown be stored and rebuilt, and the static helpers give approach/retreat hysteresis, range
 * checks and a height limit.
 */
package com.telrelin.doggiesnewvehicle.boss;

import java.util.UUID;

public final class MothershipTactics {
	public static final double TARGET_RANGE=160,DISCOVERY_RANGE=256,DROP_RANGE=128,DOOMSDAY_RANGE=128,HOVER_DISTANCE=60,RETALIATION_RANGE=224,PURSUIT_DISTANCE=64,MAX_TARGET_HEIGHT_DIFFERENCE=64,GROUND_CLEARANCE=35,MIN_IDLE_CLEARANCE=30,MAX_IDLE_CLEARANCE=40,MAX_GROUND_CLEARANCE=128;
	public static final int PURSUIT_TICKS=20*20;
	private UUID pursuerTarget;private long deadline;
	public UUID target(){return pursuerTarget;}
	/**
	 * Clamped to 0..400, so even a deadline far ahead reports at most 400.
	 */
	public long remaining(long now){return pursuerTarget==null?0:Math.max(0,Math.min(PURSUIT_TICKS,deadline-now));}
	/**
	 * A remaining of 0 or above 400 clears the target; e.g. restore(id, 1000, 150) keeps id with
	 * deadline 1150.
	 */
	public void restore(UUID target,long now,long remaining){pursuerTarget=remaining>0&&remaining<=PURSUIT_TICKS?target:null;deadline=now+Math.max(0,Math.min(PURSUIT_TICKS,remaining));}
	/**
	 * The upper bound on now keeps now+400 from wrapping. While a pursuit is live, only the
	 * current attacker gets true and the deadline is not extended; a new attacker is accepted only
	 * after expiry.
	 */
	public boolean onAttacked(UUID attacker,long now,double distance,boolean validHostileOwner){if(attacker==null||!validHostileOwner||now<0||now>Long.MAX_VALUE-PURSUIT_TICKS||!within(distance,RETALIATION_RANGE))return false;if(pursuerTarget!=null&&now<deadline)return pursuerTarget.equals(attacker);pursuerTarget=attacker;deadline=now+PURSUIT_TICKS;return true;}
	/**
	 * Clears the target once time is up, the owner check fails, the target is beyond 224, or the
	 * ship is more than 64 from its origin; null is returned from then on.
	 */
	public UUID pursuitTarget(long now,double targetDistance,double distanceFromOrigin,boolean validHostileOwner){if(pursuerTarget!=null && (now<0||now>=deadline||!validHostileOwner||!within(targetDistance,RETALIATION_RANGE)||!within(distanceFromOrigin,PURSUIT_DISTANCE)))pursuerTarget=null;return pursuerTarget;}
	/**
	 * Hysteresis around 60: approach starts beyond 62 and continues while beyond 60, retreat
	 * starts under 58 and continues while under 60, leaving 58–62 as a dead band.
	 */
	public static boolean shouldApproach(double distance,boolean alreadyApproaching){return Double.isFinite(distance)&&distance>(alreadyApproaching?HOVER_DISTANCE:HOVER_DISTANCE+2);}
	public static boolean shouldRetreat(double distance,boolean alreadyRetreating){return Double.isFinite(distance)&&distance>=0&&distance<(alreadyRetreating?HOVER_DISTANCE:HOVER_DISTANCE-2);}
	public static boolean within(double distance,double maximum){return Double.isFinite(distance)&&distance>=0&&distance<=maximum;}
	/**
	 * Candidates beyond 256 horizontally or 64 vertically score infinity; the rest get their
	 * squared distance plus a fixed 131072 offset.
	 */
	public static double distantDiscoveryScore(double distanceSquared,double horizontalDistance,double height){return Double.isFinite(distanceSquared)&&distanceSquared>=0&&within(horizontalDistance,DISCOVERY_RANGE)&&within(Math.abs(height),MAX_TARGET_HEIGHT_DIFFERENCE)?distanceSquared+131072.0:Double.POSITIVE_INFINITY;}
	/**
	 * The caller supplies the horizontal range while the vertical limit is fixed at 64; NaN fails
	 * both.
	 */
	public static boolean inWeaponRange(double dx,double dy,double dz,double horizontalRange){return within(Math.hypot(dx,dz),horizontalRange)&&Double.isFinite(dy)&&Math.abs(dy)<=64;}
	/**
	 * Takes the lower of 128 above the encounter ground and 4 below the ceiling minus ship height:
	 * ground 64, ceiling 320, height 6.706 gives min(192, 309.294) = 192.
	 */
	public static double maximumBottomY(double encounterGroundY,double worldCeiling,double shipHeight){return Math.min(encounterGroundY+MAX_GROUND_CLEARANCE,worldCeiling-shipHeight-4);}
}
