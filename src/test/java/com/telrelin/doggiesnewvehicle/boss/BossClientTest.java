/*
 * Checks on the client that the looping sounds of the bosses start and stop, and that one rendered
 * frame draws each boss. The tests read sound starts and stops from the "sound +" and "sound -"
 * lines in tick output, or from the list that playing() builds. They read render lines, with
 * vertex counts, from the host's frame command.
 */
package com.telrelin.doggiesnewvehicle.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.noise.entity.NoiseVehicleEntity;

import example.Host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** On the client, each boss's loops play on client ticks and stop with it, and a frame renders every boss. */
public class BossClientTest {
    private final Host host = Host.start(true);

    // The ids of the sounds the client plays now.
    public static List<String> playing() {
        // Maps each sound the sound manager is playing now to the text of its location id.
        return Minecraft.getInstance().getSoundManager().playing().stream().map(sound -> sound.getLocation().toString()).toList();
    }

    @Test
    void aWreckedNoiseStopsItsLoopsOnTheClient() {
        host.run("give doggiesnewvehicle:noise_deployer");
        host.run("useon 0 63 20");
        // The deployed Noise must start its idle loop within 200 ticks; "sound +" marks a sound
        // that starts.
        assertTrue(host.run("tick 200").contains("sound + noise:idle_loop"));
        int noise = -1;
        for (Entity entity : host.level.getEntities().getAll()) {
            // Keeps the id of the last Noise found, so the damage command below targets it.
            if (entity instanceof NoiseVehicleEntity) noise = entity.getId();
        }
        host.run("damage " + noise + " 100000");
        // The client sees the wreck (synced with the vehicle's data), and its loops stop.
        String out = host.run("tick 40");
        assertTrue(out.contains("sound - noise:idle_loop"), out);
    }

    @Test
    void bossLoopsPlayAndAFrameRendersEachBoss() throws ReflectiveOperationException {
        // Each entry holds a deployer name and then coordinates: "noise 0 63 20" gives
        // doggiesnewvehicle:noise_deployer used on 0 63 20.
        for (String boss : List.of("noise 0 63 20", "silent_heaven 20 63 -5", "ses_executor_of_truth 0 63 -40")) {
            host.run("give doggiesnewvehicle:" + boss.split(" ")[0] + "_deployer");
            host.run("useon " + boss.substring(boss.indexOf(' ') + 1));
        }
        // The hover cube is summoned directly rather than deployed.
        host.run("summon doggievehicle:hover_cube_boss 0 70 60");
        host.run("tick 200");
        List<String> sounds = playing();
        for (String loop : List.of("noise:idle_loop", "noise:engine_loop", "silent_heaven:idle_loop", "dnv_mothership:idle")) {
            assertTrue(sounds.contains(loop), loop + " in " + sounds);
        }
        String frame = host.run("frame");
        // No "!" may appear anywhere in the frame output.
        assertFalse(frame.contains("!"), frame);
        for (String type : List.of("noise", "silent_heaven", "ses_executor_of_truth", "hover_cube_boss")) {
            // Each boss type needs a render line with a vertex count that is a whole number
            // starting 1 to 9, so zero vertices fail the match.
            assertTrue(frame.matches("(?s).*render #\\d+ doggievehicle:" + type + ": [1-9]\\d* vertices.*"), type + " in " + frame);
        }
    }
}
