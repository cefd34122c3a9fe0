// Stand-in for Superb Warfare's main mod class: registers its content (with one plain vehicle of its own), its client messages and, on the client, its vehicle HUD layers on the mod bus; Companion queues delayed server work.
package com.atsuishio.superbwarfare;

import com.atsuishio.superbwarfare.client.overlay.RenderContext;
import com.atsuishio.superbwarfare.client.overlay.VehicleCrosshairOverlay;
import com.atsuishio.superbwarfare.client.overlay.VehicleHudOverlay;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModBlockEntities;
import com.atsuishio.superbwarfare.init.ModBlocks;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.init.ModMobEffects;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.network.message.send.ArtilleryIndicatorFireMessage;
import com.atsuishio.superbwarfare.network.message.send.FireKeyMessage;
import com.atsuishio.superbwarfare.network.message.send.VehicleAmmoSwitchMessage;
import com.atsuishio.superbwarfare.network.message.send.VehicleFireMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import java.util.ArrayList;
import java.util.List;

@net.neoforged.fml.common.Mod(Mod.MODID)
public class Mod {
    public static final String MODID = "superbwarfare";
    public static final Companion Companion = new Companion();
    /** A plain vehicle of its own: the base VehicleEntity with its data (data/superbwarfare/sbw/vehicles/plain_vehicle.json), one seat and one gun. */
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> PLAIN_VEHICLE = ModEntities.REGISTRY.register("plain_vehicle",
            () -> EntityType.Builder.<VehicleEntity>of(VehicleEntity::new, MobCategory.MISC).sized(2.0F, 1.5F).build("plain_vehicle"));

    public Mod(IEventBus modBus) {
        ModEntities.REGISTRY.register(modBus);
        ModBlocks.REGISTRY.register(modBus);
        ModItems.REGISTRY.register(modBus);
        ModSounds.REGISTRY.register(modBus);
        ModMobEffects.REGISTRY.register(modBus);
        ModBlockEntities.REGISTRY.register(modBus);
        modBus.addListener(RegisterPayloadHandlersEvent.class, Mod::registerMessages);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.addListener(Mod::registerOverlays);
        }
    }

    private static void registerOverlays(RegisterGuiLayersEvent event) {
        VehicleHudOverlay hud = new VehicleHudOverlay();
        VehicleCrosshairOverlay crosshair = new VehicleCrosshairOverlay();
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath(MODID, "vehicle_hud"), (graphics, delta) -> hud.render(new RenderContext(graphics,
                Minecraft.getInstance().player, delta.getGameTimeDeltaPartialTick(true), graphics.guiWidth(), graphics.guiHeight())));
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath(MODID, "vehicle_crosshair"), (graphics, delta) -> crosshair.render(new RenderContext(graphics,
                Minecraft.getInstance().player, delta.getGameTimeDeltaPartialTick(true), graphics.guiWidth(), graphics.guiHeight())));
    }

    // The client's fire and ammo-switch messages, handled on the server.
    private static void registerMessages(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToServer(VehicleFireMessage.TYPE, VehicleFireMessage.STREAM_CODEC, (message, context) -> message.handler(context))
                .playToServer(FireKeyMessage.TYPE, FireKeyMessage.STREAM_CODEC, (message, context) -> message.handler(context))
                .playToServer(ArtilleryIndicatorFireMessage.TYPE, ArtilleryIndicatorFireMessage.STREAM_CODEC, (message, context) -> message.handler(context))
                .playToServer(VehicleAmmoSwitchMessage.TYPE, VehicleAmmoSwitchMessage.STREAM_CODEC, (message, context) -> message.handler(context));
    }

    public static final class Companion {
        private final List<Work> queue = new ArrayList<>();
        private boolean listening;

        private record Work(int[] ticks, Runnable task) {
        }

        /** Runs the task after the given number of server ticks (end of tick); a delay of 0 or less runs it now. */
        public synchronized boolean queueServerWork(int delay, Runnable task) {
            if (task == null) return false;
            if (delay <= 0) {
                task.run();
                return true;
            }
            if (!listening) {
                NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tick());
                listening = true;
            }
            queue.add(new Work(new int[]{delay}, task));
            return true;
        }

        private void tick() {
            List<Runnable> due = new ArrayList<>();
            synchronized (this) {
                queue.removeIf(work -> {
                    if (--work.ticks()[0] > 0) return false;
                    due.add(work.task());
                    return true;
                });
            }
            due.forEach(Runnable::run);
        }
    }
}
