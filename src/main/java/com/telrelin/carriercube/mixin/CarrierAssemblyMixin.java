/*
 * After the vehicle assembler builds its result stack, gives a carrier stack that has container
 * block-entity data but no Entity entry a default entity tag with an empty hangar. The tag is
 * written back under the container block entity type, so the other container keys stay in place.
 */
package com.telrelin.carriercube.mixin;

import com.atsuishio.superbwarfare.init.ModBlockEntities;
import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingResult;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VehicleAssemblingResult.class, remap = false)
public abstract class CarrierAssemblyMixin {
    @Shadow
    public String entityTypeString;

    @Inject(method = "getResult", at = @At("RETURN"))
    private void carrier$emptyShipyardHangar(CallbackInfoReturnable<ItemStack> callback) {
        // Every other assembled vehicle type passes through untouched.
        if (!"dnvcarriercube:carrier".equals(entityTypeString)) {
            return;
        }
        ItemStack result = callback.getReturnValue();
        CustomData wrapper = result.get(DataComponents.BLOCK_ENTITY_DATA);
        // Stacks with no block-entity data, or with an Entity tag already present, are left as
        // built, so existing entity data is never overwritten.
        if (wrapper == null || wrapper.contains("Entity")) {
            return;
        }

        // Works on a copy and then stores {id, ShanyueDeck:{hangar:{}}} under Entity next to the
        // container's existing keys.
        CompoundTag containerData = wrapper.copyTag();
        CompoundTag deckData = new CompoundTag();
        deckData.put("hangar", new CompoundTag());

        CompoundTag entityData = new CompoundTag();
        entityData.putString("id", entityTypeString);
        entityData.put("ShanyueDeck", deckData);
        containerData.put("Entity", entityData);
        BlockItem.setBlockEntityData(
                result,
                ModBlockEntities.CONTAINER.get(),
                containerData
        );
    }
}
