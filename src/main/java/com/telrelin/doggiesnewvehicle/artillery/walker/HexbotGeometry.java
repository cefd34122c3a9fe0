/*
 * Fixed body layout for a six-legged walker. It holds a small 3D vector record, and for each leg a
 * hip offset, a rest foot position and four segment lengths, all indexed by leg number 0–5. Even
 * legs sit on the +x side and leg/2 picks the front, middle or rear pair.
 */
package com.telrelin.doggiesnewvehicle.artillery.walker;

public final class HexbotGeometry {
	public static final int LEGS=6;
	public static final double BODY_HEIGHT=1.1;
	public record Point(double x,double y,double z){
		public Point add(Point p){return new Point(x+p.x,y+p.y,z+p.z);}
		public Point subtract(Point p){return new Point(x-p.x,y-p.y,z-p.z);}
		public Point scale(double v){return new Point(x*v,y*v,z*v);}
		public double length(){return Math.sqrt(x*x+y*y+z*z);}
		public double distance(Point p){return subtract(p).length();}
		public double horizontalDistance(Point p){return Math.hypot(x-p.x,z-p.z);}
		/**
		 * A near-zero vector yields the unit +z axis instead of dividing by almost zero.
		 */
		public Point normalized(){var len=length();return len<1e-10?new Point(0,0,1):scale(1/len);}
		public Point lerp(Point p,double a){return scale(1-a).add(p.scale(a));}
		/**
		 * Rotates about the vertical axis; with yaw π/2, (1,0,0) becomes (0,0,-1).
		 */
		public Point rotate(double yaw){double c=Math.cos(yaw),s=Math.sin(yaw);return new Point(x*c+z*s,y,z*c-x*s);}
		public boolean finite(){return Double.isFinite(x)&&Double.isFinite(y)&&Double.isFinite(z);}
	}
	private HexbotGeometry(){}
	public static Point attachment(int leg){return new Point(leg%2==0?0.2:-0.2,-0.35,0.2-(leg/2)*0.2);}
	public static Point rest(int leg){double[] x={1.3,1.56,1.43},z={1.3,-0.1,-1.6};return new Point(x[leg/2]*(leg%2==0?1:-1),-BODY_HEIGHT,z[leg/2]);}
	/**
	 * Segments are 0.5, 0.8, 1 and 1 times s, where s is 0.91 for the rear pair (legs 4 and 5) and
	 * 0.77 otherwise; reach sums them, e.g. 3.3·0.77 = 2.541 for a front or middle leg.
	 */
	public static double[] lengths(int leg){double s=(leg/2==2?1.3:1.1)*0.7;return new double[]{s*0.5,s*0.8,s,s};}
	public static double reach(int leg){double n=0;for(double v:lengths(leg))n+=v;return n;}
}
