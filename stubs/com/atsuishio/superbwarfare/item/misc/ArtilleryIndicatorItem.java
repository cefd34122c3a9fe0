// Stand-in for Superb Warfare's ArtilleryIndicatorItem: binds artillery vehicles (custom data list "Cannons", their "Type") and sets their target (a block it is used on).
package com.atsuishio.superbwarfare.item.misc;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.item.IVehicleInteract;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

public class ArtilleryIndicatorItem extends Item implements IVehicleInteract {
    public ArtilleryIndicatorItem() {
        super(new Item.Properties().stacksTo(1));
    }

    /** Adds the vehicle to the stack's Cannons list and its type's id to Type, or removes it when already bound. */
    public InteractionResult bind(ItemStack stack, Player player, VehicleEntity vehicle) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag cannons = tag.getList("Cannons", 10);
        String id = vehicle.getStringUUID();
        boolean removed = false;
        for (int i = 0; i < cannons.size(); i++) {
            if (id.equals(cannons.getCompound(i).getString("UUID"))) {
                cannons.remove(i);
                removed = true;
                break;
            }
        }
        if (!removed) {
            CompoundTag entry = new CompoundTag();
            entry.putString("UUID", id);
            cannons.add(entry);
            tag.putString("Type", vehicle.getType().getDescriptionId());
        }
        tag.put("Cannons", cannons);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onInteractVehicle(VehicleEntity vehicle, ItemStack stack, Player player, InteractionHand hand) {
        return bind(stack, player, vehicle);
    }

    /** Used on a block: the block becomes the stored target (TargetX/Y/Z), which is then set on the bound artillery. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt("TargetX", pos.getX());
        tag.putInt("TargetY", pos.getY());
        tag.putInt("TargetZ", pos.getZ());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        if (!context.getLevel().isClientSide) setTarget(stack, context.getPlayer());
        return InteractionResult.SUCCESS;
    }

    public void setTarget(ItemStack stack, Player player) {
    }
}
