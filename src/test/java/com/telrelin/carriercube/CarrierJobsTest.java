/*
 * Drives dnvcarriercube through the host's console lines ("carriercube" subcommands, "tick N",
 * "input", "fire") and then reads the resulting entities from host.level. Each test builds its own
 * host. The parked and launched helpers chain the spawn, deck lock, boarding and launch steps in a
 * fixed order, and launched runs on top of parked. The carrier's flight-deck phase is read back
 * from its bridge view. Most waits are fixed tick counts. If a step gets slower, the later reads
 * see an earlier state.
 */
package com.telrelin.carriercube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Each carrier and aircraft job of dnvcarriercube, run from its console lines. */
class CarrierJobsTest {
    /**
     * Built in a field initializer, so under JUnit's default per-method lifecycle every test
     * starts on a fresh host and world.
     */
    private final Host host = Host.start(true);

    private List<CubeVehicle> vehicles(boolean carriers) {
        List<CubeVehicle> found = new ArrayList<>();
        // Splits CubeVehicle entities on their carrier() flag: true gives carriers and false gives
        // aircraft, including placed target aircraft.
        for (Entity e : host.level.getEntities().getAll()) if (e instanceof CubeVehicle v && v.carrier() == carriers) found.add(v);
        return found;
    }

    private CubeVehicle carrier() {
        // Takes the first carrier in entity iteration order and throws if none exists. In tests
        // with one carrier, that is always the one spawned.
        return vehicles(true).get(0);
    }

    private String phase() {
        // The phase is a string in the carrier's bridge view. These tests see READY, CRUISE and
        // COUNTDOWN.
        return carrier().bridgeView().getString("phase");
    }

    /** Spawns a carrier, locks its deck and boards a fighter from the hangar; the player ends up parked on the lift. */
    private CubeVehicle parked() {
        // The order matters: the deck is locked with hover and given 20 ticks before the flight
        // station and boarding commands run.
        host.run("carriercube spawn");
        host.run("carriercube hover");
        host.tick(20);
        host.run("carriercube flight_station");
        host.run("carriercube board_aircraft");
        host.tick(156);
        // Boarding leaves the player riding the fighter, so the aircraft is read as the player's
        // vehicle after 156 ticks. The cast fails if the player rides anything else.
        return (CubeVehicle) host.player.getVehicle();
    }

    private CubeVehicle launched() {
        CubeVehicle plane = parked();
        // Uses the same pilot_launch command and 280-tick wait as the boarding test, so the plane
        // returned is already in flight.
        host.run("carriercube pilot_launch");
        host.tick(280);
        return plane;
    }

    @Test
    void aThirdCarrierIsRefusedUntilOneIsDestroyed() {
        host.run("carriercube spawn");
        // The first carrier's id is saved before dismounting, because afterwards it can no longer
        // be reached through the player.
        int first = host.player.getVehicle().getId();
        host.run("dismount");
        // Each spawn is made 300 blocks from the last. Only the third spawn, at x 600, is refused.
        host.run("tp 300 64 0");
        host.run("carriercube spawn");
        host.run("dismount");
        host.run("tp 600 64 0");
        assertTrue(host.run("carriercube spawn").contains("本维度已有两艘母舰"));
        host.run("tab doggiesnewvehicle:doggies_vehicle 45");
        // A carrier crate from the creative tab is also refused while the two slots are taken.
        // After 60 ticks it reports that the crate is kept, and the carrier count stays at 2.
        host.run("useon 600 63 3");
        assertTrue(host.run("tick 60").contains("本维度母舰名额已占用，集装箱已保留"));
        assertEquals(2, vehicles(true).size());

        // Once the first carrier is destroyed and 200 ticks pass, a slot frees up. A new spawn at
        // x 900 then reports a new carrier and puts the player at its controls.
        host.run("damage " + first + " 100000");
        host.tick(200);
        host.run("tp 900 64 0");
        assertTrue(host.run("carriercube spawn").contains("+ #"));
        assertTrue(host.player.getVehicle() instanceof CubeVehicle v && v.carrier());
    }

    @Test
    void hoverLocksTheDeckAndOnlyTheHelmResumes() {
        host.run("carriercube spawn");
        // Resuming is refused while the deck is not in operation. Only after hover, and the
        // deck-locked message within 20 ticks, is the phase READY.
        assertTrue(host.run("carriercube resume").contains("message.dnvcarriercube.deck.operation"));
        host.run("carriercube hover");
        assertTrue(host.run("tick 20").contains("message.dnvcarriercube.deck.locked [81]"));
        assertEquals("READY", phase());
        host.run("dismount");
        // Off the helm, resume is refused with the helm message. After the crew line the same
        // resume is accepted, and one tick later the phase is CRUISE.
        assertTrue(host.run("carriercube resume").contains("message.dnvcarriercube.deck.helm"));
        host.run("carriercube crew");
        host.run("carriercube resume");
        host.tick(1);
        assertEquals("CRUISE", phase());
    }

