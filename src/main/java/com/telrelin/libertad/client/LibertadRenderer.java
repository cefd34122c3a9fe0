/*
 * Draws the ship entity by walking the model's pre-baked triangle batches in order and writing
 * every vertex into a triangle render type chosen by the batch's texture. For each part it
 * computes a position matrix and a normal matrix through one reused ShipRenderPose. The part
 * number decides how the part is posed: by turret mount angles, by anti-aircraft heading and
 * pitch, or by propeller spin. When the searchlights are on, the searchlight-face batch is drawn a
 * second time through a full-bright emissive layer after the main pass.
 */
package com.telrelin.libertad.client;

import com.telrelin.libertad.Libertad;
import com.telrelin.libertad.naval.MountGeometry;
import com.telrelin.libertad.ship.LibertadEntity;
import com.telrelin.libertad.ship.ShipModel;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4d;

/** Replays baked-model triangles through each part transform emitted by {@link ShipModel}. */
@EventBusSubscriber(modid = "libertad", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LibertadRenderer extends EntityRenderer<LibertadEntity> {
    private static final ResourceLocation BASE =
            ResourceLocation.fromNamespaceAndPath("libertad", "textures/entity/baked.png");
    static final ResourceLocation SEARCHLIGHT_FACE =
            ResourceLocation.fromNamespaceAndPath("libertad", "textures/entity/searchlight-face.png");
    private static final ResourceLocation SEARCHLIGHT_EMISSION =
            ResourceLocation.fromNamespaceAndPath("libertad", "textures/entity/searchlight-emission.png");
    /**
     * One render type per texture, built on first use by TriangleLayer.of and kept for the
     * renderer's lifetime so later frames reuse it.
     */
    private final Map<ResourceLocation,RenderType> layers = new HashMap<>();
    /**
     * Built once per renderer and used only for the searchlight glow pass.
     */
    private final RenderType litSearchlight = RenderType.eyes(SEARCHLIGHT_EMISSION);

    public LibertadRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(
            LibertadEntity entity,
            float yaw,
            float partial,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light) {
        ShipModel model = ShipModel.get();
        Vec3 head = entity.getPosition(partial);
        // Subtracting the interpolated position makes the vehicle transform relative to the
        // entity's own origin, which is where the incoming pose stack already sits.
        Matrix4d transform = new Matrix4d()
                .translation(-head.x, -head.y, -head.z)
                .mul(entity.getVehicleTransform(partial));
        ShipRenderPose pose = new ShipRenderPose();
        PoseStack.Pose root = poseStack.last();
        double propellerAngle = entity.propellerAngle(partial);
        // -1 matches no batch part, so the first batch always triggers a pose update.
        int part = -1;
        // Wreck vertices are tinted with 100 of 255 per channel, which darkens the whole hull.
        int shade = entity.isWreck() ? 100 : 255;
        boolean lampsOn = entity.searchlightsOn();
        ShipModel.Batch glassQuads = null;
        for (var batch : model.batches) {
            // The pose is recomputed only when the part number changes, so consecutive batches of
            // one part share one matrix computation.
            if (batch.part() != part) {
                part = batch.part();
                // Parts 1 to 48 come in pairs per mount: parts 1 and 2 read the angles of mount 0,
                // parts 3 and 4 those of mount 1, and so on up to parts 47 and 48 for mount 23;
                // other parts get null here.
                MountGeometry.Angles angles = part > 0 && part < 49
                        ? entity.angles((part - 1) / 2, partial)
                        : null;
                // From part 53 on, two parts again share one anti-aircraft mount; for example,
                // parts 55 and 56 use aaMounts index 1, and that mount's zone selects the heading
                // and pitch.
                if (part >= 53) {
                    var mount = model.aaMounts.get((part - 53) / 2);
                    angles = new MountGeometry.Angles(
                            entity.aaHeading(mount.zone(), partial),
                            entity.aaPitch(mount.zone(), partial));
                }
                pose.update(model, transform, root.pose(), root.normal(), part, angles, propellerAngle);
            }
            VertexConsumer output = buffer.getBuffer(layers.computeIfAbsent(
                    batch.texture(), TriangleLayer::of));
            emitBatch(batch.vertices(), pose, output, light, shade);
            if (lampsOn && batch.texture().equals(SEARCHLIGHT_FACE)) {
                // Only the last matching batch is kept, and its glow is drawn after the loop so
                // the emissive layer comes after the base geometry.
                glassQuads = batch;
            }
        }
        if (glassQuads != null) {
            // The pose still holds the last batch's part, so it is recomputed for the glass batch,
            // here with null angles.
            pose.update(model, transform, root.pose(), root.normal(), glassQuads.part(), null, propellerAngle);
            emitSearchlightGlow(glassQuads.vertices(), pose, buffer.getBuffer(litSearchlight));
        }
        // Lets the base renderer draw its own extras, such as the name tag.
        super.render(entity, yaw, partial, poseStack, buffer, light);
    }

    private static void emitBatch(
            float[] vertices, ShipRenderPose pose, VertexConsumer output, int light, int shade) {
        // Each vertex takes 8 floats: position x, y, z, then normal x, y, z, then u and v. The
        // layer is in triangle mode, so every three vertices make one triangle.
        for (int i = 0; i < vertices.length; i += 8) {
            emitVertex(vertices, i, pose, output, light, shade);
        }
    }

    /** Sends each triangle as a quad by repeating its last corner. */
    static void emitSearchlightGlow(float[] vertices, ShipRenderPose pose, VertexConsumer output) {
        // 24 floats is three 8-float vertices, or one triangle. Full-bright light and full shade
        // keep the glow independent of world lighting and wreck state.
        for (int i = 0; i < vertices.length; i += 24) {
            emitVertex(vertices, i, pose, output, LightTexture.FULL_BRIGHT, 255);
            emitVertex(vertices, i + 8, pose, output, LightTexture.FULL_BRIGHT, 255);
            emitVertex(vertices, i + 16, pose, output, LightTexture.FULL_BRIGHT, 255);
            emitVertex(vertices, i + 16, pose, output, LightTexture.FULL_BRIGHT, 255);
        }
    }

    private static void emitVertex(
            float[] vertices, int i, ShipRenderPose pose, VertexConsumer output, int light, int shade) {
        // The consumer applies the position matrix, while the normal is multiplied by the pose's
        // normal matrix here: each component is one row of that matrix dotted with the stored
        // normal.
        output.addVertex(
                        pose.position,
                        vertices[i],
                        vertices[i + 1],
                        vertices[i + 2])
                .setColor(shade, shade, shade, 255)
                .setUv(vertices[i + 6], vertices[i + 7])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(
                        pose.normal.m00()
                                        * vertices[i + 3]
                                + pose.normal.m10()
                                        * vertices[i + 4]
                                + pose.normal.m20()
                                        * vertices[i + 5],
                        pose.normal.m01()
                                        * vertices[i + 3]
                                + pose.normal.m11()
                                        * vertices[i + 4]
                                + pose.normal.m21()
                                        * vertices[i + 5],
                        pose.normal.m02()
                                        * vertices[i + 3]
                                + pose.normal.m12()
                                        * vertices[i + 4]
                                + pose.normal.m22()
                                        * vertices[i + 5]);
    }

    @Override
    public boolean shouldRender(
            LibertadEntity entity, Frustum frustum, double x, double y, double z) {
        // Visibility is decided only by the frustum test of the culling box; no camera-distance
        // check is made here.
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public ResourceLocation getTextureLocation(LibertadEntity entity) {
        return BASE;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The class annotation subscribes this to the mod event bus on the client side only.
        event.registerEntityRenderer(Libertad.SHIP.get(), LibertadRenderer::new);
    }

    /**
     * Subclassing RenderType lets the factory use the protected shader, cull, lightmap and overlay
     * shards.
     */
    private abstract static class TriangleLayer extends RenderType {
        private TriangleLayer() {
            super(
                    "libertad",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.TRIANGLES,
                    256,
                    false,
                    false,
                    () -> {},
                    () -> {});
        }

        static RenderType of(ResourceLocation texture) {
            // Triangle mode with the entity vertex format matches the 8-float triangle batches.
            // Culling is off so both faces of each triangle show, and the cutout shader discards
            // transparent texels.
            return RenderType.create(
                    "libertad_triangles",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.TRIANGLES,
                    65_536,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .createCompositeState(true));
        }
    }
}
