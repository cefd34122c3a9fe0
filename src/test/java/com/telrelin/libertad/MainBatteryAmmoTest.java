package com.telrelin.libertad;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.telrelin.libertad.ship.LibertadEntity;

import example.Host;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A freshly deployed Libertad loads its main guns from the shells its deployment stows, and each twin mount fires both. */
class MainBatteryAmmoTest {
    @Test
    void mainGunsReloadFromTheStowedShellsAndFireTwinSalvos() {
        Host host = Host.start(true);
        for (int x = -30; x <= 30; x++) {
            for (int z = -80; z <= 80; z++) {
                if (x != 0 || z != 0) host.level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
            }
        }
        host.run("tp 40 64 0");
        host.run("give libertad:libertad_deployer");
        host.run("useon 0 63 0");
        LibertadEntity ship = null;
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof LibertadEntity found) ship = found;
        }
        host.run("useentity " + ship.getId());
        host.player.setYRot(180);
        host.tick(610);
        for (var gun : ship.getGunDataMap().entrySet()) {
            if (gun.getKey().startsWith("main_")) assertEquals(1, gun.getValue().ammo.get(), gun.getKey());
        }
        assertEquals(0, ship.getItem(0).getCount(), "twelve AP shells, one per main gun");
        assertEquals(40, ship.getItem(1).getCount(), "the HE shells wait for the HE selection");

        // The helm's fire request toward yaw 180: the three mounts that bear there fire both barrels.
        ship.vehicleShoot(host.player, (UUID) null, null);
        host.tick(1);
        int shells = 0;
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof CannonShellEntity) shells++;
        }
        assertEquals(6, shells);
    }
}
