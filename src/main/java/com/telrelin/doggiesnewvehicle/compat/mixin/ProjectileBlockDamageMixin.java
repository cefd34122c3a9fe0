/*
 * Decides whether four projectile classes of the warfare library may break blocks. Each redirect
 * wraps a destroyBlock call inside their afterHitBlock or destroyBlock methods. The call goes
 * through only when DnvBlockDamagePolicy does not claim the projectile, or claims it and allows
 * damage in that level. Two handlers cover call sites typed as Level and as ServerLevel, and they
 * are grouped so loading still checks that one of them applied.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.entity.projectile.MediumRocketEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = {
    CannonShellEntity.class,
    SmallCannonShellEntity.class,
    MediumRocketEntity.class,
    FastThrowableProjectile.class
}, remap = false)
public abstract class ProjectileBlockDamageMixin {

    // The shared group has a min and max of one injection across both handlers. require = 0 on
    // each lets either one find nothing, as long as the group as a whole is satisfied.
    @Group(name = "dnv$nativeBlockWrite", min = 1, max = 1)
    @Redirect(
            method = {"afterHitBlock", "destroyBlock"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;destroyBlock(Lnet/minecraft/core/BlockPos;Z)Z"),
            require = 0
    )
    private boolean dnv$levelBlock(Level level, BlockPos pos, boolean drop) {
        Entity projectile = (Entity) (Object) this;
        // Short-circuit order matters here. If the policy refuses, level.destroyBlock is never
        // called and false is returned, so the block stays and the caller sees a failed
        // destruction. Unowned projectiles skip the allowed check.
        return (!DnvBlockDamagePolicy.owned(projectile) || DnvBlockDamagePolicy.allowed(level, projectile))
                && level.destroyBlock(pos, drop);
    }

    @Group(name = "dnv$nativeBlockWrite", min = 1, max = 1)
    @Redirect(
            method = {"afterHitBlock", "destroyBlock"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;destroyBlock(Lnet/minecraft/core/BlockPos;Z)Z"
            ),
            require = 0
    )
    private boolean dnv$serverBlock(ServerLevel level, BlockPos pos, boolean drop) {
        Entity projectile = (Entity) (Object) this;
        // Same gate as the Level variant, for call sites compiled against ServerLevel.
        return (!DnvBlockDamagePolicy.owned(projectile) || DnvBlockDamagePolicy.allowed(level, projectile))
                && level.destroyBlock(pos, drop);
    }
}
