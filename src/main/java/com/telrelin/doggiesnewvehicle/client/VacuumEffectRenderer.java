/*
 * Draws an implosion effect whose every layer is driven by VacuumVisualTimeline at the
 * interpolated age. The layers come in a fixed order: a dark core with halo rings, spiral arms and
 * spinning debris pulled inward, an orange blast sphere, an expanding shock ring, and finally a
 * camera-facing dog sprite. Each layer checks its own strength from the timeline and is skipped at
 * zero. All geometry comes from sphere, ring and strip quads built by the quad helper. That helper
 * emits full-bright, unshaded vertices, so the effect ignores world lighting.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.artillery.silo.VacuumEffectEntity;
import com.telrelin.doggiesnewvehicle.client.fx.DnvJetRenderType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class VacuumEffectRenderer extends EntityRenderer<VacuumEffectEntity> {

    private static final ResourceLocation WHITE = ResourceLocation
            .fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/nuclear/white.png");

    private static final ResourceLocation DOG = ResourceLocation
            .fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/dogegg/burst_dog.png");

    /**
     * Shares the arm count with the timeline, so arm indices passed to flow line up with its
     * angular spacing.
     */
    private static final int ARMS = VacuumVisualTimeline.ARMS;

    private static final RenderType GLOW = DnvJetRenderType.textured(WHITE);

    public VacuumEffectRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(final VacuumEffectEntity entity) {
        return WHITE;
    }

    @Override
    public boolean shouldRender(final VacuumEffectEntity entity, final Frustum frustum, final double x, final double y,
                                final double z) {
        // The box is grown by 50 blocks because the shock ring reaches 48 + 1.2 = 49.2 blocks from
        // the centre.
        return frustum.isVisible(entity.getBoundingBox().inflate(50.0D));
    }

    @Override
    @SuppressWarnings("null")
    public void render(final VacuumEffectEntity entity, final float yaw, final float partial, final PoseStack pose,
                       final MultiBufferSource buffer, final int light) {
        // Adding the partial tick keeps every layer moving smoothly between game ticks.
        final float age = entity.age() + partial;

        final float core = VacuumVisualTimeline.core(age);
        final VertexConsumer solid = buffer.getBuffer(RenderType.entityTranslucent(WHITE));
        if (core > 0.0F) {
            // The core is an opaque, nearly black sphere (colour 2, 1, 0).
            sphere(pose, solid, core, 2, 1, 0, 255);
            final VertexConsumer bright = buffer.getBuffer(GLOW);
            pose.pushPose();
            // The two halo rings are tilted 14 degrees about X so they do not lie flat in the
            // horizontal plane.
            pose.mulPose(Axis.XP.rotationDegrees(14.0F));
            // This is a thin, bright band just outside the core; the next ring is a wide, faint
            // halo from 1.12 to 1.60 times the core radius.
            ring(pose, bright, core * 1.03F, core * 1.12F, 210, age * 0.08D, 64);
            ring(pose, bright, core * 1.12F, core * 1.60F, 45, age * 0.08D, 64);
            pose.popPose();
            // Three stacked rings sit at heights -1.0, 0.8 and 2.6, with tilts of 12, 1 and -10
            // degrees and radii of 2.7, 2.05 and 1.4 times the core. Each fades with the pull
            // envelope, peaking at 65.
            for (int layer = 0; layer < 3; layer++) {
                pose.pushPose();
                pose.translate(0.0D, layer * 1.8D - 1.0D, 0.0D);
                pose.mulPose(Axis.XP.rotationDegrees(12 - layer * 11));
                final float radius = core * (2.7F - layer * 0.65F);
                final int opacity = (int) (65.0F * VacuumVisualTimeline.pullAlpha(age));
                ring(pose, bright, radius, radius + 0.13F, opacity, age * 0.12D + layer, 64);
                pose.popPose();
            }
        }

        // At 120 ticks the pull envelope has already fallen to zero, so the vortex and debris stop
        // there.
        if (age < 120.0F) {
            vortex(pose, buffer.getBuffer(GLOW), age);
            for (final VacuumEffectEntity.Debris debris : entity.debris()) {
                // Each debris piece animates over 32 ticks from its own start age and is skipped
                // outside that window.
                final float progress = (age - debris.age()) / 32.0F;
                if (progress < 0.0F || progress >= 1.0F) {
                    continue;
                }
                // The offset from the entity to the block centre shrinks linearly while turning
                // progress × 3 radians about the vertical axis. At progress 0.5 the piece is at
                // half distance, turned 1.5 rad.
                final Vec3 delta = debris.position().getCenter().subtract(entity.position()).scale(1.0F - progress);
                final double turn = progress * 3.0F;
                final double rotX = delta.x * Math.cos(turn) - delta.z * Math.sin(turn);
                final double rotZ = delta.x * Math.sin(turn) + delta.z * Math.cos(turn);
                pose.pushPose();
                pose.translate(rotX, delta.y, rotZ);
                pose.mulPose(Axis.YP.rotationDegrees(progress * 240.0F));
                pose.mulPose(Axis.XP.rotationDegrees(progress * 150.0F));
                // The square root keeps pieces large until late: at progress 0.75 the scale is
                // 0.325.
                final float scale = 0.65F * (float) Math.sqrt(1.0F - progress);
                pose.scale(scale, scale, scale);
                // Translating by -0.5 after scaling centres the unit block model on the debris
                // point.
                pose.translate(-0.5D, -0.5D, -0.5D);
                final Minecraft minecraft = Minecraft.getInstance();
                minecraft.getBlockRenderer().renderSingleBlock(debris.state(), pose, buffer,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }

        final float blast = VacuumVisualTimeline.blastAlpha(age);
        if (blast > 0.0F) {
            // The blast sphere is orange, and its alpha never exceeds 125.
            sphere(pose, buffer.getBuffer(GLOW), VacuumVisualTimeline.blastRadius(age), 255, 190, 85, (int) (blast * 125.0F));
        }

        final float shock = VacuumVisualTimeline.shockAlpha(age);
        if (shock > 0.0F) {
            final float radius = VacuumVisualTimeline.shockRadius(age);
            // The ring is 2.4 wide around the shock radius, and its inner edge is clamped at zero
            // while the radius is below 1.2.
            ring(pose, buffer.getBuffer(GLOW), Math.max(0.0F, radius - 1.2F), radius + 1.2F,
                    (int) (shock * 255.0F), 0.0D, 96);
        }

        final float reveal = VacuumVisualTimeline.dogAlpha(age);
        if (reveal > 0.0F) {
            pose.pushPose();
            // The reveal value stays at 1 from age 120 to 160, so the sprite holds at 3.2 above
            // the centre. It then rises to 4.4 as it fades out by age 222.
            pose.translate(0.0D, 3.2D + 1.2D * (1.0F - reveal), 0.0D);
            // Billboards the sprite and its glow ring so they face the camera.
            pose.mulPose(this.entityRenderDispatcher.cameraOrientation());

            // Glow ring just behind the sprite while it appears.
            final float impactGlow = VacuumVisualTimeline.revealGlow(age);
            if (impactGlow > 0.0F) {
                pose.pushPose();
                pose.translate(0.0D, 0.0D, -0.05D);
                // The ring helper builds in the XZ plane, and this 90-degree turn about X stands
                // it in the sprite's plane.
                pose.mulPose(Axis.XP.rotationDegrees(90.0F));
                ring(pose, buffer.getBuffer(GLOW), 4.2F, 4.3F, (int) (impactGlow * 150.0F), age * 0.1D, 64);
                pose.popPose();
            }

            final float size = VacuumVisualTimeline.dogWidth(age);
            // Keep the sprite's 1267:1241 aspect (not square).
            final float renderedHeight = size * 1241.0F / 1267.0F;
            final VertexConsumer sprite = buffer.getBuffer(RenderType.entityTranslucent(DOG));
            // The sprite quad is centred on the origin in the billboard plane, with alpha
            // following the reveal value.
            quad(pose, sprite,
                    new double[][]{{-size / 2, -renderedHeight / 2, 0}, {size / 2, -renderedHeight / 2, 0},
                            {size / 2, renderedHeight / 2, 0}, {-size / 2, renderedHeight / 2, 0}},
                    255, 255, 255, (int) (255.0F * reveal));
            pose.popPose();
        }

        super.render(entity, yaw, partial, pose, buffer, light);
    }

    /**
     * Spiral arms drawn as strips flowing toward the centre; opacity and
     * brightness rise along each arm toward the mouth.
     */
    private static void vortex(final PoseStack pose, final VertexConsumer out, final float age) {
        final float alpha = VacuumVisualTimeline.pullAlpha(age);
        // Each of the 24 steps per arm joins two consecutive flow samples into one strip quad.
        for (int arm = 0; arm < ARMS; arm++) {
            for (int i = 0; i < 24; i++) {
                final float progress = i / 24.0F;
                final VacuumVisualTimeline.Flow first = VacuumVisualTimeline.flow(arm, progress, age);
                final VacuumVisualTimeline.Flow second = VacuumVisualTimeline.flow(arm, (i + 1.0F) / 24.0F, age);
                final double dx = second.x() - first.x();
                final double dz = second.z() - first.z();
                // The 0.001 floor avoids dividing by zero when two samples coincide.
                final double length = Math.max(0.001D, Math.hypot(dx, dz));
                // This is the unit perpendicular to the segment in the XZ plane; each strip edge
                // is pushed out by the sample's half-width along it.
                final double normalX = -dz / length;
                final double normalZ = dx / length;
                // Base opacity climbs from 65 toward 215 along the arm. A travelling sine flicker
                // multiplies it by 0.2 to 1.0, and alpha scales the whole product.
                final int opacity = (int) (alpha * (65.0F + 150.0F * progress)
                        * (0.60D + 0.4D * Math.sin(age * 0.18D - arm + i * 0.5D)));
                quad(pose, out,
                        new double[][]{
                                {first.x() - normalX * first.width(), first.y(), first.z() - normalZ * first.width()},
                                {first.x() + normalX * first.width(), first.y(), first.z() + normalZ * first.width()},
                                {second.x() + normalX * second.width(), second.y(), second.z() + normalZ * second.width()},
                                {second.x() - normalX * second.width(), second.y(), second.z() - normalZ * second.width()}
                        }, 255, (int) (45.0F + 155.0F * progress * progress), 25, opacity);
            }
        }
    }

    /**
     * Builds a latitude-longitude sphere of 8 bands by 24 slices, 192 quads in all. The polar
     * angle runs from 0 to π around the y axis and the azimuth from 0 to 2π.
     */
    private static void sphere(final PoseStack pose, final VertexConsumer out, final float radius, final int red,
            final int green, final int blue, final int alpha) {
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 24; b++) {
                final double[][] points = new double[4][3];
                final int[][] ab = {{a, b}, {a + 1, b}, {a + 1, b + 1}, {a, b + 1}};
                for (int i = 0; i < 4; i++) {
                    final double x = ab[i][0] * Math.PI / 8.0D;
                    final double y = ab[i][1] * Math.PI * 2.0D / 24.0D;
                    points[i] = new double[]{Math.sin(x) * Math.cos(y) * radius, Math.cos(x) * radius,
                            Math.sin(x) * Math.sin(y) * radius};
                }
                quad(pose, out, points, red, green, blue, alpha);
            }
        }
    }

    /**
     * Builds a flat annulus in the XZ plane from the given number of segments. Each segment's
     * pulse runs from 0.4 to 1.0, forming seven bumps around the circle that time rotates. The
     * pulse scales alpha and sets green between 107 and 170.
     */
    private static void ring(final PoseStack pose, final VertexConsumer out, final float inner, final float outer,
            final int alpha, final double time, final int segments) {
        for (int index = 0; index < segments; index++) {
            final double first = index * Math.PI * 2.0D / segments;
            final double second = (index + 1) * Math.PI * 2.0D / segments;
            final double pulse = 0.7D + 0.3D * Math.sin(first * 7.0D + time);
            quad(pose, out, new double[][]{
                            {Math.cos(first) * inner, 0.0D, Math.sin(first) * inner},
                            {Math.cos(first) * outer, 0.0D, Math.sin(first) * outer},
                            {Math.cos(second) * outer, 0.0D, Math.sin(second) * outer},
                            {Math.cos(second) * inner, 0.0D, Math.sin(second) * inner}},
                    255, (int) (65 + 105 * pulse), 30, (int) (alpha * pulse));
        }
    }

    /**
     * Emits the four points in the given order with UVs spanning the whole texture. The normal
     * always points up in the pose's normal frame, so faces are never shaded by their orientation.
     */
    private static void quad(final PoseStack pose, final VertexConsumer out, final double[][] points, final int red,
            final int green, final int blue, final int alpha) {
        final PoseStack.Pose stack = pose.last();
        final float[][] uv = {{0.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 0.0F}, {0.0F, 0.0F}};
        for (int i = 0; i < 4; i++) {
            out.addVertex(stack.pose(), (float) points[i][0], (float) points[i][1], (float) points[i][2])
                    .setColor(red, green, blue, alpha)
                    .setUv(uv[i][0], uv[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(stack, 0.0F, 1.0F, 0.0F);
        }
    }
}
