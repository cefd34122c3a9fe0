/*
 * Drives the Libertad warship through Host console lines on a lake: steering, automatic guns, crew
 * keys, seats, rendering, armour and crate placement. lake() runs before every test, filling water
 * from y 56 to 63 over x -30 to 30 and z -80 to 80 and standing the player at x 40 on dry ground.
 * helm() puts a stone at the centre, deploys the ship on it and mounts the current player. find
 * scans all loaded entities, optionally filtered by a predicate, to pick out ships, shells and
 * mobs. Several tests switch the acting player by name, and they treat any '!' in console output
 * as a failure.
 */
package com.telrelin.libertad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.telrelin.libertad.ship.LibertadEntity;

import example.Host;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.client.CameraType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Libertad on a lake, from the console: its helm, batteries, armour and crate. */
class LibertadShipTest {
    private Host host;

    /**
     * BeforeEach runs before each test, so every test starts from a new Host and an untouched
     * lake.
     */
    @BeforeEach
    void lake() {
        host = Host.start(true);
        host.run("fill -30 56 -80 30 63 80 minecraft:water");
        host.run("tp 40 64 0");
    }

    /** Deploys the ship over a stone at the centre of the lake and takes its helm. */
    private LibertadEntity helm() {
        // The stone gives useon a solid block at the lake's centre; find returns the first ship in
        // the level, which is the one just deployed.
        host.run("fill 0 63 0 0 63 0 minecraft:stone");
        host.run("give libertad:libertad_deployer");
        host.run("useon 0 63 0");
        LibertadEntity ship = find(LibertadEntity.class);
        host.run("useentity " + ship.getId());
        return ship;
    }

    private <T extends Entity> T find(Class<T> type) {
        return find(type, entity -> true);
    }

    /**
     * The entity is cast before the predicate runs, so predicates can call typed methods such as
     * getX or isAlive; null is returned when nothing matches.
     */
    private <T extends Entity> T find(Class<T> type, Predicate<T> test) {
        for (Entity entity : host.level.getEntities().getAll()) {
            if (type.isInstance(entity) && test.test(type.cast(entity))) return type.cast(entity);
        }
        return null;
    }

    /**
     * Forward for 40 ticks must keep x exactly at 0.5, carry the ship past z 5 because yaw 0 faces
     * +z, and keep it between y 63 and 64. Then 40 ticks of left must leave yaw at -14 within
     * 0.01, an average of 0.35 degrees per tick.
     */
    @Test
    void theHelmDrivesTheShipAlongItsHeadingAndTurnsIt() {
        LibertadEntity ship = helm();
        host.run("input forward");
        host.tick(40);
        assertEquals(0.5, ship.getX(), 1e-6);
        assertTrue(ship.getZ() > 5, "yaw 0 heads south: " + ship.getZ());
        assertTrue(ship.getY() > 63 && ship.getY() < 64, "afloat: " + ship.getY());
        host.run("input left");
        host.tick(40);
        assertEquals(-14.0F, ship.getYRot(), 0.01F);
    }

    @Test
    void airDefenceAndSecondariesShootHostilesWithTheLoadedShells() {
        LibertadEntity ship = helm();
        Libertad.NETWORK.sendToServer(new Libertad.ToggleSecondaries(ship.getId()));
        host.run("load " + ship.getId() + " superbwarfare:small_shell_ap 64");
        host.run("summon minecraft:zombie 250 64 0");
        host.run("summon minecraft:zombie 40 64 0");
        // The two zombies are told apart by x 200, one at 250 and one at 40; 20 is a zombie's full
        // health, used below as untouched.
        Zombie far = find(Zombie.class, zombie -> zombie.getX() > 200), near = find(Zombie.class, zombie -> zombie.getX() < 200);
        boolean secondaryShell = false;
        // The loop stops as soon as the far zombie is hurt or after 300 ticks, and |= keeps
        // secondaryShell true once any cannon shell has been seen.
        for (int tick = 0; tick < 300 && far.getHealth() == 20; tick++) {
            host.tick(1);
            secondaryShell |= find(CannonShellEntity.class) != null;
        }
        assertTrue(near.getHealth() < 20, "the air defence's 45 damage");
        assertTrue(far.getHealth() < 20 && secondaryShell, "beyond the air defence, a secondary shell");
        // 64 small shells were loaded, so a count of 63 in slot 2 means exactly one was used.
        assertEquals(63, ship.getItem(2).getCount(), "one small shell (loaded after the two main-gun slots) per air defence shot");
    }

    /**
     * The wolf at x 250 is tagged libertad_hostile. A shell past x 100 counts as fired toward it,
     * and the loop ends on its death or after 300 ticks. By then both the wolf and the zombie at x
     * 40 must be dead.
     */
    @Test
    void secondariesShellASmallTaggedTargetOnTheGroundFarOut() {
        helm();
        assertTrue(host.run("key key.libertad.secondaries").contains("> message.libertad.control.secondary_on"));
        host.run("summon minecraft:wolf 250 64 0");
        Wolf wolf = find(Wolf.class);
        host.run("tag " + wolf.getId() + " libertad_hostile");
        host.run("summon minecraft:zombie 40 64 0");
        Zombie zombie = find(Zombie.class);
        boolean shell = false;
        for (int tick = 0; tick < 300 && wolf.isAlive(); tick++) {
            host.tick(1);
            shell |= find(CannonShellEntity.class, found -> found.getX() > 100) != null;
        }
        assertTrue(shell && !wolf.isAlive(), "a secondary shell lands on the wolf at 250 blocks, level with the ground");
        assertFalse(zombie.isAlive(), "the zombie at 40 too");
    }

