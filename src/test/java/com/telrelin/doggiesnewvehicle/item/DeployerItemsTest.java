/*
 * Checks placement by the M1 deployer and by the Noise deployer for a player with instabuild off.
 * The all helper collects every entity of a type. said runs one command and checks whether a given
 * translatable key was among the messages sent during it. The M1 tests cover placement on the
 * block's top centre facing the player's yaw, ownership, and the stack being used up. They also
 * cover refusals that leave the stack intact. The Noise test covers its refusals and the state the
 * deployer sets up.
 */
package com.telrelin.doggiesnewvehicle.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;
import com.telrelin.noise.entity.NoiseVehicleEntity;

import example.Host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The M1 deployer and the generic vehicle deployer (the Noise's), used on a block. */
class DeployerItemsTest {
    private Host host;

    @BeforeEach
    void survivalPlayer() {
        host = Host.start(true);
        // With instabuild off a successful placement shrinks the stack, so the empty-hand
        // assertions show the item was used.
        host.player.getAbilities().instabuild = false;
    }

    private <T extends Entity> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : host.level.getEntities().getAll()) {
            if (type.isInstance(entity)) found.add(type.cast(entity));
        }
        return found;
    }

    private boolean said(String line, String key) {
        // The sublist starts at the size before the command, so only messages sent during this one
        // command are searched.
        int before = host.player.receivedMessages.size();
        host.run(line);
        return host.player.receivedMessages.subList(before, host.player.receivedMessages.size())
                .contains(Component.translatable(key));
    }

    @Test
    void m1DeployerPlacesAnOwnedM1FacingThePlayerAndIsUsedUp() {
        host.run("give doggiesnewvehicle:m1_yunlong_deployer");
        host.player.setYRot(180);
        host.run("useon 0 63 -8");
        DnvM1YunlongEntity m1 = all(DnvM1YunlongEntity.class).get(0);
        // Used on block 0 63 -8, the M1 stands at that block's top centre: x 0 + 0.5, y 63 + 1, z
        // -8 + 0.5.
        assertEquals(0.5, m1.getX());
        assertEquals(64.0, m1.getY());
        assertEquals(-7.5, m1.getZ());
        assertEquals(180.0F, m1.getYRot());
        // The deploying player's UUID is recorded as the M1's remote manual owner.
        assertEquals(host.player.getUUID(), m1.remoteManualOwner());
        assertTrue(host.player.getMainHandItem().isEmpty());
    }

    @Test
    void m1DeployerRefusesCrowdedOrOutOfBoundsOrForbiddenSpots() {
        host.run("give doggiesnewvehicle:m1_yunlong_deployer");
        String prefix = "message.doggiesnewvehicle.m1_deploy.";
        // Block 0 63 0 is under the player, so the M1 would overlap the player and is refused for
        // space.
        assertTrue(said("useon 0 63 0", prefix + "space"), "onto the player");
        // Stone at 0 66 11 lies within the space an M1 placed on 0 63 8 would fill, so that spot
        // is refused too.
        host.level.setBlock(new BlockPos(0, 66, 11), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(said("useon 0 63 8", prefix + "space"), "into a block");
        // On 0 319 40 the M1 would stand at y 320, above the overworld's highest block at 319,
        // giving the permission-or-boundary refusal.
        assertTrue(said("useon 0 319 40", prefix + "permission_or_boundary"), "above build height");
        // Clearing mayBuild makes an otherwise clear spot fail the same permission check.
        host.player.getAbilities().mayBuild = false;
        assertTrue(said("useon 0 63 20", prefix + "permission_or_boundary"), "may not build");
        assertTrue(all(DnvM1YunlongEntity.class).isEmpty());
        // After four refusals no M1 exists and the single deployer is still held.
        assertEquals(1, host.player.getMainHandItem().getCount());
    }

    @Test
    void vehicleDeployerPreparesTheNoiseAndRefusesABlockedSpot() {
        host.run("give doggiesnewvehicle:noise_deployer");
        // Stone two blocks above the clicked block 0 63 -30 blocks the Noise's space there.
        host.level.setBlock(new BlockPos(0, 65, -30), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(said("useon 0 63 -30", "message.doggiesnewvehicle.vehicle_deploy.space"));
        assertTrue(said("useon 0 63 0", "message.doggiesnewvehicle.vehicle_deploy.space"), "onto the player");
        assertTrue(all(NoiseVehicleEntity.class).isEmpty());

        host.player.setYRot(90);
        host.run("useon 0 63 30");
        NoiseVehicleEntity noise = all(NoiseVehicleEntity.class).get(0);
        // The Noise stands at the centre of block z 30, at 30.5, taking the player's yaw of 90.
        assertEquals(30.5, noise.getZ());
        assertEquals(90.0F, noise.getYRot());
        assertEquals(90.0F, noise.getCoreYaw(), "the deployer's callback aligns the core to the hull");
        // A freshly deployed Noise starts with 4000 health.
        assertEquals(4000.0F, noise.getHealth());
        assertTrue(host.player.getMainHandItem().isEmpty());
    }
}
