// Stand-in for Superb Warfare's AnimationHelper: gun model arm and muzzle-flare drawing (draws nothing here).
package com.atsuishio.superbwarfare.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.GeoBone;

public final class AnimationHelper {
    private AnimationHelper() {
    }

    public static void handleShootFlare(String name, PoseStack poseStack, ItemStack stack, GeoBone bone,
                                        MultiBufferSource bufferSource, int packedLight) {
    }

    public static void renderArms(LocalPlayer player, ItemDisplayContext context, PoseStack poseStack, String name,
                                  GeoBone bone, MultiBufferSource bufferSource, RenderType renderType, int packedLight,
                                  boolean useOldHandRender) {
    }
}
