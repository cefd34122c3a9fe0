/*
 * Checks that the mothership brings up its boss bar on arrival, permits only one ship, and crashes
 * when it is shot down. run fails the test on "! " in the output, and last takes the newest
 * matching entity. The tests read the ship's messages, its wreck state and its height after set
 * numbers of ticks.
 */
package com.telrelin.doggiesnewvehicle.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;

import example.Host;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The mothership arrives, is the only ship and crashes when shot down. */
class MothershipBossTest {
    private final Host host = Host.start(true);

    /**
     * Returns the last entity of the type in iteration order, or null.
     */
    private <T extends Entity> T last(Class<T> type) {
        T last = null;
        for (Entity entity : host.level.getEntities().getAll()) if (type.isInstance(entity)) last = type.cast(entity);
        return last;
    }

    private String run(String line) {
        String out = host.run(line);
        assertFalse(out.contains("! "), out);
        return out;
    }

    @Test
    void arrivesWithItsBossBarAndIsTheOnlyShip() {
        run("give doggiesnewvehicle:ses_executor_of_truth_deployer");
        run("useon 0 63 20");
        DnvMothershipEntity ship = last(DnvMothershipEntity.class);
        assertTrue(run("tick 200").contains("> boss bar entity.doggievehicle.ses_executor_of_truth"));
        run("give doggiesnewvehicle:ses_executor_of_truth_deployer");
        // A second deployer, used well away from the first ship, is refused with the limit message
        // while one ship exists.
        assertTrue(run("useon 30 63 -30").contains("> message.doggiesnewvehicle.ses_executor_of_truth_deployer.limit"));
        // The presence command must list the UUID of the ship that exists.
        assertTrue(run("dnv mothership presence").contains(ship.getUUID().toString()));
    }

    @Test
    void shotDownShipFallsAsAWreckAndIsRemovedAfterImpact() {
        run("give doggiesnewvehicle:ses_executor_of_truth_deployer");
        run("useon 0 63 20");
        DnvMothershipEntity ship = last(DnvMothershipEntity.class);
        run("tick 200");
        // The 8000 damage downs the ship: its boss bar goes away and it becomes a wreck.
        assertTrue(run("damage " + ship.getId() + " 8000").contains("> boss bar removed"));
        assertTrue(ship.isWreck());
        double height = ship.getY();
        run("tick 100");
        // The wreck falls more than 5 blocks within 100 ticks and is removed after up to 400 more.
        assertTrue(ship.getY() < height - 5);
        run("tick 400");
        assertTrue(ship.isRemoved());
    }
}
