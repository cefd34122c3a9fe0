/*
 * Builds the vertex streams for the boss's combat effects by pushing vertices into a Sink
 * callback: the charging and firing lance, gathering strands, ground pulses and fires, hull charge
 * rings, the arrival beacon and warp, and engine exhaust. The primitives emit quads of four
 * vertices. frustum and ring build octagonal tubes and flat annuli from the shared cosine/sine
 * tables. ribbon builds two crossed strips between two points, and burst joins two frusta into a
 * double cone. Most public methods emit nothing for HIDDEN or non-finite input, and use fewer
 * sides, rings or segments below NEAR. Several wrap the sink in a lambda that swaps y and z, so
 * shapes built in the xy plane lie flat with z as height.
 */
package com.telrelin.doggiesnewvehicle.boss.fx;

import com.telrelin.doggiesnewvehicle.boss.MothershipDoomsday;
import com.telrelin.doggiesnewvehicle.fx.DnvJetMesh;

import java.util.List;

/** Pure vertex-stream models for mothership combat effects. */
public final class MothershipFxMesh {
    /**
     * Receives each emitted vertex as a position plus RGBA colour; the primitives here call it
     * four times per quad.
     */
    @FunctionalInterface public interface Sink { void vertex(double x, double y, double z, float r, float g, float b, float a); }
    /**
     * Unit-circle points at 45° steps, filled by the static block; stepping through them by st
     * gives an octagon for st 1 and a square for st 2.
     */
    private static final double[] X = new double[8], Y = new double[8];
    /**
     * Fire-site positions are computed once at class load and reused by every groundFirePreview
     * call.
     */
    private static final List<MothershipDoomsday.FireSite> FIRE_SITES = MothershipDoomsday.ignitionSites(16.0);

    static {
        for (int i = 0; i < 8; i++) { X[i] = Math.cos(i * Math.PI / 4.0); Y[i] = Math.sin(i * Math.PI / 4.0); }
    }

    private MothershipFxMesh() {}

