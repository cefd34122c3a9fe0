/*
 * Gives the world-space offset of the rocket tail for a given animation frame. It loads a binary
 * motion clip and a JSON group list once, when the class initialises. It picks the group whose
 * name matches a fixed string, and it caches the inverse of that group's pose at frame 1903.
 * tail() then expresses any frame's pose relative to that cached pose and turns it by the
 * launcher's yaw.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class NuclearRackMotion {
    private static final NuclearMotion MOTION;
    private static final int GROUP;
    private static final Matrix4f READY_INVERSE;
    static {
        // Both streams are closed by try-with-resources; a missing resource or a parse failure
        // stops the class from initialising, so every later call to tail fails.
        try (var binary = NuclearRackMotion.class.getResourceAsStream("/assets/doggiesnewvehicle/meshes/nuclear_motion.nsm");
             var json = NuclearRackMotion.class.getResourceAsStream("/assets/doggiesnewvehicle/meshes/nuclear_parts.json")) {
            if (binary == null || json == null) throw new IllegalStateException("Missing rack motion");
            MOTION = NuclearMotion.parse(binary.readAllBytes());
            var groups = JsonParser.parseReader(new InputStreamReader(json, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("groups");
            int selected = -1;
            // There is no break, so if several groups share the name, the last matching index
            // wins.
            for (int i = 0; i < groups.size(); i++) if (groups.get(i).getAsJsonObject().get("name").getAsString()
                    .equals("CTRL_展示弹_独立飞出")) selected = i;
            if (selected < 0) throw new IllegalStateException("Rocket motion owner missing");
            GROUP = selected;
            // At frame 1903, sample times this inverse is the identity, so tail(1903, yaw) yields
            // (0, readyTailHeight, 0), which lies on the Y axis and so is unchanged by any yaw.
            READY_INVERSE = MOTION.sample(GROUP, 1903.0f).invert();
        } catch (IOException ex) { throw new ExceptionInInitializerError(ex); }
    }

    private NuclearRackMotion() {}

    public static Vector3f tail(float frame, float yaw) {
        // JOML's mul right-multiplies, giving sample(frame) × sample(1903)⁻¹; the tail point is
        // taken readyTailHeight above the group origin.
        Vector3f local = MOTION.sample(GROUP, frame).mul(READY_INVERSE)
                .transformPosition(new Vector3f(0, (float) NuclearModelData.DEFAULT.readyTailHeight(), 0));
        return local.rotateY((float) Math.toRadians(-yaw));
    }
}
