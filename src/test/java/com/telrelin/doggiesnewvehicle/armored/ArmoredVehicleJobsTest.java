/*
 * Drives the armoured vehicles through console lines: summon, mount, charge, set look and weapon,
 * fire, and tick. It then reads positions, energy, health and wreck state from the entities. The
 * find helpers scan every entity in host.level and return the first match or null. The ride helper
 * chains summon, mount and a 500000 energy charge, and most tests start with it.
 */
package com.telrelin.doggiesnewvehicle.armored;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.network.DnvVehicleModeNetwork;

import example.Host;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The Apocalypse, its allied twin, the Blizzard and Project 612 driven, fired and wrecked from the console. */
class ArmoredVehicleJobsTest {
    private final Host host = Host.start(true);

    /**
     * Returns the first instance of the class in iteration order, or null when none exists.
     */
    private <T extends Entity> T find(Class<T> type) {
        for (Entity entity : host.level.getEntities().getAll()) {
            if (type.isInstance(entity)) return type.cast(entity);
        }
        return null;
    }

    private Entity find(String id) {
        for (Entity entity : host.level.getEntities().getAll()) {
            // Compares against the registry key as a string such as "doggievehicle:apocalypse", so
            // subclasses registered under other ids do not match.
            if (EntityType.getKey(entity.getType()).toString().equals(id)) return entity;
        }
        return null;
    }

    /**
     * Summons at x 0, y 64 and the given z, then mounts and charges. It throws if no instance of
     * the type exists after the summon.
     */
    private <T extends Entity> T ride(Class<T> type, String id, int z) {
        host.run("summon " + id + " 0 64 " + z);
        T vehicle = find(type);
        host.run("useentity " + vehicle.getId());
        host.run("charge " + vehicle.getId() + " 500000");
        return vehicle;
    }

    @Test
    void apocalypseCrateFromTheTabOpensIntoTheTank() {
        host.run("tab doggiesnewvehicle:doggies_vehicle 10");
        host.run("useon 0 63 10");
        // The spaces around the id make the match require the whole entity id in the tick output.
        assertTrue(host.run("tick 40").contains(" doggievehicle:apocalypse "));
    }

    @Test
    void apocalypseDrivesForwardOnItsEnergyAndTurnsOnTheLeftKey() {
        DnvApocalypseEntity tank = ride(DnvApocalypseEntity.class, "doggievehicle:apocalypse", 10);
        host.run("input forward");
        host.run("tick 20");
        // Starting from z 10, 20 ticks of forward input must carry the tank past z 12 and use some
        // of its energy.
        assertTrue(tank.getZ() > 12, "z " + tank.getZ());
        assertTrue(tank.getEnergy() < 500000);
        host.run("input left");
        host.run("tick 20");
        assertTrue(tank.getYRot() < -5, "yaw " + tank.getYRot());
    }

    @Test
    void apocalypseMainGunsAlternateBarrelsAndHitTheTankInView() {
        DnvApocalypseEntity tank = ride(DnvApocalypseEntity.class, "doggievehicle:apocalypse", 10);
        host.run("summon doggievehicle:project612 0 64 60");
        DnvProject612Entity target = find(DnvProject612Entity.class);
        host.run("look 0 2");
        // Eight high-explosive shells are loaded, and 110 ticks are allowed before the first shot.
        // The target starts at z 60.
        host.run("load " + tank.getId() + " superbwarfare:large_shell_he 8");
        host.run("tick 110");
        String first = host.run("fire");
        assertTrue(first.contains("superbwarfare:cannon_shell"), first);
        host.run("tick 2");
        assertTrue(target.getHealth() < 700, "health " + target.getHealth());
        host.run("tick 150");
        String second = host.run("fire");
        // Each fire output is compared from its " at " onward, that is, by muzzle position. A
        // different position after 150 ticks means the other barrel fired.
        assertNotEquals(first.substring(first.indexOf(" at ")), second.substring(second.indexOf(" at ")), "the other barrel");
    }

    @Test
    void apocalypseRocketsFireMissilesLockAndTheAmmoKeyAlternatesHeAndAp() {
        DnvApocalypseEntity tank = ride(DnvApocalypseEntity.class, "doggievehicle:apocalypse", 10);
        host.run("summon doggievehicle:project612 0 64 60");
        host.run("look 0 2");
        host.run("weapon 1");
        host.run("tick 200");
        // Weapon 1 fires small rockets. Weapon 2's missile must damage the Project 612 within 60
        // ticks.
        assertTrue(host.run("fire").contains("superbwarfare:small_rocket"));
        host.run("weapon 2");
        host.run("tick 20");
        float health = find(DnvProject612Entity.class).getHealth();
        assertTrue(host.run("fire").contains("doggievehicle:apocalypse_missile"));
        host.run("tick 60");
        assertTrue(find(DnvProject612Entity.class).getHealth() < health, "the missile found its lock");
        host.run("weapon 0");
        assertTrue(host.run("ammo").contains("apocalypse_ammo [AP]"));
        // Each ammo line toggles the main gun's shell type, first to AP and then back to HE, which
        // reads as preferred ammo 0.
        assertTrue(host.run("ammo").contains("apocalypse_ammo [HE]"));
        assertEquals(0, tank.preferredAmmo());
    }

