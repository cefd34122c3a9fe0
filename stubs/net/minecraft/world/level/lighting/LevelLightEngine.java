// Stand-in for Minecraft's LevelLightEngine: hands out per-layer listeners; no light is computed.
package net.minecraft.world.level.lighting;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final Map<LightLayer, LayerLightEventListener> layers = new EnumMap<>(LightLayer.class);

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layers.computeIfAbsent(layer, ignored -> new LayerLightEventListener() {
        });
    }
}