    @Test
    void boardingRaisesTheFighterAndPilotLaunchReleasesItAheadOfTheBow() {
        CubeVehicle plane = parked();
        assertFalse(plane.carrier());
        assertTrue(plane.onDeck());
        // The parked fighter sits at y 81.03 on the lift, with a tolerance of 0.01.
        assertEquals(81.03, plane.getY(), 0.01);
        // From the fighter's seat, the carrier's resume is refused with the helm message.
        assertTrue(host.run("carriercube resume").contains("message.dnvcarriercube.deck.helm"));
        host.run("carriercube pilot_launch");
        host.tick(280);
        assertFalse(plane.onDeck());
        assertEquals(host.player, plane.getFirstPassenger());
        // After release the pilot is still the plane's first passenger, and the plane is more than
        // 60 blocks past the carrier along z.
        assertTrue(plane.getZ() > carrier().getZ() + 60, "released past the bow: " + plane.getZ());
    }

    @Test
    void automaticLaunchReleasesTheBoardedFighterAndTheReturnKeyCallsItBack() {
        host.run("carriercube spawn");
        host.run("carriercube hover");
        host.tick(20);
        // Automatic launch is switched on before boarding, so no pilot_launch line is run. The
        // fighter is already released within the 456 ticks.
        host.run("carriercube auto_on");
        host.run("carriercube flight_station");
        host.run("carriercube board_aircraft");
        host.tick(456);
        CubeVehicle plane = (CubeVehicle) host.player.getVehicle();
        assertFalse(plane.onDeck());
        assertTrue(plane.getZ() > carrier().getZ() + 60);
        // In flight, the return key answers with the carrier-takeover message.
        assertTrue(host.run("carriercube return_key").contains("母舰已接管"));
    }

    @Test
    void inFlightTheFighterClimbsFiresItsCannonAndGuidesItsMissile() {
        // The target aircraft is placed before launching, so vehicles(false).get(0) finds it
        // rather than the fighter.
        host.run("tab doggiesnewvehicle:doggies_vehicle 46");
        host.run("useon 0 63 600");
        host.tick(40);
        CubeVehicle target = vehicles(false).get(0);
        CubeVehicle plane = launched();
        double y = plane.getY();
        float power = plane.getPower();
        host.run("input forward up");
        host.tick(40);
        // Holding forward and up for 40 ticks must raise the plane by more than 5 blocks and its
        // power by more than 0.35.
        assertTrue(plane.getY() > y + 5 && plane.getPower() > power + 0.35f, "climbs with its thrust rising");
        double speed = plane.getDeltaMovement().length();
        // An input line with no keys releases them all. Power must fall below 0.1 and speed by
        // more than 0.5 within 40 ticks.
        host.run("input");
        host.tick(40);
        assertTrue(plane.getPower() < 0.1f && plane.getDeltaMovement().length() < speed - 0.5, "slows with no keys");

        // The fire output names the spawned projectile's entity id: a cannon shell on weapon 0 and
        // the missile on weapon 1. The missile is aimed with a small look offset toward the
        // target.
        assertTrue(host.run("fire").contains("superbwarfare:small_cannon_shell"));
        host.run("look 0 8");
        host.run("weapon 1");
        assertTrue(host.run("fire").contains("dnvcarriercube:feiying_missile"));
        host.tick(60);
        assertTrue(target.getHealth() < target.getMaxHealth());
    }

    @Test
    void theMissileNeedsALockedTarget() {
        launched();
        host.run("weapon 1");
        // With no target aircraft in the world, firing weapon 1 spawns no missile.
        assertFalse(host.run("fire").contains("dnvcarriercube:feiying_missile"));
    }

    @Test
    void captureParksTheFighterAndLoweringStowsItsCrate() {
        CubeVehicle plane = launched();
        host.run("carriercube capture");
        StringBuilder out = new StringBuilder();
        // Runs up to 30 batches of 50 ticks, at most 1500 ticks, and keeps all output until the
        // secured message appears.
        for (int i = 0; i < 30 && !out.toString().contains("Aircraft secured"); i++) out.append(host.run("tick 50"));
        assertTrue(out.toString().contains("Aircraft secured"));
        assertTrue(plane.onDeck());
        host.run("carriercube return_to_carrier");
        assertEquals(carrier(), host.player.getVehicle());
        // Returning to the carrier seats the player at seat index 0, the helm.
        assertEquals(0, carrier().getSeatIndex(host.player));
        host.run("carriercube lower_aircraft");
        host.tick(160);
        assertTrue(plane.isRemoved());
        CubeHangar hangar = carrier().hangar();
        // Lowering the parked fighter removes its entity after 160 ticks, and both hangar bays
        // still hold boxes that CubeHangar allows. The assertion also expects bayAt(0) to be
        // empty.
        assertTrue(CubeHangar.allowed(hangar.box(CubeHangar.Bay.ONE)) && CubeHangar.allowed(hangar.box(CubeHangar.Bay.TWO)));
        assertNull(hangar.bayAt(0));
    }

