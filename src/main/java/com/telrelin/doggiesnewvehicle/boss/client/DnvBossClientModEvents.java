/*
 * Client-only wiring for the boss and vehicle content. On the mod bus it binds each boss, vehicle
 * and projectile entity type to its renderer and registers the mesh reload listeners. On the game
 * bus it advances three sound managers once per client tick.
 */
package com.telrelin.doggiesnewvehicle.boss.client;

import com.telrelin.doggiesnewvehicle.boss.DnvBossContent;
import com.telrelin.doggiesnewvehicle.client.DnvHoverCubeBossRenderer;
import com.telrelin.doggiesnewvehicle.client.DnvRemoteWeaponSeatRenderer;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvVehicleMesh;
import com.telrelin.noise.client.NoiseLaserBoltRenderer;
import com.telrelin.noise.client.NoiseSoundManager;
import com.telrelin.noise.client.NoiseVehicleRenderer;
import com.telrelin.noise.client.mesh.NoiseDropRigMeshReloadListener;
import com.telrelin.noise.init.ModEntities;
import com.telrelin.silentheaven.client.SilentHeavenSoundManager;
import com.telrelin.silentheaven.client.SilentHeavenVehicleRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DnvBossClientModEvents {
    private DnvBossClientModEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DnvBossContent.HOVER_CUBE_BOSS.get(), DnvHoverCubeBossRenderer::new);
        event.registerEntityRenderer(DnvBossContent.MOTHERSHIP.get(), DnvMothershipRenderer::new);
        event.registerEntityRenderer(ModEntities.NOISE.get(), NoiseVehicleRenderer::new);
        // Both autocannon round types, one from each of the two ModEntities classes, share the
        // remote weapon seat renderer.
        event.registerEntityRenderer(ModEntities.AUTOCANNON_ROUND.get(), DnvRemoteWeaponSeatRenderer::new);
        event.registerEntityRenderer(ModEntities.LASER_BOLT.get(), NoiseLaserBoltRenderer::new);
        // Fully qualified because the other ModEntities class is already imported under that
        // simple name.
        event.registerEntityRenderer(com.telrelin.silentheaven.init.ModEntities.SILENT_HEAVEN.get(),
                SilentHeavenVehicleRenderer::new);
        event.registerEntityRenderer(
                com.telrelin.silentheaven.init.ModEntities.AUTOCANNON_ROUND.get(), DnvRemoteWeaponSeatRenderer::new);
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // Reload listeners let the Noise and Silent Heaven meshes and the drop rig mesh be rebuilt
        // whenever client resources reload.
        event.registerReloadListener(DnvVehicleMesh.NOISE.reloadListener());
        event.registerReloadListener(new NoiseDropRigMeshReloadListener());
        event.registerReloadListener(DnvVehicleMesh.SILENT_HEAVEN.reloadListener());
    }

    /**
     * A separate nested subscriber is needed because client tick events are posted on the game
     * bus, not the mod bus.
     */
    @EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {
        }

        /** The bosses' engine and idle loops follow their vehicles each client tick. */
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            // Runs in the Post phase, after the client tick's own updates, once per manager in
            // this fixed order.
            NoiseSoundManager.tick();
            SilentHeavenSoundManager.tick();
            MothershipSoundManager.tick();
        }
    }
}
