/*
 * Runs the mods' vehicles and projectiles on SuperbWarfare's vehicle base inside a fresh Host
 * world for each test. A test spawns entities by registry id, mounts the host's player with a
 * useentity line where a rider matters, and feeds input through processInput, player rotation,
 * damage calls or a handled fire message. It then advances the world with host.tick and asserts on
 * position, rotation, health, ammo, removal or entity counts. count scans every loaded entity, so
 * its results include anything else of that class in the level. One test reads a private field by
 * reflection, so that test depends on the field's name and type.
 */
package com.telrelin.doggiesnewvehicle.sbw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.network.message.send.VehicleFireMessage;
import com.telrelin.doggiesnewvehicle.armored.DnvApocalypseMissile;
import com.telrelin.doggiesnewvehicle.compat.DnvM1IndicatorOrders;
import com.telrelin.doggiesnewvehicle.compat.DnvSbwTurretExecution;
import com.telrelin.doggiesnewvehicle.entity.ChangfengCannonEntity;
import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;

import com.telrelin.libertad.ship.LibertadEntity;

import example.Host;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** SuperbWarfare's vehicle base as the mods' vehicles use it: moving, engines, turret, hits, wrecks, fire, indicator. */
class VehicleBaseTest {
    /**
     * JUnit creates a new instance of the class for each test method, so this initializer gives
     * every test its own Host and world.
     */
    private final Host host = Host.start(true);

