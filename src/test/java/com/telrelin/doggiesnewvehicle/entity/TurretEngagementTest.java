/*
 * Places autonomous turrets from the vehicle tab's crates and lets them engage a zombie with no
 * player input. deploy selects crate n in the tab, uses it on 0 63 10, waits 40 ticks, then
 * charges the first vehicle found. The tests summon a zombie along positive z and tick. The
 * Changfeng must kill a zombie 50 blocks off and stay whole, and the Storm's bullets must show in
 * the output and kill. A zombie 300 blocks off must draw no shell and cost no energy, and the
 * Jingzhe must reach deploy phase 6 and remove its target.
 */
package com.telrelin.doggiesnewvehicle.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import example.Host;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** The autonomous turrets, put down from their crates in the creative tab, engage a zombie. */
class TurretEngagementTest {
    private final Host host = Host.start(true);

    /**
     * Returns the first match or null; deploy relies on the crate's turret being the only vehicle
     * present.
     */
    private <T extends Entity> T find(Class<T> type) {
        for (Entity entity : host.level.getEntities().getAll()) {
            if (type.isInstance(entity)) return type.cast(entity);
        }
        return null;
    }

    /** Places the tab's crate n at 0 63 10, waits for it to open and charges what comes out. */
    private VehicleEntity deploy(int crate, int energy) {
        host.run("tab doggiesnewvehicle:doggies_vehicle " + crate);
        host.run("useon 0 63 10");
        host.run("tick 40");
        // Forty ticks after placement the crate has given way to the turret, which is the vehicle
        // found here.
        VehicleEntity turret = find(VehicleEntity.class);
        host.run("charge " + turret.getId() + " " + energy);
        return turret;
    }

    @Test
    void changfengKillsAZombieAndStaysWhole() {
        // Crate 1 yields the Changfeng, charged with 200000 energy.
        VehicleEntity changfeng = deploy(1, 200000);
        host.run("summon minecraft:zombie 0 64 60");
        Monster zombie = find(Monster.class);
        // Two hundred ticks cover acquiring, slewing and firing until the zombie is dead.
        host.run("tick 200");
        assertEquals(0.0F, zombie.getHealth());
        assertEquals(changfeng.getMaxHealth(), changfeng.getHealth());
    }

    @Test
    void stormShootsItsBulletsAtAZombie() {
        VehicleEntity storm = deploy(2, 200000);
        host.run("summon minecraft:zombie 0 64 60");
        Monster zombie = find(Monster.class);
        StringBuilder out = new StringBuilder();
        // Twenty batches of 10 ticks make 200 ticks, and all the output is kept for the projectile
        // id search.
        for (int i = 0; i < 20; i++) out.append(host.run("tick 10"));
        assertTrue(out.toString().contains("doggievehicle:storm_bullet"), out::toString);
        assertEquals(0.0F, zombie.getHealth());
        assertEquals(storm.getMaxHealth(), storm.getHealth());
    }

    @Test
    void aZombieBeyondSeekRangeDrawsNoShot() {
        VehicleEntity changfeng = deploy(1, 200000);
        // At z 310 the zombie is about 300 blocks from the turret at z 10, outside the range the
        // test name says it seeks.
        host.run("summon minecraft:zombie 0 64 310");
        Monster zombie = find(Monster.class);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 20; i++) out.append(host.run("tick 10"));
        assertFalse(out.toString().contains("cannon_shell"), out::toString);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        // Energy still at the 200000 charged shows the turret spent nothing while it had no target
        // in range.
        assertEquals(200000, changfeng.getEnergy());
    }

    @Test
    void jingzheDeploysAndStrikesAZombieUnderOpenSky() {
        // The cast throws if crate 3 does not yield a Jingzhe; it is given 250000 energy.
        JingzheTurretEntity jingzhe = (JingzheTurretEntity) deploy(3, 250000);
        host.run("summon minecraft:zombie 0 64 60");
        Monster zombie = find(Monster.class);
        host.run("tick 400");
        // Deploy phase 6 is the value the test takes as fully deployed after 400 ticks.
        assertEquals(6, jingzhe.getDeployPhase(), "fully deployed");
        // The zombie passes only once it has been removed from the level.
        assertTrue(zombie.isRemoved());
        assertEquals(jingzhe.getMaxHealth(), jingzhe.getHealth());
    }
}
