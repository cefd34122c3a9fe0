package com.telrelin.libertad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.telrelin.libertad.ship.LibertadEntity;

import example.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A freshly deployed Libertad loads its main guns from the shells its deployment stows, and each twin mount fires both from the console, out to the main range. */
class MainBatteryAmmoTest {
    // The ship deployed on the water by the player, who takes its helm looking aft.
    private static LibertadEntity helm(Host host) {
        host.run("tp 40 64 0");
        host.run("give libertad:libertad_deployer");
        host.run("useon 0 63 0");
        LibertadEntity ship = null;
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof LibertadEntity found) ship = found;
        }
        host.run("useentity " + ship.getId());
        host.run("look 180 0");
        return ship;
    }

    private static List<CannonShellEntity> shells(Host host) {
        List<CannonShellEntity> shells = new ArrayList<>();
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof CannonShellEntity shell) shells.add(shell);
        }
        return shells;
    }

    @Test
    void mainGunsReloadFromTheStowedShellsAndFireTwinSalvos() {
        Host host = Host.start(true);
        for (int x = -30; x <= 30; x++) {
            for (int z = -80; z <= 80; z++) {
                if (x != 0 || z != 0) host.level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
            }
        }
        LibertadEntity ship = helm(host);
        host.tick(610);
        for (var gun : ship.getGunDataMap().entrySet()) {
            if (gun.getKey().startsWith("main_")) assertEquals(1, gun.getValue().ammo.get(), gun.getKey());
        }
        assertEquals(0, ship.getItem(0).getCount(), "twelve AP shells, one per main gun");
        assertEquals(40, ship.getItem(1).getCount(), "the HE shells wait for the HE selection");

        // The helm's fire request toward yaw 180: the three mounts that bear there fire both barrels.
        host.run("fire");
        host.tick(1);
        List<CannonShellEntity> shells = shells(host);
        assertEquals(6, shells.size());
        // Aimed level at the horizon, they fly out to the 720-block range around their muzzle and are removed there.
        Map<CannonShellEntity, Vec3> muzzles = new HashMap<>();
        shells.forEach(shell -> muzzles.put(shell, shell.position().subtract(shell.getDeltaMovement())));
        host.tick(23);
        shells.forEach(shell -> assertTrue(shell.isAlive() && shell.distanceToSqr(muzzles.get(shell)) < 720 * 720));
        host.tick(2);
        shells.forEach(shell -> assertTrue(shell.isRemoved() && shell.position().distanceTo(muzzles.get(shell)) > 690));
    }

    @Test
    void theHelmsAmmoKeySelectsHeForTheNextSalvo() {
        Host host = Host.start(true);
        host.run("fill -30 56 -80 30 63 80 minecraft:water");
        host.run("fill 0 63 0 0 63 0 minecraft:stone");
        assertTrue(host.run("ammo").contains("! Not riding a vehicle"), "on foot there is no seat gun");
        LibertadEntity ship = helm(host);
        assertTrue(host.run("ammo").contains("> Ammo type 1 requested"));
        // The switch waits for the AP reload, then each main gun reloads with HE.
        host.tick(1210);
        assertEquals(28, ship.getItem(1).getCount(), "twelve HE shells loaded");
        host.run("fire");
        host.tick(1);
        List<CannonShellEntity> shells = shells(host);
        assertEquals(6, shells.size());
        shells.forEach(shell -> assertEquals(1, shell.getDurability(), "HE, not AP's 3"));
    }
}