    /**
     * The cast is unchecked and erased, so a caller that assigns the result to the wrong entity
     * class gets a ClassCastException at its own assignment, not inside this method.
     */
    @SuppressWarnings("unchecked")
    private <T extends Entity> T spawn(String id, double x, double y, double z) {
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)).create(host.level);
        // Position and a yaw and pitch of 0 are set before addFreshEntity, so the entity joins the
        // level already at the requested coordinates.
        entity.moveTo(x, y, z, 0, 0);
        host.level.addFreshEntity(entity);
        return (T) entity;
    }

    /**
     * isInstance counts subclasses too, and every loaded entity is checked, including ones the
     * test spawned itself.
     */
    private long count(Class<?> type) {
        long n = 0;
        for (Entity entity : host.level.getEntities().getAll()) if (type.isInstance(entity)) n++;
        return n;
    }

    /**
     * The test treats input value 4 as forward held: after 40 ticks the hexbot must be past z 3,
     * and after release it gets 20 ticks to settle before its z may change by no more than 0.001
     * over five more ticks.
     */
    @Test
    void hexbotWalksWhileForwardIsHeldAndStopsWithoutKeys() {
        VehicleEntity hexbot = spawn("doggievehicle:hexbot", 0, 64, 0);
        host.run("useentity " + hexbot.getId());
        hexbot.processInput((short) 4);
        host.tick(40);
        assertTrue(hexbot.getZ() > 3, "walked to z " + hexbot.getZ());
        hexbot.processInput((short) 0);
        host.tick(20);
        // Sampling only after the settling ticks means the check below fails if the hexbot is
        // still drifting, not merely if it slowed down.
        double z = hexbot.getZ();
        host.tick(5);
        assertEquals(z, hexbot.getZ(), 1e-3);
    }

    /**
     * The same forward input must leave a freshly spawned tank exactly at z 0, then move it beyond
     * z 2 within 30 ticks once 100000 energy is set, and the drive must use some of that energy.
     */
    @Test
    void apocalypseTrackEngineDrivesOnEnergyAndStandsWithout() {
        VehicleEntity tank = spawn("doggievehicle:apocalypse", 0, 64, 0);
        host.run("useentity " + tank.getId());
        tank.processInput((short) 4);
        host.tick(30);
        assertEquals(0, tank.getZ(), 1e-6, "no energy, no drive");
        tank.setEnergy(100000);
        host.tick(30);
        assertTrue(tank.getZ() > 2, "drove to z " + tank.getZ());
        assertTrue(tank.getEnergy() < 100000);
    }

    /**
     * Negative pitch looks up, so pitch -20 asks for elevation; yaw -60 gives a look vector of x =
     * -sin(-60°) ≈ 0.87 and z = cos(-60°) = 0.5, mostly toward +x. After 60 ticks the negated
     * turret pitch must exceed 15 and the MainL shoot vector's x must exceed 0.5.
     */
    @Test
    void apocalypseTurretFollowsTheGunnerAboveFiveDegrees() {
        VehicleEntity tank = spawn("doggievehicle:apocalypse", 0, 64, 0);
        host.run("useentity " + tank.getId());
        host.player.setXRot(-20);
        host.player.setYRot(-60);
        host.tick(60);
        assertTrue(-tank.getTurretXRot() > 15, "elevation " + -tank.getTurretXRot());
        // Looking toward +x, the gun points there too.
        assertTrue(tank.getShootVec("MainL", 1).x > 0.5, "gun " + tank.getShootVec("MainL", 1));
    }

    /**
     * The bolt starts 12 blocks along -z from the turret and moves 8 per tick, so three ticks
     * cover up to 24 blocks through the turret's column. It must be removed and the turret must
     * have lost health.
     */
    @Test
    void blizzardColdBoltStrikesAVehicleInItsPath() {
        VehicleEntity turret = spawn("doggievehicle:jingzhe_turret", 0, 64, 0);
        Entity bolt = spawn("doggievehicle:blizzard_cold_bolt", 0, 65, -12);
        bolt.setDeltaMovement(new Vec3(0, 0, 8));
        host.tick(3);
        assertTrue(bolt.isRemoved());
        assertTrue(turret.getHealth() < turret.getMaxHealth());
    }

    /**
     * 5000 explosion damage with null source and attacker must leave the tank a wreck two ticks
     * later, still in the level rather than removed, with the player no longer riding anything.
     */
    @Test
    void apocalypseAtZeroHealthIsAWreckWithItsRiderOut() {
        VehicleEntity tank = spawn("doggievehicle:apocalypse", 0, 64, 0);
        host.run("useentity " + tank.getId());
        tank.hurt(host.level.damageSources().explosion(null, null), 5000);
        host.tick(2);
        assertTrue(tank.isWreck());
        assertFalse(tank.isRemoved());
        assertNull(host.player.getVehicle());
    }

    /**
     * MainL gets exactly one round, and a fire message carrying only the tank's id is handled as
     * if the player sent it. After one tick there must be exactly one projectile in the level and
     * MainL must be empty.
     */
    @Test
    void fireMessageShootsTheRidersSelectedWeapon() {
        VehicleEntity tank = spawn("doggievehicle:apocalypse", 0, 64, 0);
        host.run("useentity " + tank.getId());
        tank.getGunData("MainL").ammo.set(1);
        PayloadRegistrar.handle(new VehicleFireMessage(null, null, null, tank.getId()), host.player);
        host.tick(1);
        assertEquals(1, count(Projectile.class));
        assertEquals(0, tank.getGunData("MainL").ammo.get());
    }

    /**
     * Missile a starts at (0, 66, 0) and b at (2, 65, 0), both with a 4-block radius and 20
     * damage. a falls 3 blocks in one tick to about y 63, still within 4 blocks of b, and both
     * must be removed after that tick.
     */
    @Test
    void twoApocalypseMissilesSetEachOtherOffOnce() {
        DnvApocalypseMissile a = spawn("doggievehicle:apocalypse_missile", 0, 66, 0);
        DnvApocalypseMissile b = spawn("doggievehicle:apocalypse_missile", 2, 65, 0);
        for (DnvApocalypseMissile missile : new DnvApocalypseMissile[] {a, b}) {
            missile.setExplosionRadius(4);
            missile.setExplosionDamage(20);
        }
        a.setDeltaMovement(0, -3, 0);
        host.tick(1);
        assertTrue(a.isRemoved() && b.isRemoved());
    }

    /**
     * The M1 is given the player as owner before the artillery indicator is used on it. Afterwards
     * the stack in the player's hand must be recognised by DnvM1IndicatorOrders as an M1
     * indicator.
     */
    @Test
    void indicatorBoundToAnM1IsAnM1Indicator() {
        DnvM1YunlongEntity m1 = spawn("doggievehicle:m1_yunlong", 0, 64, 6);
        m1.initializeOwner(host.player.getUUID());
        host.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARTILLERY_INDICATOR.get()));
        host.run("useentity " + m1.getId());
        assertTrue(DnvM1IndicatorOrders.isM1Indicator(host.player.getMainHandItem()));
    }

    /**
     * The loops flood a 61 by 161 block layer at y 63, from x -30 to 30 and z -80 to 80. The
     * deployer is then used on the centre block from the player at x 40.
     */
    @Test
    void libertadFloatsAtItsWaterlineOnALake() {
        for (int x = -30; x <= 30; x++) {
            for (int z = -80; z <= 80; z++) host.level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
        }
        // Replacing the centre water with stone gives useon a solid block to target inside the
        // lake.
        host.level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        host.run("tp 40 64 0");
        host.run("give libertad:libertad_deployer");
        host.run("useon 0 63 0");
        // The search box spans the whole lake, and get(0) throws if deployment produced no ship.
        LibertadEntity ship = host.level.getEntitiesOfClass(LibertadEntity.class, new AABB(-50, 0, -100, 50, 100, 100)).get(0);
        host.tick(60);
        assertTrue(ship.isInFluidType());
        // After 60 ticks the ship must be in fluid and sit within 0.1 of y 63.7, a little above
        // the water layer's block at y 63.
        assertEquals(63.7, ship.getY(), 0.1);
    }

    /**
     * The first inspect and the second bracket a single tick after the owner is set. The reason
     * compared at the end therefore comes from execution state that has lived through one world
     * tick.
     */
    @Test
    void changfengExecutionKeepsItsSeekProfileFromTickToTick() throws ReflectiveOperationException {
        ChangfengCannonEntity cannon = spawn("doggievehicle:50_changfeng_cannon", 0, 64, 0);
        // setAccessible is needed because turretExecution is private, and renaming or retyping
        // that field makes this test fail with a reflective exception.
        Field field = ChangfengCannonEntity.class.getDeclaredField("turretExecution");
        field.setAccessible(true);
        DnvSbwTurretExecution execution = (DnvSbwTurretExecution) field.get(cannon);
        cannon.setOwnerUUID(host.player.getUUID());
        execution.inspect(null);
        host.tick(1);
        // Without a target every check before the target's passes, the profile's included.
        assertEquals("TARGET_INVALID", execution.inspect(null).reason());
    }
}
