// Stand-in for Minecraft's LevelRenderer: the packed light lookup (always full bright here).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }
}
