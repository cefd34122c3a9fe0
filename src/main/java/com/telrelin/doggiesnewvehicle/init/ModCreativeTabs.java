/*
 * Registers one creative tab and fills it from two swappable callbacks, an artillery one and a
 * boss one. Each is called for every category in enum order when the tab is filled. The fields are
 * volatile, so an install from another thread is seen by the next fill. By default the artillery
 * callback adds the three container stacks under VEHICLES and the boss callback adds nothing, so
 * installing an artillery callback drops those defaults. Container stacks read entity holders, so
 * they work only after entity registration.
 */
package com.telrelin.doggiesnewvehicle.init;

import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;

import java.util.function.BiConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "doggiesnewvehicle");

    /** Sections of the tab, filled in this order. */
    public enum Category { VEHICLES, DEPLOYERS, BLUEPRINTS, AMMUNITION, MATERIALS, TOOLS }

    /**
     * Until the artillery content installs its own, the tab lists the three container items under
     * VEHICLES.
     */
    private static volatile BiConsumer<Category, CreativeModeTab.Output> artilleryItems = (category, output) -> {
        // Every other category gets nothing from this default.
        if (category == Category.VEHICLES) {
            output.accept(createChangfengContainer());
            output.accept(createStormContainer());
            output.accept(createJingzheContainer());
        }
    };
    private static volatile BiConsumer<Category, CreativeModeTab.Output> bossItems = (category, output) -> {
    };

    /**
     * Each category gets the artillery entries, then the boss entries. The callbacks run when the
     * tab is filled, after registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> DOGGIES_VEHICLE_TAB = CREATIVE_MODE_TABS.register("doggies_vehicle", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("creativetab.doggiesnewvehicle.doggies_vehicle"))
                    .icon(() -> new ItemStack(ModItems.DNV_ICON.get()))
                    .displayItems((parameters, output) -> {
                        // Entries interleave per category, for example VEHICLES artillery,
                        // VEHICLES boss, DEPLOYERS artillery, and so on through TOOLS.
                        for (Category category : Category.values()) {
                            artilleryItems.accept(category, output);
                            bossItems.accept(category, output);
                        }
                    })
                    .build());

    /**
     * Wraps the cannon's entity type in a container block item stack; get() fails if the entity
     * holder is not yet bound.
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

    /** Replaces the artillery entries of every category. */
    public static void installArtilleryItems(BiConsumer<Category, CreativeModeTab.Output> items) {
        artilleryItems = items;
    }

    /**
     * Replaces the boss entries of every category; a null callback makes the next tab fill throw.
     */
    public static void installBossItems(BiConsumer<Category, CreativeModeTab.Output> items) {
        bossItems = items;
    }

    private ModCreativeTabs() {
    }
}
