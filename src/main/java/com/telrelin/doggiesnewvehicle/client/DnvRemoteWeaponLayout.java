/*
 * Computes the screen rectangles for the remote weapon panel, its button grid and the camera
 * overlay from the screen width and height.
 */
package com.telrelin.doggiesnewvehicle.client;

public record DnvRemoteWeaponLayout(DnvRemoteWeaponLayout.Rect panel, DnvRemoteWeaponLayout.Rect detail) {
   public static DnvRemoteWeaponLayout calculate(int width, int height) {
      // The panel is at most 620x380 with an 8 margin on each side and never below 1; width 400
      // gives w 384 at x 8. The detail area starts 28 below the panel top and leaves 116 at the
      // bottom for buttons.
      int w = Math.min(620, Math.max(1, width - 16));
      int h = Math.min(380, Math.max(1, height - 16));
      DnvRemoteWeaponLayout.Rect panel = new DnvRemoteWeaponLayout.Rect((width - w) / 2, (height - h) / 2, w, h);
      return new DnvRemoteWeaponLayout(panel, new DnvRemoteWeaponLayout.Rect(panel.x() + 8, panel.y() + 28, w - 16, Math.max(1, h - 116)));
   }

   public DnvRemoteWeaponLayout.Rect button(int index) {
      // Four columns: (width - 28) / 4 removes two 8 margins and three 4 gaps. Rows sit 24 apart
      // from 72 above the bottom, so index 5 lands in column 1 of row 1.
      int w = (this.panel.width() - 28) / 4;
      return new DnvRemoteWeaponLayout.Rect(this.panel.x() + 8 + index % 4 * (w + 4), this.panel.bottom() - 72 + index / 4 * 24, w, 20);
   }

   public static DnvRemoteWeaponLayout.Rect cameraStatus(int width, int height) {
      return new DnvRemoteWeaponLayout.Rect(8, 8, Math.max(1, Math.min(460, width - 16)), height < 210 ? 54 : 90);
   }

   public static DnvRemoteWeaponLayout.Rect cameraButton(int width, int height, int index) {
      // Two buttons centred around the middle with an 8 gap between them, where index 0 is on the
      // left.
      int w = Math.max(1, Math.min(160, (width - 24) / 2));
      return new DnvRemoteWeaponLayout.Rect(width / 2 - w - 4 + index * (w + 8), height - 28, w, 20);
   }

   public int clampScroll(int value, int lines) {
      // Each line takes 12. With 30 lines and a detail height of 200, scroll is limited to 0
      // through 160.
      return Math.max(0, Math.min(value, Math.max(0, lines * 12 - this.detail.height())));
   }

   public record Rect(int x, int y, int width, int height) {
      public int right() {
         return this.x + this.width;
      }

      public int bottom() {
         return this.y + this.height;
      }
   }
}
