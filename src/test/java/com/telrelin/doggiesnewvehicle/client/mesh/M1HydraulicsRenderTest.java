package com.telrelin.doggiesnewvehicle.client.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telrelin.doggiesnewvehicle.client.DnvM1MechanismRenderer;
import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;

import example.Host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The M1 renderer keeps its hydraulic cylinder and rods attached to the gun as it elevates. */
class M1HydraulicsRenderTest {
    /** M1 model points (y, z): the rods' gun-end mount at rest and the cylinder's base pivot. */
    private static final float MOUNT_Y = 1.9441487f, MOUNT_Z = -1.2261837f, BASE_Y = 0.8244752f, BASE_Z = 0.1174245f;

    /** One ETM1 part whose triangles all sit on the gun-end mount. */
    private static void part(ByteBuffer out, String name, int triangles) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        out.putShort((short) bytes.length).put(bytes).putInt(triangles * 3).putInt(0);
        for (int vertex = 0; vertex < triangles * 3; vertex++) {
            out.putFloat(0).putFloat(MOUNT_Y).putFloat(MOUNT_Z).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0);
        }
    }

    private static List<Vector3f> render(DnvM1YunlongEntity m1, float elevation) {
        m1.setTurretXRot(-elevation);
        m1.setTurretXRotO(-elevation);
        List<Vector3f> drawn = new ArrayList<>();
        VertexConsumer recorder = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                drawn.add(new Vector3f(x, y, z));
                return this;
            }
        };
        new DnvM1MechanismRenderer(new EntityRendererProvider.Context(null, null))
                .render(m1, 0, 1, new PoseStack(), type -> recorder, 0);
        return drawn;
    }

    @Test
    void rodsFollowTheGunAndTheCylinderPointsAtItsMount() {
        Host host = Host.start(true);
        // The cylinder body is one triangle; the pitch assembly is 840 gun-body then 168 rod triangles.
        ByteBuffer mesh = ByteBuffer.allocate(200_000).order(ByteOrder.LITTLE_ENDIAN);
        mesh.put("ETM1".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(2);
        part(mesh, "hydraulic_body", 1);
        part(mesh, "pitch_assembly", 1008);
        DnvTurretMesh.M1.install(DnvTurretMesh.M1.parse(Arrays.copyOf(mesh.array(), mesh.position())));
        host.run("summon doggievehicle:m1_yunlong 0 64 8");
        DnvM1YunlongEntity m1 = null;
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof DnvM1YunlongEntity found) m1 = found;
        }
        for (float elevation : new float[] {0, 30, -10}) {
            List<Vector3f> drawn = render(m1, elevation);
            assertEquals(4 + 168 * 4 + 840 * 4, drawn.size());
            Vector3f gun = drawn.get(drawn.size() - 1);
            for (Vector3f rod : drawn.subList(4, 4 + 168 * 4)) {
                assertEquals(0, rod.distance(gun), 1e-4, "rod end off the gun at " + elevation);
            }
            // The cylinder turns about its base so that its rest mount lies on the line to the gun's.
            Vector3f cylinder = drawn.get(0);
            double restLength = Math.hypot(MOUNT_Y - BASE_Y, MOUNT_Z - BASE_Z);
            assertEquals(restLength, Math.hypot(cylinder.y - BASE_Y, cylinder.z - BASE_Z), 1e-4);
            double cross = (cylinder.y - BASE_Y) * (gun.z - BASE_Z) - (cylinder.z - BASE_Z) * (gun.y - BASE_Y);
            assertEquals(0, cross, 1e-4, "cylinder not aimed at the gun mount at " + elevation);
            assertTrue((cylinder.y - BASE_Y) * (gun.y - BASE_Y) + (cylinder.z - BASE_Z) * (gun.z - BASE_Z) > 0);
        }
    }
}
