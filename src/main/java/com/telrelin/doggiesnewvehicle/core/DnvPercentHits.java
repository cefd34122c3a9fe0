/*
 * Adds percent-of-maximum-health damage to direct projectile hits on the server. The fraction
 * comes either from a DnvDirectHitSource or from a float that mark stored in the projectile's
 * persistent data. DnvPercentDamage.merge computes the new amount. Each parent entity gets the
 * bonus only once per hit source or projectile, through the source's claim or through a
 * per-projectile compound of target UUIDs.
 */
package com.telrelin.doggiesnewvehicle.core;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.entity.PartEntity;

public final class DnvPercentHits {
  private static final String FRACTION = "DnvDirectPercent";
  private static final String TARGETS = "DnvDirectPercentTargets";

  private DnvPercentHits() {
  }

  public static void mark(net.minecraft.world.entity.Entity projectile, float fraction) {
    // Only projectile entities with a fraction in (0, 1] are tagged; other calls change nothing.
    if (projectile instanceof Projectile && Float.isFinite(fraction) && fraction > 0.0F && fraction <= 1.0F) {
      projectile.getPersistentData().putFloat(FRACTION, fraction);
    }
  }

  public static float apply(Entity target, DamageSource source, float incoming, float armored) {
    // Client-side calls always return the armored value untouched.
    if (target.level().isClientSide) {
      return armored;
    }
    DnvDirectHitSource hit = source instanceof DnvDirectHitSource direct ? direct : null;
    Entity projectile = source.getDirectEntity();
    float fraction;
    if (hit != null) {
      fraction = hit.percent();
    } else {
      // Without a direct-hit source, the bonus needs a direct projectile hit that is not one of
      // the two absolute gun-fire damage types.
      if (!(projectile instanceof Projectile) || !DnvTaggedProjectileArmor.isDirectProjectile(source)
        || source.is(ModDamageTypes.GUN_FIRE_ABSOLUTE)
        || source.is(ModDamageTypes.GUN_FIRE_HEADSHOT_ABSOLUTE)) {
        return armored;
      }
      // An untagged projectile reads 0 here, which the range check below rejects.
      fraction = projectile.getPersistentData().getFloat(FRACTION);
    }
    if (!Float.isFinite(fraction) || fraction <= 0.0F || fraction > 1.0F) {
      return armored;
    }

    // Part entities resolve to their parent, so maximum health and the once-per-target key cover
    // the whole entity.
    Entity parent = target instanceof PartEntity<?> part ? part.getParent() : target;
    // Entities that are neither living nor vehicles get 0 maximum health, which makes merge return
    // the armored value.
    float max = parent instanceof LivingEntity living ? living.getMaxHealth()
      : parent instanceof VehicleEntity vehicle ? vehicle.getMaxHealth() : 0.0F;
    float merged = DnvPercentDamage.merge(incoming, armored, max, fraction);
    // When no bonus applies, nothing is claimed or recorded, so the target can still receive a
    // bonus on a later hit.
    if (merged == armored) {
      return armored;
    }
    if (hit != null) {
      return hit.claim(parent.getUUID()) ? merged : armored;
    }
    CompoundTag data = projectile.getPersistentData();
    CompoundTag targets = data.getCompound(TARGETS);
    String key = parent.getUUID().toString();
    if (targets.getBoolean(key)) {
      return armored;
    }
    targets.putBoolean(key, true);
    // The compound is written back because it is a detached empty tag when the projectile has none
    // stored yet.
    data.put(TARGETS, targets);
    return merged;
  }
}
