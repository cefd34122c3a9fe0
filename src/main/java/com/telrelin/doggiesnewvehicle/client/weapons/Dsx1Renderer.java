/*
 * Renders the DSX-1 gun item on top of the GeckoLib-based gun renderer, drawing each bone's
 * geometry from a cached triangle mesh instead of the model's cubes. renderRecursively runs per
 * bone first: it hides the arm bones and, while aiming, the glass bone; draws muzzle flare and the
 * player's arms; and then hands off to the superclass. renderCubesOfBone then does the per-bone
 * drawing: it rotates the "bone" bone to line up with the optics, draws a reticle quad on "cross",
 * and adds a full-bright emissive pass for the lamps. Every first-person effect checks that the
 * main-hand stack's GeckoLib id equals this renderer's instance id. After drawing into another
 * render type, the code requests renderType again so later bones write to their own type.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import com.atsuishio.superbwarfare.client.animation.AnimationHelper;
import com.atsuishio.superbwarfare.client.renderer.CustomGunRenderer;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.item.gun.sniper.AwmItem;
import com.telrelin.doggiesnewvehicle.weapons.Dsx1Item;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.util.RenderUtil;

/** DSX-1 item renderer with bounded optical alignment. */
public final class Dsx1Renderer extends CustomGunRenderer<AwmItem> {

    /**
     * Texture for the second, eyes-type pass drawn over the lamp geometry.
     */
    private static final ResourceLocation EMISSION = ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/item/dsx1_emissive.png");
    /**
     * Reticle texture, drawn with a translucent emissive render type.
     */
    private static final ResourceLocation RETICLE = ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/crosshair/dsx1_kh4.png");

    public Dsx1Renderer() {super(new Dsx1Model());}

    @Override
    public void renderRecursively(PoseStack poseStack, AwmItem animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
        float r = (color >>> 16 & 255) / 255f;
        float g = (color >>> 8 & 255) / 255f;
        float b = (color & 255) / 255f;
        float a = (color >>> 24) / 255f;
        LocalPlayer player = Minecraft.getInstance().player;
        String name = bone.getName();
        boolean arm = name.equals("Lefthand") || name.equals("Righthand");
        boolean first = renderPerspective.firstPerson();
        // True only when a level and a living local player exist, the main hand holds a Dsx1Item,
        // and that stack is the instance this renderer is drawing.
        boolean active = Minecraft.getInstance().level != null && player != null && player.isAlive()
                && player.getMainHandItem().getItem() instanceof Dsx1Item
                && GeoItem.getId(player.getMainHandItem()) == getInstanceId(animatable);
        // && binds tighter than ||, so arm bones are always hidden, while dsx_glass is hidden only
        // in active first person once zoomPos passes 0.7.
        bone.setHidden(arm || name.equals("dsx_glass")
                && first && active && ClientEventHandler.zoomPos > 0.7);
        // Flare is drawn for first person and both third-person hand views, never for other
        // display contexts.
        if (active && (first
                || renderPerspective == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || renderPerspective == ItemDisplayContext.THIRD_PERSON_LEFT_HAND)) {
            AnimationHelper.handleShootFlare(name, poseStack, player.getMainHandItem(), bone, bufferSource, packedLight);
        }
        if (arm && first && active) {
            // In left-handed first person the names are swapped, so the Lefthand bone draws the
            // right arm and the Righthand bone the left; otherwise the bone's own name is used.
            String physical = renderPerspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    ? (name.equals("Lefthand") ? "Righthand" : "Lefthand") : name;
            AnimationHelper.renderArms(player, renderPerspective, poseStack, physical, bone, bufferSource, renderType, packedLight, false);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
    }

    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int light, int overlay, int color) {
        float r = (color >>> 16 & 255) / 255f;
        float g = (color >>> 8 & 255) / 255f;
        float b = (color & 255) / 255f;
        float a = (color >>> 24) / 255f;
        // A hidden bone skips everything below, including pupil alignment and the reticle.
        if (bone.isHidden()) return;
        // The alignment is applied to the pose before this bone's mesh is emitted, so the bone's
        // geometry is drawn already corrected.
        if (bone.getName().equals("bone") && activeFirstPerson()) alignPupil(poseStack);
        if (bone.getName().equals("cross") && activeFirstPerson()) renderReticle(poseStack, overlay, a);
        // Bones without a mesh part still get their alignment or reticle first and then draw
        // nothing.
        Dsx1Mesh.Part part = Dsx1MeshCache.get().part(bone.getName());
        if (part == null) return;
        boolean lamp = bone.getName().equals("dsx_lamps");
        // Lamp geometry ignores scene light and tint: it uses full brightness (0xF000F0) and
        // white, keeping only the alpha taken from color.
        emit(poseStack, buffer, part, lamp ? 0xF000F0 : light, overlay, lamp ? 1f : r, lamp ? 1f : g, lamp ? 1f : b, a);
        // The lamp is drawn a second time into an eyes-type buffer. The original render type is
        // then requested again so that following bones use the right buffer.
        if (bone.getName().equals("dsx_lamps") && currentBuffer != null) {
            emit(poseStack, currentBuffer.getBuffer(RenderType.eyes(EMISSION)), part, 0xF000F0, overlay, 1f, 1f, 1f, (color >>> 24) / 255f);
            currentBuffer.getBuffer(renderType);
        }
    }

    /**
     * Same test as active in renderRecursively, restricted to first-person display contexts.
     */
    private boolean activeFirstPerson() {
        LocalPlayer player = Minecraft.getInstance().player;
        return renderPerspective.firstPerson() && Minecraft.getInstance().level != null && player != null
                && player.isAlive() && player.getMainHandItem().getItem() instanceof Dsx1Item
                && GeoItem.getId(player.getMainHandItem()) == getInstanceId(animatable);
    }

