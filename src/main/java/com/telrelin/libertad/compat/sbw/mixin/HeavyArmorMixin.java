/*
 * Caps the damage SuperbWarfare computes for a Libertad hull when the source is an explosion or a
 * projectile. Such sources are recognised through vanilla tags, several SuperbWarfare damage types
 * and SuperbWarfare's projectile tags. Laser damage is excluded even if it carries one of those
 * tags, and all other damage keeps the native result.
 */
package com.telrelin.libertad.compat.sbw.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModTags;
import com.telrelin.libertad.ship.LibertadEntity;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DamageModifier.class, remap = false)
abstract class HeavyArmorMixin {

    @Inject(method = "compute", at = @At("RETURN"), cancellable = true)
    private void libertad$heavyArmor(Entity target, DamageSource source, float baseAmount,
                                     CallbackInfoReturnable<Float> callback) {
        if (!(target instanceof LibertadEntity) || source.is(ModDamageTypes.LASER) || !(
                source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypeTags.IS_PROJECTILE)
                        || source.is(ModDamageTypes.CUSTOM_EXPLOSION) || source.is(ModDamageTypes.PROJECTILE_EXPLOSION)
                        || source.is(ModDamageTypes.VEHICLE_EXPLOSION) || source.is(ModDamageTypes.PROJECTILE_HIT)
                        || source.is(ModDamageTypes.PROJECTILE_HIT_HEADSHOT) || source.is(ModDamageTypes.GRAPESHOT_HIT)
                        || source.is(ModTags.DamageTypes.PROJECTILE) || source.is(ModTags.DamageTypes.PROJECTILE_ABSOLUTE)))
            return;

        // NaN, infinite and negative base amounts give a ceiling of 0. With a base of 40 the
        // ceiling is 10, so a computed 30 becomes 10 while a computed 6 stays 6.
        float ceiling = Float.isFinite(baseAmount) ? Math.max(0, baseAmount * 0.25F) : 0;
        // Cap the computed damage at a quarter of the incoming amount, keeping any lower result.
        // 将计算后的伤害上限设为原始数值的四分之一，已更低的结果保持不变。
        callback.setReturnValue(Math.min(callback.getReturnValueF(), ceiling));
    }
}
