/*
 * Server-side laser hit. It checks both entities and the amount, then either damages the target
 * through the shared damage handler or, for spore scent targets, removes them outright.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.atsuishio.superbwarfare.tools.DamageHandler;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetExclusions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

/**
 * Applies laser damage; spore scent targets are discarded instead once the incoming-damage hook lets the hit through.
 */
public final class DnvBossLaserHit {
	private DnvBossLaserHit(){}
	public static boolean apply(Entity instigator,Entity target,DamageSource source,float amount) {
		// Rejects client levels, different levels, dead or removed targets, and non-finite or
		// non-positive amounts; false means nothing was applied.
		if(instigator==null||target==null||!(instigator.level() instanceof ServerLevel)||instigator.level()!=target.level()||target.isRemoved()||!target.isAlive()||!Float.isFinite(amount)||amount<=0)return false;
		if(DnvTargetExclusions.isSporeScent(target)) {
			// The hook returns true when a listener cancels the incoming damage, which blocks the
			// discard; non-living scent targets are never discarded.
			if(!(target instanceof LivingEntity living)||CommonHooks.onEntityIncomingDamage(living,new DamageContainer(source,amount)))return false;
			// Listeners may have removed or moved the target, so it is checked again before
			// discarding.
			if(target.isRemoved()||target.level()!=instigator.level())return false;
			target.discard();
			return true;
		}
		// True is returned once the damage call is made, whatever it does with the hit.
		DamageHandler.doDamage(target,source,amount);
		return true;
	}
}
