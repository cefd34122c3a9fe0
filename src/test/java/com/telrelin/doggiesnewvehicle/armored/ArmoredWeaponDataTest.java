/*
 * Checks the Apocalypse's and Project 612's guns by calling the vehicle methods directly, instead
 * of through console input. Each test summons with a command, fills inventory slot 0 with shells,
 * mounts with the ride line and waits a fixed number of ticks. It then reads the ammo counts, the
 * remaining shells, the missile locks or the number of spawned projectiles.
 */
package com.telrelin.doggiesnewvehicle.armored;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import example.Host;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Apocalypse and Project 612 load the shells named in their data, fire their rockets and lock missiles in range. */
class ArmoredWeaponDataTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start(true);
    }

    /**
     * Keeps the last match of the iteration rather than the first, and returns null when none
     * exists.
     */
    private <T extends VehicleEntity> T summon(Class<T> type, String line) {
        host.run(line);
        T found = null;
        for (var entity : host.level.getEntities().getAll()) {
            if (type.isInstance(entity)) found = type.cast(entity);
        }
        return found;
    }

    private static void load(VehicleEntity vehicle, String shell, int count) {
        // Replaces whatever stack is in slot 0 with the given shells.
        vehicle.getInventory().setStackInSlot(0, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(shell)), count));
    }

    private int count(String type) {
        int count = 0;
        for (var entity : host.level.getEntities().getAll()) {
            if (EntityType.getKey(entity.getType()).toString().equals(type)) count++;
        }
        return count;
    }

    @Test
    void apocalypseMainGunsLoadHighExplosiveShellsFromTheHold() {
        DnvApocalypseEntity tank = summon(DnvApocalypseEntity.class, "summon doggievehicle:apocalypse 0 64 8");
        load(tank, "superbwarfare:large_shell_he", 8);
        host.run("ride " + tank.getId());
        host.tick(110);
        assertEquals(1, tank.getGunData("MainL").ammo.get());
        assertEquals(1, tank.getGunData("MainR").ammo.get());
        // Each main gun loads one shell from the hold within 110 ticks, so 8 - 1 - 1 = 6 shells
        // remain.
        assertEquals(6, tank.getItem(0).getCount());
    }

    @Test
    void apocalypseRocketsFireTheirProjectile() {
        DnvApocalypseEntity tank = summon(DnvApocalypseEntity.class, "summon doggievehicle:apocalypse 0 64 8");
        tank.setEnergy(500000);
        host.run("ride " + tank.getId());
        // Seat 0 switches to weapon 1, the rockets. The energy set above is needed before firing.
        tank.setWeaponIndex(0, 1);
        host.tick(110);
        tank.vehicleShoot(host.player, "RocketL", null, null);
        assertEquals(1, count("superbwarfare:small_rocket"));
    }

    @Test
    void apocalypseMissilesLockWithinTheirSeekRange() {
        DnvApocalypseEntity tank = summon(DnvApocalypseEntity.class, "summon doggievehicle:apocalypse 0 64 8");
        Entity near = summon(DnvProject612Entity.class, "summon doggievehicle:project612 0 64 108");
        Entity far = summon(DnvProject612Entity.class, "summon doggievehicle:project612 0 64 308");
        host.run("ride " + tank.getId());
        // Weapon 2 is the missile. One tick is enough for the lock check, and the near target is
        // 100 blocks away from z 8 to z 108.
        tank.setWeaponIndex(0, 2);
        host.tick(1);
        assertNotNull(tank.targeting().locked(host.player, near.getUUID()));
        assertNull(tank.targeting().locked(host.player, far.getUUID()), "300 blocks is past the 256-block seek range");
    }

    @Test
    void project612LoadsArmourPiercingShellsAndFires() {
        DnvProject612Entity gun = summon(DnvProject612Entity.class, "summon doggievehicle:project612 0 64 8");
        load(gun, "superbwarfare:large_shell_ap", 8);
        gun.setEnergy(500000);
        host.run("ride " + gun.getId());
        host.tick(170);
        // The single main gun takes one shell, so 8 - 1 = 7 remain. One direct shot then spawns
        // one cannon shell.
        assertEquals(7, gun.getItem(0).getCount());
        gun.vehicleShoot(host.player, "Main", null, null);
        assertEquals(1, count("superbwarfare:cannon_shell"));
    }
}
