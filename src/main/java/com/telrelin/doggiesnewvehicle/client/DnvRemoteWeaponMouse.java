/*
 * Cursor implementation that hides and locks the system pointer through GLFW while one specific
 * screen is open and focused, with no overlay and with the game not grabbing the mouse. capture
 * records the window handle and its previous mode. valid re-checks all of that plus the disabled
 * mode. release restores the saved mode only when the window and the mode still match.
 */
package com.telrelin.doggiesnewvehicle.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

// 208897 is GLFW_CURSOR; 212993 is GLFW_CURSOR_NORMAL and 212995 is GLFW_CURSOR_DISABLED.
final class DnvRemoteWeaponMouse implements DnvRemoteWeaponAimInput.Cursor {
   private final Minecraft minecraft;
   private final Screen screen;
   /**
    * A value of 0 means nothing is captured.
    */
   private long window;
   private int savedMode;

   DnvRemoteWeaponMouse(Minecraft minecraft, Screen screen) {
      this.minecraft = minecraft;
      this.screen = screen;
   }

   private boolean ready() {
      return this.minecraft.screen == this.screen
         && this.minecraft.isWindowActive()
         && this.minecraft.getOverlay() == null
         && !this.minecraft.mouseHandler.isMouseGrabbed();
   }

   @Override
   public boolean capture() {
      if (this.ready() && this.window == 0L) {
         long candidate = this.minecraft.getWindow().getWindow();
         int mode = GLFW.glfwGetInputMode(candidate, 208897);
         // Only a normal, visible cursor is taken over. Any other mode means something else
         // already controls the pointer.
         if (mode != 212993) {
            return false;
         } else {
            this.window = candidate;
            this.savedMode = mode;
            GLFW.glfwSetInputMode(this.window, 208897, 212995);
            // Re-checking after the switch catches a mode change that did not take effect, and
            // undoes the capture.
            if (!this.valid()) {
               this.release();
               return false;
            } else {
               return true;
            }
         }
      } else {
         return false;
      }
   }

   @Override
   public boolean valid() {
      return this.window != 0L
         && this.ready()
         && this.window == this.minecraft.getWindow().getWindow()
         && GLFW.glfwGetInputMode(this.window, 208897) == 212995;
   }

   @Override
   public void release() {
      long previous = this.window;
      // The handle is cleared first, so the instance can capture again even when the restore is
      // skipped.
      this.window = 0L;
      if (previous != 0L
         && previous == this.minecraft.getWindow().getWindow()
         && !this.minecraft.mouseHandler.isMouseGrabbed()
         && GLFW.glfwGetInputMode(previous, 208897) == 212995) {
         GLFW.glfwSetInputMode(previous, 208897, this.savedMode);
      }
   }
}
