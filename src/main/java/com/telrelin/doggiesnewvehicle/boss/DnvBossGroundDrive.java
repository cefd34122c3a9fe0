/*
 * Per-tick smoothing for a ground-driven boss. Throttle and steering ease toward the requested
 * values and the turn rate drops with power. Horizontal velocity is rebuilt from a forward part
 * that chases the throttle plus a lateral drift that decays.
 */
package com.telrelin.doggiesnewvehicle.boss;

public final class DnvBossGroundDrive {
	public record Velocity(double x,double z){}
	private DnvBossGroundDrive(){}
	public static float powerStep(float current,float requested){
		// signum(0) differs from any nonzero request, so starting from rest uses the faster 0.065
		// step: 0 toward 1 gives 0.065, then 0.087 at the normal 0.022 rate. Against an opposite
		// request the target becomes 0, so 0.5 toward -1 drops to 0.435 and must reach zero before
		// reversing.
		var braking=Math.signum(current)!=Math.signum(requested)||Math.abs(requested)<Math.abs(current);
		var desired=current*requested<0?0:requested;
		var next=approach(current,desired,braking?0.065f:0.022f);
		return Math.abs(next)<0.002f?0:next;
	}
	/**
	 * Snaps to zero only when the request is zero, so a small held steering input is kept.
	 */
	public static float steeringStep(float current,float requested){var next=approach(current,requested,0.12f);return Math.abs(next)<0.01f&&requested==0?0:next;}
	/**
	 * Full power in either direction cuts the turn rate by 15%, e.g. steering 1, power -1, turn
	 * speed 4 gives 3.4.
	 */
	public static float yawStep(float steering,float power,float turnSpeed){return steering*turnSpeed*(1f-0.15f*Math.abs(power));}
	/**
	 * Steps the forward speed toward the requested power and damps the lateral drift.
	 */
	public static Velocity velocity(double currentX,double currentZ,float yaw,float power,double maxSpeed){
		// Caps the incoming speed at 1.5×maxSpeed, scaling both axes, before splitting it; the
		// lateral drift below uses the capped values.
		var maxDrift=maxSpeed*1.5D;var drift=Math.hypot(currentX,currentZ);if(drift>maxDrift){currentX*=maxDrift/drift;currentZ*=maxDrift/drift;}
		var radians=Math.toRadians(yaw);var forwardX=-Math.sin(radians);var forwardZ=Math.cos(radians);
		var forward=currentX*forwardX+currentZ*forwardZ;var target=power*maxSpeed;
		// Slowing or reversing changes forward speed by up to 0.016 per call, speeding up by
		// 0.008; with maxSpeed 0.4 and power 1, a forward speed of 0 becomes 0.008.
		var maxDelta=Math.abs(target)<Math.abs(forward)||target*forward<0?0.016D:0.008D;forward+=Math.max(-maxDelta,Math.min(maxDelta,target-forward));
		if(power==0&&Math.abs(forward)<0.0005D)forward=0;
		// Lateral drift is what remains after removing the forward projection; only 40% of it
		// survives each call.
		var lateralX=currentX-forwardX*(currentX*forwardX+currentZ*forwardZ);var lateralZ=currentZ-forwardZ*(currentX*forwardX+currentZ*forwardZ);
		return new Velocity(forwardX*forward+lateralX*0.4D,forwardZ*forward+lateralZ*0.4D);
	}
	/**
	 * Signed distance along the mean heading, negative when the displacement points backward.
	 */
	public static double forwardTravel(double deltaX,double deltaZ,float meanYaw){var radians=Math.toRadians(meanYaw);return deltaX*-Math.sin(radians)+deltaZ*Math.cos(radians);}
	private static float approach(float current,float target,float step){return current+clamp(target-current,-step,step);}
	private static float clamp(float value,float minimum,float maximum){return Math.max(minimum,Math.min(maximum,value));}
}