    public static void lance(Sink sink, MothershipFx.Sample s, double g, MothershipFx.Detail detail, double tick, boolean ground) {
        double len = MothershipFx.length(g);
        if (detail == MothershipFx.Detail.HIDDEN || len < .01 || !Double.isFinite(tick)) return;
        // st is the octagon index step: 1 draws all eight sides, 2 draws four.
        int st = detail == MothershipFx.Detail.NEAR ? 1 : 2;

        if (s.phase() == MothershipFx.Phase.ABORT && s.heat() > 0) {
            // c runs from .3 at charge 0 to 6.0 at charge 1; the two frusta form a double cone of
            // that half-length, with alpha scaled by heat so it fades as heat drains.
            double c = .3 + s.charge() * 5.7; float a = (float) s.heat();
            frustum(sink,0,0,-c,0,0,c,st,1,.65f,.10f,0,.65f*a);
            frustum(sink,0,0,0,Math.min(len,c),c,0,st,1,.95f,.65f,.80f*a,0);
            // The radius 10 + 18*(1 - charge) shrinks from 28 at charge 0 to 10 at full charge,
            // matching the aperture of the charging branch below.
            if (s.charge() > 0) ring(sink,.1, 10 + 18*(1 - s.charge()),.55,st,.5f*a);
        }

        if (s.phase() == MothershipFx.Phase.CHARGE || s.phase() == MothershipFx.Phase.LOCK || s.phase() == MothershipFx.Phase.FIRE) {
            double c = .3 + s.charge() * 5.7;
            frustum(sink,0,0,-c,0,0,c,st,1,.65f,.10f,0,.65f);
            frustum(sink,0,0,0,Math.min(len,c),c,0,st,1,.95f,.65f,.80f,0);
            double k = s.charge();
            if (k > 0) {
                // FIRE pins the aperture at 10; otherwise it is 28 - 18k, so k = .5 gives 19.
                double aperture = s.phase() == MothershipFx.Phase.FIRE ? 10.0 : 28.0 - 18.0 * k;
                int rings = st == 1 ? 3 : 1;
                for (int r = 0; r < rings; r++) {
                    // Each ring sits .45 further along the beam, clamped to len, and turns about z
                    // by ph, with alternate rings spinning opposite ways.
                    double z = Math.min(len, .10 + r * .45), ph = tick * .012 * (r % 2 == 0 ? 1 : -1) + r * .6, ca = Math.cos(ph), sa = Math.sin(ph);
                    // The wrapper rotates each ring vertex and swaps ring's fixed orange for its
                    // own colour, keeping alpha; the radius shrinks 17% per ring, so ring 2 is .66
                    // of the aperture.
                    ring((x,y,z0,rr,gg,bb,aa) -> sink.vertex(x*ca-y*sa,x*sa+y*ca,z0,1f,.68f,.18f,aa),z,
                            aperture*(1-.17*r),.55+1.2*k,st,(float)(.20+.55*k));
                }
                if (st == 1) {
                    frustum(sink,0,0,0,Math.min(len,4.5),c,aperture,1,1,.50f,.08f,.15f,0);
                    frustum(sink,0,0,0,Math.min(len,2.7),c*.70,aperture*.65,1,1,.85f,.30f,.22f,0);
                }
            }
        }

        if (s.beam() <= 0) return;
        double pulse = .97 + .03*Math.sin(tick * 1.7);
        // r is the outer beam radius (8 at beam 1 and pulse 1); core is the first 5 units, or the
        // whole of a shorter beam, where each layer flares from a point before running as a
        // cylinder to len.
        double r = (1 + 7*s.beam()) * pulse, core = Math.min(len, 5.0);
        frustum(sink,0,0,0,core,0,r*.24,st,1,.99f,.88f,1,1);
        frustum(sink,0,0,core,len,r*.24,r*.24,st,1,.99f,.88f,1,.95f);
        if (st == 1) {
            frustum(sink,0,0,0,core,0,r*.52,1,1,.68f,.12f,.50f,.50f);
            frustum(sink,0,0,core,len,r*.52,r*.52,1,1,.68f,.12f,.50f,.35f);
            frustum(sink,0,0,0,core,0,r,1,1,.28f,.02f,.16f,.20f);
            frustum(sink,0,0,core,len,r,r,1,1,.28f,.02f,.20f,.08f);
            for (int i=0;i<3;i++) {
                // f is each travelling ring's position as a fraction of len; the three rings sit a
                // third apart and loop every 1/.075 ≈ 13.3 ticks, and Java's % keeps the sign, so
                // f stays negative and the ring is skipped until (tick - 260)*.075 + i/3 reaches
                // 0.
                double f=((tick-260)*.075+i/3.0)%1.0;
                if (f >= 0) ring(sink,Math.max(.001,len*f),r*(1.10+.30*Math.sin(f*Math.PI)),.65,1,(float)(.55*Math.sin(f*Math.PI)));
            }
        }
        int strands = st == 1 ? 6 : 2, segs = st == 1 ? 16 : 6;
        // Clamps z into (0, len], because ribbon's width offsets can push vertices past either end
        // of the beam.
        Sink coordinate = (x,y,z,rr,gg,bb,aa)->sink.vertex(x,y,Math.max(1e-6,Math.min(len,z)),rr,gg,bb,aa);
        for (int s0 = 0; s0 < strands; s0++) {
            for (int i = 0; i < segs; i++) {
                double a0=(double)i/segs,a1=(i+1.0)/segs;
                // Strands are spaced evenly around the beam, and each winds 2.5 turns (5π) between
                // core and len while drifting with -tick*.14.
                double p0=s0*Math.PI*2/strands+a0*Math.PI*5-tick*.14, p1=s0*Math.PI*2/strands+a1*Math.PI*5-tick*.14;
                // The helix radius rises from 0 to .65r at mid-length and falls back to 0, so each
                // strand starts and ends on the axis.
                double w0=r*.65*Math.sin(a0*Math.PI), w1=r*.65*Math.sin(a1*Math.PI);
                ribbon(coordinate,Math.cos(p0)*w0,Math.sin(p0)*w0,core+(len-core)*a0,
                        Math.cos(p1)*w1,Math.sin(p1)*w1,core+(len-core)*a1,.16+s.beam()*.30,1,.84f,.40f,.80f);
            }
        }
        if (s.phase() == MothershipFx.Phase.FIRE) {
            for (int i = 1; i <= 4; i++) {
                // Each damage tick starts a 12-tick shockwave ring with radius 2 + 1.05*t0 (8.3 at
                // t0 = 6), while its alpha falls linearly to 0.
                double t0 = tick - MothershipFx.damageTick(i);
                if (t0 >= 0 && t0 < 12) ring(sink,Math.min(len,.08),2+t0*1.05,.55,st,(float)(1-t0/12.0));
            }
        }
        if (ground) {
            burst(sink,len,2*r,st,.75f);
            // The ramp argument is 0 at tick 310 and 1 at tick 360; as impact rises the streams
            // widen from radius 3 toward 16.
            double impact = MothershipFx.smooth((tick-260-50)/50.0);
            if (impact > 0) radialStreams(sink,len,3+13*impact,tick,st,(float)impact);
        }
    }

