/*
 * Base renderer for turret vehicle entities. render rotates the pose about a pivot at the entity's
 * rotate offset height and hands it to the subclass's MeshRenderer. It pops the pose before the
 * superclass render runs. shouldRender adds a padded culling box with a fixed fallback.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

abstract class DnvTurretRenderer<T extends VehicleEntity> extends
		EntityRenderer<T> {
	private final ResourceLocation texture;
	private final MeshRenderer<T> meshRenderer;

	protected DnvTurretRenderer(
			EntityRendererProvider.Context context, ResourceLocation texture,
			MeshRenderer<T> meshRenderer) {
		super(context);
		this.texture = texture;
		this.meshRenderer = meshRenderer;
		// Shadow radius of one block.
		this.shadowRadius = 1.0f;
	}

	@Override
	public final void render(
			T entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		poseStack.pushPose();
		applyVehicleAxis(entity, entityYaw, partialTick, poseStack);
		meshRenderer.render(entity, partialTick, poseStack, bufferSource, packedLight);
		poseStack.popPose();
		// Runs after popPose, so the superclass render sees the pose without the vehicle rotation.
		super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	private static void applyVehicleAxis(
			VehicleEntity entity, float entityYaw, float partialTick,
			PoseStack poseStack) {
		float pivotY = (float) entity.getRotateOffsetHeight();
		// Yaw, then pitch, then roll, all about the same pivot. Pitch and roll add the fake pitch
		// and roll offsets and are interpolated between previous and current values by
		// partialTick.
		poseStack.rotateAround(Axis.YP.rotationDegrees(-entityYaw), 0.0f, pivotY, 0.0f);
		poseStack.rotateAround(Axis.XP.rotationDegrees(Mth.lerp(partialTick,
				entity.xRotO + entity.getFakePitchO(),
				entity.getXRot() + entity.getFakePitch())), 0.0f, pivotY, 0.0f);
		poseStack.rotateAround(Axis.ZP.rotationDegrees(Mth.lerp(partialTick,
				entity.getPrevRoll() + entity.getFakeRollO(),
				entity.getRoll() + entity.getFakeRoll())), 0.0f, pivotY, 0.0f);
	}

	@Override
	public final boolean shouldRender(
			T entity, Frustum camera, double cameraX, double cameraY,
			double cameraZ) {
		if (!entity.shouldRender(cameraX, cameraY, cameraZ)) {
			return false;
		}
		// Entities flagged noCulling skip the frustum test.
		if (entity.noCulling) {
			return true;
		}
		// The box is padded 5 blocks so mesh parts outside the hitbox still count. A NaN or
		// zero-size box is replaced by a 16 by 12 by 16 box around the entity position.
		AABB bounds = entity.getBoundingBoxForCulling().inflate(5.0);
		if (bounds.hasNaN() || bounds.getSize() == 0.0) {
			bounds = new AABB(entity.getX() - 8.0, entity.getY() - 6.0,
					entity.getZ() - 8.0, entity.getX() + 8.0,
					entity.getY() + 6.0, entity.getZ() + 8.0);
		}
		return camera.isVisible(bounds);
	}

	@Override
	public final ResourceLocation getTextureLocation(T entity) {
		return texture;
	}

	@FunctionalInterface
	protected interface MeshRenderer<T> {
		void render(
				T entity, float partialTick, PoseStack poseStack,
				MultiBufferSource bufferSource, int packedLight);
	}
}
