// Stand-in for Minecraft's LayerLightEventListener: one light layer of the light engine (no lighting here).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    default void checkBlock(BlockPos pos) {
    }
}
