/*
 * Checks the Noise behaviour controller item. Before each test, a fresh host deploys a Noise
 * vehicle at 0 63 30, keeps a reference to it and gives the controller. One test binds the
 * controller by using it on the vehicle. It then toggles hold twice with plain uses, checking the
 * vehicle's flag and the stack's data each time. The other test discards the bound vehicle and
 * checks that a use reports it unavailable without changing the stored data.
 */
package com.telrelin.doggiesnewvehicle.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;
import com.telrelin.noise.entity.NoiseVehicleEntity;

import example.Host;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Noise behaviour controller keeps its binding and hold state in the stack's custom data. */
class BehaviorControllerTest {
    private Host host;
    /**
     * Set in deployNoise to the last Noise found in the level; stays null if the deployer spawned
     * none.
     */
    private NoiseVehicleEntity noise;

    @BeforeEach
    void deployNoise() {
        host = Host.start(true);
        host.run("give doggiesnewvehicle:noise_deployer");
        host.run("useon 0 63 30");
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof NoiseVehicleEntity deployed) noise = deployed;
        }
        host.run("give doggiesnewvehicle:noise_behavior_controller");
    }

    private CompoundTag data() {
        // Reads the custom data of the held stack; the first assertion expects null before
        // anything is bound.
        return DnvNeoItemData.read(host.player.getMainHandItem());
    }

    private Component last() {
        // Reads the second-newest message rather than the newest, so each check expects one
        // further message to arrive after the one it compares.
        return host.player.receivedMessages.get(host.player.receivedMessages.size() - 2);
    }

    @Test
    void boundControllerTogglesTheVehiclesHoldAndRecordsIt() {
        // A freshly given controller carries no custom data at all.
        assertEquals(null, data());
        host.run("useentity " + noise.getId());
        assertEquals(Component.translatable("message.noise.controller.bound"), last());
        // Binding records the vehicle's UUID, its dimension and a hold flag that starts false.
        assertEquals(noise.getUUID(), data().getUUID("NoiseControllerTarget"));
        assertEquals("minecraft:overworld", data().getString("NoiseControllerDimension"));
        assertFalse(data().getBoolean("NoiseControllerHold"));

        host.run("use");
        assertTrue(noise.isHoldingPosition());
        assertTrue(data().getBoolean("NoiseControllerHold"));
        // Toggling hold leaves the bound target unchanged.
        assertEquals(noise.getUUID(), data().getUUID("NoiseControllerTarget"));
        host.run("use");
        assertFalse(noise.isHoldingPosition());
        assertFalse(data().getBoolean("NoiseControllerHold"));
    }

    @Test
    void controllerOfAVanishedVehicleReportsItUnavailableAndKeepsItsData() {
        host.run("useentity " + noise.getId());
        CompoundTag bound = data();
        noise.discard();
        host.run("use");
        assertEquals(Component.translatable("message.noise.controller.unavailable"), last());
        // The whole tag still equals the snapshot taken before the discard, so the failed use
        // wrote nothing to the stack.
        assertEquals(bound, data());
    }
}
