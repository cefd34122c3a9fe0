/*
 * Checks the block use of a bound behaviour controller on two bosses: Silent Heaven moves to the
 * block and then enforces a cooldown, and the Noise refuses. bind deploys the boss and takes the
 * vehicle entity. It lets 150 ticks pass, binds the controller by using it on the vehicle, and
 * turns on sneaking, so that the next useon is the sneaking block use under test.
 */
package com.telrelin.doggiesnewvehicle.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import example.Host;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** A sneaking use of a bound controller on a block: Silent Heaven teleports there, the Noise refuses. */
class BossControllerTest {
    private final Host host = Host.start(true);

    private VehicleEntity bind(String boss, String at) {
        host.run("give doggiesnewvehicle:" + boss + "_deployer");
        host.run("useon " + at);
        VehicleEntity vehicle = null;
        // Keeps the last vehicle in iteration order, which is taken to be the one just deployed.
        for (Entity entity : host.level.getEntities().getAll()) if (entity instanceof VehicleEntity each) vehicle = each;
        host.run("tick 150");
        host.run("give doggiesnewvehicle:" + boss + "_behavior_controller");
        // This is the only use while the player stands up, and it binds the controller to the
        // vehicle.
        host.run("useentity " + vehicle.getId());
        host.run("sneak on");
        return vehicle;
    }

    @Test
    void silentHeavenTeleportsToTheBlockOnceUntilItsCooldownEnds() {
        VehicleEntity boss = bind("silent_heaven", "0 63 10");
        assertTrue(host.run("useon 0 63 -30").contains("> message.silent_heaven.controller.teleport_success"));
        host.run("tick 200");
        // After 200 ticks the boss stands within 5 blocks of z -30, which was 40 blocks from its
        // start.
        assertEquals(-30.0, boss.getZ(), 5.0);
        // A second target chosen within the cooldown is refused.
        assertTrue(host.run("useon 10 63 -30").contains("> message.silent_heaven.controller.teleport_cooldown"));
    }

    @Test
    void noiseRefusesToTeleport() {
        VehicleEntity boss = bind("noise", "0 63 10");
        assertTrue(host.run("useon 0 63 -30").contains("> message.noise.controller.teleport_blocked"));
        host.run("tick 200");
        // The Noise was deployed at z 10 and must not have moved past 0 toward the target at -30.
        assertTrue(boss.getZ() > 0);
    }
}
