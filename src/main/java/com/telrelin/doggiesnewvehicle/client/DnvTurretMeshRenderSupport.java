/*
 * Writes turret mesh quads into a vertex consumer under the current pose. renderPart picks a
 * part's main or emissive stream by pass and greys it when the turret is wrecked. Each stream
 * passes through DnvQuadStream.quads before the loop emits four vertices per quad.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.client.mesh.DnvQuadStream;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

final class DnvTurretMeshRenderSupport {
	/**
	 * Grey level applied equally to red, green and blue for wrecked parts; 255 leaves the texture
	 * untinted.
	 */
	private static final int WRECK_COLOR = 72;

	private DnvTurretMeshRenderSupport() {
	}

	static void renderPart(
			DnvTurretMesh.MeshPart part, PoseStack poseStack, VertexConsumer consumer,
			int packedLight, boolean wrecked, MeshPass pass) {
		// Only MAIN draws the main stream; LAMP_BASE and LAMP_GLOW both draw the emissive stream,
		// and the glow stays at full brightness even on a wreck.
		float[] stream = pass == MeshPass.MAIN ? part.main() : part.emissive();
		int color = wrecked && pass != MeshPass.LAMP_GLOW ? WRECK_COLOR : 255;
		renderStream(stream, poseStack, consumer, packedLight, color);
	}

	static void renderStream(
			float[] stream, PoseStack poseStack, VertexConsumer consumer, int packedLight,
			int color) {
		renderQuads(DnvQuadStream.quads(stream), poseStack, consumer, packedLight, color);
	}

	static void renderQuads(
			float[] quads, PoseStack poseStack, VertexConsumer consumer, int packedLight,
			int color) {
		// Packs one channel value into 0xRRGGBB; for example 72 becomes 0x484848.
		renderTintedQuads(quads, poseStack, consumer, packedLight,
				color << 16 | color << 8 | color);
	}

	static void renderTintedQuads(
			float[] quads, PoseStack poseStack, VertexConsumer consumer, int packedLight,
			int rgb) {
		PoseStack.Pose pose = poseStack.last();
		Matrix4f positionMatrix = pose.pose();
		PoseStack.Pose normalMatrix = pose;
		// Each vertex holds position xyz, normal xyz and uv.
		int vertexStride = 8;
		// Each step uses 32 floats: four vertices of 8 floats each.
		for (int quad = 0; quad < quads.length;
				quad += vertexStride * 4) {
			emitVertex(quads, quad, positionMatrix, normalMatrix, consumer,
					packedLight, rgb);
			emitVertex(quads, quad + vertexStride, positionMatrix, normalMatrix,
					consumer, packedLight, rgb);
			emitVertex(quads, quad + vertexStride * 2, positionMatrix, normalMatrix,
					consumer, packedLight, rgb);
			emitVertex(quads, quad + vertexStride * 3, positionMatrix, normalMatrix,
					consumer, packedLight, rgb);
		}
	}

	private static void emitVertex(
			float[] stream, int index, Matrix4f positionMatrix,
			PoseStack.Pose normalMatrix, VertexConsumer consumer, int packedLight, int rgb) {
		// The position is transformed by the pose matrix and the normal by the pose's normal
		// transform; alpha is always 255 and no overlay is applied.
		consumer.addVertex(positionMatrix, stream[index], stream[index + 1],
				stream[index + 2])
				.setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255)
				.setUv(stream[index + 6], stream[index + 7])
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(packedLight)
				.setNormal(normalMatrix, stream[index + 3], stream[index + 4],
						stream[index + 5]);
	}

	enum MeshPass {
		MAIN,
		LAMP_BASE,
		LAMP_GLOW
	}
}
