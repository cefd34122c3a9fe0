/*
 * Client-only event handlers for the artillery content. On the mod bus, they bind each artillery
 * entity type to its renderer, set the cutout layer for the residual fire block and add reload
 * listeners for the walker model and the turret meshes. On the game bus, they play the
 * first-person fire sound for vehicles that hold it back from the native path, add a deployer line
 * to the tooltips of items holding a silo entity, and advance the Jingzhe sound manager each
 * client tick. The renderer loop needs DnvDragonTurrets to have filled TYPES before renderer
 * registration runs.
 */
package com.telrelin.doggiesnewvehicle.artillery.client;

import com.atsuishio.superbwarfare.api.event.ClientVehicleFireEvent;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotAdmission;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryEntities;
import com.telrelin.doggiesnewvehicle.artillery.DnvDragonTurrets;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearContainerData;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearResidualFire;
import com.telrelin.doggiesnewvehicle.artillery.walker.HexbotContent;
import com.telrelin.doggiesnewvehicle.client.DnvDragonTurretRenderer;
import com.telrelin.doggiesnewvehicle.client.EndfieldSniperTurretRenderer;
import com.telrelin.doggiesnewvehicle.client.JingzheSoundManager;
import com.telrelin.doggiesnewvehicle.client.JingzheTurretRenderer;
import com.telrelin.doggiesnewvehicle.client.NuclearRenderer;
import com.telrelin.doggiesnewvehicle.client.StormBulletRenderer;
import com.telrelin.doggiesnewvehicle.client.StormTurretRenderer;
import com.telrelin.doggiesnewvehicle.client.VacuumEffectRenderer;
import com.telrelin.doggiesnewvehicle.client.mesh.TurretMeshReloadListener;
import com.telrelin.doggiesnewvehicle.client.walker.HexbotModel;
import com.telrelin.doggiesnewvehicle.client.walker.HexbotRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class DnvArtilleryClientEvents {

    private DnvArtilleryClientEvents() {
    }

    /**
     * Mod bus and client dist only, so these handlers are never loaded on a dedicated server.
     */
    @EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(HexbotContent.HEXBOT.get(), HexbotRenderer::new);
            // One renderer class serves every dragon turret type; the types come from
            // DnvDragonTurrets.TYPES, which leaves out M1, so M1 gets no renderer here.
            DnvDragonTurrets.TYPES.values().forEach(type -> event.registerEntityRenderer(type.get(), DnvDragonTurretRenderer::new));
            // Cutout makes the fully transparent texels of the fire block render as holes rather
            // than as opaque pixels.
            ItemBlockRenderTypes.setRenderLayer(NuclearResidualFire.FIRE.get(), RenderType.cutout());
            event.registerEntityRenderer(DnvArtilleryEntities.NUCLEAR_SILO.get(), NuclearRenderer.Silo::new);
            event.registerEntityRenderer(DnvArtilleryEntities.NUCLEAR_MISSILE.get(), NuclearRenderer.Missile::new);
            // The dogegg silo and missile reuse the nuclear renderer classes.
            event.registerEntityRenderer(DnvArtilleryEntities.DOGEGG_SILO.get(), NuclearRenderer.Silo::new);
            event.registerEntityRenderer(DnvArtilleryEntities.DOGEGG_MISSILE.get(), NuclearRenderer.Missile::new);
            event.registerEntityRenderer(DnvArtilleryEntities.VACUUM_EFFECT.get(), VacuumEffectRenderer::new);
            event.registerEntityRenderer(DnvArtilleryEntities.CHANGFENG.get(), EndfieldSniperTurretRenderer::new);
            event.registerEntityRenderer(DnvArtilleryEntities.STORM.get(), StormTurretRenderer::new);
            event.registerEntityRenderer(DnvArtilleryEntities.JINGZHE.get(), JingzheTurretRenderer::new);
            event.registerEntityRenderer(DnvArtilleryEntities.STORM_BULLET.get(), StormBulletRenderer::new);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Registered as resource reload listeners, so their data is rebuilt whenever client
            // resources reload.
            event.registerReloadListener(new HexbotModel());
            event.registerReloadListener(new TurretMeshReloadListener());
        }
    }

    @EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {
        }

        @SubscribeEvent
        public static void acceptedFire(ClientVehicleFireEvent event) {
            Minecraft client = Minecraft.getInstance();
            // Every condition must hold to go on: the vehicle opts into deferred client sound, the
            // local player fired and is riding this vehicle, and the view is first-person or
            // zoomed. The null check on client.player comes after the shooter check, so a null
            // shooter with no local player still exits here.
            if (!(event.getVehicle() instanceof DnvNativeShotAdmission host)
                    || !host.deferNativeClientSound()
                    || event.getShooter() != client.player
                    || client.player == null
                    || client.player.getVehicle() != event.getVehicle()
                    || (!client.options.getCameraType().isFirstPerson()
                    && !ClientEventHandler.zoomVehicle)) {
                return;
            }
            // A missing or empty weapon name gives nothing to look up gun data by, so no sound is
            // played.
            String name = event.getWeaponName();
            if (name == null || name.isEmpty()) {
                return;
            }
            GunData gun = event.getVehicle().getGunData(name);
            SoundEvent sound;
            // The assignment inside the condition runs only when both gun and level are present;
            // any null along the way skips the sound.
            if (gun == null || client.level == null
                    || (sound = gun.get(GunProp.SOUND_INFO).getFire1P()) == null) {
                return;
            }
            // Played at the camera rather than at the vehicle, so the sound is centred on the
            // viewer, with volume and pitch 1 and no distance delay.
            Vec3 at = client.gameRenderer.getMainCamera().getPosition();
            client.level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, 1.0F, 1.0F, false);
        }

        @SubscribeEvent
        public static void tooltip(ItemTooltipEvent event) {
            // CompoundTag.getString returns an empty string for a missing key, so stacks without
            // an EntityType never match either check. The two checks are independent and compare
            // against each silo type's registry id string.
            CompoundTag data = NuclearContainerData.read(event.getItemStack());
            if (data.getString("EntityType")
                    .equals(EntityType.getKey(DnvArtilleryEntities.NUCLEAR_SILO.get()).toString())) {
                event.getToolTip().add(Component.translatable("tooltip.doggiesnewvehicle.nuclear_silo_deployer"));
            }
            if (data.getString("EntityType")
                    .equals(EntityType.getKey(DnvArtilleryEntities.DOGEGG_SILO.get()).toString())) {
                event.getToolTip().add(Component.translatable("tooltip.doggiesnewvehicle.dogegg_silo_deployer"));
            }
        }

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            JingzheSoundManager.tick();
        }
    }
}
