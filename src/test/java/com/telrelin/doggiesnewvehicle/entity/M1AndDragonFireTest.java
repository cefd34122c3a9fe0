/*
 * Checks each firing path of the M1 Yunlong and the dragon turrets. deployM1 gives and uses the
 * deployer, charges the M1 and waits 210 ticks. crewFromStation binds a remote weapon station to a
 * vehicle, places the station and enters it. The tests fire the M1 with a crowbar from near and
 * far, and by artillery indicator: once, then refused; at three ground targets; and out of range.
 * They also fire it from the station, fire the twin Bofors as crew, and fire a crate-deployed flak
 * 88 under remote crew. Each test gets its own host.
 */
package com.telrelin.doggiesnewvehicle.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.item.misc.ArtilleryIndicatorItem;
import com.atsuishio.superbwarfare.network.message.send.ArtilleryIndicatorFireMessage;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;

import example.Host;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** The M1 fires by crowbar, by indicator and by remote crew; the dragon guns fire crewed and remotely. */
class M1AndDragonFireTest {
    private final Host host = Host.start(true);

    /**
     * Returns the first instance of the type in the level's iteration order, or null if there is
     * none.
     */
    private <T extends Entity> T find(Class<T> type) {
        for (Entity entity : host.level.getEntities().getAll()) {
            if (type.isInstance(entity)) return type.cast(entity);
        }
        return null;
    }

    /**
     * Each search resumes one character past the last match, so overlapping matches are counted
     * too; output holding "+ #" twice gives 2.
     */
    private static int count(String output, String text) {
        int found = 0;
        for (int at = output.indexOf(text); at >= 0; at = output.indexOf(text, at + 1)) found++;
        return found;
    }

    /** The deployer puts the M1 down at 0 64 20.5 (muzzle 0.5 66.2 25.8); it is charged and unfolded. */
    private DnvM1YunlongEntity deployM1() {
        host.run("give doggiesnewvehicle:m1_yunlong_deployer");
        host.run("useon 0 63 20");
        DnvM1YunlongEntity m1 = find(DnvM1YunlongEntity.class);
        host.run("charge " + m1.getId() + " 200000");
        host.run("tick 210");
        return m1;
    }

    /** Binds a remote weapon station to the vehicle, places it at 3 63 0 and enters it with an empty hand. */
    private String crewFromStation(Entity vehicle) {
        // Moves to six blocks on the vehicle's low-z side so the binding use on it is within
        // reach, then returns to 0 64 0 to place the station.
        host.run("tp 0 64 " + (vehicle.getZ() - 6));
        host.run("give doggiesnewvehicle:remote_weapon_station");
        host.run("useentity " + vehicle.getId());
        host.run("tp 0 64 0");
        host.run("useon 3 63 0");
        host.run("give minecraft:air");
        // The output of the entering use is returned; the flak test looks in it for the
        // crew-entered message.
        return host.run("useon 3 64 0");
    }

    @Test
    void crowbarFiresTheM1OnlyFromCloseBy() {
        DnvM1YunlongEntity m1 = deployM1();
        host.run("give superbwarfare:crowbar");
        // From 0 64 0 the M1 at z 20.5 is about 20 blocks off, and the crowbar use spawns no
        // shell.
        assertFalse(host.run("useentity " + m1.getId()).contains("cannon_shell"), "20 blocks away");
        host.run("tp 0 64 15");
        String shot = host.run("useentity " + m1.getId());
        // The shell's spawn point must match the muzzle position given in deployM1's comment.
        assertTrue(shot.contains("+ ") && shot.contains("superbwarfare:cannon_shell") && shot.contains("at (0.50, 66.20, 25.80)"), shot);
        host.run("tick 5");
        // Five ticks after the shot the M1 still has full health, so its own shell did not hit it.
        assertEquals(m1.getMaxHealth(), m1.getHealth());
    }

    @Test
    void indicatorSlewsAndFiresTheM1OnceAndRefusesASecondOrder() {
        DnvM1YunlongEntity m1 = deployM1();
        host.run("tp 0 64 15");
        host.run("give superbwarfare:artillery_indicator");
        host.run("useentity " + m1.getId());
        var indicator = host.player.getMainHandItem();
        // The target block 0 64 220, about 200 blocks ahead of the M1, is written into the
        // indicator stack's data before setTarget and the fire message act on that stack.
        DnvNeoItemData.update(indicator, tag -> {
            tag.putInt("TargetX", 0);
            tag.putInt("TargetY", 64);
            tag.putInt("TargetZ", 220);
        });
        ((ArtilleryIndicatorItem) indicator.getItem()).setTarget(indicator, host.player);
        // The fire message's handler is invoked directly with the host player as sender, as if the
        // client had sent it.
        new ArtilleryIndicatorFireMessage().handler(() -> host.player);
        StringBuilder fired = new StringBuilder();
        for (int i = 0; i < 60; i++) fired.append(host.run("tick 1"));
        assertNotEquals(0.0F, m1.getTurretXRot(), "slewed up for the arc");
        // Over 60 ticks exactly one "+ #" spawn line appears, so one order gives one shot.
        assertEquals(1, count(fired.toString(), "+ #"), fired::toString);

        // A second order after the shot is answered with the unavailable message, and no spawn
        // line appears in the next 10 ticks.
        new ArtilleryIndicatorFireMessage().handler(() -> host.player);
        String refused = host.run("tick 10");
        assertTrue(refused.contains("> message.doggiesnewvehicle.m1_indicator.unavailable"), refused);
        assertFalse(refused.contains("+ "), refused);
    }

