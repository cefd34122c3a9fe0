/*
 * Decides on the server whether an entity may be missile-locked. locked checks the requesting
 * player and the selected weapon, resolves the UUID, and defers to valid. valid stacks
 * eligibility, smoke, seek range, loaded terrain and line of sight. eligible and loadedRay are
 * static, take any source entity and accept a null operator.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.SeekWeaponInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.telrelin.doggiesnewvehicle.api.combat.DnvProjectilePath;

import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Validates missile lock targets for the Apocalypse seeker. */
public final class ApocalypseTargeting {
    private final DnvApocalypseEntity tank;

    public ApocalypseTargeting(DnvApocalypseEntity tank) { this.tank = tank; }

    public Entity locked(Player player, UUID requested) {
        if (!(tank.level() instanceof ServerLevel level)) return null;
        // Only the first passenger with weapon index 2 selected may lock; a null UUID or a dead or
        // spectating player yields null.
        if (player != tank.getFirstPassenger() || tank.getWeaponIndex(0) != 2 || requested == null || !player.isAlive() || player.isSpectator()) return null;
        Entity target = level.getEntity(requested); return valid(target, player) ? target : null;
    }

    boolean valid(Entity target, Player operator) {
        if (!eligible(tank, operator, target) || !SeekTool.NOT_IN_SMOKE.test(target)) return false;
        GunData gun = tank.getGunData("Missiles"); SeekWeaponInfo seek = gun == null ? null : (SeekWeaponInfo) gun.get(GunProp.SEEK_WEAPON_INFO);
        if (seek == null) return false;
        Vec3 from = tank.lockOrigin(), to = target.getBoundingBox().getCenter(), offset = to.subtract(from);
        // The distance must lie between 1 block and the seek range, compared squared: a range of
        // 100 allows lengthSqr up to 10000.
        if (offset.lengthSqr() > seek.getSeekRange() * seek.getSeekRange() || offset.lengthSqr() < 1.0d || !loadedLockRay(tank, from, to)) return false;
        // Uses block collision shapes only and ignores fluids; any hit rejects the lock.
        return tank.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank)).getType() == HitResult.Type.MISS;
    }

    private static boolean loadedLockRay(Entity source, Vec3 from, Vec3 to) {
        Level level = source.level(); WorldBorder border = level.getWorldBorder();
        if (!border.isWithinBounds(BlockPos.containing(from)) || !border.isWithinBounds(BlockPos.containing(to))) return false;
        // Needs both ends inside the border, and limit must return exactly 1.0 with hasChunk as
        // its chunk test.
        return DnvProjectilePath.limit(from, to,
                (BiPredicate<Integer, Integer>) level::hasChunk) == 1.0d;
    }

    public static boolean eligible(Entity source, Entity operator, Entity target) {
        // Also rejects anything riding in the same root vehicle as the source.
        if (target == null || source == target || target == operator || !target.isAlive() || target.isRemoved() || target.level() != source.level()
                || target.isSpectator() || target.getRootVehicle() == source.getRootVehicle()) return false;
        // Only vehicles or living entities implementing Enemy qualify, so players and passive mobs
        // never do.
        if (!(target instanceof VehicleEntity) && !(target instanceof LivingEntity living && living instanceof Enemy)) return false;
        if (target instanceof VehicleEntity vehicle && vehicle.isWreck()) return false;
        if (source.isAlliedTo(target) || target.isAlliedTo(source) || operator != null && target.isAlliedTo(operator)
                || SeekTool.IS_FRIENDLY.test(source, target) || operator != null && SeekTool.IS_FRIENDLY.test(operator, target)) return false;
        // Compares the stored last-driver string with the operator's UUID text.
        if (target instanceof VehicleEntity vehicle && operator != null && vehicle.getLastDriverUUID().equals(operator.getUUID().toString())) return false;
        if (target instanceof AutoAimableEntity aimable && operator != null && aimable.getOptionalOwnerUUID().filter(operator.getUUID()::equals).isPresent()) return false;
        // Every entity in the target's stack, the target included, must not be the operator, a
        // spectator, a creative player, or allied to the source or operator.
        return target.getSelfAndPassengers().noneMatch(passenger -> passenger == operator || passenger.isSpectator()
                || passenger instanceof Player player && player.isCreative() || source.isAlliedTo(passenger) || operator != null && operator.isAlliedTo(passenger));
    }
    public static boolean loadedRay(Entity source, Vec3 from, Vec3 to) {
        // Samples at most 8 blocks apart: 20 blocks gives 3 steps and 4 samples at 0, 1/3, 2/3 and
        // 1; a zero-length ray still checks both ends.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 8.0d));
        // More than 64 steps, about 512 blocks, fails outright.
        if (steps > 64) return false;
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.lerp(to, (double) i / (double) steps));
            if (!source.level().hasChunkAt(pos) || !source.level().getWorldBorder().isWithinBounds(pos) || source.level().isOutsideBuildHeight(pos)) return false;
        }
        return true;
    }
}
