/*
 * Turns a body frame (origin, yaw, pitch and roll in degrees, one foot target per leg) into solved
 * joint positions for all six legs, and blends two such poses. solve rotates each hip offset by
 * the body orientation and adds the origin. It then passes that root to the IK solver with a
 * yaw-only outward hint and stores five joints per leg; lerp and matches work on that result.
 */
package com.telrelin.doggiesnewvehicle.artillery.walker;

import java.util.Arrays;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HexbotRigPose {
	private final HexbotFrame frame;
	/**
	 * Indexed [leg][joint]: joint 0 is the hip root and 4 the foot, as returned by the IK solver.
	 */
	private final HexbotGeometry.Point[][] nodes;
	private HexbotRigPose(HexbotFrame frame,HexbotGeometry.Point[][] nodes){this.frame=frame;this.nodes=nodes;}
	public HexbotFrame frame(){return frame;}
	public HexbotGeometry.Point node(int leg,int joint){return nodes[leg][joint];}
	public static HexbotRigPose solve(HexbotFrame frame){
		// YXZ order applies roll first, then pitch, then yaw to each offset; the same negated yaw
		// drives the outward hint below.
		var rotation=new Quaterniond().rotationYXZ(-Math.toRadians(frame.yaw()),Math.toRadians(frame.pitch()),Math.toRadians(frame.roll()));
		var result=new HexbotGeometry.Point[HexbotGeometry.LEGS][];
		for(int leg=0;leg<HexbotGeometry.LEGS;leg++){
			var attachment=HexbotGeometry.attachment(leg); var rotated=rotation.transform(new Vector3d(attachment.x(),attachment.y(),attachment.z()));
			var root=frame.origin().add(new HexbotGeometry.Point(rotated.x,rotated.y,rotated.z));
			// The outward hint ignores pitch and roll and is flattened to y=0, so legs splay
			// horizontally whatever the body tilt.
			var outward=HexbotGeometry.rest(leg).rotate(-Math.toRadians(frame.yaw()));
			result[leg]=HexbotIk.solve(root,frame.foot(leg),HexbotGeometry.lengths(leg),new HexbotGeometry.Point(outward.x(),0,outward.z()));
		}
		return new HexbotRigPose(frame,result);
	}
	public HexbotRigPose lerp(HexbotRigPose next,double a){
		// Origins more than 8 apart snap straight to the next pose rather than sweeping the legs
		// across the gap.
		if(frame.origin().distance(next.frame.origin())>8)return next;
		var result=new HexbotGeometry.Point[HexbotGeometry.LEGS][5];
		for(int leg=0;leg<HexbotGeometry.LEGS;leg++)for(int joint=0;joint<5;joint++)result[leg][joint]=nodes[leg][joint].lerp(next.nodes[leg][joint],a);
		return new HexbotRigPose(frame.lerp(next.frame,a),result);
	}
	/**
	 * Exact equality on every field, so any change to origin, angles or a foot target makes this
	 * pose not match.
	 */
	public boolean matches(HexbotFrame other){return frame.origin().equals(other.origin())&&frame.yaw()==other.yaw()&&frame.pitch()==other.pitch()&&frame.roll()==other.roll()&&Arrays.equals(frame.feet(),other.feet());}
}
