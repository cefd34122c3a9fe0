/*
 * Draws the dog egg model from `DnvTurretMesh.DOGEGG`: the textured dog part, then the translucent
 * shell drawn twice, first tinted and then enlarged, fainter and pulsing. When ignited it also
 * draws a downward jet exhaust. Every vertex uses packed light 15_728_880, which is full block and
 * sky light, so the egg renders at full brightness.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.client.fx.DnvJetRenderType;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvQuadStream;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh;
import com.telrelin.doggiesnewvehicle.fx.DnvJetMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

final class DogEggVisual {
    static final ResourceLocation SILO = id("silo_base");
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "textures/entity/nuclear/white.png");
    private static final ResourceLocation DOG = id("egg_dog");

    private DogEggVisual() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(
                "doggiesnewvehicle", "textures/entity/dogegg/" + path + ".png");
    }

    static void render(PoseStack pose, MultiBufferSource buffers, float ticks, boolean ignited, int light) {
        var data = DnvTurretMesh.DOGEGG.get();
        DnvTurretMeshRenderSupport.renderTintedQuads(DnvQuadStream.quads(data.part("dog").main()),
                pose, buffers.getBuffer(RenderType.entityCutoutNoCull(DOG)), 15_728_880, 0xFFFFFF);
        var shell = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        emit(DnvQuadStream.quads(data.part("shell").main()), pose, shell, 15_728_880, 0xFFE7AE, 105);
        pose.pushPose();
        pose.translate(0, 2.6, 0);
        // The pulse scale swings between 1.023 and 1.047. Translating to y 2.6 before scaling and
        // back afterwards makes the outer shell grow around that height instead of around the
        // model origin.
        float pulse = 1.035F + 0.012F * (float) Math.sin(ticks * 0.08D);
        pose.scale(pulse, pulse, pulse);
        pose.translate(0, -2.6, 0);
        emit(DnvQuadStream.quads(data.part("shell").main()), pose, shell, 15_728_880, 0xFFDB70, 24);
        pose.popPose();
        if (!ignited) return;
        var exhaust = buffers.getBuffer(DnvJetRenderType.TYPE);
        // `thrust` runs from 0.2 to 1.0 and `nozzle` from 4 to 12 as the strength ramps up.
        // `orientedScale` stretches the mesh length, `radius * (1.3 + thrust * 6)`, to the nozzle
        // length; at full strength that is 12 / (0.48 * 7.3) ≈ 3.42.
        double thrust = 0.2D + 0.8D * NuclearExhaust.strength(ticks);
        double radius = 0.48D;
        double nozzle = 4F + 8F * NuclearExhaust.strength(ticks);
        double orientedScale = nozzle / (radius * (1.3D + thrust * 6D));
        DnvJetMesh.exhaust((x, y, z, r, g, b, a) -> {
            var item = pose.last();
            // Mesh y and z are swapped, and the mesh z axis is scaled and negated into world −y so
            // the jet points down. The colour is a fixed yellow-orange that ignores the mesh rgb
            // and keeps only its alpha.
            exhaust.addVertex(item.pose(), (float) x, (float) (-z * orientedScale), (float) y)
                    .setColor(1F, 210F / 255F, 35F / 255F, a).setUv(0F, 0F)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15_728_880)
                    .setNormal(item, 0F, -1F, 0F);
        }, thrust, radius, ticks, 2);
    }

    /**
     * Each vertex takes 8 floats: position xyz, normal xyz, then uv. `data.length` must be a
     * multiple of 8. The rgb int is unpacked into 0–255 channels and paired with the given alpha.
     */
    private static void emit(float[] data, PoseStack pose, VertexConsumer consumer,
                             int light, int rgb, int alpha) {
        var item = pose.last();
        for (int index = 0; index < data.length; index += 8) {
            consumer.addVertex(item.pose(), data[index], data[index + 1], data[index + 2])
                    .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha)
                    .setUv(data[index + 6], data[index + 7])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(item, data[index + 3], data[index + 4], data[index + 5]);
        }
    }
}
