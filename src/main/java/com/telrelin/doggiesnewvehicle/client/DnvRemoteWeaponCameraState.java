/*
 * Runs a remote weapon camera session on top of a Viewport. enter checks preconditions and
 * switches the camera to a resolved target, and validate re-checks the session on each call and
 * leaves at the first failure. leave restores the body camera and the perspective. Results are
 * reason strings, and an empty string from validate means the session is inactive or still fine.
 * The session is active exactly while target is non-null. enter snapshots the body, world, target
 * identity, session id, station and revision, which validate compares later.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;

import java.util.Objects;
import java.util.UUID;

public final class DnvRemoteWeaponCameraState<E, P> {
   private final DnvRemoteWeaponCameraState.Viewport<E, P> viewport;
   private E body;
   private E target;
   private Object world;
   private P savedPerspective;
   private DnvRemoteWeaponUi.CameraTarget identity;
   private UUID session;
   private UUID station;
   private long revision;

   public DnvRemoteWeaponCameraState(DnvRemoteWeaponCameraState.Viewport<E, P> viewport) {
      this.viewport = Objects.requireNonNull(viewport);
   }

   /**
    * Checks run in a fixed order, so the returned reason names the first unmet condition. The
    * order is: already active, UI waiting or no target, body not ready, camera already moved off
    * the body, and target not resolvable.
    */
   public String enter(DnvRemoteWeaponUiState state, long now) {
      if (this.active()) {
         return "CAMERA_ACTIVE";
      } else {
         DnvRemoteWeaponUi.CameraTarget candidate = state.cameraTarget(now);
         if (!state.waiting() && candidate.present()) {
            if (this.viewport.bodyReady() && this.viewport.world() != null && this.viewport.body() != null) {
               if (this.viewport.camera() != this.viewport.body()) {
                  return "CAMERA_OCCUPIED";
               } else {
                  E resolved = this.viewport.resolve(candidate);
                  if (resolved == null) {
                     return "CAMERA_NOT_TRACKED";
                  } else {
                     this.body = this.viewport.body();
                     this.world = this.viewport.world();
                     this.target = resolved;
                     this.identity = candidate;
                     this.session = state.view().control().key().id();
                     this.station = state.view().station();
                     this.revision = state.view().revision();
                     // The perspective is saved before first person is forced, so leave can put it
                     // back.
                     this.savedPerspective = this.viewport.perspective();
                     this.viewport.perspective(this.viewport.firstPerson());
                     this.viewport.camera(this.target);
                     return "CAMERA_ACTIVE";
                  }
               }
            } else {
               return "CAMERA_BODY_UNAVAILABLE";
            }
         } else {
            return "CAMERA_ACK_REQUIRED";
         }
      }
   }

   public String validate(DnvRemoteWeaponUiState state, long now) {
      if (!this.active()) {
         return "";
      } else {
         String reason = "";
         // World and body are compared by reference, so a new level or a new player instance ends
         // the session as body unavailable.
         if (this.viewport.world() == this.world && this.viewport.body() == this.body && this.viewport.bodyReady()) {
            if (this.viewport.camera() != this.target) {
               reason = "CAMERA_OCCUPIED";
            } else if (!this.identity.equals(state.cameraTarget(now))
               || !this.session.equals(state.view().control().key().id())
               || !this.station.equals(state.view().station())
               || this.revision != state.view().revision()) {
               reason = "CAMERA_SESSION_ENDED";
            } else if (this.viewport.resolve(this.identity) != this.target) {
               reason = "CAMERA_NOT_TRACKED";
            }
         } else {
            reason = "CAMERA_BODY_UNAVAILABLE";
         }

         // Any failure leaves at once, so the reason is reported a single time and later calls
         // return an empty string.
         if (!reason.isEmpty()) {
            this.leave();
         }

         return reason;
      }
   }

   public void leave() {
      if (this.active()) {
         // The body camera and the saved perspective are restored only if the target and first
         // person are still in place. A camera or perspective changed in the meantime is left as
         // it is.
         if (this.viewport.camera() == this.target) {
            this.viewport.camera(this.viewport.body());
         }

         if (Objects.equals(this.viewport.perspective(), this.viewport.firstPerson())) {
            this.viewport.perspective(this.savedPerspective);
         }

         // revision is not reset here; the next enter overwrites it.
         this.target = null;
         this.body = null;
         this.world = null;
         this.identity = null;
         this.session = null;
         this.station = null;
         this.savedPerspective = null;
      }
   }

   public boolean active() {
      return this.target != null;
   }

   public interface Viewport<E, P> {
      E body();

      Object world();

      boolean bodyReady();

      E resolve(DnvRemoteWeaponUi.CameraTarget target);

      E camera();

      void camera(E entity);

      P perspective();

      P firstPerson();

      void perspective(P value);
   }
}
