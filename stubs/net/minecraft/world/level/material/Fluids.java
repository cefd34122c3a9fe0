// Stand-in for Minecraft's Fluids: empty, water and flowing water.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

/**
 * No lava forms here, unlike Minecraft.
 */
public class Fluids {
    public static final Fluid EMPTY = new Fluid(0);
    public static final FlowingFluid WATER = new FlowingFluid(true);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid(false);

    static {
        FlowingFluid.pair(WATER, FLOWING_WATER);
        WATER.tags.add(FluidTags.WATER);
        FLOWING_WATER.tags.add(FluidTags.WATER);
    }
}
