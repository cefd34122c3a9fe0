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
        VehicleEntity turret = find(VehicleEntity.class);
        host.run("charge " + turret.getId() + " " + energy);
        return turret;
    }

    @Test
    void jingzheDeploysAndStrikesAZombieUnderOpenSky() {
        JingzheTurretEntity jingzhe = (JingzheTurretEntity) deploy(3, 250000);
        host.run("summon minecraft:zombie 0 64 60");
        Monster zombie = find(Monster.class);
        host.run("tick 400");
        assertEquals(6, jingzhe.getDeployPhase(), "fully deployed");
        assertTrue(zombie.isRemoved());
        assertEquals(jingzhe.getMaxHealth(), jingzhe.getHealth());
    }
}
