package com.telrelin.doggiesnewvehicle.init;

import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "doggiesnewvehicle");

    /**
     * The tab lists three container items in this order; adding a vehicle means adding a factory
     * below and an accept call here.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> DOGGIES_VEHICLE_TAB = CREATIVE_MODE_TABS.register("doggies_vehicle", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("creativetab.doggiesnewvehicle.doggies_vehicle"))
                    .icon(() -> new ItemStack(ModItems.DNV_ICON.get()))
                    .displayItems((parameters, output) -> {
                        output.accept(createChangfengContainer());
                        output.accept(createStormContainer());
                        output.accept(createJingzheContainer());
                    })
                    .build());

    /**
     * Each stack is a container item that carries the entity type, so the type's holder must
     * already be registered when the tab is filled.
     */
    public static ItemStack createChangfengContainer() {
        return ContainerBlockItem.createInstance(ModEntities.TYPE_50_CHANGFENG_CANNON.get());
    }

    public static ItemStack createStormContainer() {
        return ContainerBlockItem.createInstance(ModEntities.STORM_TURRET.get());
    }

    public static ItemStack createJingzheContainer() {
        return ContainerBlockItem.createInstance(ModEntities.JINGZHE_TURRET.get());
    }

    private ModCreativeTabs() {
    }
}
