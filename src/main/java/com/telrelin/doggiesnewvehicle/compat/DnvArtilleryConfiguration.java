/*
 * Loads the turret settings once, when the class is first used, and rewrites Superb Warfare
 * vehicle JSON for the doggievehicle namespace as it loads. A bad file is logged, and the packaged
 * defaults are used in its place.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.api.event.LoadingJsonEvent;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvArtilleryConfiguration {
    /**
     * Built once and never reloaded, so edits to the file take effect only after a restart.
     */
    private static final DnvArtillerySettings SETTINGS = initialize();

    private DnvArtilleryConfiguration() {
    }

    private static DnvArtillerySettings initialize() {
        try {
            return DnvArtillerySettings.load(FMLPaths.CONFIGDIR.get().resolve("doggiesnewvehicle/artillery"));
        } catch (IOException | IllegalArgumentException failure) {
            // Catches only IO and validation failures, so the whole file falls back together and
            // no partial settings are used.
            LogUtils.getLogger().error("DNV炮塔配置无效，整份使用包内默认：{}", failure.getMessage());
            return DnvArtillerySettings.packaged();
        }
    }

    @SubscribeEvent
    public static void load(LoadingJsonEvent event) {
        if (!event.getId().startsWith("doggievehicle:")) {return;}
        JsonObject input = event.getAsGsonObject();
        JsonObject output = SETTINGS.apply(event.getId(), input);
        // apply returns the same object when it has nothing to change, so this identity check
        // skips reserialising JSON that is unchanged.
        if (output != input) {event.setJsonStr(output.toString());}
    }
}
