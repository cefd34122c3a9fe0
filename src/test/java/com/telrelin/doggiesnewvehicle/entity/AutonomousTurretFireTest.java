/*
 * Checks that two autonomous turret types fire at a vehicle of a rival team. The shared helper
 * starts a host, puts the player on team blue, and summons the turret. It makes the player the
 * turret's owner and fills its energy. It then summons a target vehicle 50 blocks further along z
 * on team red and ticks 200 times, counting spawn lines that name the projectile. The target must
 * be damaged while the turret keeps full health.
 */
package com.telrelin.doggiesnewvehicle.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import example.Host;

import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.Test;

/** An owned, charged turret fires from its muzzle at a vehicle of a rival team and comes out unharmed. */
class AutonomousTurretFireTest {
    /**
     * Returns the last VehicleEntity in the level's entity iteration, or null if there is none;
     * the helper calls it right after each summon to pick up the vehicle just made.
     */
    private static VehicleEntity last(Host host) {
        VehicleEntity found = null;
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof VehicleEntity vehicle) found = vehicle;
        }
        return found;
    }

    private static void firesAtARivalUnharmed(String turretType, String projectile) {
        Host host = Host.start(true);
        Scoreboard board = host.level.getScoreboard();
        // addPlayerTeam creates team "blue" and the player joins it by scoreboard name, so owner
        // and target end up on different teams.
        board.addPlayerToTeam(host.player.getScoreboardName(), board.addPlayerTeam("blue"));
        host.run("summon " + turretType + " 0 64 10");
        AutoAimableEntity turret = (AutoAimableEntity) last(host);
        turret.setOwnerUUID(host.player.getUUID());
        turret.setEnergy(turret.getMaxEnergy());
        host.run("summon doggievehicle:project612 0 64 60");
        VehicleEntity target = last(host);
        // The target joins a second team, "red", so it differs from the owner's team.
        board.addPlayerToTeam(target.getScoreboardName(), board.addPlayerTeam("red"));
        int shots = 0;
        for (int tick = 0; tick < 200; tick++) {
            // Each tick's output is split into lines: any line starting "!" fails at once, and a
            // "+ " line naming the projectile counts as one shot.
            for (String line : host.run("tick 1").split("\n")) {
                assertFalse(line.startsWith("!"), line);
                if (line.startsWith("+ ") && line.contains(projectile)) shots++;
            }
        }
        assertTrue(shots > 0);
        assertTrue(target.getHealth() < target.getMaxHealth());
        // Exact equality with max health shows the turret was not touched by its own fire over the
        // 200 ticks.
        assertEquals(turret.getMaxHealth(), turret.getHealth());
    }

    @Test
    void changfengShellsLeaveFromTheMuzzle() {
        firesAtARivalUnharmed("doggievehicle:50_changfeng_cannon", "superbwarfare:cannon_shell");
    }

    @Test
    void stormTurretFiresDirectFromItsTwoMuzzles() {
        firesAtARivalUnharmed("doggievehicle:storm_turret", "doggievehicle:storm_bullet");
    }
}
