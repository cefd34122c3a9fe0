// Stand-in for GeckoLib's GeoItemRenderer: an item renderer with a GeckoLib model; runs its animations and walks its bones (a bone's cubes draw nothing).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Runs the model's animations and walks its bones like GeckoLib's item renderer, but draws no
 * geometry: renderCubesOfBone is empty, where GeckoLib draws each cube of a visible bone.
 */
public class GeoItemRenderer<T extends Item & GeoAnimatable> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;
    protected ItemDisplayContext renderPerspective;
    protected MultiBufferSource currentBuffer;
    protected RenderType renderType;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    /**
     * Draws the stack as GeckoLib does: the model's animations run with the stack and the perspective as
     * data, then each top-level bone of its baked model is drawn through renderRecursively.
     */
    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        animatable = (T) stack.getItem();
        renderPerspective = transformType;
        currentBuffer = bufferSource;
        renderType = RenderType.entityCutoutNoCull(model.getTextureResource(animatable));
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        BakedGeoModel bakedModel = model.getBakedModel(model.getModelResource(animatable));
        AnimationState<T> state = new AnimationState<>(animatable);
        state.setData(DataTickets.ITEMSTACK, stack);
        state.setData(DataTickets.ITEM_RENDER_PERSPECTIVE, transformType);
        // getInstanceId here is the interface default, a fixed Long.MAX_VALUE for every stack,
        // while GeckoLib's item renderer uses the stack's own id.
        model.handleAnimations(animatable, getInstanceId(animatable), state, partialTick);
        VertexConsumer buffer = bufferSource.getBuffer(renderType);
        for (GeoBone bone : bakedModel.topLevelBones()) {
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, false, partialTick,
                    packedLight, packedOverlay, 0xFFFFFFFF);
        }
    }

    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        if (!bone.isHidden()) {
            for (GeoBone child : bone.getChildBones()) {
                renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender,
                        partialTick, packedLight, packedOverlay, colour);
            }
        }
        poseStack.popPose();
    }

    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
            int packedOverlay, int colour) {
    }
}
