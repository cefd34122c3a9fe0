/*
 * Checks the Libertad deployer used by a survival player standing beside a lake. The setup floods
 * y 63 around a centre block left as it was, stands the player at x 40 facing yaw 180 and gives
 * one deployer. ships() lists every Libertad in the level. said runs one console line and reports
 * whether that line produced a given deployer message. Tests cover a successful launch and the
 * refusals for dry land, a player who may not build and a second ship.
 */
package com.telrelin.libertad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.libertad.ship.LibertadEntity;

import example.Host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Libertad deployer used on a block at the water's edge. */
class ShipDeployerTest {
    private Host host;

    @BeforeEach
    void survivalPlayerBesideALake() {
        host = Host.start(true);
        // Turning instabuild off makes this a survival player, and the first test expects the
        // deployer to be gone from the hand after a launch.
        host.player.getAbilities().instabuild = false;
        for (int x = -30; x <= 30; x++) {
            for (int z = -80; z <= 80; z++) {
                // The centre column at x 0, z 0 is skipped, so that block keeps its original state
                // and is the target for useon.
                if (x != 0 || z != 0) host.level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
            }
        }
        host.run("tp 40 64 0");
        // The first test expects the launched ship at this same yaw of 180.
        host.player.setYRot(180);
        host.run("give libertad:libertad_deployer");
    }

    private List<LibertadEntity> ships() {
        List<LibertadEntity> ships = new ArrayList<>();
        host.level.getEntities().getAll().forEach(e -> { if (e instanceof LibertadEntity ship) ships.add(ship); });
        return ships;
    }

    /**
     * Only messages added while this line runs are searched, because the size is taken before the
     * line. The reason becomes a translatable key, for example "space" gives
     * message.libertad.deployer.space.
     */
    private boolean said(String line, String reason) {
        int before = host.player.receivedMessages.size();
        host.run(line);
        return host.player.receivedMessages.subList(before, host.player.receivedMessages.size())
                .contains(Component.translatable("message.libertad.deployer." + reason));
    }

    /**
     * A fresh ship must be centred on the block at x 0.5 and z 0.5, face yaw 180 and start with
     * full health and energy. After 40 ticks z must not have drifted and y must settle between
     * 63.5 and 63.7.
     */
    @Test
    void deployerLaunchesAFreshShipOnTheWaterAndIsUsedUp() {
        host.run("useon 0 63 0");
        LibertadEntity ship = ships().get(0);
        assertEquals(0.5, ship.getX());
        assertEquals(0.5, ship.getZ());
        assertTrue(ship.getY() > 63 && ship.getY() < 64, "at the waterline: " + ship.getY());
        assertEquals(180.0F, ship.getYRot());
        assertEquals(ship.getMaxHealth(), ship.getHealth());
        assertEquals(ship.getMaxEnergy(), ship.getEnergy());
        assertTrue(host.player.getMainHandItem().isEmpty());
        host.tick(40);
        assertEquals(0.5, ship.getZ());
        assertTrue(ship.getY() > 63.5 && ship.getY() < 63.7, "it floats at the waterline: " + ship.getY());
    }

    /**
     * Dry land at x 50 is refused with "space", and with mayBuild off the lake is refused with
     * "denied". Once a ship exists, a second deployer is refused with "space" too, leaving one
     * ship and the unused deployer in hand.
     */
    @Test
    void deployerRefusesDryLandASecondShipAndAPlayerWhoMayNotBuild() {
        assertTrue(said("useon 50 63 0", "space"), "no water beside the block");
        host.player.getAbilities().mayBuild = false;
        assertTrue(said("useon 0 63 0", "denied"));
        host.player.getAbilities().mayBuild = true;
        host.run("useon 0 63 0");
        host.run("give libertad:libertad_deployer");
        assertTrue(said("useon 0 63 0", "space"), "one Libertad per level");
        assertEquals(1, ships().size());
        assertEquals(1, host.player.getMainHandItem().getCount());
    }
}