    /**
     * Skipped when no optics data is cached, while drawTime is still at least .01, or during
     * editing.
     */
    private void alignPupil(PoseStack poseStack) {
        Dsx1Optics rest = Dsx1MeshCache.optics();
        if (rest == null || ClientEventHandler.drawTime >= .01
                || ClientEventHandler.isEditing) return;
        Matrix4f view = new Matrix4f(poseStack.last().pose());
        // The current pose is inverted below, so a singular or non-finite matrix aborts before any
        // change is made.
        if (!Float.isFinite(view.determinant()) || Math.abs(view.determinant()) < 1e-8f) return;
        // Each push/pop pair lets bone transforms be applied only to sample a matrix, leaving the
        // real stack untouched.
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, getGeoModel().getAnimationProcessor().getBone("0"));
        Matrix4f restView = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();
        poseStack.pushPose();
        // The second sample goes through bone "fire" and then bone "0", giving the animated matrix
        // that is compared against the rest matrix taken through "0" alone.
        RenderUtil.prepMatrixForBone(poseStack, getGeoModel().getAnimationProcessor().getBone("fire"));
        RenderUtil.prepMatrixForBone(poseStack, getGeoModel().getAnimationProcessor().getBone("0"));
        Matrix4f world = rest.renderCorrection(RenderSystem.getModelViewMatrix(), restView,
                poseStack.last().pose(), RenderSystem.getProjectionMatrix(),
                ((Dsx1Model) getGeoModel()).displayAds());
        poseStack.popPose();
        // Conjugating by the current pose (view⁻¹ · world · view) expresses the correction in this
        // bone's local space, so mulPose applies it relative to where the bone already is.
        Matrix4f local = new Matrix4f(view).invert().mul(world).mul(view);
        poseStack.mulPose(local);
    }

    private void renderReticle(PoseStack poseStack, int overlay, float alpha) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The reticle shows only while zoomed, after the draw phase, outside editing, and not
        // while sprinting.
        if (currentBuffer == null || !ClientEventHandler.zoom
                || ClientEventHandler.drawTime >= .01
                || ClientEventHandler.isEditing || player.isSprinting()) {
            return;
        }
        // Maps zoomPos 0.65–1.0 onto 0–1; for example, zoomPos 0.825 gives 0.5, which halves the
        // reticle's alpha.
        double ads = Math.max(0, Math.min(1, (ClientEventHandler.zoomPos - 0.65) / 0.35));
        if (!Double.isFinite(ads) || ads <= 0) return;
        Dsx1Optics rest = Dsx1MeshCache.optics();
        if (rest == null) return;
        // The quad extends s on each side of the optics centre, so its full width equals
        // reticleSize.
        float s = rest.reticleSize() / 2f;
        VertexConsumer emissive = currentBuffer.getBuffer(
                RenderType.entityTranslucentEmissive(RETICLE));
        // Colour factor 1 leaves the texture untinted, and the zero offsets keep the quad centred
        // on the optics position.
        reticleQuad(poseStack, emissive, rest, s, overlay, (float) (alpha * ads), 1, 0, 0);
        // The bone's own render type is requested again so that following geometry leaves the
        // emissive buffer.
        currentBuffer.getBuffer(renderType);
    }

    private static void reticleQuad(PoseStack pose, VertexConsumer buffer, Dsx1Optics rest,
                                    float s, int overlay, float alpha, float f, float dx, float dy) {
        // The +Z normal is taken through the current normal matrix, so lighting follows the bone's
        // orientation.
        Vector3f normal = pose.last().normal().transform(new Vector3f(0, 0, 1)).normalize();
        // Corners go (-s,-s), (+s,-s), (+s,+s), (-s,+s). V runs from 1 at the bottom to 0 at the
        // top, so the texture's top row appears at +y.
        for (int i = 0; i < 4; i++) {
            float x = rest.x() + dx + (i == 1 || i == 2 ? s : -s);
            float y = rest.y() + dy + (i >= 2 ? s : -s);
            buffer.addVertex(pose.last().pose(), x, y, rest.reticleZ())
                    .setColor(f, f, f, alpha)
                    .setUv(i == 1 || i == 2 ? 1 : 0, i >= 2 ? 0 : 1)
                    .setOverlay(overlay).setLight(0xF000F0)
                    .setNormal(normal.x, normal.y, normal.z);
        }
    }

    /**
     * Each triangle is sent as a quad whose last corner repeats the third vertex, to suit
     * quad-based render types. For example, tri 1 emits vertices 3, 4, 5, 5. Columns 0–2 of a part
     * row are position, 3–4 UV and 5–7 normal.
     */
    private static void emit(PoseStack poseStack, VertexConsumer out, Dsx1Mesh.Part part,
                             int light, int overlay, float r, float g, float b, float a) {
        PoseStack.Pose pose = poseStack.last();
        Vector3f tmp = new Vector3f();
        for (int tri = 0; tri < part.triangles(); tri++) {
            for (int i = 0; i < 4; i++) {
                int v = tri * 3 + Math.min(i, 2);
                tmp.set(part.value(v, 5), part.value(v, 6), part.value(v, 7));
                pose.normal().transform(tmp).normalize();
                out.addVertex(pose.pose(), part.value(v, 0), part.value(v, 1), part.value(v, 2))
                        .setColor(r, g, b, a).setUv(part.value(v, 3), part.value(v, 4))
                        .setOverlay(overlay).setLight(light).setNormal(tmp.x(), tmp.y(), tmp.z());
            }
        }
    }
}