    /**
     * Draws one bowed ribbon strand from the local origin to (gx, gy, gz), only while charge is
     * positive in CHARGE, FIRE or ABORT and the point lies within 192 of the origin.
     */
    public static void gather(Sink sink, MothershipFx.Sample s, double gx, double gy, double gz, int strand, double tick, MothershipFx.Detail detail) {
        if (detail == MothershipFx.Detail.HIDDEN || !Double.isFinite(tick) ||
                s.charge() <= 0 || (s.phase() != MothershipFx.Phase.CHARGE && s.phase() != MothershipFx.Phase.FIRE && s.phase() != MothershipFx.Phase.ABORT)) return;
        double len = Math.sqrt(gx * gx + gy * gy + gz * gz);
        if (!Double.isFinite(len) || len < .01 || len > 192) return;
        // FAR keeps only strands divisible by 3; of strands 0 to 9 that leaves 0, 3, 6 and 9.
        if (detail == MothershipFx.Detail.FAR && strand % 3 != 0) return;
        // (rx, 0, rz) is the horizontal unit vector at right angles to g's horizontal direction;
        // when g is nearly vertical it falls back to the x axis.
        double hx = Math.hypot(gx, gz), rx = hx > .01 ? gz / hx : 1, rz = hx > .01 ? -gx / hx : 0;
        // Strands sit 36° apart: cos(angle) bows a strand sideways by up to 24 and sin(angle)
        // vertically by up to 14, both scaled by sin(pπ) so the ends stay pinned; strand 0 bulges
        // 24 sideways at its middle with no rise.
        double angle=strand*Math.PI*2/10, amp=24;
        int segs = detail == MothershipFx.Detail.NEAR ? 14 : 6;
        for (int i = 0; i < segs; i++) {
            double p0=(double)i/segs,p1=(i+1.0)/segs, s0=Math.sin(p0*Math.PI), s1=Math.sin(p1*Math.PI);
            double xw0=rx*Math.cos(angle)*amp*s0, xw1=rx*Math.cos(angle)*amp*s1, zw0=rz*Math.cos(angle)*amp*s0, zw1=rz*Math.cos(angle)*amp*s1, yw0=Math.sin(angle)*14*s0, yw1=Math.sin(angle)*14*s1;
            // Raising to the 8th power makes narrow bright pulses that travel along the strand as
            // tick grows; alpha runs from .14*charge between pulses to the full charge at a peak.
            double wave=Math.pow(.5+.5*Math.cos((p0+p1)*16-tick*.24+strand*.8),8); float a=(float)(s.charge()*(.14+.86*wave));
            ribbon(sink,gx*p0+xw0,gy*p0+yw0,gz*p0+zw0,gx*p1+xw1,gy*p1+yw1,gz*p1+zw1,
                    .18+s.charge()*(.35+wave*.65),1,.66f+(float)wave*.30f,.16f+(float)wave*.65f,a);
        }
    }

