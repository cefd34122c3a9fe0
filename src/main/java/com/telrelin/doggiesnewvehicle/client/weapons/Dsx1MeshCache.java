/*
 * Holds the DSX1 mesh and the optics taken from its dsx_glass part, loading both lazily on first
 * use and dropping them on every client resource reload. get uses double-checked locking on the
 * class, the same monitor that clear holds. A failed load stores EMPTY, so it is not retried each
 * frame until the next reload.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Dsx1MeshCache {
    private static final ResourceLocation MESH = ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "models/item/dsx1.dsm");
    private static volatile Dsx1Mesh mesh;
    private static volatile Dsx1Optics optics;

    private Dsx1MeshCache() {}

    public static Dsx1Mesh get() {
        var result = mesh;
        if (result != null) return result;
        synchronized (Dsx1MeshCache.class) {
            if (mesh == null) {
                // optics is written before the volatile mesh, so a thread that sees mesh set also
                // sees its optics.
                try (var input = Minecraft.getInstance().getResourceManager().open(MESH)) { var parsed = Dsx1Mesh.read(input); optics = Dsx1Optics.from(parsed.part("dsx_glass")); mesh = parsed; }
                catch (IOException | RuntimeException error) { LogUtils.getLogger().error("Cannot load DSX1 mesh {}; retry on resource reload", MESH, error); mesh = Dsx1Mesh.EMPTY; }
            }
            result = mesh;
        }
        return result;
    }

    /**
     * get() runs first so optics is loaded; after a failed load it stays null.
     */
    public static Dsx1Optics optics() { get(); return optics; }

    @SubscribeEvent public static void registerReload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
    }

    /**
     * The pose and trail caches are cleared on the same reload as the mesh.
     */
    private static synchronized void clear() { mesh = null; optics = null; Dsx1PoseCache.clear(); Dsx1TrailRenderer.clear(); }
}
