// Stand-in for Superb Warfare's ClientRenderHandler: client render helpers (no-ops here).
package com.atsuishio.superbwarfare.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.projectile.Projectile;

public final class ClientRenderHandler {
    private ClientRenderHandler() {
    }

    public static void transformVirtualRenderPosition(PoseStack poseStack, Projectile projectile, float partialTicks) {
    }
}