    /**
     * Rays radiate in the xy plane at height z with a ±.12 rad yaw wobble; each curls .6 rad from
     * the centre out to radius, and sin(r*2.4) tilts it up or down by up to .6*radius at the tip,
     * while width and alpha taper outward.
     */
    private static void radialStreams(Sink sink,double z,double radius,double tick,int st,float alpha){
        int rays=st==1?16:6, segs=st==1?6:3;
        for(int r=0;r<rays;r++) for(int s=0;s<segs;s++){
            double a=(double)s/segs,b=(s+1.0)/segs,yaw=r*Math.PI*2/rays+Math.sin(tick*.045)*.12;
            double p0=yaw+a*.6,p1=yaw+b*.6,z0=z+Math.sin(r*2.4)*radius*a*.6,z1=z+Math.sin(r*2.4)*radius*b*.6;
            ribbon(sink,Math.cos(p0)*radius*a,Math.sin(p0)*radius*a,z0,Math.cos(p1)*radius*b,
                    Math.sin(p1)*radius*b,z1,.25+.60*(1-a),1,.83f,.40f,alpha*(float)(1-a*.75));
        }
    }

    /**
     * Emits two crossed quads from a to b, so the strip shows from any side; the b end narrows to
     * 70% width and 65% alpha, and zero-length segments are dropped.
     */
    private static void ribbon(Sink sink,double ax,double ay,double az,double bx,double by,double bz,
            double width,float r,float g,float b,float a){
        double dx=bx-ax,dy=by-ay,dz=bz-az,horizontal=Math.hypot(dx,dz);
        // The first offset (px, 0, pz) is horizontal and perpendicular to the segment's horizontal
        // direction, falling back to the x axis for vertical segments.
        double px=horizontal>1e-8?-dz/horizontal:1,pz=horizontal>1e-8?dx/horizontal:0,length=Math.sqrt(dx*dx+dy*dy+dz*dz);
        if(length<1e-8)return;
        for(int i=0;i<2;i++){
            // The second offset is the cross product of the unit direction with the first offset,
            // so it is perpendicular to both.
            double ox=i==0?px*width:dy*pz/length*width,oy=i==0?0:(dz*px-dx*pz)/length*width,oz=i==0?pz*width:-dy*px/length*width;
            sink.vertex(ax-ox,ay-oy,az-oz,r,g,b,a);sink.vertex(ax+ox,ay+oy,az+oz,r,g,b,a);
            sink.vertex(bx+ox*.7,by+oy*.7,bz+oz*.7,r,g,b,a*.65f);sink.vertex(bx-ox*.7,by-oy*.7,bz-oz*.7,r,g,b,a*.65f);
        }
    }

