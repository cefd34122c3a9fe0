package com.telrelin.doggiesnewvehicle.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class DnvDynamicLights {
    private static final DnvDynamicLightField FIELD = new DnvDynamicLightField();
    private static int clock;
    private DnvDynamicLights() {}

    public static int emission(Object engine, BlockPos pos) {
        return FIELD.emission(engine, pos.getX(), pos.getY(), pos.getZ());
    }

    public static void reload() {
        Minecraft minecraft = Minecraft.getInstance();
        clock = 0;
        // With no level, clearing with a null engine stores an empty binding and returns no
        // blocks.
        if (minecraft.level == null) {FIELD.clear(null); return;}
        LayerLightEventListener engine = minecraft.level.getLightEngine().getLayerListener(LightLayer.BLOCK);
        // Clearing with the current engine returns the previously lit blocks, so they are
        // rechecked and lose their light.
        refresh(minecraft, engine, FIELD.clear(engine));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {reload(); return;}
        // The pause check comes first, so the clock does not advance while paused; updates run at
        // clock 0, 5, 10 and so on.
        if (minecraft.isPaused() || clock++ % 5 != 0) return;
        ArrayList<DnvDynamicLightField.Source> sources = new ArrayList<>();
        BlizzardClientEffects.appendLights(sources, minecraft.level);
        NuclearClientEffects.appendLights(sources, minecraft.level);
        LayerLightEventListener engine = minecraft.level.getLightEngine().getLayerListener(LightLayer.BLOCK);
        refresh(minecraft, engine, FIELD.update(engine, sources,
                minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ()));
    }

    private static void refresh(Minecraft minecraft, LayerLightEventListener engine, List<DnvDynamicLightField.Block> blocks) {
        for (DnvDynamicLightField.Block block : blocks) {
            BlockPos position = new BlockPos(block.x(), block.y(), block.z());
            // Blocks in unloaded chunks are skipped.
            if (minecraft.level.hasChunkAt(position)) engine.checkBlock(position);
        }
    }
}
