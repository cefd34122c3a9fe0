/*
 * Draws the tank entity from a distance-dependent mesh. The "Body" and "Main" hull groups each
 * take their own transform from the entity. Wheels and track links are then placed inside the Body
 * frame, so they follow the hull. Wheel spin and track scroll come from per-side state on the
 * entity, chosen by the sign of the local x coordinate. The class registers itself on the client
 * mod event bus as the renderer for the tank entity type.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.armored.DnvProject612Entity;
import com.telrelin.doggiesnewvehicle.armored.Project612Content;
import com.telrelin.doggiesnewvehicle.armored.Project612Rig;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvQuadStream;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Project612Renderer extends EntityRenderer<DnvProject612Entity> {
    private static final ResourceLocation TEXTURE = texture("project612");
    private static final RenderType ARMOR = RenderType.entityCutout(TEXTURE);
    private static final RenderType TRACKS = RenderType.entityCutout(texture("project612_tracks"));

    public Project612Renderer(EntityRendererProvider.Context context) {
        super(context);
        // The shadow grows with the rig scale: at scale 1.0 the radius is 3.6 blocks.
        this.shadowRadius = (float) (3.6D * Project612Rig.INSTANCE.scale);
    }

    @Override
    public void render(DnvProject612Entity tank, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        Project612Rig rig = Project612Rig.INSTANCE;
        // The mesh detail level is picked from the squared distance to the tank, and one mesh set
        // serves hull, wheels and tracks.
        DnvTurretMesh.MeshData mesh = DnvTurretMesh.PROJECT612.get(DnvRenderDetail.distanceSquared(tank));
        // A wreck passes 72 instead of 255 as the colour value for every part.
        int color = tank.isWreck() ? 72 : 255;
        for (String group : new String[] { "Body", "Main" }) {
            // Each group gets its own push/pop, so one group's transform never leaks into the
            // next.
            pose.pushPose();
            apply(tank, tank.groupTransform(group, partial), partial, pose);
            DnvTurretMeshRenderSupport.renderStream(mesh.part(group).main(), pose, buffers.getBuffer(ARMOR), light, color);
            pose.popPose();
        }
        pose.pushPose();
        // Wheels and tracks share a single Body transform, pushed here and popped after the track
        // loop.
        apply(tank, tank.groupTransform("Body", partial), partial, pose);
        VertexConsumer armor = buffers.getBuffer(ARMOR);
        for (Project612Rig.Wheel wheel : rig.wheels) {
            pose.pushPose();
            Vec3 position = wheel.position();
            pose.translate(position.x, position.y, position.z);
            // Wheels with negative local x take one side's angle and the rest take the other, so
            // each side can turn at its own speed.
            pose.mulPose(Axis.XP.rotationDegrees(tank.wheelAngle(position.x < 0.0, partial)));
            DnvTurretMeshRenderSupport.renderStream(mesh.part(wheel.part()).main(), pose, armor, light, color);
            pose.popPose();
        }
        VertexConsumer tracks = buffers.getBuffer(TRACKS);
        // The track-link mesh is flattened into a quad array once per frame and reused for every
        // link.
        float[] quad = DnvQuadStream.quads(mesh.part("Track").main());
        for (Project612Rig.Track path : rig.tracks) {
            // The phase scaled by path length is how far the first link has moved along the loop.
            double distance = tank.trackPhase(path.x() < 0.0, partial) * path.length();
            for (int index = 0; index < path.count(); index++) {
                // Links are spaced evenly around the loop: with length 20 and count 40, link 3
                // sits 1.5 past the phased start.
                Project612Rig.Link link = Project612Rig.link(path, distance + path.length() * index / path.count());
                pose.pushPose();
                Vec3 position = link.position();
                pose.translate(position.x, position.y, position.z);
                // The link angle is in radians, unlike the wheel angle above, which is in degrees.
                pose.mulPose(Axis.XP.rotation((float) link.angle()));
                DnvTurretMeshRenderSupport.renderQuads(quad, pose, tracks, light, color);
                pose.popPose();
            }
        }
        pose.popPose();
        super.render(tank, yaw, partial, pose, buffers, light);
    }

    /**
     * Composes the group transform after a translation by minus the interpolated entity position,
     * so a world-space placement becomes relative to the entity origin the pose already sits at.
     * This is done in double precision before narrowing to float, so large world coordinates
     * cancel first. Normals take the inverse transpose of the 3x3 part, which keeps them
     * perpendicular under non-uniform scale.
     */
    private static void apply(DnvProject612Entity tank, Matrix4d transform, float partial, PoseStack pose) {
        Vec3 eye = tank.getPosition(partial);
        Matrix4f local = new Matrix4f(new Matrix4d().translation(-eye.x, -eye.y, -eye.z).mul(transform));
        pose.last().pose().mul(local);
        pose.last().normal().mul(new Matrix3f(local).invert().transpose());
    }

    @Override
    public boolean shouldRender(DnvProject612Entity tank, Frustum camera, double x, double y, double z) {
        // The culling box is grown by 3 blocks on each side before the frustum test.
        return tank.shouldRender(x, y, z) && camera.isVisible(tank.getBoundingBoxForCulling().inflate(3.0));
    }

    @Override
    public ResourceLocation getTextureLocation(DnvProject612Entity tank) {
        return TEXTURE;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Project612Content.TANK.get(), Project612Renderer::new);
    }

    private static ResourceLocation texture(String path) {
        // For example, "project612" resolves to textures/entity/project612.png in the
        // doggiesnewvehicle namespace.
        return ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/" + path + ".png");
    }
}
