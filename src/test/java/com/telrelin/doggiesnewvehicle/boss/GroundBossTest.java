/*
 * Covers the two ground bosses, the Noise and Silent Heaven, from deployment through combat,
 * damage rules, player targeting and Silent Heaven's phase change. deploy places a boss at 0 63 10
 * and takes the last vehicle in the level. run sends a command and fails the test when the output
 * holds "! ", so every step that should succeed is checked as it goes. The parameterised tests run
 * once for each boss. targeting reads the combat-target flag from whichever of the two classes the
 * boss belongs to.
 */
package com.telrelin.doggiesnewvehicle.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.noise.entity.NoiseVehicleEntity;
import com.telrelin.silentheaven.entity.SilentHeavenVehicleEntity;

import example.Host;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** The Noise and Silent Heaven deploy, fight a tank, follow their damage rules and change phase. */
class GroundBossTest {
    private final Host host = Host.start(true);

    private <T extends Entity> T last(Class<T> type) {
        T last = null;
        // Returns the last match in the level's iteration order, or null when there is none.
        for (Entity entity : host.level.getEntities().getAll()) if (type.isInstance(entity)) last = type.cast(entity);
        return last;
    }

    private String run(String line) {
        String out = host.run(line);
        assertFalse(out.contains("! "), out);
        return out;
    }

    private VehicleEntity deploy(String boss) {
        run("give doggiesnewvehicle:" + boss + "_deployer");
        run("useon 0 63 10");
        return last(VehicleEntity.class);
    }

    private static boolean targeting(VehicleEntity boss) {
        // Any boss that is not a Noise is cast to Silent Heaven; another vehicle type would throw
        // ClassCastException.
        return boss instanceof NoiseVehicleEntity noise ? noise.hasCombatTarget() : ((SilentHeavenVehicleEntity) boss).hasCombatTarget();
    }

    @ParameterizedTest
    @ValueSource(strings = {"noise", "silent_heaven"})
    void bossFightsATankUntilItIsAWreck(String boss) {
        deploy(boss);
        run("give doggiesnewvehicle:" + boss + "_deployer");
        // A second deployment at the same spot is refused for lack of space; this call goes
        // through host.run, so its output is not checked for "! ".
        assertTrue(host.run("useon 0 63 10").contains("> message.doggiesnewvehicle.vehicle_deploy.space"));
        run("summon doggievehicle:apocalypse 20 64 30");
        VehicleEntity tank = last(VehicleEntity.class);
        run("tick 350");
        // The tank may be removed by now rather than left as a wreck, so both cases count.
        assertTrue(tank.isRemoved() || tank.isWreck(), "health " + tank.getHealth());
    }

    @Test
    void theNoiseHasNoSeatForAPlayer() {
        VehicleEntity noise = deploy("noise");
        run("give doggiesnewvehicle:dsx1");
        // Using the Noise while holding the dsx1 item passes and does not seat the player.
        assertTrue(run("useentity " + noise.getId()).contains("PASS"));
        assertFalse(host.player.isPassenger());
    }

    @Test
    void silentHeavenSurvivesALethalHitAndFightsOnInPhaseTwo() {
        SilentHeavenVehicleEntity boss = (SilentHeavenVehicleEntity) deploy("silent_heaven");
        run("tick 100");
        // The 20000 damage is far above the boss's health, yet it stays at exactly 1.0 and enters
        // phase 1.
        run("damage " + boss.getId() + " 20000");
        assertEquals(1.0F, boss.getHealth());
        assertEquals(1, boss.getPhase());
        run("tick 200");
        // Partway through the transition its health is between 1 and 3000; after 370 ticks in all
        // it is back at 3000 and in phase 2.
        assertTrue(boss.getHealth() > 1.0F && boss.getHealth() < 3000.0F, "heals over the transition");
        run("tick 170");
        assertEquals(3000.0F, boss.getHealth());
        assertEquals(2, boss.getPhase());
        run("summon doggievehicle:apocalypse 20 64 30");
        VehicleEntity tank = last(VehicleEntity.class);
        run("tick 200");
        // Only the tank's health is checked, to show that the boss still fights in phase 2.
        assertTrue(tank.getHealth() < tank.getMaxHealth());
    }

    @ParameterizedTest
    @ValueSource(strings = {"noise", "silent_heaven"})
    void meleeOfAPlayerDoesNothingAndAnExplosionHurts(String boss) {
        VehicleEntity vehicle = deploy(boss);
        run("tick 150");
        // Calls hurt directly with a player-attack source, which must return false and leave
        // health full.
        assertFalse(vehicle.hurt(host.level.damageSources().source(DamageTypes.PLAYER_ATTACK, host.player, host.player), 100));
        assertEquals(vehicle.getMaxHealth(), vehicle.getHealth());
        // Explosion damage through the command must lower health.
        run("damage " + vehicle.getId() + " 100 minecraft:explosion");
        assertTrue(vehicle.getHealth() < vehicle.getMaxHealth());
    }

    @ParameterizedTest
    @ValueSource(strings = {"noise", "silent_heaven"})
    void bossIgnoresACreativePlayerAndTargetsASurvivalOne(String boss) {
        VehicleEntity vehicle = deploy(boss);
        // After 300 ticks near a creative player the boss still has no combat target.
        run("tick 300");
        assertFalse(targeting(vehicle));
        run("gamemode survival");
        run("tick 40");
        assertTrue(targeting(vehicle));
        run("tick 200");
        // Two hundred ticks after the switch to survival, the player has been killed.
        assertTrue(host.player.isDeadOrDying() || host.player.isRemoved());
    }

    @ParameterizedTest
    @ValueSource(strings = {"noise", "silent_heaven"})
    void mainGunShotLeavesTheRaisedBarrelAtATankOnAPillar(String boss) {
        VehicleEntity vehicle = deploy(boss);
        // Fills a stone pillar over x 18 to 22, y 64 to 79 and z 38 to 42, then puts the tank on
        // its top at y 80.
        run("fill 18 64 38 22 79 42 minecraft:stone");
        run("summon doggievehicle:apocalypse 20.5 80 40.5");
        // Matches the spawn line of a cannon shell or a Noise laser bolt; group 2 is the y
        // coordinate of the projectile at spawn.
        Pattern shot = Pattern.compile("\\+ #\\d+ (superbwarfare:cannon_shell|doggievehicle:noise_laser_bolt) \\S+ at \\(\\S+, (\\S+),");
        // Steps one tick at a time, up to 400, and checks only the first shot seen.
        for (int tick = 0; tick < 400; tick++) {
            Matcher matcher = shot.matcher(run("tick 1"));
            if (matcher.find()) {
                // The barrels pitch about mounts 3.57 above the hull, so raised barrels fire from higher up.
                assertTrue(Double.parseDouble(matcher.group(2)) > vehicle.getY() + 3.57, matcher.group());
                return;
            }
        }
        fail("no main-gun shot");
    }
}
