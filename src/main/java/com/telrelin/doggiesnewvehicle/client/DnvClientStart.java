/*
 * Client half of the mod start, called by the mod constructor on the physical client only. It sits
 * in this package because DnvClientNetworkBindings.install is package-private. The DSX-1 item
 * renderer is installed at once, since Dsx1Item expects it before item registration; the screen
 * bindings and the tracer sink are installed on the main thread during client setup, like the
 * route projection in DnvPlatformClientEvents. The combat proxy, an invisible mob, gets a renderer
 * that draws nothing.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.client.weapons.Dsx1Renderer;
import com.telrelin.doggiesnewvehicle.client.weapons.Dsx1TrailRenderer;
import com.telrelin.doggiesnewvehicle.init.ModEntities;
import com.telrelin.doggiesnewvehicle.weapons.Dsx1Item;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class DnvClientStart {
    private DnvClientStart() {
    }

    /**
     * Runs once, from the mod constructor, before any registry event fires on the mod bus.
     */
    public static void install(IEventBus modBus) {
        Dsx1Item.installRenderer(Dsx1Renderer::new);
        modBus.addListener(DnvClientStart::setup);
        modBus.addListener(DnvClientStart::renderers);
    }

    private static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            DnvClientNetworkBindings.install();
            Dsx1TrailRenderer.install();
        });
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.COMBAT_PROXY.get(), DnvRemoteWeaponSeatRenderer::new);
    }
}
