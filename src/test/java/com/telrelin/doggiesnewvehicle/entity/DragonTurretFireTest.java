/*
 * Checks the twin Bofors dragon turret's loading and barrel alternation. It puts 32 HE small
 * shells into inventory slot 0, sets energy and has the player ride it. After 70 ticks the "Main"
 * gun must hold 8 rounds and the slot 24 shells. Two direct vehicleShoot calls must each spawn a
 * fresh small cannon shell outside the turret's bounding box. The shells must appear at the left
 * and then the right barrel offset, and the turret must end at full health.
 */
package com.telrelin.doggiesnewvehicle.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;

import example.Host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A crewed twin Bofors loads its HE shells and fires one from each barrel's muzzle, clear of its own hull. */
class DragonTurretFireTest {
    @Test
    void twinBoforsLoadsItsShellsAndFiresFromBothMuzzles() {
        Host host = Host.start(true);
        host.run("summon doggievehicle:dragon_bofors_twin 0 64 8");
        // Keeps the last dragon turret found; it stays null, and the next statement throws, if the
        // summon made none.
        DnvDragonTurretEntity twin = null;
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof DnvDragonTurretEntity turret) twin = turret;
        }
        twin.getInventory().setStackInSlot(0, new ItemStack(
                BuiltInRegistries.ITEM.get(ResourceLocation.parse("superbwarfare:small_shell_he")), 32));
        twin.setEnergy(20000);
        host.run("ride " + twin.getId());
        host.tick(70);
        // 8 rounds in the gun plus 24 left in the slot add up to the 32 put in, so reloading moved
        // exactly 8 shells out of slot 0.
        assertEquals(8, twin.getGunData("Main").ammo.get());
        assertEquals(24, twin.getItem(0).getCount());

        List<Vec3> muzzles = new ArrayList<>();
        for (int shot = 0; shot < 2; shot++) {
            twin.vehicleShoot(host.player, "Main", null, null);
            SmallCannonShellEntity shell = null;
            for (var entity : host.level.getEntities().getAll()) {
                // tickCount 0 picks only a shell spawned by this shot and not yet ticked; the
                // earlier shell has aged by one tick and is skipped.
                if (entity instanceof SmallCannonShellEntity found && found.tickCount == 0) shell = found;
            }
            assertNotNull(shell, "shot " + shot);
            // The spawn point is taken relative to the turret's position so it can be compared
            // with the fixed barrel offsets below.
            Vec3 muzzle = shell.position().subtract(twin.position());
            assertFalse(twin.getBoundingBox().contains(shell.position()));
            muzzles.add(muzzle);
            // Ticking once between shots ages the first shell, so the tickCount check finds only
            // the second.
            host.tick(1);
        }
        // The profile's projectile positions, barrel by barrel, with the turret at rest.
        assertEquals(0, muzzles.get(0).distanceTo(new Vec3(-0.25, 1.3, 3.5)), 1e-9);
        // The two offsets differ only in x, -0.25 then 0.25, so consecutive shots leave from
        // different barrels.
        assertEquals(0, muzzles.get(1).distanceTo(new Vec3(0.25, 1.3, 3.5)), 1e-9);
        host.tick(10);
        // Ten more ticks let the shells fly; unchanged health shows neither struck the turret's
        // own hull.
        assertEquals(twin.getMaxHealth(), twin.getHealth());
    }
}
