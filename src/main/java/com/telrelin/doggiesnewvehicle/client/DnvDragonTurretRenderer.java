/*
 * Draws a turret entity whose profile lists named mesh groups. Each frame it picks a mesh for the
 * camera distance, builds or reuses a list of parts for that mesh, and draws them in two passes.
 * The first pass rotates each part by its yaw, applies a hydraulic link or pitch and recoil, draws
 * the cutout geometry and saves the final matrices of glowing parts. The second pass replays those
 * saved matrices to draw emissive geometry at full brightness. Part objects keep their matrices
 * between frames, so the first pass must always run before the second within a call.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh;
import com.telrelin.doggiesnewvehicle.entity.DnvDragonTurretProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class DnvDragonTurretRenderer extends EntityRenderer<Entity> {
    /**
     * Builds one Materials per profile entity name when the class loads; toUnmodifiableMap throws
     * if two profiles share an entity name.
     */
    private static final Map<String, Materials> MATERIALS = DnvDragonTurretProfile.ALL.values().stream().collect(Collectors.toUnmodifiableMap(p -> p.entity, p -> new Materials(p.entity)));
    /**
     * Part lists keyed by mesh instance. Weak keys let meshes that are no longer used be
     * collected, and render empties the whole map once it holds more than 18 entries.
     */
    private final Map<DnvTurretMesh.MeshData, List<Part>> plans = new WeakHashMap<>();

    public DnvDragonTurretRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 2;
    }

    @Override
    public ResourceLocation getTextureLocation(Entity entity) {
        // The bridge casts to the M1 entity, so only M1 entities may reach this renderer.
        return MATERIALS.get(DnvM1ClientBridge.profile(entity).entity).texture;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void render(Entity entity, float entityYaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int light) {
        var p = DnvM1ClientBridge.profile(entity);
        var state = DnvM1ClientBridge.visual(entity, partialTick);
        var mesh = DnvTurretMesh.DRAGON.get(p.entity).get(DnvRenderDetail.distanceSquared(entity));
        // Clears the map instead of evicting single entries, so every part list is rebuilt on the
        // following frames.
        if (plans.size() > 18) plans.clear();
        // Keeps profile group order and drops groups with neither main nor emissive geometry, so
        // empty groups never reach either pass.
        var parts = plans.computeIfAbsent(mesh, m -> p.groups.stream().map(g -> new Part(g, m.part(g), p.linkByGroup.get(g)))
                .filter(part -> part.mesh.main().length > 0 || part.mesh.emissive().length > 0).toList());
        var materials = MATERIALS.get(p.entity);
        float lamp = DnvTurretLampBrightness.value(state.powered(), state.damaged(), entity.tickCount + partialTick);
        // Below 0.02 the emissive pass is skipped entirely, and destroyed turrets never glow.
        boolean glow = lamp >= 0.02F && !state.destroyed();
        var main = buffers.getBuffer(materials.main);
        for (var part : parts) {
            stack.pushPose();
            // Parts flagged base turn with the base yaw and all others with the aim yaw, as a
            // negated rotation in degrees about Y.
            stack.mulPose(Axis.YP.rotationDegrees(-(part.base ? state.baseYaw() : state.yaw())));
            // A part tied to a hydraulic link gets only the link transform, even if its group
            // would also count as pitched.
            if (part.link != null) {
                DnvM1Hydraulics.apply(stack, p, part.link, state.elevation());
            } else if (part.pitched) {
                // Translating to the pivot, rotating and translating back makes the elevation turn
                // about the pitch pivot instead of the model origin.
                stack.translate(p.pitch.x, p.pitch.y, p.pitch.z);
                stack.mulPose(Axis.XP.rotationDegrees(-state.elevation()));
                stack.translate(-p.pitch.x, -p.pitch.y, -p.pitch.z);
                // Applied after the pitch rotation, so the barrel slides back along its own
                // elevated bore by recoilStroke times that barrel's recoil.
                if (part.barrel >= 0) stack.translate(0, 0, -p.recoilStroke * DnvM1ClientBridge.recoil(entity, part.barrel, partialTick));
            }
            if (glow && part.glow) {
                // Saves the full transform before it is popped below, because emissive geometry is
                // drawn only after all main geometry.
                part.pose.set(stack.last().pose());
                part.normal.set(stack.last().normal());
            }
            if (part.mesh.main().length > 0) {
                DnvTurretMeshRenderSupport.renderPart(part.mesh, stack, main, light, state.destroyed(), DnvTurretMeshRenderSupport.MeshPass.MAIN);
            }
            stack.popPose();
        }
        if (glow) {
            var emission = buffers.getBuffer(materials.glow);
            for (var part : parts) if (part.glow) {
                stack.pushPose();
                // Overwrites the freshly pushed pose with the saved matrices instead of
                // recomputing the part's transform.
                stack.last().pose().set(part.pose);
                stack.last().normal().set(part.normal);
                DnvTurretMeshRenderSupport.renderStream(part.mesh.emissive(), stack, emission, LightTexture.FULL_BRIGHT, Math.round(lamp * 255));
                stack.popPose();
            }
        }
        super.render(entity, entityYaw, partialTick, stack, buffers, light);
    }

    /**
     * For entity name e, the cutout texture is textures/entity/e.png and the eyes-type glow
     * texture is textures/entity/e_emission.png.
     */
    private static final class Materials {
        final ResourceLocation texture;
        final RenderType main;
        final RenderType glow;

        Materials(String entity) {
            texture = ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/" + entity + ".png");
            main = RenderType.entityCutout(texture);
            glow = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/" + entity + "_emission.png"));
        }
    }

    private static final class Part {
        final DnvTurretMesh.MeshPart mesh;
        final DnvDragonTurretProfile.Link link;
        final boolean base;
        final boolean pitched;
        final boolean glow;
        final int barrel;
        final Matrix4f pose;
        final Matrix3f normal;

        Part(String group, DnvTurretMesh.MeshPart mesh, DnvDragonTurretProfile.Link link) {
            this.mesh = mesh; this.link = link; base = group.equals("base_static");
            // A group named recoil_barrel_2 gives barrel index 1, because substring(14) skips the
            // 14-character prefix and the number is 1-based. A non-numeric suffix throws
            // NumberFormatException.
            glow = mesh.emissive().length > 0; barrel = group.startsWith("recoil_barrel_") ? Integer.parseInt(group.substring(14)) - 1 : -1;
            pitched = group.equals("pitch_assembly") || barrel >= 0;
            // Only glowing parts allocate matrices, since only they are replayed in the emissive
            // pass.
            pose = glow ? new Matrix4f() : null; normal = glow ? new Matrix3f() : null;
        }
    }
}
