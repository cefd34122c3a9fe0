/*
 * Plans and replays a scripted recovery in which an aircraft flies from its current pose down to
 * the bow of a ship, rolls out to a parking spot and turns to the ship's heading. The constructor
 * builds the whole route once as a polyline of points, precomputing cumulative distances,
 * per-segment collision boxes and tick counts for each phase. After that, pose and power are pure
 * lookups by tick, so a caller can step any tick from zero to duration. The routeVersion value
 * picks between the older direct approach (planApproach) and the circuit pattern (pattern) and
 * changes the speed profiles, and only it, the start pose, the velocity and entryPower are saved.
 */
package com.telrelin.carriercube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class CubeRecovery
{
    /**
     * Points added by each Bezier curve, which also lets the constructor find where the final
     * gate-to-bow curve begins.
     */
    private static final int CURVE_STEPS = 16;
    private static final int TURN_TICKS = 48;
    private static final int HOVER_RAMP_TICKS = 12;
    private static final double FINAL_DISTANCE = 96.0;
    private static final double FINAL_HEIGHT = 12.0;
    private static final double TURN_RADIUS = 38.0;
    private static final double PATTERN_SPEED = 1.24;
    private static final int ENTRY_TICKS = 40;

    private final int routeVersion;
    /**
     * Throttle that power() blends up from during the first ENTRY_TICKS on routeVersion 3 and
     * above; its default equals the pattern throttle, so that blend then holds constant.
     */
    private float entryPower = 0.83f;
    private final int patternTicks;
    private final int glideTicks;
    private final double finalLength;
    record Pose(Vec3 position, float yaw, float pitch, float roll) {}

    private final Pose start;
    private final Vec3 bow;
    private final Vec3 parked;
    private final float shipYaw;
    private final List<Vec3> route;
    /**
     * Cumulative route length up to each point, ascending, so distances[0] is 0 and the last entry
     * equals approachLength; routePoint binary-searches it.
     */
    private final double[] distances;
    /**
     * One swept box per route segment plus the rollout, tested separately by intersects so that
     * the loose union in clearance is not the only check.
     */
    private final List<AABB> corridor;
    private final AABB clearance;
    private final Vec3 initialVelocity;
    private final double entrySpeed;
    private final double touchdownSpeed;
    private final double approachLength;
    private final int rampTicks;
    private final int approachTicks;
    private final int rolloutTicks;

    CubeRecovery(Pose start, Vec3 hull, float shipYaw, Vec3 velocity)
    {
        this(start, hull, shipYaw, velocity, 4);
    }

    private CubeRecovery(Pose start, Vec3 hull, float shipYaw, Vec3 velocity, int routeVersion)
    {
        this.routeVersion = routeVersion;
        this.start = start;
        initialVelocity = velocity;
        this.shipYaw = shipYaw;
        Vec3 forward = CubeGeometry.forward(shipYaw);
        bow = CubeGeometry.rail(hull, forward, 72);
        parked = CubeGeometry.rail(hull, forward, 0);

        double currentSpeed = velocity.length();
        // A near-hover start gets a short speed ramp before following the route.
        rampTicks = currentSpeed < 0.12 ? HOVER_RAMP_TICKS : 0;
        // With routeVersion below 3, a hover start uses a fixed 0.32 entry speed, which together
        // with the ramp keeps the first ticks slow.
        entrySpeed = routeVersion >= 3 ? Math.min(currentSpeed, 2.0833333333333335)
                : rampTicks == 0 ? Math.min(currentSpeed, 2.0833333333333335) : 0.32;
        // For routeVersion below 3 touchdown cannot be faster than entry, so the approach never
        // speeds up.
        touchdownSpeed = routeVersion >= 3 ? 0.34 : Math.min(entrySpeed, 0.34);
        route = routeVersion >= 3 ? pattern(forward) : planApproach(forward);
        distances = new double[route.size()];
        ArrayList<AABB> segments = new ArrayList<>();
        // The box list starts with the rollout so obstacles on the deck between bow and parking
        // spot also block the plan.
        AABB bounds = flightSweep(bow, parked); // the rollout from the bow to the parking spot
        segments.add(bounds);
        for (int i = 1; i < route.size(); i++)
        {
            Vec3 from = route.get(i - 1), to = route.get(i);
            distances[i] = distances[i - 1] + from.distanceTo(to);
            AABB segment = flightSweep(from, to);
            segments.add(segment);
            bounds = bounds.minmax(segment);
        }
        corridor = List.copyOf(segments);
        clearance = bounds;
        approachLength = distances[distances.length - 1];
        // The last CURVE_STEPS points are the gate-to-bow curve, so subtracting the distance at
        // the point before them gives that curve's length; older routes have no separate final
        // leg.
        finalLength = routeVersion >= 3 ? approachLength - distances[route.size() - CURVE_STEPS - 1] : 0.0;
        // Distance covered while speed changes linearly from entrySpeed to PATTERN_SPEED over
        // ENTRY_TICKS, e.g. entry speed 1.0 gives 40 × 2.24 / 2 = 44.8.
        double entryLength = ENTRY_TICKS * (entrySpeed + PATTERN_SPEED) / 2.0;
        // Ticks flown at pattern speed between the entry ramp and the final leg, rounded up and
        // never negative.
        patternTicks = (int) Math.ceil(Math.max(0.0, approachLength - finalLength - entryLength) / PATTERN_SPEED);
        double finalSpeed = routeVersion >= 4 ? PATTERN_SPEED : (PATTERN_SPEED + touchdownSpeed) / 2.0;
        // Routes with routeVersion 3 glide the final leg at the average of pattern and touchdown
        // speed, matching the quadratic slowdown in patternDistance; version 4 keeps
        // PATTERN_SPEED.
        glideTicks = (int) Math.ceil(finalLength / finalSpeed);
        // The older timing is length divided by average speed, plus half the ramp because the
        // quadratic ramp covers only half its ticks' worth of distance; e.g. length 100, entry
        // 1.0, touchdown 0.34, no ramp gives ceil(200 / 1.34) = 150.
        approachTicks = routeVersion >= 3
                ? ENTRY_TICKS + patternTicks + glideTicks
                : (int) Math.ceil(2.0 * approachLength / (entrySpeed + touchdownSpeed)) + rampTicks / 2;
        // Rolling out with speed falling linearly from touchdownSpeed to zero takes twice the
        // distance over the starting speed, which matches the t × (2 − t) easing in pose.
        rolloutTicks = (int) Math.ceil(2.0 * bow.distanceTo(parked) / touchdownSpeed);
    }

    void enterAtPower(float power)
    {
        // Keeps the saved or requested entry throttle within 0.25 to 1.
        entryPower = Mth.clamp(power, 0.25f, 1f);
    }

    CompoundTag save()
    {
        CompoundTag state = new CompoundTag();
        state.putInt("routeVersion", routeVersion);
        state.putFloat("entryPower", entryPower);
        state.put("start", CubeVehicle.vectorTag(start.position()));
        state.put("speed", CubeVehicle.vectorTag(initialVelocity));
        state.putFloat("yaw", start.yaw());
        state.putFloat("pitch", start.pitch());
        state.putFloat("roll", start.roll());
        return state;
    }

    /**
     * Hull anchor and ship yaw are not stored, so the caller must pass the same values to rebuild
     * an identical route; a missing routeVersion reads as 0 and is raised to 1, selecting
     * planApproach.
     */
    static CubeRecovery load(CompoundTag tag, Vec3 anchor, float yaw)
    {
        Pose start = new Pose(CubeVehicle.vector(tag.getCompound("start")), tag.getFloat("yaw"),
                tag.getFloat("pitch"), tag.getFloat("roll"));
        CubeRecovery plan = new CubeRecovery(start, anchor, yaw, CubeVehicle.vector(tag.getCompound("speed")),
                Math.max(1, tag.getInt("routeVersion")));
        if (tag.contains("entryPower")) plan.enterAtPower(tag.getFloat("entryPower"));
        return plan;
    }

    AABB clearance()
    {
        return clearance;
    }

    boolean intersects(AABB obstacle)
    {
        // Exact test per segment; the caller can reject cheaply against clearance first.
        for (AABB segment : corridor) if (segment.intersects(obstacle)) return true;
        return false;
    }

    /** Ticks from initial pose through touchdown at the bow rail. */
    int approachTicks()
    {
        return approachTicks;
    }

    int rolloutEnd()
    {
        // Tick at which the aircraft reaches the parking spot.
        return approachTicks + rolloutTicks;
    }

    int duration()
    {
        // The final turn on the spot is fixed at TURN_TICKS after rollout.
        return rolloutEnd() + TURN_TICKS;
    }

    Pose pose(int tick)
    {
        float inboundYaw = Mth.wrapDegrees(shipYaw + 180.0f);
        if (tick < approachTicks)
        {
            double rampOffset = rampTicks * 0.5;
            // During the hover ramp, distance grows as tick² / (2 × rampTicks), which reaches
            // rampTicks / 2 at the ramp's end and then continues linearly, so position and speed
            // stay continuous.
            double elapsed = tick < rampTicks ? tick * (double) tick / (2 * rampTicks) : tick - rampOffset;
            double t = elapsed / (approachTicks - rampOffset);
            // Fraction of route length after time fraction t under a linear speed change from
            // entrySpeed to touchdownSpeed; it equals 1 at t = 1.
            double progress = t * (2.0 * entrySpeed + (touchdownSpeed - entrySpeed) * t)
                    / (entrySpeed + touchdownSpeed);
            double distance = routeVersion >= 3 ? patternDistance(tick) : approachLength * progress;
            Vec3 point = routePoint(distance);
            // A wider sample on pattern routes smooths the heading over their coarser arc points.
            double sample = routeVersion >= 3 ? 4.0 : 0.5;
            Vec3 before = point.subtract(routePoint(distance - sample));
            Vec3 after = routePoint(distance + sample).subtract(point);
            Vec3 tangent = before.add(after);
            float yaw = heading(tangent);
            float pitch = (float) -Math.toDegrees(Math.atan2(tangent.y, tangent.horizontalDistance()));
            // Bank is three times the heading change between the trailing and leading samples,
            // capped at 25 degrees, and zero where either sample has no length, such as at the
            // route ends.
            float bank = before.lengthSqr() > 1.0e-8 && after.lengthSqr() > 1.0e-8
                    ? Mth.clamp(3.0f * Mth.wrapDegrees(heading(after) - heading(before)), -25f, 25f)
                    : 0f;
            // Over the first 10 ticks the attitude blends from the start pose to the route
            // attitude, so the handoff does not snap.
            float blend = Math.min(1.0f, tick / 10.0f);
            return new Pose(point, Mth.rotLerp(blend, start.yaw(), yaw), Mth.lerp(blend, start.pitch(), pitch),
                    Mth.lerp(blend, start.roll(), bank));
        }
        if (tick <= rolloutEnd())
        {
            double t = (double) (tick - approachTicks) / rolloutTicks;
            return new Pose(bow.lerp(parked, t * (2.0 - t)), inboundYaw, 0f, 0f);
        }
        float t = (tick - rolloutEnd()) / (float) TURN_TICKS;
        // Once duration is reached the yaw is returned exactly, so no interpolation remainder is
        // left.
        return new Pose(parked, tick >= duration() ? shipYaw : Mth.rotLerp((float) CubeDeckStow.ease(t), inboundYaw, shipYaw), 0f, 0f);
    }

    float power(int tick)
    {
        // Pattern routes first ease the throttle from entryPower to 0.83 over the entry ramp.
        if (routeVersion >= 3 && tick < ENTRY_TICKS)
            return Mth.lerp((float) CubeDeckStow.ease(tick / (double) ENTRY_TICKS), entryPower, 0.83f);
        if (tick >= rolloutEnd()) return 0f;
        if (routeVersion >= 4)
        {
            if (tick < approachTicks) return 0.83f;
            int groundTicks = tick - approachTicks;
            double arrest = CubeDeckStow.ease(Math.min(1.0, groundTicks / 8.0));
            double rollout = CubeDeckStow.ease(groundTicks / (double) rolloutTicks);
            // On the deck the throttle drops toward 0.28 within 8 ticks and then fades to zero
            // over the rollout.
            return (float) ((0.83 - 0.55 * arrest) * (1.0 - rollout));
        }
        if (tick >= approachTicks)
        {
            return (float) (0.28 * (1.0 - CubeDeckStow.ease((tick - approachTicks) / (double) rolloutTicks)));
        }
        // The throttle eases from 0.83 to 0.28 over the final leg on pattern routes, or over the
        // whole approach on older ones.
        double glide = routeVersion >= 3 ? (tick - ENTRY_TICKS - patternTicks) / (double) glideTicks
                : tick / (double) approachTicks;
        return (float) (0.83 - 0.55 * CubeDeckStow.ease(Mth.clamp(glide, 0, 1)));
    }

    private double patternDistance(int tick)
    {
        double entryLength = ENTRY_TICKS * (entrySpeed + PATTERN_SPEED) / 2.0;
        if (tick <= ENTRY_TICKS)
        {
            // Linear speed ramp from the entry speed to the pattern speed.
            return tick * (entrySpeed + (PATTERN_SPEED - entrySpeed) * tick / (2.0 * ENTRY_TICKS));
        }
        int cruise = tick - ENTRY_TICKS;
        // Ticks up to ENTRY_TICKS are handled above, so cruise is at least 1 here and the division
        // only runs when patternTicks is positive.
        if (cruise <= patternTicks)
            return Mth.lerp(cruise / (double) patternTicks, entryLength, approachLength - finalLength);

        double t = (cruise - patternTicks) / (double) glideTicks;
        if (routeVersion >= 4)
        {
            // Constant speed along the final leg.
            return Mth.lerp(t, approachLength - finalLength, approachLength);
        }
        // Quadratic slowdown from PATTERN_SPEED to touchdownSpeed that reaches approachLength at t
        // = 1.
        return approachLength - finalLength
                + finalLength * t * (2.0 * PATTERN_SPEED + (touchdownSpeed - PATTERN_SPEED) * t)
                / (PATTERN_SPEED + touchdownSpeed);
    }

    /**
     * Tries both sides of the ship and both turn directions: an arc from the start heading, a
     * tangent straight, then an arc onto the ship heading that ends two turn radii beside the
     * gate. Each candidate costs its horizontal length plus 1000 per point low over the hull, and
     * only the cheapest gets the half-circle to the gate and the final curve.
     */
    private List<Vec3> pattern(Vec3 forward)
    {
        Vec3 start = this.start.position();
        Vec3 across = new Vec3(forward.z, 0, -forward.x);
        Vec3 gate = bow.add(forward.scale(FINAL_DISTANCE)).add(0, FINAL_HEIGHT, 0);
        List<Vec3> best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        double startAngle = Math.toRadians(this.start.yaw());
        double shipAngle = Math.toRadians(shipYaw);
        for (int side : new int[]{-1, 1})
        {
            Vec3 outbound = gate.add(across.scale(side * 2.0 * TURN_RADIUS));
            for (int turn : new int[]{-1, 1})
            {
                Vec3 launchCenter = start.add(normal(startAngle).scale(turn * TURN_RADIUS));
                Vec3 joinCenter = outbound.add(normal(shipAngle).scale(turn * TURN_RADIUS));
                Vec3 line = joinCenter.subtract(launchCenter);
                // Heading of the line between the turn centres, in the same convention as
                // heading(); coincident centres fall back to the start heading.
                double middle = line.horizontalDistance() < 0.001 ? startAngle : Math.atan2(-line.x, line.z);
                ArrayList<Vec3> points = new ArrayList<>();
                points.add(start);
                appendArc(points, launchCenter, startAngle, middle, turn);
                Vec3 straightEnd = joinCenter.subtract(normal(middle).scale(turn * TURN_RADIUS));
                Vec3 from = points.get(points.size() - 1);
                int steps = Math.max(1, (int) Math.ceil(from.subtract(straightEnd).horizontalDistance() / 3.0));
                for (int i = 1; i <= steps; i++) points.add(from.lerp(straightEnd, i / (double) steps));
                appendArc(points, joinCenter, middle, shipAngle, turn);

                double length = 0;
                for (int i = 1; i < points.size(); i++)
                    length += points.get(i).subtract(points.get(i - 1)).horizontalDistance();
                double cost = length;
                double travelled = 0;
                for (int i = 1; i < points.size(); i++)
                {
                    Vec3 next = points.get(i);
                    travelled += next.subtract(points.get(i - 1)).horizontalDistance();
                    double u = length < 0.001 ? 1 : travelled / length;
                    // Height eases from the start height to 6 above the gate along the candidate,
                    // before the low-pass penalty is checked.
                    double y = Mth.lerp(CubeDeckStow.ease(u), start.y, gate.y + 6.0);
                    next = new Vec3(next.x, y, next.z);
                    points.set(i, next);

                    // Penalize route points that pass low over the hull behind the bow.
                    Vec3 rel = next.subtract(bow);
                    double along = rel.dot(forward);
                    if (along < 0 && along > -113.1860031747818
                            && Math.abs(rel.dot(across)) < 25.68850049614906
                            && y < bow.y + FINAL_HEIGHT)
                        cost += 1000.0;
                }
                // Ties keep the earlier candidate.
                if (cost >= bestCost) continue;
                bestCost = cost;
                // Half-circle turn from the outbound leg onto the final, descending to the gate height.
                for (int i = 1; i <= 64; i++)
                {
                    double u = i / 64.0;
                    double angle = Math.PI * u;
                    // At angle 0 this is the outbound point and at π it is the gate, so the
                    // half-circle joins both without a gap.
                    points.add(gate.add(forward.scale(TURN_RADIUS * Math.sin(angle)))
                            .add(across.scale(side * TURN_RADIUS * (1.0 + Math.cos(angle))))
                            .add(0, 6.0 * (1.0 - CubeDeckStow.ease(u)), 0));
                }
                appendCurve(points, gate.subtract(forward.scale(32.0)),
                        bow.add(forward.scale(32.0)), bow);
                best = points;
            }
        }
        return List.copyOf(best);
    }

    private static Vec3 normal(double yaw)
    {
        // Horizontal unit vector perpendicular to the direction of a yaw in radians; offsetting by
        // it times the turn sign gives a turn centre.
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    private static void appendArc(List<Vec3> points, Vec3 center, double from, double to, int sign)
    {
        // Java's remainder keeps the dividend's sign, so negative sweeps are shifted into 0 to 2π
        // in the turn direction.
        double sweep = (sign * (to - from)) % (Math.PI * 2.0);
        if (sweep < 0) sweep += Math.PI * 2.0;
        // About one point per 2 blocks of arc; a zero sweep adds no points.
        int steps = (int) Math.ceil(sweep * TURN_RADIUS / 2.0);
        for (int i = 1; i <= steps; i++)
        {
            points.add(center.subtract(normal(from + sign * sweep * i / steps).scale(sign * TURN_RADIUS)));
        }
    }

    private List<Vec3> planApproach(Vec3 forward)
    {
        boolean legacyRoute = routeVersion < 2;
        Vec3 origin = start.position();
        Vec3 offset = origin.subtract(bow);
        double ahead = offset.dot(forward);
        Vec3 across = new Vec3(forward.z, 0, -forward.x);
        Vec3 heading = Vec3.directionFromRotation(0.0f, start.yaw());
        // Routes marked legacyRoute scale the entry point with the start distance; the others use
        // a fixed 32 ahead and 8 up.
        double entryDistance = legacyRoute ? Mth.clamp(ahead * 0.55, 4.0, 20.0) : 32.0;
        double entryHeight = legacyRoute ? Math.min(Mth.clamp(offset.y * 0.3, 1.5, 4.5), entryDistance * 0.45) : 8.0;
        Vec3 entry = bow.add(forward.scale(entryDistance)).add(0, entryHeight, 0);
        double heightChange = Math.abs(offset.y - entryHeight);
        ArrayList<Vec3> points = new ArrayList<>();
        points.add(origin);

        if (!legacyRoute && ahead < 8.0)
        {
            // Close to or behind the bow: swing out to one side and return along a lane clear of the hull.
            double lateral = offset.dot(across);
            // Nearly on the axis, the side is taken from the current heading instead of the
            // position.
            double side = Math.copySign(1.0, Math.abs(lateral) < 1.0 ? heading.dot(across) : lateral);
            double lane = Math.max(33.68850049614906, Math.abs(lateral));
            double transitY = Math.max(origin.y, bow.y + 16.0);
            Vec3 outside = origin.add(across.scale(side * lane - lateral));
            Vec3 join = bow.add(forward.scale(54.0)).add(across.scale(side * lane)).add(0, transitY - bow.y, 0);
            appendCurve(points, origin.lerp(outside, 0.35), outside.subtract(forward.scale(5.0)), outside);
            appendCurve(points, outside.add(forward.scale(10.0)), join.subtract(forward.scale(12.0)), join);
            appendCurve(points, join.add(forward.scale(12.0)), entry.add(forward.scale(14.0)), entry);
        }
        else if (heading.dot(forward) > -0.7 || heightChange > (ahead - entryDistance) * 0.55)
        {
            // Not heading toward the bow, or too much height to lose: turn beside the hull and rejoin the axis.
            double side = heading.dot(across);
            double lateral = offset.dot(across);
            double turnSide = Math.copySign(1.0, Math.abs(side) > 0.1 ? side : lateral);
            double turnDistance = legacyRoute
                    ? Math.max(Math.max(24.0, ahead + 12.0), entryDistance + heightChange * 3.0)
                    : Math.max(Math.min(160.0, Math.max(24.0, ahead + 12.0)),
                    entryDistance + Math.min(100.0, heightChange * 2.0));
            Vec3 turn = bow.add(forward.scale(turnDistance))
                    .add(across.scale(turnSide * Math.max(12.0, Math.abs(lateral) + 7.0)))
                    .add(0, offset.y, 0);
            double lead = Math.min(10.0, ahead * 0.6);
            appendCurve(points, origin.add(heading.scale(lead)), turn.add(forward.scale(8.0)), turn);
            // Control points along the axis keep the heading continuous at the turn and the entry.
            double join = Math.min(7.0, (turn.subtract(entry)).dot(forward) * 0.32);
            appendCurve(points, turn.subtract(forward.scale(join)), entry.add(forward.scale(join)), entry);
        }
        else
        {
            double join = Math.min(8.0, (ahead - entryDistance) * 0.4);
            appendCurve(points, origin.add(heading.scale(join)), entry.add(forward.scale(join)), entry);
        }
        // Control points a third of the entry distance out along the axis make the route arrive at
        // the bow aligned with the ship.
        double glide = entryDistance * 0.33;
        appendCurve(points, entry.subtract(forward.scale(glide)), bow.add(forward.scale(glide)), bow);
        return List.copyOf(points);
    }

    /**
     * Appends a cubic Bezier from the current last point by de Casteljau evaluation; the list must
     * already hold at least one point.
     */
    private static void appendCurve(List<Vec3> points, Vec3 control1, Vec3 control2, Vec3 end)
    {
        Vec3 start = points.get(points.size() - 1);
        for (int i = 1; i <= CURVE_STEPS; i++)
        {
            double t = i / (double) CURVE_STEPS;
            Vec3 middle = control1.lerp(control2, t);
            Vec3 first = start.lerp(control1, t).lerp(middle, t);
            Vec3 second = middle.lerp(control2.lerp(end, t), t);
            // The last point is set to end itself so later curves start exactly there despite
            // rounding.
            points.add(i == CURVE_STEPS ? end : first.lerp(second, t));
        }
    }

    private Vec3 routePoint(double distance)
    {
        // Clamping lets callers sample before the start or past the end for tangents.
        double bounded = Mth.clamp(distance, 0, approachLength);
        int index = Arrays.binarySearch(distances, bounded);
        if (index >= 0) return route.get(index);
        // A miss gives the insertion point, which is at least 1 because distances[0] is 0, so
        // start is always a valid index.
        int end = -index - 1;
        int start = end - 1;
        double progress = (bounded - distances[start]) / (distances[end] - distances[start]);
        return route.get(start).lerp(route.get(end), progress);
    }

    private static float heading(Vec3 direction)
    {
        // Yaw in degrees for a direction, with +z as 0 and −x as 90.
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    /** Box swept by the aircraft between two route points, with a margin. */
    private static AABB flightSweep(Vec3 from, Vec3 to)
    {
        // The horizontal margin is wider than the vertical one.
        return CubeGeometry.aircraftSweep(from, to).inflate(0.60, 0.40, 0.60);
    }
}
