/*
 * Returns a new, independent PoseStack whose starting pose already has the event's model-view
 * matrix multiplied in.
 */
package com.telrelin.doggiesnewvehicle.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Builds a PoseStack from the render stage event's model-view matrix. */
public final class DnvNeoRenderStage {
    private DnvNeoRenderStage() {}

    public static PoseStack stack(RenderLevelStageEvent event) {
        PoseStack stack = new PoseStack();
        stack.mulPose(event.getModelViewMatrix());
        return stack;
    }
}
