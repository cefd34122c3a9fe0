/*
 * Deploys the mothership from its deployer item onto the block at 0 63 20 and summons two
 * apocalypse tanks 40 blocks to either side of it. It then advances the server one tick at a time
 * and counts the rocket spawns that appear in the host's output.
 */
package com.telrelin.doggiesnewvehicle.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import org.junit.jupiter.api.Test;

/** The mothership's HE-rocket stations alternate between their two tubes: four rockets mean a station fired from tube 1. */
class MothershipRocketTubesTest {
    @Test
    void rocketStationsFireFromBothTubes() {
        Host host = Host.start(true);
        host.run("give doggiesnewvehicle:ses_executor_of_truth_deployer");
        host.run("useon 0 63 20");
        host.run("summon doggievehicle:apocalypse 40 64 20");
        host.run("summon doggievehicle:apocalypse -40 64 20");
        int rockets = 0;
        // Ends at the fourth rocket or after 1000 ticks; if the cap comes first, the count stays
        // below four and the final assertion fails.
        for (int tick = 0; tick < 1000 && rockets < 4; tick++) {
            for (String line : host.run("tick 1").split("\n")) {
                // Any output line starting with "!" fails the test at once, with that line as the
                // message.
                assertFalse(line.startsWith("!"), line);
                if (line.startsWith("+ ") && line.contains("superbwarfare:rpg_rocket_standard")) rockets++;
            }
        }
        assertTrue(rockets >= 4, "rockets fired: " + rockets);
    }
}
