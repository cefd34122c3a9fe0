/*
 * Wires the artillery, vehicle and silo content into the mod in a single call. It attaches the
 * deferred registers to the mod bus, supplies a callback that fills each creative tab category,
 * installs a container tick hook, and adds a listener that lists container entity types for
 * superbwarfare's RegisterContainersEvent. DnvDragonTurrets.initialize() runs ahead of every later
 * read of DnvDragonTurrets.TYPES and BLUEPRINTS, including the ones inside the tab callback and
 * registerContainers. Both the callback and the listener call get() on deferred holders, so they
 * only work once registration has bound those holders.
 */
package com.telrelin.doggiesnewvehicle.artillery;

import com.atsuishio.superbwarfare.api.event.RegisterContainersEvent;
import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.telrelin.doggiesnewvehicle.api.combat.DnvContainerTickBoundary;
import com.telrelin.doggiesnewvehicle.armored.ApocalypseContent;
import com.telrelin.doggiesnewvehicle.armored.BlizzardContent;
import com.telrelin.doggiesnewvehicle.armored.Project612Content;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearContainerDeployment;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearEffects;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearResidualFire;
import com.telrelin.doggiesnewvehicle.artillery.silo.SiloChunkTickets;
import com.telrelin.doggiesnewvehicle.artillery.walker.HexbotContent;
import com.telrelin.doggiesnewvehicle.compat.DnvRemoteWeaponStationContent;
import com.telrelin.doggiesnewvehicle.init.DnvM1Content;
import com.telrelin.doggiesnewvehicle.init.ModCreativeTabs;

import net.neoforged.bus.api.IEventBus;

public final class DnvArtilleryContent {
    private DnvArtilleryContent() {
    }

