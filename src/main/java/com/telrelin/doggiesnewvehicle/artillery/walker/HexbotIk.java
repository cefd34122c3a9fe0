/*
 * Solves one four-segment leg as a chain of five joints from a fixed root to a foot target,
 * returning the joint positions root first.
 */
package com.telrelin.doggiesnewvehicle.artillery.walker;

public final class HexbotIk {
	private HexbotIk(){}
	public static HexbotGeometry.Point[] solve(HexbotGeometry.Point root,HexbotGeometry.Point target,double[] lengths,HexbotGeometry.Point outward){
		if(!root.finite()||!target.finite()||lengths.length!=4)throw new IllegalArgumentException("Invalid leg");
		double total=0; for(double n:lengths){if(!(n>0)||!Double.isFinite(n))throw new IllegalArgumentException("Length");total+=n;}
		var nodes=new HexbotGeometry.Point[5]; nodes[0]=root;
		var direction=outward.normalized();
		// Seeds a bent pose: each segment points partly outward, tilted up for the first two and
		// down for the last two, so the passes below start from a chain that already arches
		// outward.
		for(int i=0;i<4;i++)nodes[i+1]=nodes[i].add(direction.scale(0.65).add(new HexbotGeometry.Point(0,i<2?0.7:-1,0)).normalized().scale(lengths[i]));
		// A target at or beyond the total length (less 1e-5) cannot be reached, so the leg is laid
		// straight toward it and the seed is discarded.
		if(root.distance(target)>=total-1e-5){
			var d=target.subtract(root).normalized();
			for(int i=0;i<4;i++)nodes[i+1]=nodes[i].add(d.scale(lengths[i]));
			return nodes;
		}
		for(int iteration=0;iteration<32;iteration++){
			nodes[4]=target;
			// The backward pass pins the tip on the target and pulls each earlier joint to its
			// segment length; the forward pass then re-pins the root. At most 32 rounds run,
			// stopping once the tip is within 0.001.
			for(int i=3;i>=0;i--)nodes[i]=nodes[i+1].add(nodes[i].subtract(nodes[i+1]).normalized().scale(lengths[i]));
			nodes[0]=root;
			for(int i=0;i<4;i++)nodes[i+1]=nodes[i].add(nodes[i+1].subtract(nodes[i]).normalized().scale(lengths[i]));
			if(nodes[4].distance(target)<0.001)break;
		}
		return nodes;
	}
}
