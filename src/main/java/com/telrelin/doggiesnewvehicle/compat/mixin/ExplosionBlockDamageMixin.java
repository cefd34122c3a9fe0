/*
 * Applies DnvBlockDamagePolicy to explosions built by CustomExplosion. The block list passed to
 * processBlockList is first replaced by whatever the policy returns for this explosion's level,
 * source entity and centre. At finalizeExplosion, the blocks to blow are cleared when the policy
 * owns the entity and does not allow block damage.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CustomExplosion.class, remap = false)
public abstract class ExplosionBlockDamageMixin {
    /**
     * These are the explosion's own final fields, read here to pass source, level and centre to
     * the policy.
     */
    @Shadow @Final private Entity entity;
    @Shadow @Final private Level level;
    @Shadow @Final private double x;
    @Shadow @Final private double y;
    @Shadow @Final private double z;

    /**
     * The returned collection replaces the method's argument before any of the method body runs.
     */
    @ModifyVariable(method = "processBlockList", at = @At("HEAD"),
            argsOnly = true)
    private Collection<BlockPos> dnv$blastBlocks(
            Collection<BlockPos> blocks) {
        return DnvBlockDamagePolicy.nativeBlastBlocks(level, entity,
                new Vec3(x, y, z), blocks);
    }

    /**
     * Only the block list is emptied and the finalize itself still runs, so effects tied to it
     * keep happening without breaking blocks.
     */
    @Inject(method = {"finalizeExplosion(Z)V"}, at = @At("HEAD"),
            require = 1)
    private void dnv$blockAdmission(boolean particles, CallbackInfo callback) {
        if (DnvBlockDamagePolicy.owned(entity)
                && !DnvBlockDamagePolicy.allowed(level, entity)) {
            ((Explosion) (Object) this).getToBlow().clear();
        }
    }
}
