// Stand-in for Superb Warfare's ContainerBlockItem: the crate block's item carrying the vehicle's type id and saved entity data.
package com.atsuishio.superbwarfare.item.container;

import com.atsuishio.superbwarfare.init.ModBlocks;
import com.atsuishio.superbwarfare.init.ModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ContainerBlockItem extends BlockItem {
    public ContainerBlockItem() {
        super(ModBlocks.CONTAINER.get(), new Item.Properties());
    }

    public static ItemStack createInstance(EntityType<?> type) {
        ItemStack stack = new ItemStack(ModItems.CONTAINER.get());
        CompoundTag tag = new CompoundTag();
        ResourceLocation key = EntityType.getKey(type);
        tag.putString("EntityType", key == null ? "" : key.toString());
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        return stack;
    }

    public static ItemStack createInstance(Entity entity) {
        ItemStack stack = createInstance(entity.getType());
        CompoundTag tag = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        tag.put("Entity", entity.serializeNBT(entity.registryAccess()));
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        return stack;
    }
}