    @Test
    void indicatorShellsKillZombiesOnTheGroundAt100And200AheadAnd100EastAndATargetOutOfRangeIsRefused() {
        DnvM1YunlongEntity m1 = deployM1();
        host.run("tp 0 64 15");
        host.run("give superbwarfare:artillery_indicator");
        host.run("useentity " + m1.getId());
        // Ahead the muzzle stays where it is; 100 blocks east it swings 5.3 blocks round with the turret.
        for (String at : new String[] {"0 64 120", "0 64 220", "100 64 20"}) {
            host.run("summon minecraft:zombie " + at);
            // Each target gets another 1000 energy before its order.
            host.run("charge " + m1.getId() + " 1000");
            Monster zombie = find(Monster.class);
            // The ground block under the zombie is the target; the turret slews (and reloads) before the order.
            host.run("useon " + at.replace(" 64 ", " 63 "));
            host.run("tick 200");
            host.run("fire");
            // Sixty ticks let the shell fly and land before the zombie's health is read.
            host.run("tick 60");
            assertEquals(0.0F, zombie.getHealth(), at);
        }
        // 0 63 420 lies about 400 blocks from the M1, beyond the accepted targets, and the refusal
        // message comes back from the use itself.
        assertTrue(host.run("useon 0 63 420").contains("> message.doggiesnewvehicle.m1_indicator.unavailable"));
    }

    @Test
    void remoteCrewFromTheStationFiresTheM1() {
        DnvM1YunlongEntity m1 = deployM1();
        crewFromStation(m1);
        assertEquals(m1, host.player.getVehicle());
        // Riding the M1 is not enough: the player must also be its remote operator through the
        // station.
        assertTrue(m1.isRemoteOperator(host.player));
        String shot = host.run("fire");
        assertTrue(shot.contains("+ ") && shot.contains("superbwarfare:cannon_shell"), shot);
    }

    @Test
    void crewedTwinBoforsFiresOneShellPerTrigger() {
        host.run("summon doggievehicle:dragon_bofors_twin 0 64 8");
        DnvDragonTurretEntity twin = find(DnvDragonTurretEntity.class);
        // The turret is used before loading and charging; the 80 ticks then give it time to load
        // its HE shells.
        host.run("useentity " + twin.getId());
        host.run("load " + twin.getId() + " superbwarfare:small_shell_he 32");
        host.run("charge " + twin.getId() + " 20000");
        host.run("tick 80");
        // Two triggers two ticks apart must give exactly two small cannon shell spawn lines, one
        // per trigger.
        String shots = host.run("fire") + host.run("tick 2") + host.run("fire");
        assertEquals(2, shots.lines().filter(line -> line.startsWith("+ ") && line.contains("small_cannon_shell")).count(), shots);
    }

    @Test
    void crewlessFlak88FromItsCrateFiresAtAZombieUnderRemoteCrew() {
        // Entry 7 of the vehicle tab is placed as a crate on 0 63 10, and 40 ticks later the
        // turret it held is looked up.
        host.run("tab doggiesnewvehicle:doggies_vehicle 7");
        host.run("useon 0 63 10");
        host.run("tick 40");
        DnvDragonTurretEntity flak = find(DnvDragonTurretEntity.class);
        host.run("charge " + flak.getId() + " 100000");
        host.run("tick 200");
        // The zombie stands 40 blocks on the negative-z side; "look 180 0" turns the player to yaw
        // 180, which faces negative z, toward it.
        host.run("summon minecraft:zombie 0 64 -40");
        Monster zombie = find(Monster.class);
        // The expected text is the crew-entered message translated with the turret's display name,
        // searched in the station entry's output.
        assertTrue(crewFromStation(flak).contains("> " + Component.translatable("message.doggiesnewvehicle.m1_crew.entered",
                flak.getDisplayName()).getString()));
        host.run("look 180 0");
        host.run("tick 40");
        host.run("fire");
        host.run("tick 10");
        assertEquals(0.0F, zombie.getHealth());
    }
}
