/*
 * Draws one boss vehicle's mesh each frame from its presentation state. renderVehicle picks a
 * detail level by squared camera distance and turns the pose stack by the body yaw interpolated
 * for the partial tick. renderContents then draws one of three things: nothing, a fading white
 * entrance silhouette, or the textured vehicle with an optional white teleport overlay. Each
 * material pass walks every group in GROUPS, skips halo parts that are not visible, and wraps the
 * group's own transform in a push/pop pair. That transform can be a core-relative turret yaw, a
 * gun pitch, a hatch swing, a wheel spin, a track-shoe move or a needle deployment. The pass then
 * turns the part's quad stream into vertices.
 */
package com.telrelin.silentheaven.client;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.boss.DnvBossRunningGear;
import com.telrelin.doggiesnewvehicle.boss.DnvVehicleTransitionTimeline;
import com.telrelin.doggiesnewvehicle.client.DnvRenderDetail;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvQuadStream;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvVehicleMesh;
import com.telrelin.doggiesnewvehicle.entity.DnvVehiclePresentation;
import com.telrelin.doggiesnewvehicle.entity.DnvVehicleTeleportTimeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Every member is static, so one renderer serves all instances; all per-vehicle state comes from
 * the DnvVehiclePresentation and Entity passed in.
 */
public final class SilentHeavenMeshLayer {
  private static final ResourceLocation BODY_TEXTURE = ResourceLocation.fromNamespaceAndPath("silent_heaven",
      "textures/entity/silent_heaven_body.png");
  /**
   * The outer track reuses a texture from the superbwarfare namespace, while the body and inner
   * track use this mod's own textures.
   */
  private static final ResourceLocation TRACK_TEXTURE = ResourceLocation.fromNamespaceAndPath("superbwarfare",
      "textures/bedrock/vehicle/t_90a.png");
  private static final ResourceLocation TRACK_INNER_TEXTURE = ResourceLocation.fromNamespaceAndPath("silent_heaven",
      "textures/entity/silent_heaven_track_inner.png");
  /**
   * Plain white is tinted by vertex color, so the same texture serves the emissive light pass and
   * both white silhouettes.
   */
  private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft",
      "textures/block/white_concrete.png");

  /**
   * Entrance ticks above this value hide the vehicle, ticks from 1 to this value show the white
   * silhouette, and 0 draws the normal vehicle.
   */
  private static final int ENTRANCE_WHITE_TICKS = 40;

  public static void renderVehicle(
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      int packedLight,
      DnvVehiclePresentation visual,
      float partialTick) {
    // The empty check comes before pushPose, so an empty mesh leaves the pose stack untouched.
    var mesh = DnvVehicleMesh.SILENT_HEAVEN.get(DnvRenderDetail.distanceSquared(visual.asEntity()));
    if (mesh.isEmpty()) {
      return;
    }
    var entity = visual.asEntity();
    poseStack.pushPose();
    // rotLerp interpolates across the ±180 seam, so going from 170 to -170 at half a tick gives
    // 180 rather than 0. Group transforms are then expressed in this body frame.
    poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
    renderContents(mesh, entity, visual, partialTick, poseStack, bufferSource, packedLight);
    poseStack.popPose();
  }

  private static void renderContents(
      DnvVehicleMesh.MeshData mesh,
      Entity entity,
      DnvVehiclePresentation visual,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      int packedLight) {
    // Entrance is checked before teleport, so while entering, the teleport timeline has no effect.
    int entranceTicks = visual.getEntranceTicks();
    if (entranceTicks > ENTRANCE_WHITE_TICKS) {
      return;
    }
    if (entranceTicks > 0) {
      renderEntranceSilhouette(mesh, entity, visual, partialTick, poseStack, bufferSource, entranceTicks);
      return;
    }

    int teleportTicks = visual.getTeleportTicks();
    if (DnvVehicleTeleportTimeline.isHidden(teleportTicks)) {
      return;
    }
    // The teleport overlay is drawn after the textured vehicle so the translucent white lies over
    // it with the same group poses.
    renderNormalVehicle(mesh, entity, visual, partialTick, poseStack, bufferSource, packedLight);
    if (DnvVehicleTeleportTimeline.isActive(teleportTicks)) {
      renderTeleportWhiteOverlay(mesh, entity, visual, partialTick, poseStack, bufferSource,
          DnvVehicleTeleportTimeline.whiteOverlayProgress(teleportTicks));
    }
  }

  /**
   * Three textured passes take their tint from the damage state, then an emissive light pass
   * follows that ignores world light.
   */
  private static void renderNormalVehicle(
      DnvVehicleMesh.MeshData mesh,
      Entity entity,
      DnvVehiclePresentation visual,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      int packedLight) {
    DamageVisual damage = damageVisual(entity);
    renderMaterial(mesh, entity, visual, partialTick, poseStack,
        bufferSource.getBuffer(RenderType.entityCutoutNoCull(BODY_TEXTURE)),
        packedLight, "body", damage.red(), damage.green(), damage.blue(), 255);
    renderMaterial(mesh, entity, visual, partialTick, poseStack,
        bufferSource.getBuffer(RenderType.entityCutoutNoCull(TRACK_TEXTURE)),
        packedLight, "track", damage.red(), damage.green(), damage.blue(), 255);
    renderMaterial(mesh, entity, visual, partialTick, poseStack,
        bufferSource.getBuffer(RenderType.entityCutoutNoCull(TRACK_INNER_TEXTURE)),
        packedLight, "track_inner", damage.red(), damage.green(), damage.blue(), 255);

    // Lights are red during phase two or the transition to it, and amber (228,185,63) otherwise.
    boolean phaseTwoLighting = visual.isPhaseTwo() || visual.isTransitioning();
    int red = phaseTwoLighting ? 255 : 228;
    int green = phaseTwoLighting ? 32 : 185;
    int blue = phaseTwoLighting ? 18 : 63;
    // Wrecks and dead vehicles get lightAlpha 0, so the light pass is skipped instead of drawn
    // fully transparent.
    if (damage.lightAlpha() > 0) {
      renderMaterial(mesh, entity, visual, partialTick, poseStack,
          bufferSource.getBuffer(RenderType.eyes(WHITE_TEXTURE)),
          0xF000F0, "light", red, green, blue, damage.lightAlpha());
    }
  }

  /**
   * Returns tint and light alpha from health. Entities that are not a VehicleEntity, or that have
   * at least 40% health, render untinted. Dead ones become near-black with no light. In between,
   * the values are linear: at 20% health, progress is 0.5, brightness is
   * lerp(0.5,136,255)=195.5→196, and light alpha is 159.5→160.
   */
  private static DamageVisual damageVisual(Entity entity) {
    if (!(entity instanceof VehicleEntity vehicle)) {
      return new DamageVisual(255, 255, 255, 235);
    }
    if (vehicle.isWreck() || vehicle.getHealth() <= 0.0f) {
      return new DamageVisual(28, 26, 24, 0);
    }
    // Dividing by at least 1 avoids division by zero when max health is zero or below 1.
    float healthRatio = Mth.clamp(vehicle.getHealth() / Math.max(1.0f, vehicle.getMaxHealth()), 0.0f, 1.0f);
    if (healthRatio >= 0.4f) {
      return new DamageVisual(255, 255, 255, 235);
    }
    // Just below 40%, progress is near 1, so the tint meets the undamaged 255/235 without a jump.
    float damageProgress = healthRatio / 0.4f;
    int brightness = Mth.clamp(Math.round(Mth.lerp(damageProgress, 136.0f, 255.0f)), 0, 255);
    int lightAlpha = Mth.clamp(Math.round(Mth.lerp(damageProgress, 84.0f, 235.0f)), 0, 255);
    return new DamageVisual(brightness, brightness, brightness, lightAlpha);
  }

  /**
   * Per-channel color multipliers for the textured passes, plus the alpha of the emissive light
   * pass.
   */
  private record DamageVisual(int red, int green, int blue, int lightAlpha) {
  }

  private static void renderTeleportWhiteOverlay(
      DnvVehicleMesh.MeshData mesh,
      Entity entity,
      DnvVehiclePresentation visual,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      float progress) {
    // Maps 0..1 progress to alpha, so 0.5 gives 127.5→128. A zero alpha skips a whole silhouette
    // pass.
    int alpha = Mth.clamp(Math.round(progress * 255.0f), 0, 255);
    if (alpha <= 0) {
      return;
    }
    renderWhiteSilhouette(mesh, entity, visual, partialTick, poseStack, bufferSource, alpha);
  }

  private static void renderEntranceSilhouette(
      DnvVehicleMesh.MeshData mesh,
      Entity entity,
      DnvVehiclePresentation visual,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      int entranceTicks) {
    // Alpha rises as entranceTicks falls: 40 ticks gives 48, 20 gives lerp(0.5,48,255)=151.5→152,
    // and 1 gives 249.825→250.
    float progress = 1.0f - entranceTicks / (float) ENTRANCE_WHITE_TICKS;
    int alpha = Mth.clamp(Math.round(Mth.lerp(progress, 48.0f, 255.0f)), 48, 255);
    renderWhiteSilhouette(mesh, entity, visual, partialTick, poseStack, bufferSource, alpha);
  }

  private static void renderWhiteSilhouette(
      DnvVehicleMesh.MeshData mesh,
      Entity entity,
      DnvVehiclePresentation visual,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      int alpha) {
    // One translucent white buffer takes all materials. The same renderMaterial path means the
    // silhouette follows every moving part.
    VertexConsumer white = bufferSource.getBuffer(RenderType.entityTranslucent(WHITE_TEXTURE));
    // The light material is included so emissive parts are also covered by the silhouette.
    for (String material : List.of("body", "track", "track_inner", "light")) {
      renderMaterial(mesh, entity, visual, partialTick, poseStack, white,
          0xF000F0, material, 255, 255, 255, alpha);
    }
  }

  /**
   * Each group's part key is "group/material". A group without that material has an empty stream
   * and is skipped, so the three textured passes never draw the same group twice.
   */
  private static void renderMaterial(
      DnvVehicleMesh.MeshData mesh,
      Entity entity,
      DnvVehiclePresentation visual,
      float partialTick,
      PoseStack poseStack,
      VertexConsumer consumer,
      int packedLight,
      String material,
      int red,
      int green,
      int blue,
      int alpha) {
    for (String group : GROUPS) {
      // The needle index is the last character minus '0', which works only because needle names
      // end in a single digit, 0 to 5.
      if (group.startsWith("halo_needle_")
          && !haloNeedleVisible(visual, group.charAt(group.length() - 1) - '0')) {
        continue;
      }
      if (group.equals("halo_ring") && !haloRingVisible(visual)) {
        continue;
      }
      float[] stream = mesh.part(group + "/" + material).stream();
      if (stream.length == 0) {
        continue;
      }
      // Push/pop per group keeps each group's transform from leaking into the next, so GROUPS
      // order does not affect poses.
      poseStack.pushPose();
      applyGroupTransform(entity, visual, partialTick, group, poseStack);
      // Only the halo ring fades, for example alpha 255 at opacity 0.5 gives 127.5→128. The other
      // groups keep the pass alpha.
      int groupAlpha = group.equals("halo_ring") ? Math.round(alpha * haloRingOpacity(visual, partialTick)) : alpha;
      renderStream(stream, poseStack, consumer, packedLight, red, green, blue, groupAlpha);
      poseStack.popPose();
    }
  }

  /**
   * Core-mounted groups first rotate with the core about the vertical axis through CORE_PIVOT_Y. A
   * group's own rotation is added after that, so it rides on the core. The early returns stop
   * later prefix checks from also matching.
   */
  private static void applyGroupTransform(
      Entity entity,
      DnvVehiclePresentation visual,
      float partialTick,
      String group,
      PoseStack poseStack) {
    float bodyYaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
    // The core yaw is taken relative to the body yaw already applied by renderVehicle, then
    // wrapped. For example, core 350 and body 10 give 340, which wraps to -20.
    float coreYaw = Mth.wrapDegrees(visual.getCoreYaw() - bodyYaw);
    if (group.equals("core") || group.startsWith("main_gun_") || group.startsWith("missile_pod_")
        || group.startsWith("launch_hatch_") || group.equals("halo_ring")
        || group.startsWith("halo_needle_")) {
      rotateAroundY(poseStack, 0.0, CORE_PIVOT_Y, 0.0, -coreYaw);
    }

    if (group.equals("main_gun_l")) {
      rotateAroundX(poseStack, MAIN_GUN_L_PIVOT_X, MAIN_GUN_PIVOT_Y, MAIN_GUN_L_PIVOT_Z,
          -visual.getMainGunPitch());
      return;
    }
    if (group.equals("main_gun_r")) {
      rotateAroundX(poseStack, MAIN_GUN_R_PIVOT_X, MAIN_GUN_PIVOT_Y, MAIN_GUN_R_PIVOT_Z,
          -visual.getMainGunPitch());
      return;
    }
    if (group.equals("launch_hatch_l")) {
      float open = hatchOpenProgress(visual, partialTick);
      // Both hatches use the same 95 degree swing with opposite signs, so they open in mirror
      // image as open goes from 0 to 1.
      rotateAroundY(poseStack, LAUNCH_HATCH_L_X, LAUNCH_HATCH_Y, LAUNCH_HATCH_Z, 95.0f * open);
      return;
    }
    if (group.equals("launch_hatch_r")) {
      float open = hatchOpenProgress(visual, partialTick);
      rotateAroundY(poseStack, LAUNCH_HATCH_R_X, LAUNCH_HATCH_Y, LAUNCH_HATCH_Z, -95.0f * open);
      return;
    }
    if (group.equals("halo_ring")) {
      // The ring spins about a vertical axis through the higher HALO_PIVOT_Y, on top of the core
      // yaw.
      rotateAroundY(poseStack, 0.0, HALO_PIVOT_Y, 0.0, -visual.getHaloAngle());
      return;
    }
    if (group.startsWith("halo_needle_")) {
      int index = group.charAt(group.length() - 1) - '0';
      applyNeedleDeployment(visual, partialTick, index, poseStack);
      // Needles first move along their deployment path. They join the ring's spin only once halo
      // rotation is active, so they do not sweep around while still travelling.
      if (haloRotationActive(visual, partialTick)) {
        rotateAroundY(poseStack, 0.0, HALO_PIVOT_Y, 0.0, -visual.getHaloAngle());
      }
      return;
    }

    if (group.startsWith("road_wheel_")) {
      boolean left = group.startsWith("road_wheel_l_");
      // The index comes from the digits after the last underscore, so "road_wheel_l_3" selects
      // ROAD_WHEEL_Z[3].
      int index = Integer.parseInt(group.substring(group.lastIndexOf('_') + 1));
      // The stored wheel angle is extrapolated by speed × partialTick, converted from track phase
      // to degrees, so spin looks smooth between ticks.
      float angle = left
          ? visual.getRoadWheelAngleL() + visual.getTrackSpeedL() * partialTick * ROAD_WHEEL_DEGREES_PER_TRACK_PHASE
          : visual.getRoadWheelAngleR() + visual.getTrackSpeedR() * partialTick * ROAD_WHEEL_DEGREES_PER_TRACK_PHASE;
      rotateAroundX(poseStack, left ? ROAD_WHEEL_L_X : ROAD_WHEEL_R_X,
          ROAD_WHEEL_Y, ROAD_WHEEL_Z[index], angle);
      return;
    }
    if (group.startsWith("track_shoe_")) {
      boolean left = group.startsWith("track_shoe_l_");
      int index = Integer.parseInt(group.substring(group.lastIndexOf('_') + 1));
      // Track phase is extrapolated the same way, in phase units, and applyTrackShoe turns it into
      // a pose.
      float phase = left
          ? visual.getTrackPhaseL() + visual.getTrackSpeedL() * partialTick
          : visual.getTrackPhaseR() + visual.getTrackSpeedR() * partialTick;
      applyTrackShoe(poseStack, left, index, phase);
      return;
    }
    if (group.startsWith("autocannon_l_")) {
      // Autocannons are not in the core list, so their yaw is taken relative to the body.
      rotateAroundY(poseStack, AUTOCANNON_L_YAW_X, AUTOCANNON_YAW_Y, AUTOCANNON_YAW_Z,
          -Mth.wrapDegrees(visual.getAutocannonLYaw() - bodyYaw));
      // A pitch group gets the yaw first and then its pitch, so the barrel follows its mount. The
      // yaw group itself only yaws.
      if (group.endsWith("_pitch")) {
        rotateAroundX(poseStack, AUTOCANNON_L_PITCH_X, AUTOCANNON_PITCH_Y, AUTOCANNON_PITCH_Z,
            -visual.getAutocannonLPitch());
      }
      return;
    }
    if (group.startsWith("autocannon_r_")) {
      rotateAroundY(poseStack, AUTOCANNON_R_YAW_X, AUTOCANNON_YAW_Y, AUTOCANNON_YAW_Z,
          -Mth.wrapDegrees(visual.getAutocannonRYaw() - bodyYaw));
      if (group.endsWith("_pitch")) {
        rotateAroundX(poseStack, AUTOCANNON_R_PITCH_X, AUTOCANNON_PITCH_Y, AUTOCANNON_PITCH_Z,
            -visual.getAutocannonRPitch());
      }
      return;
    }
    if (group.startsWith("missile_pod_l_")) {
      // Missile pods already inherited the core rotation, so their yaw is taken relative to the
      // core yaw, not the body.
      rotateAroundY(poseStack, MISSILE_POD_L_YAW_X, MISSILE_POD_YAW_Y, MISSILE_POD_YAW_Z,
          -Mth.wrapDegrees(visual.getMissilePodLYaw() - visual.getCoreYaw()));
      if (group.endsWith("_pitch")) {
        rotateAroundX(poseStack, MISSILE_POD_L_PITCH_X, MISSILE_POD_PITCH_Y, MISSILE_POD_PITCH_Z,
            -visual.getMissilePodLPitch());
      }
      return;
    }
    if (group.startsWith("missile_pod_r_")) {
      rotateAroundY(poseStack, MISSILE_POD_R_YAW_X, MISSILE_POD_YAW_Y, MISSILE_POD_YAW_Z,
          -Mth.wrapDegrees(visual.getMissilePodRYaw() - visual.getCoreYaw()));
      if (group.endsWith("_pitch")) {
        rotateAroundX(poseStack, MISSILE_POD_R_PITCH_X, MISSILE_POD_PITCH_Y, MISSILE_POD_PITCH_Z,
            -visual.getMissilePodRPitch());
      }
    }
  }

  /**
   * Visibility uses the whole transition tick, while the progress helpers below add partialTick
   * for smooth motion.
   */
  private static boolean haloNeedleVisible(DnvVehiclePresentation entity, int index) {
    return DnvVehicleTransitionTimeline.haloNeedleVisible(entity.isPhaseTwo(), entity.isTransitioning(),
        entity.getTransitionTick(), index);
  }

  private static boolean haloRingVisible(DnvVehiclePresentation entity) {
    return DnvVehicleTransitionTimeline.haloRingVisible(
        entity.isPhaseTwo(), entity.isTransitioning(), entity.getTransitionTick());
  }

  private static float hatchOpenProgress(DnvVehiclePresentation entity, float partialTick) {
    // Adding partialTick lets hatch opening progress between ticks.
    float transitionTick = entity.getTransitionTick() + partialTick;
    return DnvVehicleTransitionTimeline.hatchOpenProgress(
        entity.isPhaseTwo(), entity.isTransitioning(), transitionTick);
  }

  private static float haloRingOpacity(DnvVehiclePresentation entity, float partialTick) {
    float transitionTick = entity.getTransitionTick() + partialTick;
    return DnvVehicleTransitionTimeline.haloRingOpacity(
        entity.isPhaseTwo(), entity.isTransitioning(), transitionTick);
  }

  private static boolean haloRotationActive(DnvVehiclePresentation entity, float partialTick) {
    float transitionTick = entity.getTransitionTick() + partialTick;
    return DnvVehicleTransitionTimeline.haloRotationActive(
        entity.isPhaseTwo(), entity.isTransitioning(), transitionTick);
  }

  private static void applyNeedleDeployment(
      DnvVehiclePresentation entity, float partialTick, int index, PoseStack poseStack) {
    if (entity.isPhaseTwo()) {
      // In phase two the needles stay at their ring-mounted roots.
      return;
    }
    float startTick = needleStartTick(index);
    // Outside a transition, the needle is posed as at its own start tick.
    float tick = entity.isTransitioning() ? entity.getTransitionTick() + partialTick : startTick;
    float ejectProgress = DnvVehicleTransitionTimeline.needleEjectProgress(tick, index);
    float settleProgress = DnvVehicleTransitionTimeline.needleSettleProgress(tick, index);
    float uprightProgress = DnvVehicleTransitionTimeline.needleUprightProgress(tick, index);
    // Needles 0-2 are on the +X side, which matches the positive NEEDLE_ROOT_X entries.
    boolean left = index < 3;
    double startX = left ? 3.324988 : -3.324988;
    // index % 3 - 1 gives -1, 0 or 1, so each side's three needles start stacked 0.16 apart. Index
    // 5, for example, starts 0.16 higher.
    double startY = 3.574424 + (index % 3 - 1) * 0.16;
    double startZ = -1.11711;
    double ejectX = startX + (left ? 1.25 : -1.25);
    double currentX;
    double currentY;
    double currentZ;
    // Before settling starts, the needle slides straight out 1.25 along X. After that, it moves
    // from the ejected point to its ring root on all three axes.
    if (settleProgress <= 0.0f) {
      currentX = Mth.lerp(ejectProgress, startX, ejectX);
      currentY = startY;
      currentZ = startZ;
    } else {
      currentX = Mth.lerp(settleProgress, ejectX, NEEDLE_ROOT_X[index]);
      currentY = Mth.lerp(settleProgress, startY, NEEDLE_ROOT_Y[index]);
      currentZ = Mth.lerp(settleProgress, startZ, NEEDLE_ROOT_Z[index]);
    }
    // The mesh is modelled at the ring root, so the pose shifts it by the offset from the root.
    // Because the pose stack applies later operations first, the tilt below happens about the root
    // before this shift.
    poseStack.translate(
        currentX - NEEDLE_ROOT_X[index],
        currentY - NEEDLE_ROOT_Y[index],
        currentZ - NEEDLE_ROOT_Z[index]);
    // The needle lies ±90 degrees about Z until upright progress reaches 1, when the tilt becomes
    // 0.
    rotateAroundZ(poseStack, NEEDLE_ROOT_X[index], NEEDLE_ROOT_Y[index], NEEDLE_ROOT_Z[index],
        (left ? -90.0f : 90.0f) * (1.0f - uprightProgress));
  }

  private static float needleStartTick(int index) {
    return DnvVehicleTransitionTimeline.needleStartTick(index);
  }

  /**
   * These names must match the mesh part prefixes. applyGroupTransform dispatches on their exact
   * names and prefixes.
   */
  private static final String[] BASE_GROUPS = {
      "chassis", "core", "main_gun_l", "main_gun_r",
      "autocannon_l_yaw", "autocannon_l_pitch", "autocannon_r_yaw", "autocannon_r_pitch",
      "missile_pod_l_yaw", "missile_pod_l_pitch", "missile_pod_r_yaw", "missile_pod_r_pitch",
      "launch_hatch_l", "launch_hatch_r",
      "halo_ring",
      "halo_needle_0", "halo_needle_1", "halo_needle_2",
      "halo_needle_3", "halo_needle_4", "halo_needle_5"
  };
  /**
   * Built during class initialization. TRACK_SHOE_COUNT and ROAD_WHEEL_COUNT are compile-time
   * constants, so their later declaration still yields 21 + 2×(4+58) = 145 groups.
   */
  private static final String[] GROUPS = createGroups();
  private static final int TRACK_SHOE_COUNT = 58;
  private static final int ROAD_WHEEL_COUNT = 4;
  private static final double ROAD_WHEEL_L_X = 1.7925;
  private static final double ROAD_WHEEL_R_X = -1.7925;
  private static final double ROAD_WHEEL_Y = 0.7198;
  /**
   * Indexed by wheel number, so its length must equal ROAD_WHEEL_COUNT.
   */
  private static final double[] ROAD_WHEEL_Z = {2.0339, 0.6084, -0.8865, -2.3391};
  private static final float ROAD_WHEEL_DEGREES_PER_TRACK_PHASE = DnvBossRunningGear.WHEEL_DEGREES_PER_PHASE;
  /**
   * Pivot coordinates are in mesh space. Left and right pivots are given separately per side.
   */
  private static final double CORE_PIVOT_Y = 2.304092;
  private static final double MAIN_GUN_L_PIVOT_X = 1.880550;
  private static final double MAIN_GUN_R_PIVOT_X = -1.880550;
  private static final double MAIN_GUN_PIVOT_Y = 3.574424;
  private static final double MAIN_GUN_L_PIVOT_Z = -1.085218;
  private static final double MAIN_GUN_R_PIVOT_Z = -1.085219;
  private static final double AUTOCANNON_L_YAW_X = 1.705815;
  private static final double AUTOCANNON_R_YAW_X = -1.705815;
  private static final double AUTOCANNON_YAW_Y = 1.528245;
  private static final double AUTOCANNON_YAW_Z = 1.050607;
  private static final double AUTOCANNON_L_PITCH_X = 1.705815;
  private static final double AUTOCANNON_R_PITCH_X = -1.705815;
  private static final double AUTOCANNON_PITCH_Y = 1.709482;
  private static final double AUTOCANNON_PITCH_Z = 1.330202;
  private static final double MISSILE_POD_L_YAW_X = 1.345815;
  private static final double MISSILE_POD_R_YAW_X = -1.325815;
  private static final double MISSILE_POD_YAW_Y = 4.678438;
  private static final double MISSILE_POD_YAW_Z = -0.797716;
  private static final double MISSILE_POD_L_PITCH_X = 1.349663;
  private static final double MISSILE_POD_R_PITCH_X = -1.329664;
  private static final double MISSILE_POD_PITCH_Y = 4.890142;
  private static final double MISSILE_POD_PITCH_Z = -0.799954;
  private static final double HALO_PIVOT_Y = 7.840268;
  private static final double LAUNCH_HATCH_L_X = 2.968506;
  private static final double LAUNCH_HATCH_R_X = -2.968506;
  private static final double LAUNCH_HATCH_Y = 3.574424;
  private static final double LAUNCH_HATCH_Z = -1.570013;
  /**
   * The three root arrays are indexed by needle number 0-5, in the order of the halo_needle
   * groups.
   */
  private static final double[] NEEDLE_ROOT_X = {
      1.403068, 2.748500, 1.345431, -1.403069, -2.748500, -1.345432
  };
  private static final double[] NEEDLE_ROOT_Y = {
      7.882872, 7.882872, 7.882872, 7.882872, 7.882872, 7.882872
  };
  private static final double[] NEEDLE_ROOT_Z = {
      2.363633, -0.033277, -2.396909, -2.363632, 0.033276, 2.396909
  };

  /**
   * The order is the base groups, then the left wheels and shoes, then the right wheels and shoes.
   */
  private static String[] createGroups() {
    ArrayList<String> groups = new ArrayList<>(List.of(BASE_GROUPS));
    for (String side : List.of("l", "r")) {
      for (int i = 0; i < ROAD_WHEEL_COUNT; i++) {
        groups.add("road_wheel_" + side + "_" + i);
      }
      for (int i = 0; i < TRACK_SHOE_COUNT; i++) {
        groups.add("track_shoe_" + side + "_" + i);
      }
    }
    return groups.toArray(String[]::new);
  }

  /**
   * The shoe mesh is modelled at phase zero. Read in vertex order, it is moved from its zero-phase
   * point to the origin, pitched by the difference in pitch, then placed at the target point. x is
   * the same on both sides of the move, so shoes never shift sideways.
   */
  private static void applyTrackShoe(PoseStack poseStack, boolean left, int sourceIndex, float trackPhase) {
    // The zero-phase pose is the reference; the shoe is moved from it to its pose at the current phase.
    DnvBossRunningGear.Pose source = DnvBossRunningGear.shoePose(sourceIndex, 0.0);
    DnvBossRunningGear.Pose target = DnvBossRunningGear.shoePose(sourceIndex, trackPhase);
    double x = left ? ROAD_WHEEL_L_X : ROAD_WHEEL_R_X;
    poseStack.translate(x, target.y(), target.z());
    poseStack.mulPose(Axis.XP.rotation((float) (target.pitchRadians() - source.pitchRadians())));
    poseStack.translate(-x, -source.y(), -source.z());
  }

  /**
   * The translate, rotate, untranslate pattern rotates about the given point rather than the
   * origin. The X and Z helpers below follow the same pattern.
   */
  private static void rotateAroundY(PoseStack poseStack, double x, double y, double z, float degrees) {
    poseStack.translate(x, y, z);
    poseStack.mulPose(Axis.YP.rotationDegrees(degrees));
    poseStack.translate(-x, -y, -z);
  }

  private static void rotateAroundX(PoseStack poseStack, double x, double y, double z, float degrees) {
    poseStack.translate(x, y, z);
    poseStack.mulPose(Axis.XP.rotationDegrees(degrees));
    poseStack.translate(-x, -y, -z);
  }

  private static void rotateAroundZ(PoseStack poseStack, double x, double y, double z, float degrees) {
    poseStack.translate(x, y, z);
    poseStack.mulPose(Axis.ZP.rotationDegrees(degrees));
    poseStack.translate(-x, -y, -z);
  }

  private static void renderStream(
      float[] stream,
      PoseStack poseStack,
      VertexConsumer consumer,
      int packedLight,
      int red,
      int green,
      int blue,
      int alpha) {
    // Matrices are read once per group, after all of that group's transforms are applied.
    PoseStack.Pose pose = poseStack.last();
    Matrix4f positionMatrix = pose.pose();
    PoseStack.Pose normalMatrix = pose;
    float[] quads = DnvQuadStream.quads(stream);
    // Each vertex takes 8 floats (position, normal, UV), so one quad spans 32 floats. The third
    // quad, for example, starts at offset 64.
    int stride = 8;
    for (int quad = 0; quad < quads.length; quad += stride * 4) {
      emitVertex(quads, quad, positionMatrix, normalMatrix, consumer,
          packedLight, red, green, blue, alpha);
      emitVertex(quads, quad + stride, positionMatrix, normalMatrix, consumer,
          packedLight, red, green, blue, alpha);
      emitVertex(quads, quad + stride * 2, positionMatrix, normalMatrix, consumer,
          packedLight, red, green, blue, alpha);
      emitVertex(quads, quad + stride * 3, positionMatrix, normalMatrix, consumer,
          packedLight, red, green, blue, alpha);
    }
  }

  private static void emitVertex(
      float[] stream,
      int index,
      Matrix4f positionMatrix,
      PoseStack.Pose normalMatrix,
      VertexConsumer consumer,
      int packedLight,
      int red,
      int green,
      int blue,
      int alpha) {
    // Position is transformed by the pose matrix, and the normal by the pose's normal matrix. With
    // NO_OVERLAY, no overlay tint is applied.
    consumer.addVertex(positionMatrix, stream[index], stream[index + 1], stream[index + 2])
        .setColor(red, green, blue, alpha)
        .setUv(stream[index + 6], stream[index + 7])
        .setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(packedLight)
        .setNormal(normalMatrix, stream[index + 3], stream[index + 4], stream[index + 5]);
  }
}
