/*
 * Starts the vehicle mod: it hands the mod bus to each content class that registers itself, attaches
 * the registers no content class attaches, and adds the one payload listener for every channel of
 * the three mods. The content classes keep their own registers, tab callbacks and once-only hooks
 * (container tick boundary, boss types, route platform validation), so each register method runs
 * exactly once, here. The bosses of noise and silentheaven come in through DnvBossContent. On the
 * physical client DnvClientStart adds the client hooks. Registry entries and tab contents exist
 * only after the mod bus has fired its events, so nothing here calls get() on a holder.
 */
package com.telrelin.doggiesnewvehicle;

import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryContent;
import com.telrelin.doggiesnewvehicle.boss.DnvBossContent;
import com.telrelin.doggiesnewvehicle.client.DnvClientStart;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatUiNetwork;
import com.telrelin.doggiesnewvehicle.compat.DnvManagedVehicleNetwork;
import com.telrelin.doggiesnewvehicle.compat.DnvVehicleAutonomousFireNetwork;
import com.telrelin.doggiesnewvehicle.compat.DnvVehicleCrewCapability;
import com.telrelin.doggiesnewvehicle.compat.DnvVehicleCrewConfigNetwork;
import com.telrelin.doggiesnewvehicle.init.ModCreativeTabs;
import com.telrelin.doggiesnewvehicle.init.ModEntities;
import com.telrelin.doggiesnewvehicle.init.ModItems;
import com.telrelin.doggiesnewvehicle.init.ModSounds;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.doggiesnewvehicle.platform.DnvPlatformContent;
import com.telrelin.doggiesnewvehicle.server.ServerSafetyEvents;
import com.telrelin.doggiesnewvehicle.world.DnvControlledFire;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Item, block, sound and tab ids use the mod id "doggiesnewvehicle"; entity types use the
 * namespace "doggievehicle".
 */
@Mod("doggiesnewvehicle")
public final class DoggiesNewVehicle {
    /**
     * Runs once at mod construction, before any registry event fires on modBus.
     */
    public DoggiesNewVehicle(IEventBus modBus, Dist dist) {
        // These channels take their messages now, since a message registered after the payload
        // event throws; each initialize is guarded and registers once.
        DnvVehicleCrewConfigNetwork.initialize();
        DnvManagedVehicleNetwork.initialize();
        DnvCombatUiNetwork.initialize();
        DnvVehicleAutonomousFireNetwork.initialize();
        // The only payload listener in the game: it registers every DnvNeoChannel, libertad's and
        // carriercube's included, and a second one would throw "Duplicate payload registration".
        DnvNeoChannel.install(modBus);
        DnvVehicleCrewCapability.register(modBus);
        // Also attaches DnvM1Content.TYPES, and installs the artillery tab entries and the
        // container tick boundary, which throws if installed twice.
        DnvArtilleryContent.register(modBus);
        DnvBossContent.register(modBus);
        DnvPlatformContent.register(modBus);
        // Dsx1Item reads its renderer when the item is built, so the client hooks go in before
        // ModItems is attached.
        if (dist == Dist.CLIENT) DnvClientStart.install(modBus);
        // The four turret ids of ModEntities and four sound ids of ModSounds are the artillery
        // registers' holders, so these two registers add only combat_proxy and
        // jingzhe_wreck_warning.
        ModItems.ITEMS.register(modBus);
        ModEntities.ENTITY_TYPES.register(modBus);
        ModSounds.SOUND_EVENTS.register(modBus);
        ModCreativeTabs.CREATIVE_MODE_TABS.register(modBus);
        DnvControlledFire.BLOCKS.register(modBus);
        NeoForge.EVENT_BUS.addListener(ServerSafetyEvents::onEntityTickPre);
    }
}
