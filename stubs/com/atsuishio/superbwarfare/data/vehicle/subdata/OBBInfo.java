// Stand-in for Superb Warfare's OBBInfo: a vehicle-local box description (part, centre, half size) and its world OBB.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import com.atsuishio.superbwarfare.tools.OBB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class OBBInfo {
    private OBB.Part part = OBB.Part.BODY;
    private Vec3 position = Vec3.ZERO;
    private Vec3 size = new Vec3(0.5, 0.5, 0.5);
    private OBB obb;

    public void setPart(OBB.Part part) {
        this.part = part;
        if (obb != null) obb.part = part;
    }

    public OBB.Part getPart() {
        return part;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }

    public void setSize(Vec3 size) {
        this.size = size;
        if (obb != null) obb.setExtents(new Vector3d(size.x, size.y, size.z));
    }

    public OBB getOBB() {
        if (obb == null) {
            obb = new OBB(new Vector3d(position.x, position.y, position.z), new Vector3d(size.x, size.y, size.z),
                    new Quaterniond(), part);
        }
        return obb;
    }
}
