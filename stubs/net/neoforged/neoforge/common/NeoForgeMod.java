// Stand-in for NeoForge's NeoForgeMod: NeoForge's built-in content, here the water fluid type.
package net.neoforged.neoforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Water is a default FluidType here, lacking NeoForge's water properties.
 */
public class NeoForgeMod {
    private static final ResourceLocation WATER = ResourceLocation.fromNamespaceAndPath("minecraft", "water");

    static {
        Registry.register(NeoForgeRegistries.FLUID_TYPES, WATER, new FluidType());
    }

    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE =
            DeferredHolder.create(NeoForgeRegistries.Keys.FLUID_TYPES, WATER);
}