    /**
     * Expects the mod event bus, because every DeferredRegister here and the container listener
     * are attached to it.
     */
    public static void register(IEventBus modBus) {
        DnvDragonTurrets.initialize();
        HexbotContent.TYPES.register(modBus);
        // This callback is handed over to be called later, once for each category. Categories not
        // matched below add nothing, and within a category the entries are handed to output in the
        // order of these calls.
        ModCreativeTabs.installArtilleryItems((category, output) -> {
            switch (category) {
                case VEHICLES -> {
                    // DeferredHolder.get() throws if the entity type is not yet registered, so
                    // this code depends on running after registry events.
                    output.accept(ContainerBlockItem.createInstance(DnvArtilleryEntities.CHANGFENG.get()));
                    output.accept(ContainerBlockItem.createInstance(DnvArtilleryEntities.STORM.get()));
                    output.accept(ContainerBlockItem.createInstance(DnvArtilleryEntities.JINGZHE.get()));
                    // Dragon turret entries go between Jingzhe and the M1, in the iteration order
                    // of the TYPES map.
                    DnvDragonTurrets.TYPES.values().forEach(type -> output.accept(ContainerBlockItem.createInstance(type.get())));
                    output.accept(ContainerBlockItem.createInstance(DnvM1Content.M1.get()));
                    output.accept(ContainerBlockItem.createInstance(ApocalypseContent.TANK.get()));
                    output.accept(ContainerBlockItem.createInstance(BlizzardContent.TANK.get()));
                    output.accept(ContainerBlockItem.createInstance(Project612Content.TANK.get()));
                    output.accept(ContainerBlockItem.createInstance(HexbotContent.HEXBOT.get()));
                }
                case DEPLOYERS -> {
                    output.accept(DnvArtilleryItems.NUCLEAR_SILO_DEPLOYER.get());
                    output.accept(DnvArtilleryItems.DOGEGG_SILO_DEPLOYER.get());
                    output.accept(DnvArtilleryItems.APOCALYPSE_AI_DEPLOYER.get());
                }
                case BLUEPRINTS -> {
                    output.accept(DnvArtilleryItems.CHANGFENG_BLUEPRINT.get());
                    output.accept(DnvArtilleryItems.STORM_BLUEPRINT.get());
                    output.accept(DnvArtilleryItems.JINGZHE_BLUEPRINT.get());
                    // Dragon turret blueprints are placed in the same position as their entity
                    // types in VEHICLES.
                    DnvDragonTurrets.BLUEPRINTS.values().forEach(item -> output.accept(item.get()));
                    output.accept(DnvArtilleryItems.M1_BLUEPRINT.get());
                    output.accept(DnvArtilleryItems.APOCALYPSE_BLUEPRINT.get());
                    output.accept(DnvArtilleryItems.BLIZZARD_BLUEPRINT.get());
                }
                case AMMUNITION -> {
                    output.accept(DnvArtilleryItems.CRYO_MISSILE.get());
                    output.accept(DnvArtilleryItems.NUCLEAR_MISSILE.get());
                    output.accept(DnvArtilleryItems.DOGEGG_MISSILE.get());
                }
                case MATERIALS -> {
                    output.accept(DnvArtilleryItems.EXPLOSIVE_CORE.get());
                    output.accept(DnvArtilleryItems.ABSORPTION_CORE.get());
                    output.accept(DnvArtilleryItems.WARHEAD_CORE.get());
                    output.accept(DnvArtilleryItems.DOG_CORE.get());
                    output.accept(DnvArtilleryItems.DOG_MILK_CARTON.get());
                    output.accept(DnvArtilleryItems.WILD_DOG_MILK.get());
                }
                case TOOLS -> {
                    // ITEM is passed as it is, without a get() call, unlike every other entry.
                    output.accept(DnvRemoteWeaponStationContent.ITEM);
                    output.accept(DnvArtilleryItems.NUCLEAR_DEPLOYMENT_REMOTE.get());
                    output.accept(DnvArtilleryItems.NUCLEAR_PREPARATION_REMOTE.get());
                }
                default -> {
                }
            }
        });
        DnvArtilleryEntities.TYPES.register(modBus);
        // The hook answers true only when the box is a superbwarfare ContainerBlockEntity and
        // NuclearContainerDeployment.tick returns true. Any other box answers false without
        // calling tick.
        DnvContainerTickBoundary.install((level, pos, state, box) ->
                box instanceof ContainerBlockEntity nativeBox
                        && NuclearContainerDeployment.tick(level, pos, state, nativeBox));
        DnvM1Content.TYPES.register(modBus);
        ApocalypseContent.TYPES.register(modBus);
        BlizzardContent.TYPES.register(modBus);
        Project612Content.TYPES.register(modBus);
        DnvArtilleryItems.ITEMS.register(modBus);
        // Without this the loot modifier id would not exist, and modifier data naming it could not
        // be decoded.
        DnvArtilleryBlueprintLoot.SERIALIZERS.register(modBus);
        DnvArtillerySounds.SOUND_EVENTS.register(modBus);
        NuclearResidualFire.BLOCKS.register(modBus);
        NuclearEffects.EFFECTS.register(modBus);
        SiloChunkTickets.register(modBus);
        // The listener's event type comes from the parameter of registerContainers.
        modBus.addListener(DnvArtilleryContent::registerContainers);
    }

    /**
     * Lists more types than the VEHICLES tab does: ALLIED_TANK and both silos are registered as
     * containers but get no creative tab entry.
     */
    private static void registerContainers(RegisterContainersEvent event) {
        event.add(DnvArtilleryEntities.CHANGFENG);
        event.add(DnvArtilleryEntities.STORM);
        event.add(DnvArtilleryEntities.JINGZHE);
        event.add(DnvM1Content.M1);
        DnvDragonTurrets.TYPES.values().forEach(event::add);
        event.add(ApocalypseContent.TANK);
        event.add(ApocalypseContent.ALLIED_TANK);
        event.add(BlizzardContent.TANK);
        event.add(Project612Content.TANK);
        event.add(HexbotContent.HEXBOT);
        event.add(DnvArtilleryEntities.NUCLEAR_SILO);
        event.add(DnvArtilleryEntities.DOGEGG_SILO);
    }
}
