// Stand-in for Minecraft's FluidTags: the vanilla fluid tag keys the mods name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, ResourceLocation.fromNamespaceAndPath("minecraft", "water"));
}
