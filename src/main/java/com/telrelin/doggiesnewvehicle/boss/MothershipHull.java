/*
 * Turns the rig's hull boxes into world-space oriented collision boxes for one pose of the ship,
 * then derives axis-aligned boxes from them for broad-phase checks and block scans. Each hull box
 * is either fixed to the body or carried by one of six stations. A station's yaw and elevation
 * come from the caller's angle array, or from the rig's rest pose when the array or its slot is
 * null. pose returns an immutable list that bounds, intersects and scanBounds take as input.
 * bounds and scanBounds read the first element, so they need a non-empty list.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class MothershipHull {
    private MothershipHull() {}

    /**
     * Level pose: pitch and roll are zero.
     */
    public static List<OBB> pose(Vec3 bottomCenter, double bodyYaw, MothershipRig.Angles[] angles) {
        return pose(bottomCenter, bodyYaw, 0, 0, angles);
    }

    public static List<OBB> pose(Vec3 bottomCenter, double bodyYaw, double bodyPitch, double bodyRoll,
                                 MothershipRig.Angles[] angles) {
        MothershipRig rig = MothershipRig.get();
        List<OBB> boxes = new ArrayList<>(rig.hullBoxes.size());
        // The quaternion is Ry·Rx·Rz, so pitch and roll act in the already yawed frame (yaw, then
        // pitch, then roll, intrinsically).
        Quaterniond body = new Quaterniond()
                // Minecraft yaw increases to the player's right; Minecraft/JOML X is east.
                .rotationY(-Math.toRadians(bodyYaw))
                .rotateX(Math.toRadians(bodyPitch))
                .rotateZ(Math.toRadians(bodyRoll));

        for (MothershipRig.HullBox source : rig.hullBoxes) {
            MothershipRig.V poseOrigin = source.center();
            // A per-box copy lets station and box rotations stack on top without changing body,
            // which still places every center below.
            Quaterniond rotation = new Quaterniond(body);
            if (!source.attachment().equals("body_static")) {
                int station = -1;
                // The attachment is matched by suffix against the ids of the first six stations,
                // and the first match wins. Any attachment other than body_static must end with
                // one of those ids, or pose throws.
                for (int i = 0; i < 6; i++) {
                    if (source.attachment().endsWith(rig.stations.get(i).id())) { station = i; break; }
                }
                if (station < 0) throw new IllegalStateException("Unbound collision attachment");
                MothershipRig.Station s = rig.stations.get(station);
                // A non-null angles array must reach index station, or the lookup throws.
                MothershipRig.Angles a = angles != null && angles[station] != null ? angles[station] : rig.rest(station);
                rotation.rotateY(-Math.toRadians(a.yaw()));
                // Boxes whose attachment starts with pitch_ follow both the station yaw and the
                // elevation. All others turn only with the station yaw.
                if (source.attachment().startsWith("pitch_")) {
                    poseOrigin = rig.pitchPoint(station, poseOrigin, a);
                    // Minecraft pitch is positive when looking downward; JOML X is inverted.
                    rotation.rotateX(-Math.toRadians(a.elevation()));
                } else {
                    // The yawed center is added to the station's yaw pivot, so the center is used
                    // as an offset from that pivot.
                    poseOrigin = s.yawPivot().add(MothershipRig.yaw(poseOrigin, a.yaw()));
                }
            }
            // The rig-space center is raised by rig.lift, rotated by the body alone, and then
            // moved to bottomCenter.
            Vector3d center = body.transform(new Vector3d(
                            poseOrigin.x(), poseOrigin.y() + rig.lift, poseOrigin.z()))
                    .add(bottomCenter.x, bottomCenter.y, bottomCenter.z);
            // The box's own orientation is applied last, inside the body and station frame.
            rotation.mul(new Quaterniond(source.qx(), source.qy(), source.qz(), source.qw()));
            MothershipRig.V half = source.half();
            boxes.add(new OBB(center, new Vector3d(half.x(), half.y(), half.z()), rotation, OBB.Part.BODY));
        }
        return List.copyOf(boxes);
    }

    /**
     * Takes the union of each box's world AABB.
     */
    public static AABB bounds(List<OBB> boxes) {
        AABB result = OBB.getWorldAABB(boxes.get(0));
        for (int i = 1; i < boxes.size(); i++) result = result.minmax(OBB.getWorldAABB(boxes.get(i)));
        return result;
    }

    /**
     * Returns on the first hit. An empty list gives false.
     */
    public static boolean intersects(List<OBB> boxes, AABB query) {
        for (OBB box : boxes) if (OBB.isColliding(box, query)) return true;
        return false;
    }

    /** Greedily merge only when one padded box is no costlier than scanning two boxes separately. */
    public static List<AABB> scanBounds(List<OBB> boxes) {
        List<AABB> merged = new ArrayList<>();
        for (OBB box : boxes) {
            AABB candidate = OBB.getWorldAABB(box);
            long candidateCost = blockVisits(candidate);
            long bestSaving = -1;
            int bestIndex = -1;
            for (int i = 0; i < merged.size(); i++) {
                AABB current = merged.get(i);
                // The saving is the visits avoided by merging. Example: current and candidate
                // spanning 0..2 and 1..3 on every axis cost 5³=125 each; their union 0..3 costs
                // 6³=216, which saves 34, so they merge.
                long saving = blockVisits(current) + candidateCost
                        - blockVisits(current.minmax(candidate));
                // A saving of zero still merges. The strict comparison keeps the earliest index
                // among equal savings.
                if (saving >= 0 && saving > bestSaving) {
                    bestSaving = saving;
                    bestIndex = i;
                }
            }
            // A candidate that no merge helps starts its own scan box.
            if (bestIndex >= 0) {
                merged.set(bestIndex, merged.get(bestIndex).minmax(candidate));
            } else {
                merged.add(candidate);
            }
        }

        // The greedy groups are kept only if their total cost is strictly below one box around
        // everything; a tie returns the single union.
        AABB union = bounds(boxes);
        long separateCost = 0;
        for (AABB scan : merged) separateCost += blockVisits(scan);
        return separateCost < blockVisits(union) ? List.copyOf(merged) : List.of(union);
    }

    /**
     * Per axis: the floored max minus the floored min, plus three. Example: x from 0.2 to 1.7
     * gives 1−0+3=4.
     */
    private static long blockVisits(AABB box) {
        return (long) (Math.floor(box.maxX) - Math.floor(box.minX) + 3)
                * (long) (Math.floor(box.maxY) - Math.floor(box.minY) + 3)
                * (long) (Math.floor(box.maxZ) - Math.floor(box.minZ) + 3);
    }
}