    @Test
    void theCrewsKeysAnswerAndTheLitShipRenders() {
        LibertadEntity ship = helm();
        assertTrue(host.run("key key.libertad.secondaries").contains("> message.libertad.control.secondary_on"));
        String frame = host.run("frame");
        assertTrue(frame.contains("render #" + ship.getId() + " libertad:libertad") && !frame.contains("!"), frame);
        // A second named player mounts while the first holds the helm, and must land in seat index
        // 1; from there the secondaries key is answered with the helm message.
        host.run("player Bob");
        host.run("useentity " + ship.getId());
        assertEquals(1, ship.getSeatIndex(host.player));
        assertTrue(host.run("key key.libertad.secondaries").contains("> message.libertad.control.helm"), "seat 1 has no say");
        host.run("player Dev");
        // With DNV loaded the ship's mode key is the Blizzard's.
        assertTrue(host.run("key key.doggiesnewvehicle.blizzard_mode").contains("> message.libertad.control.crew_on"));
        // Without this tick the second press would not be seen as a new press, and the cooldown
        // reply would not be reached.
        host.run("tick 1"); // the key is seen up again before the second press
        assertTrue(host.run("key key.doggiesnewvehicle.blizzard_mode").contains("> message.libertad.control.mode_cooldown"));
    }

    /**
     * Here the second named player deploys and takes the helm, and the first mounts a side seat.
     * The watch_camera key must switch the client to third-person back, rendering the player's
     * camera at fov 70. After the helm turns crew mode on, 20 ticks from the side seat must show a
     * libertad:controls/2 line with no failure.
     */
    @Test
    void aSideSeatUnderAnotherHelmWatchesTheShipThenAimsItsGunsInMulticrew() {
        host.run("player Bob");
        LibertadEntity ship = helm();
        host.run("player Dev");
        host.run("useentity " + ship.getId());
        host.run("key key.libertad.watch_camera");
        assertEquals(CameraType.THIRD_PERSON_BACK, host.client.minecraft.options.getCameraType());
        String watch = host.run("frame");
        assertTrue(watch.contains("camera #" + host.player.getId() + " minecraft:player: third person, fov 70.0") && !watch.contains("!"), watch);
        host.run("player Bob");
        assertTrue(host.run("key key.doggiesnewvehicle.blizzard_mode").contains("> message.libertad.control.crew_on"));
        host.run("player Dev");
        String out = host.run("tick 20");
        assertTrue(out.contains("<< libertad:controls/2") && !out.contains("!"), "the side seat's input: " + out);
    }

    /**
     * Worked through the cumulative health: 100 explosion damage costs only 25, a quarter; 100
     * untyped damage costs the full 100, for 125 lost; 100 arrow damage costs 25 again, for 150
     * lost.
     */
    @Test
    void heavyArmourCapsExplosionsAndProjectilesAtAQuarter() {
        LibertadEntity ship = helm();
        host.run("damage " + ship.getId() + " 100 minecraft:explosion");
        assertEquals(ship.getMaxHealth() - 25, ship.getHealth());
        host.run("damage " + ship.getId() + " 100");
        assertEquals(ship.getMaxHealth() - 125, ship.getHealth());
        host.run("damage " + ship.getId() + " 100 minecraft:arrow");
        assertEquals(ship.getMaxHealth() - 150, ship.getHealth());
    }

    @Test
    void theShipsCrateOpensBesideWaterOnly() {
        List<ItemStack> tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse("doggiesnewvehicle:doggies_vehicle")).getDisplayItems();
        // Finds the creative tab entry whose block entity data mentions libertad:libertad;
        // String.valueOf turns missing data into "null", so those stacks never match. The tab line
        // takes the index plus one.
        String crate = "tab doggiesnewvehicle:doggies_vehicle " + (1 + IntStream.range(0, tab.size()).filter(i ->
                String.valueOf(tab.get(i).get(DataComponents.BLOCK_ENTITY_DATA)).contains("libertad:libertad")).findFirst().orElseThrow());
        host.run(crate);
        // The first crate goes on dry land at x 50, outside the lake's x 30 edge. The second goes
        // on a stone set at y 62 inside the lake, so its crate sits in the water layer at y 63.
        host.run("useon 50 63 0");
        host.run("fill 0 62 0 0 62 0 minecraft:stone");
        host.run(crate);
        host.run("useon 0 62 0");
        host.tick(100);
        // After 100 ticks the dry-land crate must still be shut, and the ship found must be the
        // one from the water crate, centred at x 0.5 and afloat.
        assertFalse(host.level.getBlockState(new BlockPos(50, 64, 0)).getValue(ContainerBlock.OPENED), "on dry land it stays shut");
        LibertadEntity ship = find(LibertadEntity.class);
        assertEquals(0.5, ship.getX());
        assertTrue(ship.getY() > 63 && ship.getY() < 64, "afloat where the crate stood: " + ship.getY());
    }
}