    /**
     * Draws a flickering flame at fire sites from 24 to 100 ticks after the fourth damage tick;
     * FAR draws every fourth site.
     */
    public static void groundFirePreview(Sink sink, double tick, MothershipFx.Detail detail) {
        double t = tick - MothershipFx.damageTick(4);
        if (!Double.isFinite(t) || t < 24 || t >= 100 || detail == MothershipFx.Detail.HIDDEN) return;
        int st = detail == MothershipFx.Detail.NEAR ? 1 : 4;
        // (100 - t)/40 is 1 at t = 60 and 0 at t = 100; for example, t = 80 gives alpha .35.
        float a = (float) (.7 * MothershipFx.clamp((100 - t) / 40.0));
        for (int k = 0; k < FIRE_SITES.size(); k += st) {
            MothershipDoomsday.FireSite site = FIRE_SITES.get(k);
            // Flame height swings between .45 and .95, with each site's phase offset by k*1.7 so
            // neighbours flicker apart.
            double h = .7 + .25 * Math.sin(tick * .4 + k * 1.7), x = site.x(), z = site.z();
            for (int n = 0; n < 2; n++) {
                double ox = n == 0 ? .42 : 0, oz = n == 1 ? .42 : 0;
                // Two crossed vertical quads, .84 wide at the ground, narrowing to 20% at the
                // transparent tip.
                sink.vertex(x-ox,.02,z-oz,1,.35f,.02f,a); sink.vertex(x+ox,.02,z+oz,1,.35f,.02f,a);
                sink.vertex(x+ox*.2,h,z+oz*.2,1,.80f,.15f,0); sink.vertex(x-ox*.2,h,z-oz*.2,1,.80f,.15f,0);
            }
        }
    }

    public static void groundPulse(Sink sink, double tick, MothershipFx.Detail detail) {
        if (detail == MothershipFx.Detail.HIDDEN || !Double.isFinite(tick)) return;
        int st = detail == MothershipFx.Detail.NEAR ? 1 : 2;
        Sink low = (x,y,z,r,g,b,a) -> sink.vertex(x,z,y,r,g,b,a);
        for (int i = 1; i <= 4; i++) {
            // f is the pulse's final radius: 4, 8, 12 and 16 for i = 1 to 4.
            double t = tick - MothershipFx.damageTick(i), f = 16.0 * i / 4.0;
            // During the 7 ticks before a damage tick, a precursor ring grows from radius .5 to .5
            // + f.
            if (t >= -7 && t < 0) { double p=(t+7)/7; ring(low,.06,.5+f*p,.35+.55*p,st,(float)(.35+.55*p)); }
            // The fourth pulse lasts 80 ticks, expands over 24 ticks rather than 8, and reaches
            // radius 29.4 rather than 16.
            double life = i == 4 ? 80 : 12;
            if (t >= 0 && t < life) {
                double realF = i == 4 ? 29.4 : f;
                double g = MothershipFx.smooth(t / (i == 4 ? 24 : 8));
                // c expands from 1 toward realF as g rises (to 8 for i = 2), while alpha fades
                // over the pulse's life.
                float a = (float) (1 - MothershipFx.smooth(t / life)); double c = 1 + (realF - 1) * g;
                ring(low,.08,c,i==4?2.2:1.2,st,a);
                // Through low, burst becomes a vertical double cone at height .7 whose radius is
                // 65% of the ring's, never below .1.
                burst(low,.7,Math.max(.1,c*.65),st,a*.75f);
                if (i == 4) ring(low,.12,c*.72,1.3,st,a*.65f);
            }
        }
    }

    public static void hullCharge(Sink sink, MothershipFx.Sample s, MothershipFx.Detail detail, double tick) {
        if (detail == MothershipFx.Detail.HIDDEN || !Double.isFinite(tick)) return;
        double target = switch (s.phase()) {
            // LOCK adds up to .12 to .06, approaching .18, which is where CHARGE starts.
            case LOCK -> .06 + .12 * MothershipFx.smooth(tick / 100.0);
            case CHARGE -> .18 + .82 * s.charge();
            case FIRE -> 1;
            case COOL, ABORT -> s.heat();
            default -> 0;
        };
        if (target <= 0) return;
        int st = detail == MothershipFx.Detail.NEAR ? 1 : 2;
        double k = target;
        Sink low = (x,y,z,r,g,b,a)->sink.vertex(x,z,y,r,g,b,a);
        double shimmer=.95+.05*Math.sin(tick*.17);
        // Rings sit at heights 8, 15 and 22 with radii 22, 30 and 38 plus k*(5 - i), so at k = 1
        // they are 27, 34 and 41.
        for(int i=0;i<3;i++)ring(low,8+i*7,22+i*8+k*(5-i),.7+k*1.2,st,(float)((.05+k*(.35+i*.08))*shimmer));
    }

