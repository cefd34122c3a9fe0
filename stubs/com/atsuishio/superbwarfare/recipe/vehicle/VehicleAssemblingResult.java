// Stand-in for Superb Warfare's VehicleAssemblingResult: the result of a vehicle assembly recipe (a crate of the vehicle type).
package com.atsuishio.superbwarfare.recipe.vehicle;

import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class VehicleAssemblingResult {
    public String entityTypeString;

    public VehicleAssemblingResult(String entityTypeString) {
        this.entityTypeString = entityTypeString;
    }

    public ItemStack getResult() {
        ResourceLocation id = ResourceLocation.tryParse(entityTypeString);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return ItemStack.EMPTY;
        return ContainerBlockItem.createInstance(BuiltInRegistries.ENTITY_TYPE.get(id));
    }
}
