// Stand-in for Minecraft's Frustum: every box counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class Frustum {
    public Frustum(Matrix4f frustum, Matrix4f projection) {
    }

    public boolean isVisible(AABB box) {
        return true;
    }
}