    /**
     * Draws ground rings and a vertical light column that grow until tick 120 and fade over the
     * next 12 ticks; the column's height is ground, capped at 128.
     */
    public static void arrivalBeacon(Sink sink, double tick, double ground, MothershipFx.Detail detail) {
        if (detail == MothershipFx.Detail.HIDDEN || !Double.isFinite(tick) || !Double.isFinite(ground) || ground <= 0) return;
        double t = tick - 120;
        if (t >= 12) return;
        // g eases the growth over the first 120 ticks; life stays 1 until then and reaches 0 at
        // tick 132.
        double g = MothershipFx.smooth(tick / 120), life = t <= 0 ? 1 : 1 - MothershipFx.smooth(t / 12);
        int st = detail == MothershipFx.Detail.NEAR ? 1 : 2;
        Sink low=(x,y,z,r,g2,b,a)->sink.vertex(x,z,y,r,g2,b,a);
        double flicker=.86+.14*Math.sin(tick*.22);
        for(int i=0;i<3;i++)ring(low,.07+i*.025,2.5+i*2.8+g*5.5,.35+g*.5,st,(float)((.22+g*.42)*flicker*life));
        double beam=Math.min(128,ground);
        float a=(float)((.08+.25*g)*life);
        for(int i=0;i<2;i++){
            // Two crossed quads whose half-width grows from .35 to .80 with g, going from the
            // ground colour to transparent at the top.
            double x=i==0?(.35+g*.45):0,z=i==0?0:(.35+g*.45);
            sink.vertex(-x,0,-z,1,.78f,.38f,a);sink.vertex(x,0,z,1,.78f,.38f,a);
            sink.vertex(x,beam,z,1,.94f,.75f,0);sink.vertex(-x,beam,-z,1,.94f,.75f,0);
        }
    }

    /**
     * Plays a 40-tick warp from tick 120: a streak along z that shrinks over 14 ticks, then an
     * expanding octagonal ring.
     */
    public static void arrivalWarp(Sink sink, double tick, MothershipFx.Detail detail) {
        if (detail == MothershipFx.Detail.HIDDEN || !Double.isFinite(tick)) return;
        double t = tick - 120;
        if (t < 0 || t >= 40) return;
        int st = detail == MothershipFx.Detail.NEAR ? 1 : 2;
        double flash = 1 - MothershipFx.smooth(t / 14.0);
        if (flash > 0) {
            // The streak spans ±45 at t = 0 and shrinks to ±2 as flash reaches 0, with alpha
            // running from .7*flash at -c to 0 at +c.
            double c = 2 + 43 * flash;
            frustum(sink, 0, 0, -c, c, 2.4 * flash + .15, .2, st, .72f, .90f, 1, (float) (.7 * flash), 0);
            if (st == 1) frustum(sink, 0, 0, -c * .8, c * .8, 4.5 * flash + .2, .7, st, 1, .61f, .20f, (float) (.25 * flash), 0);
        }
        // The ring radius c eases from 5 to 40 over 20 ticks, while g shrinks its alpha and width
        // over 32 ticks.
        double g = 1 - MothershipFx.smooth(t / 32.0), c = 5 + 35 * MothershipFx.smooth(t / 20.0);
        for (int i = 0; i < 8; i += st) {
            int j = (i + st) % 8;
            double r1 = c, r2 = c + 1.4 + g * 2.0; float a = (float) (.65 * g);
            // The ring is built inline rather than with ring, so its inner edge can be pale blue
            // and its outer edge orange.
            sink.vertex(X[i] * r1, Y[i] * r1, 0, .75f, .90f, 1, a); sink.vertex(X[j] * r1, Y[j] * r1, 0, .75f, .90f, 1, a);
            sink.vertex(X[j] * r2, Y[j] * r2, 0, 1, .68f, .25f, 0); sink.vertex(X[i] * r2, Y[i] * r2, 0, 1, .68f, .25f, 0);
        }
    }

