// Stand-in for Minecraft's in-game Gui: the HUD column heights NeoForge tracks and the registered HUD layers.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;
    public final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    /** The HUD: each layer in order unless its RenderGuiLayerEvent.Pre is cancelled, then RenderGuiEvent.Post. */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        layers.forEach((id, layer) -> {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(id)).isCanceled()) {
                layer.render(graphics, deltaTracker);
            }
        });
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }
}
