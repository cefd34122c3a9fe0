/*
 * Reads each of the carrier's model JSON files from the assets, checks that it names the
 * dnvcarriercube mesh loader, and checks that CubeMesh.load builds a mesh from it. The host starts
 * first so the mod's classes and assets are in place.
 */
package com.telrelin.carriercube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.Host;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.junit.jupiter.api.Test;

/** Each of the carrier's twelve model parts names the mesh loader and a CMH1 mesh that it reads. */
class ShanyueModelsTest {
    @Test
    void everyPartModelLoadsItsMesh() throws Exception {
        Host.start(true);
        ReloadableResourceManager assets = new ReloadableResourceManager("assets");
        // The local resource manager is installed on the client only if none is set yet, so one
        // set by the host is kept.
        if (Minecraft.getInstance().getResourceManager() == null) Minecraft.getInstance().setResourceManager(assets);
        for (String part : new String[] {"carrier", "ship_lights", "lift", "radar", "airframe", "gear_nose",
                "gear_left", "gear_right", "nozzle", "nozzle_core", "gun_cradle", "gun"}) {
            JsonObject model;
            // The model path is dnvcarriercube:models/shanyue/shanyue_<part>.json. The reader is
            // closed before the checks run.
            try (var reader = new InputStreamReader(assets.open(ResourceLocation.parse(
                    "dnvcarriercube:models/shanyue/shanyue_" + part + ".json")), StandardCharsets.UTF_8)) {
                model = JsonParser.parseReader(reader).getAsJsonObject();
            }
            assertEquals("dnvcarriercube:mesh", model.get("loader").getAsString());
            // A null mesh fails the part even when the loader name matches.
            assertNotNull(CubeMesh.load(model));
        }
    }
}