    public static void exhaust(Sink sink, double alongBlocks, double width, double phase, MothershipFx.Detail detail) {
        // Maps detail to the integer level DnvJetMesh.exhaust takes: 0 for HIDDEN, 2 for NEAR, 1
        // otherwise.
        DnvJetMesh.exhaust(sink::vertex, alongBlocks, width, phase,
                detail == MothershipFx.Detail.HIDDEN ? 0 : detail == MothershipFx.Detail.NEAR ? 2 : 1);
    }

    /**
     * Builds a tube along z from radius r0 at z0 to r1 at z1, with alpha going from a0 to a1; a
     * radius of 0 gives a cone, and a tube with no length is skipped.
     */
    private static void frustum(Sink sink,double cx,double cy,double z0,double z1,double r0,double r1,int st,
            float r,float g,float b,float a0,float a1){
        if(Math.abs(z1-z0)<1e-6)return;
        for(int i=0;i<8;i+=st){
            // (i + st) % 8 wraps the last side back to vertex 0 to close the tube.
            int j=(i+st)%8;
            sink.vertex(cx+X[i]*r0,cy+Y[i]*r0,z0,r,g,b,a0);sink.vertex(cx+X[j]*r0,cy+Y[j]*r0,z0,r,g,b,a0);
            sink.vertex(cx+X[j]*r1,cy+Y[j]*r1,z1,r,g,b,a1);sink.vertex(cx+X[i]*r1,cy+Y[i]*r1,z1,r,g,b,a1);
        }
    }

    /**
     * Draws a thin flat ring whose radius .18 + .62*charge shrinks from .80 at full charge as the
     * remaining charge drops.
     */
    public static void dropCharge(Sink sink,double chargeRemaining,double tick){
        double charge=MothershipFx.clamp(chargeRemaining);
        if(charge<=0||!Double.isFinite(tick))return;
        double radius=.18+.62*charge;
        float a=(float)((.16+.55*charge)*(.93+.07*Math.sin(tick*.1)));
        // The wrapper maps ring's xy plane onto x and z at y = -.02 and recolours it blue, keeping
        // alpha.
        ring((x,y,z,r,g,b,alpha)->sink.vertex(x,-.02,y,.25f,.80f,1,alpha),0,radius,.035,1,a);
    }

    private static void diamond(Sink sink,double x,double y,double z,double r,float rr,float g,float b,float a){
        sink.vertex(x-r,y,z,rr,g,b,a);sink.vertex(x,y-r,z,rr,g,b,a);
        sink.vertex(x+r,y,z,rr,g,b,a);sink.vertex(x,y+r,z,rr,g,b,a);
    }

    /**
     * A flat annulus at height z from radius r to r + w, orange and opaque at a on the inner edge,
     * fading to transparent at the outer edge; callers recolour it through their sink.
     */
    private static void ring(Sink sink,double z,double r,double w,int st,float a){
        for(int i=0;i<8;i+=st){
            int j=(i+st)%8;
            sink.vertex(X[i]*r,Y[i]*r,z,1,.35f,.04f,a);sink.vertex(X[j]*r,Y[j]*r,z,1,.35f,.04f,a);
            sink.vertex(X[j]*(r+w),Y[j]*(r+w),z,1,.65f,.20f,0);sink.vertex(X[i]*(r+w),Y[i]*(r+w),z,1,.65f,.20f,0);
        }
    }

    /**
     * Two frusta joined base to base: a double cone along z, widest (radius r, alpha a) at center
     * and tapering to points at center ± r.
     */
    private static void burst(Sink sink,double center,double r,int st,float a){
        frustum(sink,0,0,center-r,center,0,r,st,1,.75f,.30f,0,a);
        frustum(sink,0,0,center,center+r,r,0,st,1,.75f,.30f,a,0);
    }
}
