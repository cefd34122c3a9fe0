/*
 * Checks that a rider moves a hexbot by steering and that its synced pose changes while it walks.
 * The feet helper uses reflection to read the entity's private static POSE data accessor and pulls
 * the Feet int array out of the tag it syncs. The test compares that array and the hexbot's
 * position before and after forty ticks of forward input.
 */
package com.telrelin.doggiesnewvehicle.artillery.walker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import example.Host;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;

import org.junit.jupiter.api.Test;

/** The hexbot walks where its rider steers, and its synced pose carries the moving feet. */
class HexbotWalkTest {
    @SuppressWarnings("unchecked")
    private static int[] feet(DnvHexbotEntity hexbot) throws ReflectiveOperationException {
        // POSE is a private static field, so it is read with reflection; get(null) works because
        // the field is static.
        var pose = DnvHexbotEntity.class.getDeclaredField("POSE");
        pose.setAccessible(true);
        return hexbot.getEntityData().get((EntityDataAccessor<CompoundTag>) pose.get(null)).getIntArray("Feet");
    }

    @Test
    void riderWalksTheHexbotForwardOnItsFeet() throws ReflectiveOperationException {
        Host host = Host.start(true);
        // Twenty ticks let the summoned hexbot settle before its standing feet are read.
        host.run("summon doggievehicle:hexbot 0 64 0");
        host.run("tick 20");
        DnvHexbotEntity hexbot = null;
        for (var entity : host.level.getEntities().getAll()) {
            // Keeps the last hexbot found; exactly one is summoned.
            if (entity instanceof DnvHexbotEntity found) hexbot = found;
        }
        int[] standing = feet(hexbot);
        double z = hexbot.getZ();
        // Using the hexbot seats the player, and the forward input then steers it.
        host.run("useentity " + hexbot.getId());
        host.run("input forward");
        host.run("tick 40");
        // About 9 blocks along z in 40 ticks, or roughly 0.225 a tick, within half a block.
        assertEquals(9.0, hexbot.getZ() - z, 0.5);
        // Summoned at x 0, it stands at the block centre 0.5, and walking straight must not drift
        // it sideways.
        assertEquals(0.5, hexbot.getX(), 1e-6);
        // The synced Feet array holds 18 ints, and they must differ from the standing pose.
        assertEquals(18, feet(hexbot).length);
        assertFalse(Arrays.equals(standing, feet(hexbot)));
    }
}