    @Test
    void project612HitsWithItsMainGunAndSteersItsHullToTheDriversView() {
        DnvProject612Entity gun = ride(DnvProject612Entity.class, "doggievehicle:project612", 10);
        host.run("summon doggievehicle:apocalypse 0 64 60");
        host.run("look 0 1");
        host.run("load " + gun.getId() + " superbwarfare:large_shell_ap 4");
        host.run("tick 170");
        assertTrue(host.run("fire").contains("superbwarfare:cannon_shell"));
        host.run("tick 2");
        assertTrue(find(DnvApocalypseEntity.class).getHealth() < 800);
        host.run("look 30 0");
        host.run("tick 40");
        // After the driver looks 30 degrees to the side, the hull's yaw follows to 30 within 40
        // ticks.
        assertEquals(30, gun.getYRot(), 0.01);
    }

    @Test
    void alliedTankTurnsDrivesAndFiresOnTheBoss() {
        host.run("give doggiesnewvehicle:apocalypse_ai_deployer");
        host.run("useon 0 63 30");
        host.run("summon doggievehicle:hover_cube_boss 0 66 110");
        DnvAlliedApocalypseEntity tank = find(DnvAlliedApocalypseEntity.class);
        LivingEntity boss = (LivingEntity) find("doggievehicle:hover_cube_boss");
        host.run("tick 60");
        // Within 60 ticks the allied tank turns its turret, drives past z 35 from z 30, and
        // damages the boss to below 400 health.
        assertNotEquals(0, tank.getTurretYRot());
        assertTrue(tank.getZ() > 35, "drove to z " + tank.getZ());
        assertTrue(boss.getHealth() < 400, "boss health " + boss.getHealth());
    }

    @Test
    void blizzardModeRequestsNeedEnergyAndTenTicksAndItsHeldFireHurtsProject612() {
        host.run("summon doggievehicle:blizzard 0 64 10");
        DnvBlizzardEntity tank = find(DnvBlizzardEntity.class);
        host.run("useentity " + tank.getId());
        // Mode requests go through the network helper with the vehicle's UUID. Without energy the
        // request changes nothing.
        DnvVehicleModeNetwork.request(tank.getUUID());
        host.run("tick 1");
        assertFalse(tank.mode2(), "no energy");
        host.run("charge " + tank.getId() + " 500000");
        DnvVehicleModeNetwork.request(tank.getUUID());
        host.run("tick 5");
        assertTrue(tank.mode2());
        // A request sent within 10 ticks of a switch is ignored. After another 10 ticks the next
        // request switches the mode back.
        DnvVehicleModeNetwork.request(tank.getUUID());
        host.run("tick 1");
        assertTrue(tank.mode2(), "within 10 ticks");
        host.run("tick 10");
        DnvVehicleModeNetwork.request(tank.getUUID());
        host.run("tick 20");
        assertFalse(tank.mode2());
        host.run("summon doggievehicle:project612 0 64 60");
        host.run("look 0 2");
        // A held fire line keeps firing over the 60 ticks. Before the hold, the look is raised
        // slightly toward the target at z 60.
        host.run("fire hold");
        host.run("tick 60");
        assertTrue(find(DnvProject612Entity.class).getHealth() < 700);
    }

    @Test
    void blizzardClearingMissileStartsTheTvCameraOnTheClientAndTheMouseSteersIt() {
        ride(DnvBlizzardEntity.class, "doggievehicle:blizzard", 10);
        host.run("weapon 1");
        host.run("tick 410");
        String hud = host.run("frame");
        // The HUD frame must report a non-zero gui vertex count and no line marked with "!".
        assertTrue(hud.matches("(?s).*\ngui: [1-9]\\d* vertices\n.*") && !hud.contains("!"), "the charged Blizzard's HUD draws: " + hud);
        // Firing sends the blizzard_tv payload, and within 5 ticks the client camera entity is the
        // missile.
        assertTrue(host.run("fire").contains("<< doggiesnewvehicle:blizzard_tv/0"));
        host.run("tick 5");
        assertInstanceOf(DnvBlizzardMissile.class, Minecraft.getInstance().getCameraEntity());
        DnvBlizzardMissile missile = find(DnvBlizzardMissile.class);
        String tv = host.run("frame");
        assertTrue(tv.contains("camera #" + missile.getId() + " doggievehicle:blizzard_missile: first person, fov ") && !tv.contains("!"), tv);
        float yaw = missile.getYRot();
        host.run("mouse 200 0");
        host.run("tick 20");
        // 200 pixels at the default sensitivity steer the missile 30 degrees to the right.
        assertEquals(30.0F, Mth.wrapDegrees(missile.getYRot() - yaw), 1.0F);
    }

    @Test
    void aWreckedTankPutsItsRiderOutAndGoesAfterItsLifetime() {
        DnvApocalypseEntity tank = ride(DnvApocalypseEntity.class, "doggievehicle:apocalypse", 10);
        // 5000 damage wrecks the tank in one tick and puts the rider out. The wreck is removed by
        // tick 1200.
        host.run("damage " + tank.getId() + " 5000");
        host.run("tick 1");
        assertTrue(tank.isWreck());
        assertFalse(host.player.isPassenger());
        host.run("tick 1200");
        assertTrue(tank.isRemoved());
    }
}
