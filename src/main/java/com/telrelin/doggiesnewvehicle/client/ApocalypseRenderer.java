/*
 * Draws the Apocalypse tank and its allied variant each frame from the shared ApocalypseRig and a
 * mesh chosen by camera distance. Every armor part is placed by its animated group transform. The
 * running gear follows the Body group. Window glow is added last while the tank has energy. The
 * rig's part map links mesh part names (keys) to animation group names (values), and apply turns
 * each group's world matrix into one relative to the entity. A mod-bus subscriber registers this
 * renderer for both tank types and sets up a missile renderer.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.client.renderer.projectile.BasicProjectileRenderer;
import com.telrelin.doggiesnewvehicle.armored.ApocalypseContent;
import com.telrelin.doggiesnewvehicle.armored.ApocalypseRig;
import com.telrelin.doggiesnewvehicle.armored.DnvAlliedApocalypseEntity;
import com.telrelin.doggiesnewvehicle.armored.DnvApocalypseEntity;
import com.telrelin.doggiesnewvehicle.armored.DnvApocalypseMissile;
import com.telrelin.doggiesnewvehicle.client.mesh.ApocalypseRunningGear;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvQuadStream;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;

// Dnv Apocalypse live renderer.
@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ApocalypseRenderer extends EntityRenderer<DnvApocalypseEntity> {
    /**
     * Color value passed to the stream renderer for intact armor; wrecked pieces use 72 instead.
     */
    private static final int LIVE_COLOR = 176;
    private static final ResourceLocation TEXTURE = texture("apocalypse");
    private static final ResourceLocation ALLIED_TEXTURE = texture("apocalypse_allied");
    /**
     * Cutout render types are built once from the two textures; render picks one by entity class,
     * matching getTextureLocation.
     */
    private static final RenderType ARMOR = RenderType.entityCutout(TEXTURE);
    private static final RenderType ALLIED_ARMOR = RenderType.entityCutout(ALLIED_TEXTURE);
    private static final RenderType GEAR = RenderType.entityCutout(
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/bedrock/vehicle/t_90a.png"));
    /**
     * Window glow uses an eyes render type over a separate emission texture and is drawn only in
     * the last pass of render.
     */
    private static final RenderType WINDOWS = RenderType.eyes(texture("apocalypse_emission"));
    /**
     * Per-renderer gear sampler, used only when stationary reports true.
     */
    private final ApocalypseRunningGear runningGear = new ApocalypseRunningGear();

    public ApocalypseRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 3.4F;
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/" + name + ".png");
    }

    @Override
    public void render(DnvApocalypseEntity tank, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        ApocalypseRig rig = ApocalypseRig.INSTANCE;
        // Mesh data comes from the tank's squared distance via DnvRenderDetail, so every pass in
        // this frame uses the same MeshData.
        DnvTurretMesh.MeshData mesh = DnvTurretMesh.APOCALYPSE.get(DnvRenderDetail.distanceSquared(tank));
        int armorColor = LIVE_COLOR;
        RenderType armor = tank instanceof DnvAlliedApocalypseEntity ? ALLIED_ARMOR : ARMOR;
        // Each entry maps a mesh part name to an animation group name; push and pop keep one
        // part's transform from leaking into the next.
        for (Map.Entry<String, String> entry : rig.parts.entrySet()) {
            pose.pushPose();
            apply(tank, tank.groupTransform(entry.getValue(), partial), partial, pose);
            DnvTurretMesh.MeshPart part = mesh.part(entry.getKey());
            draw(part, pose, buffers, armor, light, tank.isWreck(), armorColor);
            pose.popPose();
        }

        // Running gear is placed under the Body group transform, so wheels and tracks move with
        // the hull.
        pose.pushPose();
        apply(tank, tank.groupTransform("Body", partial), partial, pose);
        // When wheel angles and track phases match at partial 0 and 1, the whole gear comes from
        // runningGear.sample as ready wheel and track quads; otherwise movingGear places every
        // wheel and link on its own.
        if (stationary(tank)) {
            ApocalypseRunningGear.Gear gear = runningGear.sample(tank, mesh,
                    tank.wheelAngle(true, partial), tank.wheelAngle(false, partial),
                    tank.trackPhase(true, partial), tank.trackPhase(false, partial));
            // Wheels use the armor texture and tracks the GEAR texture at 220; a wreck draws both
            // at 72.
            DnvTurretMeshRenderSupport.renderQuads(gear.wheels(), pose, buffers.getBuffer(armor), light,
                    tank.isWreck() ? 72 : armorColor);
            DnvTurretMeshRenderSupport.renderQuads(gear.tracks(), pose, buffers.getBuffer(GEAR), light,
                    tank.isWreck() ? 72 : 220);
        } else {
            movingGear(tank, mesh, partial, pose, buffers, armor, light);
        }
        pose.popPose();

        // Glow is skipped for wrecks and tanks with no energy, and parts with an empty emissive
        // stream are skipped before any pose push; a fixed light value is passed instead of the
        // entity's light.
        if (!tank.isWreck() && tank.getEnergy() > 0) {
            VertexConsumer windows = buffers.getBuffer(WINDOWS);
            for (Map.Entry<String, String> entry : rig.parts.entrySet()) {
                DnvTurretMesh.MeshPart part = mesh.part(entry.getKey());
                if (part.emissive().length == 0) continue;
                pose.pushPose();
                apply(tank, tank.groupTransform(entry.getValue(), partial), partial, pose);
                DnvTurretMeshRenderSupport.renderStream(part.emissive(), pose, windows, 15_728_880, 0xFF);
                pose.popPose();
            }
        }
        super.render(tank, yaw, partial, pose, buffers, light);
    }

    /**
     * True only if, on both sides, the wheel angle and track phase read at partial 0 and at
     * partial 1 are equal.
     */
    private static boolean stationary(DnvApocalypseEntity tank) {
        for (boolean left : new boolean[]{true, false}) {
            if (tank.wheelAngle(left, 0.0f) != tank.wheelAngle(left, 1.0f)
                    || tank.trackPhase(left, 0.0f) != tank.trackPhase(left, 1.0f)) return false;
        }
        return true;
    }

    private static void movingGear(DnvApocalypseEntity tank, DnvTurretMesh.MeshData mesh, float partial,
                                   PoseStack pose, MultiBufferSource buffers, RenderType armor, int light) {
        ApocalypseRig rig = ApocalypseRig.INSTANCE;
        VertexConsumer wheels = buffers.getBuffer(armor);
        for (ApocalypseRig.Wheel wheel : rig.wheels) {
            pose.pushPose();
            Vec3 p = wheel.position();
            pose.translate(p.x, p.y, p.z);
            // p.x < 0 selects the left side's wheel angle, so each wheel turns about local X with
            // its own side.
            pose.mulPose(Axis.XP.rotationDegrees(tank.wheelAngle(p.x < 0, partial)));
            DnvTurretMeshRenderSupport.renderStream(mesh.part(wheel.part()).main(), pose, wheels, light,
                    tank.isWreck() ? 72 : 176);
            pose.popPose();
        }

        VertexConsumer tracks = buffers.getBuffer(GEAR);
        // The link mesh becomes a quad array once and is reused for every link of every track.
        float[] links = DnvQuadStream.quads(mesh.part("track_link").main());
        for (ApocalypseRig.Track track : rig.tracks) {
            // Links are spaced evenly around the loop: with length 10, count 5 and phase 0.2 the
            // distance is 2 and the links sit at 2, 4, 6, 8 and 10; ApocalypseRig.link maps each
            // distance to a position and a pitch angle in radians.
            double distance = tank.trackPhase(track.x() < 0, partial) * track.length();
            for (int i = 0; i < track.count(); i++) {
                ApocalypseRig.Link link = ApocalypseRig.link(track,
                        distance + track.length() * i / track.count());
                pose.pushPose();
                pose.translate(link.position().x, link.position().y, link.position().z);
                pose.mulPose(Axis.XP.rotation((float) link.angle()));
                DnvTurretMeshRenderSupport.renderQuads(links, pose, tracks, light,
                        tank.isWreck() ? 72 : 220);
                pose.popPose();
            }
        }
    }

    /**
     * The group matrix is in world space, so the interpolated entity position is subtracted in
     * double precision before narrowing to float, leaving small offsets from the entity origin the
     * pose stack already sits at. Normals get the inverse transpose of the same transform so
     * lighting stays correct under scaling.
     */
    private static void apply(DnvApocalypseEntity tank, Matrix4d world, float partial, PoseStack pose) {
        Vec3 position = tank.getPosition(partial);
        Matrix4f local = new Matrix4f(new Matrix4d().translation(-position.x, -position.y, -position.z).mul(world));
        pose.last().pose().mul(local);
        pose.last().normal().mul(new Matrix3f(local).invert().transpose());
    }

    private static void draw(DnvTurretMesh.MeshPart part, PoseStack pose, MultiBufferSource buffers,
                             RenderType type, int light, boolean wrecked, int color) {
        // Math.min keeps a wreck at 72 unless the given color is already lower.
        DnvTurretMeshRenderSupport.renderStream(part.main(), pose, buffers.getBuffer(type), light,
                wrecked ? Math.min(72, color) : color);
    }

    @Override
    public boolean shouldRender(DnvApocalypseEntity tank, Frustum camera, double x, double y, double z) {
        // The culling box is widened by 5 blocks horizontally and 2 vertically, so the tank keeps
        // rendering while its box is just outside the view.
        return tank.shouldRender(x, y, z)
                && camera.isVisible(tank.getBoundingBoxForCulling().inflate(5.0, 2.0, 5.0));
    }

    @Override
    public ResourceLocation getTextureLocation(DnvApocalypseEntity tank) {
        // Must match the render type choice made in render.
        return tank instanceof DnvAlliedApocalypseEntity ? ALLIED_TEXTURE : TEXTURE;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Both tank entity types share this renderer; the allied one differs only by texture.
        event.registerEntityRenderer(ApocalypseContent.TANK.get(), ApocalypseRenderer::new);
        event.registerEntityRenderer(ApocalypseContent.ALLIED_TANK.get(), ApocalypseRenderer::new);
        // The missile reuses BasicProjectileRenderer with only the texture overridden.
        event.registerEntityRenderer(ApocalypseContent.MISSILE.get(),
                context -> new BasicProjectileRenderer<DnvApocalypseMissile>(context) {
                    @Override
                    public ResourceLocation getTextureLocation(DnvApocalypseMissile missile) {
                        return ResourceLocation.fromNamespaceAndPath("superbwarfare",
                                "textures/bedrock/projectile/javelin_missile.png");
                    }
                });
    }
}
