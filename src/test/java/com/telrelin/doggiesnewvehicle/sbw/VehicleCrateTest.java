/*
 * Places SuperbWarfare container blocks from the mods' crate items through the Host console and
 * checks what each crate holds, keeps or releases. Using a stack on a block top with useon puts
 * the crate one block above, at y 64. Ticks let the crate open, and find then picks out the
 * released entity by class. Each test gets its own Host because JUnit makes a new instance per
 * test.
 */
package com.telrelin.doggiesnewvehicle.sbw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.init.ModItems;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryEntities;
import com.telrelin.doggiesnewvehicle.entity.ChangfengCannonEntity;
import com.telrelin.doggiesnewvehicle.init.ModCreativeTabs;

import example.Host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** SuperbWarfare's vehicle crates: placed from the mods' crate stacks, released, and packed with a crowbar. */
class VehicleCrateTest {
    private final Host host = Host.start(true);

    /**
     * Returns the first loaded entity of the class, or null when there is none, so a test that
     * uses the result directly fails with a NullPointerException if nothing was released.
     */
    private <T extends Entity> T find(Class<T> type) {
        for (Entity entity : host.level.getEntities().getAll()) if (type.isInstance(entity)) return type.cast(entity);
        return null;
    }

    /**
     * After 40 ticks the crate placed at (0, 64, 10) must have released a cannon on that same
     * block position, owned by the player who placed it, and the block must be air again.
     */
    @Test
    void changfengCrateOpensAndReleasesACannonOwnedByThePlacer() {
        host.player.setItemInHand(InteractionHand.MAIN_HAND, ModCreativeTabs.createChangfengContainer());
        host.run("useon 0 63 10");
        assertEquals("superbwarfare:container", BuiltInRegistries.BLOCK.getKey(host.level.getBlockState(new BlockPos(0, 64, 10)).getBlock()).toString());
        host.tick(40);
        ChangfengCannonEntity cannon = find(ChangfengCannonEntity.class);
        assertEquals(new BlockPos(0, 64, 10), cannon.blockPosition());
        assertEquals(host.player, cannon.getOwner());
        assertTrue(host.level.getBlockState(new BlockPos(0, 64, 10)).isAir());
    }

    /**
     * The crate must be a ContainerBlockEntity whose entityType is NUCLEAR_SILO. The same block
     * entity object must still be at (20, 64, 0) after 40 ticks, so it was neither removed nor
     * replaced.
     */
    @Test
    void nuclearSiloDeployerPlacesASiloCrateThatWaitsForItsUnfolding() {
        host.run("give doggiesnewvehicle:nuclear_silo_deployer");
        host.run("useon 20 63 0");
        var box = assertInstanceOf(ContainerBlockEntity.class, host.level.getBlockEntity(new BlockPos(20, 64, 0)));
        assertEquals(DnvArtilleryEntities.NUCLEAR_SILO.get(), box.entityType);
        host.tick(40);
        assertEquals(box, host.level.getBlockEntity(new BlockPos(20, 64, 0)), "the silo's own tick keeps the crate until it unfolds");
    }

    /**
     * Sneaking with a crowbar on the aircraft must remove it and leave a CONTAINER item in the
     * inventory; orElseThrow fails the test if no such stack exists. Sneak is released before the
     * crate is placed and opened at (0, 64, 30).
     */
    @Test
    void sneakingWithACrowbarPacksTheAircraftIntoItsCrate() {
        Entity plane = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("dnvcarriercube:aircraft")).create(host.level);
        plane.moveTo(0, 64, 20, 0, 0);
        host.level.addFreshEntity(plane);
        host.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CROWBAR.get()));
        host.player.setShiftKeyDown(true);
        host.run("useentity " + plane.getId());
        assertTrue(plane.isRemoved());
        ItemStack crate = host.player.getInventory().items.stream().filter(s -> s.is(ModItems.CONTAINER.get())).findFirst().orElseThrow();
        host.player.setShiftKeyDown(false);
        host.player.setItemInHand(InteractionHand.MAIN_HAND, crate);
        host.run("useon 0 63 30");
        host.tick(40);
        // The lookup uses the packed aircraft's UUID, so unpacking must restore that UUID;
        // otherwise getEntity returns null and the next line throws.
        Entity unpacked = host.level.getEntity(plane.getUUID());
        assertEquals(plane.getType(), unpacked.getType());
        assertEquals(new BlockPos(0, 64, 30), unpacked.blockPosition());
    }
}
