/*
 * Narrows the game's field of view while the open screen is a remote weapon screen with its optics
 * active. A wider computed value drops to 28 degrees, and a narrower one is left unchanged.
 */
package com.telrelin.doggiesnewvehicle.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class DnvM1Optics {
   private static final double ADS_FOV_DEGREES = 28.0;

   private DnvM1Optics() {
   }

   @SubscribeEvent
   public static void computeFov(ViewportEvent.ComputeFov event) {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.screen instanceof DnvRemoteWeaponScreen screen && screen.opticsActive()) {
         // Math.min keeps any FOV already below 28, so this only ever zooms in. The literal
         // repeats ADS_FOV_DEGREES.
         event.setFOV(Math.min(event.getFOV(), 28.0));
      }
   }
}
