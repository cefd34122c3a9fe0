/*
 * Summons DNV vehicles on a started host, advances ticks and checks effects on the client: which
 * loop sounds are playing, and where the camera puts a rider's eye. The sound-count test swaps
 * Minecraft's sound manager for a recording subclass. It must restore the original afterwards,
 * because that field belongs to the shared client instance.
 */
package com.telrelin.doggiesnewvehicle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.armored.ApocalypseRig;
import com.telrelin.doggiesnewvehicle.armored.DnvApocalypseEntity;
import com.telrelin.doggiesnewvehicle.boss.BossClientTest;

import example.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** DNV client parts that only the client tick and the camera setup reach. */
class ClientHooksTest {
    /**
     * Summons at y 64, then scans every entity and keeps the last one whose type string ends with
     * the part of the id after the colon, so "doggievehicle:blizzard" matches on "blizzard";
     * returns null when nothing matches.
     */
    private static Entity summon(Host host, String type, int x, int z) {
        host.run("summon " + type + " " + x + " 64 " + z);
        Entity found = null;
        for (Entity entity : host.level.getEntities().getAll()) {
            if (entity.getType().toString().endsWith(type.substring(type.indexOf(':') + 1))) found = entity;
        }
        return found;
    }

    @Test
    void aChargedJingzhePlaysItsIdleLoopOnTheClient() throws Exception {
        Host host = Host.start(true);
        Entity turret = summon(host, "doggievehicle:jingzhe_turret", 0, 6);
        host.run("charge " + turret.getId() + " 250000");
        // Its deployment (key, core, scrolls out and up, spin-up) takes 120 ticks before the idle loop.
        host.run("tick 140");
        List<String> sounds = BossClientTest.playing();
        assertTrue(sounds.contains("doggiesnewvehicle:jingzhe_idle"), sounds::toString);
    }

    @Test
    void aChargedBlizzardHoversWithItsIdleLoopOnTheClient() throws Exception {
        Host host = Host.start(true);
        Entity tank = summon(host, "doggievehicle:blizzard", 0, 8);
        host.run("charge " + tank.getId() + " 500000");
        host.run("tick 20");
        List<String> sounds = BossClientTest.playing();
        assertTrue(sounds.contains("doggiesnewvehicle:blizzard_idle"), sounds::toString);
    }

    @Test
    void bossLoopSoundsStartOnTheClientTick() throws Exception {
        Host host = Host.start(true);
        List<SoundInstance> loops = new ArrayList<>();
        Field field = Minecraft.class.getDeclaredField("soundManager");
        field.setAccessible(true);
        Object engine = field.get(Minecraft.getInstance());
        // Replaces the private soundManager field by reflection with a subclass that records loop
        // sounds and still passes every call on to the normal play.
        field.set(Minecraft.getInstance(), new SoundManager() {
            @Override
            public void play(SoundInstance sound) {
                // Only instances whose class is nested in DnvVehicleLoopSoundManager are recorded,
                // so other sounds started during the 160 ticks don't change the total.
                if (sound.getClass().getEnclosingClass() == DnvVehicleLoopSoundManager.class) loops.add(sound);
                super.play(sound);
            }
        });
        try {
            summon(host, "doggievehicle:noise", 0, 14);
            summon(host, "doggievehicle:silent_heaven", 0, -14);
            summon(host, "doggievehicle:ses_executor_of_truth", 30, 0);
            host.run("tick 160");
            // Idle, engine and track loops for each tracked boss; idle and propulsion for the mothership.
            assertEquals(8, loops.size());
        } finally {
            // Puts the original manager back even when the assertion fails, so later tests on the
            // same client see the real one.
            field.set(Minecraft.getInstance(), engine);
        }
    }

    @Test
    void cameraSetupPutsTheApocalypseDriversEyeAtItsForwardAnchor() {
        Host host = Host.start(true);
        Entity tank = summon(host, "doggievehicle:apocalypse", 0, 12);
        host.run("ride " + tank.getId());
        // The camera setup reads the client level's copy of the tank, which is found by the same
        // entity id.
        DnvApocalypseEntity copy = (DnvApocalypseEntity) host.client.level.getEntity(tank.getId());
        Camera camera = new Camera();
        camera.setup(host.client.level, host.client.player, false, false, 1.0F);
        // Builds the expected eye by transforming the rig's forward camera anchor with the turret
        // group's transform at partial tick 1.0, the same partial tick given to camera.setup.
        Vec3 anchor = ApocalypseRig.transformPoint(copy.groupTransform("Turret", 1.0F),
                ApocalypseRig.INSTANCE.forwardCameraAnchor());
        // With a tolerance of 1e-6, the camera must sit exactly on the anchor, not just near it.
        assertEquals(0, camera.getPosition().distanceTo(anchor), 1e-6);
    }
}
