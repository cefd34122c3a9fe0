/*
 * Draws both vehicle kinds from one renderer class: each part is a standalone baked sub-model,
 * looked up by name, and drawn quad by quad under a pose stack that the vehicle's interpolated
 * state transforms. render() applies the body rotation once and then branches. A carrier draws its
 * hull parts, plus a second glow pass when it is white-hot. An aircraft draws its airframe,
 * folding gear, turret, nozzle and loaded missiles. The mod-bus handlers register the renderers,
 * the mesh geometry loader and every part model ID, and these must all run before part() can
 * resolve anything.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.client.renderer.projectile.BasicProjectileRenderer;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.projectile.Agm65Entity;
import com.atsuishio.superbwarfare.entity.projectile.BasicGeoProjectileEntity;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

import org.joml.Quaternionf;

/**
 * Renders the carrier and the aircraft as a set of standalone baked sub-models
 * drawn by a plain {@code EntityRenderer}, each part posed by the vehicle's state.
 */
@EventBusSubscriber(modid = "dnvcarriercube", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CubeRenderer extends EntityRenderer<CubeVehicle> {

    /**
     * Part names double as model keys. Every name passed to part() must appear here, or MODELS.get
     * returns null when the model is looked up.
     */
    private static final String[] PARTS = {"carrier", "ship_lights", "lift", "radar", "airframe",
            "gear_nose", "gear_left", "gear_right", "nozzle", "nozzle_core", "gun_cradle", "gun"};
    /**
     * Filled once in the static block. Each part maps to dnvcarriercube:shanyue/shanyue_<part>;
     * for example "lift" becomes shanyue/shanyue_lift.
     */
    private static final Map<String, ResourceLocation> MODELS = new HashMap<>();
    static {
        for (String part : PARTS) {
            MODELS.put(part, ResourceLocation.fromNamespaceAndPath("dnvcarriercube",
                    "shanyue/shanyue_" + part));
        }
    }

    /**
     * One random source is reused by every part draw. part() reseeds it before each getQuads call,
     * so quad selection is the same every frame.
     */
    private final RandomSource modelRandom = RandomSource.create();
    /**
     * Private, and reached only through the CubeRenderer::new references in register().
     */
    private CubeRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Carrier and aircraft share this class. render() tells them apart through
        // entity.carrier(), not through the entity type.
        event.registerEntityRenderer(CubePrototype.CARRIER.get(), CubeRenderer::new);
        event.registerEntityRenderer(CubePrototype.AIRCRAFT.get(), CubeRenderer::new);
        // The special missile reuses the projectile renderer from the superbwarfare library with a
        // fixed AGM-65 texture, so it looks like that missile.
        event.registerEntityRenderer(CubePrototype.SPECIAL_MISSILE.get(), ctx -> new BasicProjectileRenderer<FeiyingMissile>(ctx) {
            @Override
            public ResourceLocation getTextureLocation(FeiyingMissile entity) {
                return ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/bedrock/projectile/agm_65.png");
            }
        });
    }

    /** Registers the {@code dnvcarriercube:mesh} geometry loader. */
    @SubscribeEvent
    public static void registerMeshLoader(ModelEvent.RegisterGeometryLoaders event) {
        // The loader ignores the deserialization context and passes only the JSON object to
        // CubeMesh.load.
        IGeometryLoader<CubeMesh> loader =
                (obj, deserializationContext) -> CubeMesh.load(obj);
        event.register(ResourceLocation.fromNamespaceAndPath("dnvcarriercube", "mesh"), loader);
    }

    /** Models only resolve through a standalone {@code ModelResourceLocation}. */
    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Each part is registered as a standalone model, so part() can fetch it later by the same
        // standalone location.
        MODELS.values().forEach(id -> event.register(ModelResourceLocation.standalone(id)));
    }

    @Override
    public void render(CubeVehicle entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource bufferSource, int packedLight) {
        // Every transform below stays inside this push. The popPose after the branches restores
        // the caller's stack before the base-class render.
        pose.pushPose();
        applyBodyRotation(entity, partialTick, pose);

        if (entity.carrier()) {
            // Shrinks the whole carrier to 85%. Translations given in world units later must be
            // divided by 0.85 to compensate, as the lift does.
            pose.scale(0.85F, 0.85F, 0.85F);
            // The base pass is always drawn; a white-hot state flushes it and then
            // redraws the same parts as a glow overlay on top.
            int white = CubeWarpHull.whiteness(entity, partialTick);
            // The base pass always runs with white 0, which in part() selects the solid atlas
            // layer and the given light.
            carrierParts(entity, partialTick, pose, bufferSource, packedLight, 0);
            if (white > 0) {
                // The solid batch is flushed only when the source is a batching BufferSource. Any
                // other source gets the overlay with no flush first.
                if (bufferSource instanceof MultiBufferSource.BufferSource source) {
                    source.endBatch(RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS));
                }
                // The overlay pass repeats the same part poses and passes the whiteness on, so
                // part() draws to the glow buffer instead.
                carrierParts(entity, partialTick, pose, bufferSource, packedLight, white);
            }
        } else {
            // From the hover-mode pilot's first-person view the airframe is hidden.
            Minecraft rmc = Minecraft.getInstance();
            // The airframe is hidden only when all of these hold: hover mode is on, the local
            // player rides in the first passenger seat, the camera is first person, and the camera
            // entity is the player. Gear, turret, nozzle and missiles are still drawn.
            boolean inGunner = entity.hoverMode() && rmc.player != null
                    && entity.getFirstPassenger() == rmc.player
                    && rmc.options.getCameraType().isFirstPerson() && rmc.getCameraEntity() == rmc.player;
            if (!inGunner) part("airframe", pose, bufferSource, packedLight);
            // Landing gear folds about each leg's hinge; fully folded legs are not drawn.
            float gear = entity.gearFold(partialTick);
            // gear runs from 0 (down) to 1 (stowed). At 0.5 the nose leg turns 54° and the main
            // legs 49°. At exactly 1 the legs are skipped entirely.
            if (gear < 1F) {
                // The nose leg hinges about the +X axis. Each main leg hinges about a unit axis in
                // the XZ plane, since 0.8660254² + 0.5² ≈ 1, and the two axes are mirrored in Z
                // sign to match their mirrored X pivots.
                gear("gear_nose", 0D, 1.0613D, 3.5024D, 1F, 0F, 108F * gear, pose, bufferSource, packedLight);
                gear("gear_left", -1.5082D, 1.7444D, -1.9536D, -0.8660254F, 0.5F, 98F * gear,
                        pose, bufferSource, packedLight);
                gear("gear_right", 1.5082D, 1.7444D, -1.9536D, -0.8660254F, -0.5F, 98F * gear,
                        pose, bufferSource, packedLight);
            }
            // Cradle and gun yaw together about the traverse axis; the gun also
            // pitches about its own pivot.
            pose.pushPose();
            Vec3 piv = CubeGunRig.PIVOT;
            Vec3 axis = CubeGunRig.TRAVERSE_AXIS;
            // Translating to a point, rotating, then translating back turns the parts about that
            // point rather than the model origin. The same pattern is used for every pivot in this
            // file.
            pose.translate(axis.x, axis.y, axis.z);
            // The yaw is negated, the same sign convention as the body yaw in applyBodyRotation.
            pose.mulPose(Axis.YP.rotationDegrees(-entity.chinYaw(partialTick)));
            pose.translate(-axis.x, -axis.y, -axis.z);
            part("gun_cradle", pose, bufferSource, packedLight);
            // The gun's pitch is added on top of the cradle yaw without a pop, so the gun inherits
            // the traverse and then tilts about PIVOT.
            pose.translate(piv.x, piv.y, piv.z);
            pose.mulPose(Axis.XP.rotationDegrees(entity.chinPitch(partialTick)));
            pose.translate(-piv.x, -piv.y, -piv.z);
            part("gun", pose, bufferSource, packedLight);
            pose.popPose();
            // Nozzle + core both pivot about the same point.
            pose.pushPose();
            // Nozzle and core share one pivot and one push, so they always tilt together by the
            // negated nozzle angle.
            pose.translate(0.103D, 1.933D, -4.04D);
            pose.mulPose(Axis.XP.rotationDegrees(-entity.nozzleAngle(partialTick)));
            pose.translate(-0.103D, -1.933D, 4.04D);
            part("nozzle", pose, bufferSource, packedLight);
            part("nozzle_core", pose, bufferSource, packedLight);
            pose.popPose();
            // Loaded missiles are drawn at their shoot positions in the airframe's space.
            displayMissile = renderStores(entity, "Missile", ModEntities.AGM_65.get(),
                    displayMissile, partialTick, pose, bufferSource, packedLight);
        }
        pose.popPose();
        // Runs for every rendered vehicle, carrier or aircraft, after the vehicle's pose has been
        // popped.
        CubePropulsion.enqueue(entity);
        // The base renderer still runs for its own extras, such as the name tag, in the caller's
        // untransformed pose.
        super.render(entity, entityYaw, partialTick, pose, bufferSource, packedLight);
    }

    /**
     * This display missile is cached on the renderer instance, so every aircraft drawn by this
     * instance reuses it. render() stores whatever renderStores returns back into it.
     */
    private Agm65Entity displayMissile;

    /**
     * Draws one copy of a projectile at each loaded shoot position. It returns the display entity
     * so the caller can cache it, or null if creation failed, which makes the next frame try
     * again.
     */
    private <T extends MissileProjectile & BasicGeoProjectileEntity>
    T renderStores(CubeVehicle entity, String weapon, EntityType<T> type, T display, float partialTick,
                   PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        GunData gunData = entity.getGunData(weapon);
        // If there is no such weapon or it has no ammo, the display is returned unchanged, so the
        // cache survives an empty load.
        if (gunData == null || gunData.ammo.get() <= 0) return display;
        // The display entity is cached and recreated only when missing or from another level.
        if (display == null || display.level() != entity.level()) {
            // A display from another level is discarded because it was created for a different
            // world.
            display = type.create(entity.level());
            if (display == null) return null;
            // A new display starts its tick count one past getHiddenTicks(), syncs that tick, and
            // gets a fixed +Z movement. It is never ticked itself; only its renderer is called.
            display.tickCount = display.getHiddenTicks() + 1;
            display.setSyncedTick(display.tickCount);
            display.setDeltaMovement(0, 0, 1);
        }
        ArrayList<Vec3> stores = gunData.compute().getShootPos().getPositions();
        // Draws one missile per remaining round, capped by the shoot positions. For example, 4
        // positions with 2 rounds draw the missiles at positions 0 and 1.
        for (int i = 0; i < Math.min(stores.size(), gunData.ammo.get()); i++) {
            Vec3 store = stores.get(i);
            pose.pushPose();
            pose.translate(store.x, store.y, store.z);
            // Each missile is drawn at 66% size around its own shoot position.
            pose.scale(0.66F, 0.66F, 0.66F);
            // The projectile's own registered renderer draws it with yaw 0, so any orientation
            // comes from the current pose.
            this.entityRenderDispatcher.getRenderer(display).render(display, 0.0F, partialTick, pose, bufferSource, packedLight);
            pose.popPose();
        }
        return display;
    }

    /** Applies yaw, then pitch, then roll about the point at the rotate offset height. */
    static void applyBodyRotation(CubeVehicle entity, float partialTick, PoseStack pose) {
        // The yaw, pitch and roll all turn about the point offsetHeight above the entity origin,
        // not about its feet. This method is static, so other code can reproduce the same body
        // transform.
        double offset = entity.getRotateOffsetHeight();
        pose.translate(0.0D, offset, 0.0D);
        pose.mulPose(Axis.YP.rotationDegrees(-entity.getYaw(partialTick)));
        pose.mulPose(Axis.XP.rotationDegrees(entity.getPitch(partialTick)));
        pose.mulPose(Axis.ZP.rotationDegrees(entity.getRoll(partialTick)));
        pose.translate(0.0D, -offset, 0.0D);
    }

    /**
     * Draws the hull parts in one pass. It is called once with white 0 and, when white-hot, again
     * with the whiteness level.
     */
    private void carrierParts(CubeVehicle entity, float partialTick, PoseStack pose,
                              MultiBufferSource bufferSource, int packedLight, int white) {
        part("carrier", pose, bufferSource, packedLight, white);
        // Ship lights draw at full brightness unless the ship is a wreck.
        part("ship_lights", pose, bufferSource, entity.isWreck() ? packedLight : 15728880, white);
        pose.pushPose();
        // Lift height is in world units, so undo the hull scale.
        pose.translate(0.0D, entity.liftHeight(partialTick) / (double) 0.85F, 0.0D);
        part("lift", pose, bufferSource, packedLight, white);
        pose.popPose();
        pose.pushPose();
        pose.translate(15.19D, 0.0D, -44.15D);
        // The radar turns 1.2° per tick about its mast point, so one full turn takes 300 ticks.
        // Adding partialTick keeps the turn smooth between ticks.
        pose.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTick) * 1.2F));
        pose.translate(-15.19D, 0.0D, 44.15D);
        part("radar", pose, bufferSource, packedLight, white);
        pose.popPose();
    }

    /** Rotates {@code part} about a single hinge axis at its pivot. */
    private void gear(String part, double pivotX, double pivotY, double pivotZ,
                      float axisX, float axisZ, float degrees, PoseStack pose,
                      MultiBufferSource bufferSource, int packedLight) {
        pose.pushPose();
        pose.translate(pivotX, pivotY, pivotZ);
        // Converts degrees to radians and builds a rotation about the axis (axisX, 0, axisZ). JOML
        // expects a unit axis here, which the callers supply.
        pose.mulPose(new Quaternionf().rotationAxis(degrees * 0.017453292F, axisX, 0F, axisZ));
        pose.translate(-pivotX, -pivotY, -pivotZ);
        part(part, pose, bufferSource, packedLight);
        pose.popPose();
    }

    /**
     * Convenience overload for the base pass only (white 0).
     */
    private void part(String name, PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        part(name, pose, bufferSource, packedLight, 0);
    }

    /** Draws one baked sub-model with the block atlas bound. */
    private void part(String name, PoseStack pose, MultiBufferSource bufferSource, int packedLight, int white) {
        // Models come from the model manager on every call. This only resolves after
        // registerModels has added the standalone IDs.
        BakedModel model = Minecraft.getInstance().getModelManager()
                .getModel(ModelResourceLocation.standalone(MODELS.get(name)));
        // The base pass uses the block atlas and the given light; the white-hot overlay
        // draws the same quads into the glow buffer at full brightness, with alpha
        // carrying the intensity.
        boolean base = white == 0;
        VertexConsumer buffer = bufferSource.getBuffer(base
                ? RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS) : CubeWarpHull.GLOW);
        // On the overlay, alpha scales with the whiteness: 32767 gives 1.0 and 16384 gives about
        // 0.5.
        float alpha = base ? 1.0F : white / 32767.0F;
        // Reseeded before every part so getQuads sees the same random sequence each frame.
        modelRandom.setSeed(42L);
        // Only the solid render-type quads with no side filter are drawn, so each part is emitted
        // as one flat list of quads.
        for (BakedQuad quad : model.getQuads(null, null, this.modelRandom, ModelData.EMPTY, RenderType.solid())) {
            // The base pass tints with white at full alpha and the given light. The overlay uses
            // the whiteness alpha and full-bright light. The final flag is true only for the base
            // pass.
            buffer.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, alpha,
                    base ? packedLight : 15728880, OverlayTexture.NO_OVERLAY, base);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(CubeVehicle entity) {
        // Reports the block atlas, the same texture part() binds for the solid pass.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