    @Test
    void theHelmLaunchesAPilotsFighterAndCanAbortTheCountdown() {
        host.run("carriercube spawn");
        host.run("carriercube hover");
        host.tick(20);
        // The fighter is boarded while the player named Pilot is active and read from host.player
        // before switching back to Dev. Dev then runs launch from the helm.
        host.run("player Pilot");
        host.run("carriercube crew");
        host.run("carriercube flight_station");
        host.run("carriercube board_aircraft");
        host.tick(156);
        CubeVehicle plane = (CubeVehicle) host.player.getVehicle();
        host.run("player Dev");
        host.run("carriercube launch");
        host.tick(100);
        assertEquals("COUNTDOWN", phase());
        // An abort during COUNTDOWN returns the phase to READY within 20 ticks. A second launch
        // then releases the plane within 280 ticks.
        host.run("carriercube abort");
        host.tick(20);
        assertEquals("READY", phase());
        host.run("carriercube launch");
        assertTrue(host.run("tick 280").contains("Aircraft released to SBW flight"));
        assertFalse(plane.onDeck());
    }

    @Test
    void theHelmDisbandsAnAircraftInFlightOnceAndItRejoins() {
        CubeVehicle plane = launched();
        host.run("player Helm");
        host.run("carriercube crew");
        String id = plane.getUUID().toString();
        assertTrue(host.run("carriercube disband " + id).contains("已解除编组，出动机位与仓位已释放"));
        // A second disband of the same UUID is refused with the changed-slot message, so each
        // disband applies only once.
        assertTrue(host.run("carriercube disband " + id).contains("该机位已变更或战机正在甲板作业，请重新选择"));
        host.run("player Dev");
        // After the disband, the pilot can link to the nearest carrier again with join_carrier.
        assertTrue(host.run("carriercube join_carrier").contains("已连接最近的可用母舰"));
    }

    @Test
    void theCarrierCruisesToItsWaypointAndWarps() {
        host.run("carriercube spawn");
        host.run("carriercube waypoint 0 900");
        host.run("carriercube cruise 0 900");
        host.tick(2000);
        // Positions land on block centres, so reaching waypoint z 900 reads as 900.5, within one
        // block.
        assertEquals(900.5, carrier().getZ(), 1);
        host.run("carriercube warp 2000 2000");
        host.tick(900);
        // After the warp, both x and z must be at 2000.5, within one block, after 900 ticks.
        assertEquals(2000.5, carrier().getX(), 1);
        assertEquals(2000.5, carrier().getZ(), 1);
    }

    @Test
    void aPilotedCarrierHoldsItsHeightUntilUpIsHeld() {
        host.run("carriercube spawn");
        double y = carrier().getY();
        host.run("input");
        host.run("tick 100");
        // With no keys held, height stays within 1e-6 over 100 ticks. Holding up for 20 ticks
        // raises it by exactly 2, which is 0.1 per tick.
        assertEquals(y, carrier().getY(), 1e-6);
        host.run("input up");
        host.run("tick 20");
        assertEquals(y + 2, carrier().getY(), 1e-6);
    }

    @Test
    void aScanFillsTheRadarPage() {
        host.run("carriercube spawn");
        host.run("carriercube scan");
        host.tick(400);
        host.run("carriercube radar_page true 0 *");
        // NBT list type 10 is compound tags. With the "*" filter the first page holds 24 rows, and
        // the first row's type is CubeRadar.SLIME.
        var rows = carrier().bridgeView().getCompound("radarPage").getList("rows", 10);
        assertEquals(24, rows.size());
        assertEquals(CubeRadar.SLIME, rows.getCompound(0).getString("t"));
    }

    @Test
    void aCrowbarPacksAnEmptyCarrierWithItsHangarIntoACrate() {
        host.run("carriercube spawn");
        CubeVehicle ship = carrier();
        // Bay TWO is emptied first so the test can check that an empty bay stays empty through
        // packing and placing.
        ship.hangar().setBox(CubeHangar.Bay.TWO, ItemStack.EMPTY);
        host.run("dismount");
        host.run("give superbwarfare:crowbar");
        host.run("sneak on");
        // A sneaking use of the crowbar on the dismounted carrier removes it and puts a container
        // into hotbar slot 1.
        host.run("useentity " + ship.getId());
        assertTrue(ship.isRemoved());
        host.run("sneak off");
        assertTrue(host.run("slot 1").contains("superbwarfare:container"));
        host.run("useon 0 63 -40");
        host.tick(40);
        CubeVehicle placed = carrier();
        // Using the crate on block 0 63 -40 places the carrier one block higher, at 0 64 -40, with
        // its hangar contents carried over.
        assertEquals(new BlockPos(0, 64, -40), placed.blockPosition());
        assertTrue(CubeHangar.allowed(placed.hangar().box(CubeHangar.Bay.ONE)));
        assertTrue(placed.hangar().box(CubeHangar.Bay.TWO).isEmpty());
    }
}
