/*
 * Turns raw mouse positions into bounded yaw and elevation deltas for remote weapon aiming while a
 * Cursor is captured. capture must succeed before move accumulates anything. move adds the scaled
 * difference from the previous sample, request hands the accumulated delta to the UI state, and
 * release gives the cursor back. Every public path except capture first runs validate, which drops
 * the capture once the cursor stops being valid.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;

public final class DnvRemoteWeaponAimInput {
   private final Cursor cursor;
   private boolean captured;
   private boolean sampled;
   private double lastX;
   private double lastY;
   private float yaw;
   private float elevation;

   public DnvRemoteWeaponAimInput(Cursor cursor) {
      this.cursor = cursor;
   }

   /**
    * A repeated call keeps the current accumulation. A fresh capture clears it and unsets sampled,
    * so the next move only records a baseline.
    */
   public boolean capture() {
      if (this.captured) {
         return true;
      } else if (!this.cursor.capture()) {
         return false;
      } else {
         this.captured = true;
         this.sampled = false;
         this.elevation = 0.0F;
         this.yaw = 0.0F;
         return true;
      }
   }

   public boolean validate() {
      if (this.captured && !this.cursor.valid()) {
         this.release();
         return false;
      } else {
         return true;
      }
   }

   public void move(double x, double y, double gain, boolean invert, boolean waiting) {
      if (this.captured && this.validate()) {
         // Non-finite input or a gain outside 0 to 2 discards both the baseline and any pending
         // delta, so NaN or an extreme step never reaches the totals.
         if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(gain) || gain < 0.0 || gain > 2.0) {
            this.sampled = false;
            this.elevation = 0.0F;
            this.yaw = 0.0F;
            return;
         }

         // The first sample after capture or a reset only sets lastX/lastY, so the cursor's
         // earlier jump is not counted. Y is negated unless invert is set: lastY 100, y 110 and
         // gain 0.5 give elevation -5.
         if (this.sampled && !waiting) {
            this.yaw = bounded((double)this.yaw + (x - this.lastX) * gain);
            this.elevation = bounded((double)this.elevation + (y - this.lastY) * gain * (invert ? 1.0 : -1.0));
         }

         if (waiting) {
            this.elevation = 0.0F;
            this.yaw = 0.0F;
         }

         this.lastX = x;
         this.lastY = y;
         this.sampled = true;
      }
   }

   public DnvRemoteWeaponUi.Request request(DnvRemoteWeaponUiState state, long now) {
      if (this.captured && this.validate()) {
         if (state.waiting()) {
            this.elevation = 0.0F;
            this.yaw = 0.0F;
            return null;
         } else {
            DnvRemoteWeaponUi.Request request = state.aim(new DnvRemoteWeaponUi.AimDelta(this.yaw, this.elevation), now);
            // A null request keeps the delta, which keeps growing on later moves until state.aim
            // accepts it.
            if (request != null) {
               this.elevation = 0.0F;
               this.yaw = 0.0F;
            }

            return request;
         }
      } else {
         return null;
      }
   }

   public void release() {
      // The cursor is released only if this instance held the capture, so calling release while
      // uncaptured leaves the cursor alone.
      boolean owned = this.captured;
      this.sampled = false;
      this.captured = false;
      this.elevation = 0.0F;
      this.yaw = 0.0F;
      if (owned) {
         this.cursor.release();
      }
   }

   public boolean captured() {
      return this.captured;
   }

   /**
    * Clamps each accumulated axis to [-12, 12]. For example, yaw 10 plus a step of 5 becomes 12.
    */
   private static float bounded(double value) {
      return (float)Math.max(-12.0, Math.min(12.0, value));
   }

   public interface Cursor {
      boolean capture();

      boolean valid();

      void release();
   }
}
