/*
 * Client-side Viewport that lets the camera session logic drive the game camera. The local player
 * is the body, perspective reads and writes the game options, and resolve finds the tracked
 * vehicle entity. When the bridge supports the target, the game camera is set to a private marker
 * entity that copies the bridge's camera pose. While that anchor stays in use, camera() reports
 * the logical target instead and re-poses the anchor on each call.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponMenu;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponSeatView;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class DnvRemoteWeaponCamera implements DnvRemoteWeaponCameraState.Viewport<Entity, CameraType> {
   private final Minecraft minecraft;
   /**
    * logicalCamera and anchor are set and cleared together in camera(Entity).
    */
   private Entity logicalCamera;
   private DnvRemoteWeaponCamera.CameraAnchor anchor;

   DnvRemoteWeaponCamera(Minecraft minecraft) {
      this.minecraft = minecraft;
   }

   @Override
   public Entity body() {
      return this.minecraft.player;
   }

   @Override
   public Object world() {
      return this.minecraft.level;
   }

   @Override
   public boolean bodyReady() {
      LocalPlayer player = this.minecraft.player;
      // The body is ready only for a live, awake, non-spectating player in the current level with
      // a connection. Riding is allowed only when the open menu's identity matches the ridden
      // remote weapon seat.
      return player != null
         && this.minecraft.getConnection() != null
         && this.minecraft.level != null
         && player.level() == this.minecraft.level
         && player.isAlive()
         && !player.isRemoved()
         && !player.isSpectator()
         && !player.isSleeping()
         && (
            !player.isPassenger()
               || player.containerMenu instanceof DnvRemoteWeaponMenu menu
                  && player.getVehicle() instanceof DnvRemoteWeaponSeatView seat
                  && seat.matchesMenu(menu.identity)
         );
   }

   @Override
   public Entity resolve(DnvRemoteWeaponUi.CameraTarget target) {
      ClientLevel level = this.minecraft.level;
      // Rejects early when there is no level, the target is absent, the type is not the one
      // accepted vehicle type, or the dimension id string differs from the client level's.
      if (level == null || !target.present() || !target.type().equals("doggievehicle:m1_yunlong")
         || !level.dimension().location().toString().equals(target.dimension())) {
         return null;
      }

      Entity entity = level.getEntity(target.entityId());
      // The numeric id lookup is confirmed by UUID, registry type key, liveness, same level and a
      // loaded chunk. A stale or reused id therefore resolves to null.
      return entity == null || entity.level() != level || !entity.isAlive() || entity.isRemoved() || !target.id().equals(entity.getUUID())
            || !target.type().equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())
            || !level.hasChunkAt(entity.blockPosition())
         ? null
         : entity;
   }

   @Override
   public Entity camera() {
      // If something has replaced the anchor as the game camera, that entity is returned instead.
      // The session logic then sees it as occupied.
      if (this.logicalCamera != null && this.minecraft.getCameraEntity() == this.anchor) {
         this.anchor.follow(this.logicalCamera);
         return this.logicalCamera;
      } else {
         return this.minecraft.getCameraEntity();
      }
   }

   @Override
   public void camera(Entity entity) {
      // A new anchor is made in the target's level for each call and posed before it becomes the
      // camera entity. Unsupported entities, such as the player on restore, are set directly and
      // drop any anchor.
      if (DnvM1ClientBridge.supports(entity)) {
         this.logicalCamera = entity;
         this.anchor = new DnvRemoteWeaponCamera.CameraAnchor(entity.level());
         this.anchor.follow(entity);
         this.minecraft.setCameraEntity(this.anchor);
      } else {
         this.logicalCamera = null;
         this.anchor = null;
         this.minecraft.setCameraEntity(entity);
      }
   }

   @Override
   public CameraType perspective() {
      return this.minecraft.options.getCameraType();
   }

   @Override
   public CameraType firstPerson() {
      return CameraType.FIRST_PERSON;
   }

   @Override
   public void perspective(CameraType value) {
      this.minecraft.options.setCameraType(value);
   }

   /**
    * Physics-free marker entity that only carries the camera pose. It defines no synced data and
    * saves nothing.
    */
   private static final class CameraAnchor extends Entity {
      CameraAnchor(Level level) {
         super(EntityType.MARKER, level);
         this.noPhysics = true;
      }

      void follow(Entity target) {
         // The pose is taken at partial tick 1.0 and written into both the current and the
         // previous position and rotation. Render interpolation between the two therefore adds no
         // lag.
         DnvM1ClientBridge.CameraPose pose = DnvM1ClientBridge.cameraPose(target, 1.0F);
         Vec3 point = pose.position();
         this.xo = point.x;
         this.yo = point.y;
         this.zo = point.z;
         this.setPos(point);
         this.setYRot(pose.yaw());
         this.setXRot(pose.pitch());
         this.yRotO = this.getYRot();
         this.xRotO = this.getXRot();
      }

      public EntityDimensions getDimensions(Pose pose) {
         // Zero eye height puts the view exactly at the pose position.
         return super.getDimensions(pose).withEyeHeight(0.0F);
      }

      protected void defineSynchedData(SynchedEntityData.Builder builder) {
      }

      protected void readAdditionalSaveData(CompoundTag tag) {
      }

      protected void addAdditionalSaveData(CompoundTag tag) {
      }
   }
}
