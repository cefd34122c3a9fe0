/*
 * Builds and caches per-entity vertex arrays for the rig's road wheels and track links,
 * transformed out of one shared mesh. sample finds the entity's Gear and asks it to refresh. The
 * cache drops every Gear when a different mesh object arrives. A Gear rebuilds its wheel array
 * only when a wheel angle changes, and its track array only when a track phase changes. Both
 * arrays are written in place, so callers holding them see the new data.
 */
package com.telrelin.doggiesnewvehicle.client.mesh;

import com.telrelin.doggiesnewvehicle.armored.ApocalypseRig;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Caches transformed wheel and track geometry per entity. */
public final class ApocalypseRunningGear {
    /**
     * Reaching this cap clears the whole map rather than evicting one entry. For example, the 33rd
     * distinct entity empties the map before it is added.
     */
    private static final int LIMIT = 32;

    private final Map<Object, Gear> entities = new WeakHashMap<>();
    /**
     * Compared by identity, so a new mesh object discards all Gears that were sized from the old
     * one.
     */
    private DnvTurretMesh.MeshData source;

    public Gear sample(
            Object entity, DnvTurretMesh.MeshData mesh, float wheelL, float wheelR, float trackL, float trackR) {
        if (mesh != source) {
            entities.clear();
            source = mesh;
        }
        Gear gear = entities.get(entity);
        if (gear == null) {
            if (entities.size() >= LIMIT) entities.clear();
            gear = new Gear(mesh);
            entities.put(entity, gear);
        }
        gear.update(mesh, wheelL, wheelR, trackL, trackR);
        return gear;
    }

    int retainedEntities() {
        return entities.size();
    }

    public static final class Gear {
        private final float[] wheels;
        private final float[] tracks;
        /**
         * NaN never equals any float, so the first update always builds both arrays, even for
         * angles of 0.
         */
        private float wheelL = Float.NaN;
        private float wheelR = Float.NaN;
        private float trackL = Float.NaN;
        private float trackR = Float.NaN;
        private int wheelBuilds;
        private int trackBuilds;

        private Gear(DnvTurretMesh.MeshData mesh) {
            ApocalypseRig rig = ApocalypseRig.INSTANCE;
            // The array sizes depend on this mesh, and sample discards the Gear when the mesh
            // changes, so update never writes another mesh's geometry into these arrays.
            wheels = new float[rig.wheels.stream()
                    .mapToInt(w -> DnvQuadStream.quads(mesh.part(w.part()).main()).length)
                    .sum()];
            // Holds one copy of the track_link quads per link across all tracks. For example, two
            // tracks of 40 links with a 96-float link stream give 7680 floats.
            tracks = new float[rig.tracks.stream().mapToInt(t -> t.count()).sum()
                    * DnvQuadStream.quads(mesh.part("track_link").main()).length];
        }

        public float[] wheels() {
            return wheels;
        }

        public float[] tracks() {
            return tracks;
        }

        int wheelBuilds() {
            return wheelBuilds;
        }

        int trackBuilds() {
            return trackBuilds;
        }

        private void update(DnvTurretMesh.MeshData mesh, float wl, float wr, float tl, float tr) {
            ApocalypseRig rig = ApocalypseRig.INSTANCE;
            if (wl != wheelL || wr != wheelR) {
                int offset = 0;
                for (ApocalypseRig.Wheel wheel : rig.wheels) {
                    // Wheels with negative x take the left angle and all others, including x of
                    // exactly 0, take the right one. Each wheel is spun about X before being moved
                    // to its rig position.
                    Vec3 p = wheel.position();
                    // Degrees to radians.
                    Quaternionf rotation = new Quaternionf()
                            .rotationX((p.x < 0 ? wl : wr) * 0.017453292F);
                    Matrix4f transform = new Matrix4f()
                            .translation((float) p.x, (float) p.y, (float) p.z)
                            .rotate(rotation);
                    offset = append(
                            wheels,
                            offset,
                            DnvQuadStream.quads(mesh.part(wheel.part()).main()),
                            transform);
                }
                wheelL = wl;
                wheelR = wr;
                wheelBuilds++;
            }
            if (tl != trackL || tr != trackR) {
                int offset = 0;
                float[] linkMesh = DnvQuadStream.quads(mesh.part("track_link").main());
                for (ApocalypseRig.Track track : rig.tracks) {
                    // The track's phase is scaled by its loop length, and links are spaced evenly
                    // after it. For example, length 2, count 4 and phase 0.25 place the links at
                    // 0.5, 1.0, 1.5 and 2.0.
                    double distance = (track.x() < 0 ? tl : tr) * track.length();
                    for (int i = 0; i < track.count(); i++) {
                        ApocalypseRig.Link link = ApocalypseRig.link(
                                track, distance + track.length() * i / track.count());
                        Vec3 p = link.position();
                        Matrix4f transform = new Matrix4f()
                                .translation((float) p.x, (float) p.y, (float) p.z)
                                .rotate(new Quaternionf().rotationX((float) link.angle()));
                        offset = append(tracks, offset, linkMesh, transform);
                    }
                }
                trackL = tl;
                trackR = tr;
                trackBuilds++;
            }
        }

        /**
         * Writes eight floats per source vertex. The position goes through the full transform, and
         * the normal through transformDirection so translation does not move it. The last two
         * values are copied unchanged. Returns the next offset so calls chain across parts.
         */
        private static int append(float[] into, int offset, float[] from, Matrix4f transform) {
            Vector3f point = new Vector3f();
            for (int i = 0; i < from.length; i += DnvTurretMesh.FLOATS_PER_VERTEX) {
                transform.transformPosition(point.set(from[i], from[i + 1], from[i + 2]));
                into[offset++] = point.x;
                into[offset++] = point.y;
                into[offset++] = point.z;
                transform.transformDirection(point.set(from[i + 3], from[i + 4], from[i + 5]));
                into[offset++] = point.x;
                into[offset++] = point.y;
                into[offset++] = point.z;
                into[offset++] = from[i + 6];
                into[offset++] = from[i + 7];
            }
            return offset;
        }
    }
}
