/*
 * Runs the boss vehicle's combat: line-of-sight and arc checks, a swarm-drone launcher, a
 * three-shot halo weapon whose strikes queue falling warheads, damage filtering with a phase 0 to
 * phase 2 transition, boss bar upkeep and removal cleanup. The tick methods share cooldowns and
 * lists held by the weapons superclass: fireHaloShot adds a PendingStrike, tickPendingStrikes
 * counts it down and calls spawnFallingWarhead, and that method records the shell so
 * stabilizeFallingWarheads can hold it over its impact column. hurt turns lethal phase-0 damage
 * into beginTransition, and tickTransition then refills health and switches to phase 2.
 */
package com.telrelin.silentheaven.entity;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.SwarmDroneEntity;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModTags;
import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;
import com.telrelin.doggiesnewvehicle.boss.DnvBossInteraction;
import com.telrelin.doggiesnewvehicle.combat.BossPercentDamage;
import com.telrelin.doggiesnewvehicle.combat.DnvDamageTypes;
import com.telrelin.doggiesnewvehicle.compat.DnvBossTeamMembership;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatCoordinator;
import com.telrelin.doggiesnewvehicle.compat.DnvProjectileBlastEffects;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetLineOfSight;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvArmorDamageTags;
import com.telrelin.doggiesnewvehicle.core.DnvDirectArmorPenetration;
import com.telrelin.doggiesnewvehicle.core.DnvDirectHitSource;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvStarProjectileHits;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;
import com.telrelin.doggiesnewvehicle.entity.DnvVehicleCombatRules;
import com.telrelin.doggiesnewvehicle.item.DnvBehaviorControllerItem;
import com.telrelin.silentheaven.init.ModItems;
import com.telrelin.silentheaven.init.ModSounds;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

/**
 * Implements DnvRemovalLifecycle so every removal path runs releaseExternalState before the entity
 * goes away.
 */
abstract class AbstractSilentHeavenVehicleCombat extends AbstractSilentHeavenVehicleWeapons implements DnvRemovalLifecycle {
	protected AbstractSilentHeavenVehicleCombat(EntityType<? extends SilentHeavenVehicleEntity> type, Level level) {
		super(type, level);
	}

	/**
	 * Routed through clearAimPoint, so a clear shot means the same thing to every weapon here.
	 */
	@Override
	protected boolean hasClearShot(Vec3 from, Entity target) {
		return clearAimPoint(from, target).isPresent();
	}

	@Override
	protected Optional<Vec3> clearAimPoint(Vec3 from, Entity target) {
		return DnvTargetLineOfSight.clearAimPoint(level(), this, from, target);
	}

	@Override
	protected boolean withinAutocannonArc(Entity target, Vec3 muzzle) {
		// The vector runs from the muzzle to the target's bounding-box center and is judged
		// against the hull yaw with fixed arc limits.
		Vec3 direction = target.getBoundingBox().getCenter().subtract(muzzle);

		return DnvVehicleCombatRules.withinArc(
				direction.x,
				direction.y,
				direction.z,
				getYRot(),
				82.0F,
				-8.0F,
				60.0F
		);
	}

	@Override
	protected void tickDroneLauncher(@Nullable Entity target) {
		// The cooldown drops before the gate is checked, so after it is set to 200 the 200th
		// following call is the first that can launch.
		if (droneLaunchCooldown > 0) {
			droneLaunchCooldown--;
		}

		if (droneLaunchCooldown > 0 || !isTrackedTargetValid(target) || !(level() instanceof ServerLevel serverLevel)) {
			return;
		}

		// Counts this entity's live drones within 160 blocks by owner UUID, so at most two are out
		// at once and new ones wait until one dies or leaves the box.
		if (countActiveDrones(serverLevel) >= 2) {
			return;
		}

		// The side flips before the clear-shot test, so a blocked side still hands the next
		// attempt to the other side.
		boolean left = nextDroneLaunchLeft;
		nextDroneLaunchLeft = !nextDroneLaunchLeft;
		Vec3 spawn = corePointToWorld(new Vec3(left ? 3.324988D : -3.324988D, 3.574424D, -1.117110D));

		if (!hasClearShot(spawn, target)) {
			return;
		}

		Vec3 toward = target.getBoundingBox().getCenter().subtract(spawn).normalize();
		// Vertical part is raised by 0.35 and held to at least 0.45 before normalizing, so drones
		// always climb first; a level target with toward (1, 0, 0) gives (1, 0.45, 0), about
		// (0.91, 0.41, 0) after normalizing.
		Vec3 launchDirection = new Vec3(toward.x, Math.max(0.45D, toward.y + 0.35D), toward.z).normalize();
		SwarmDroneEntity drone = ModEntities.SWARM_DRONE.get().create(serverLevel);

		// A failed create retries after 20 calls instead of the full 200.
		if (drone == null) {
			droneLaunchCooldown = 20;
			return;
		}

		drone.setOwner(this);
		DnvProjectileBlastEffects.suppressCameraShake(drone);
		drone.setTargetUuid(target.getStringUUID());
		drone.setGuideType(0);
		drone.setTargetVec(target.getBoundingBox().getCenter());
		drone.moveTo(spawn.x, spawn.y, spawn.z);
		drone.shoot(launchDirection.x, launchDirection.y, launchDirection.z, 1.20F, 1.0F);
		drone.setDeltaMovement(launchDirection.scale(1.20F));
		// The owner UUID written here is the key that countActiveDrones filters on.
		drone.getPersistentData().putBoolean("silent_heaven_owned", true);
		drone.getPersistentData().putUUID("SilentHeavenOwner", getUUID());
		serverLevel.addFreshEntity(drone);

		playExternalSound("superbwarfare:yx_100_swarm_drone_release", spawn, 8.0F, 0.9F);
		droneLaunchCooldown = 200;
	}

	@Override
	protected int countActiveDrones(ServerLevel serverLevel) {
		return serverLevel.getEntitiesOfClass(
				SwarmDroneEntity.class,
				getBoundingBox().inflate(160.0D),
				drone -> drone.isAlive() && drone.getPersistentData().hasUUID("SilentHeavenOwner")
						&& getUUID().equals(drone.getPersistentData().getUUID("SilentHeavenOwner"))
		).size();
	}

	@Override
	protected void tickHaloWeapon(@Nullable Entity target) {
		// Reload counts down in a local that the firing gate reads, so the call that finishes
		// reloading and refills three rounds can fire at once.
		int reload = entityData.get(HALO_RELOAD);

		if (reload > 0) {
			reload--;
			entityData.set(HALO_RELOAD, reload);
			if (reload == 0) {
				entityData.set(HALO_AMMO, 3);
				haloTargetId = null;
			}
		}

		if (haloShotCooldown > 0) {
			haloShotCooldown--;
		}

		// Gives three shots at least 20 calls apart, then a 160-call reload once the magazine is
		// empty.
		if (reload > 0 || haloShotCooldown > 0 || entityData.get(HALO_AMMO) <= 0) {
			return;
		}

		Entity haloTarget = resolveHaloTarget(target);

		if (haloTarget == null) {
			return;
		}

		// If the coordinator refuses the shot, nothing is spent and the cooldown is not set, so
		// the next call tries again.
		if (!DnvCombatCoordinator.fireAuthorizedBoss(this, haloTarget)) {
			return;
		}

		fireHaloShot(haloTarget);

		int remaining = entityData.get(HALO_AMMO) - 1;
		entityData.set(HALO_AMMO, remaining);
		haloShotCooldown = 20;

		if (remaining <= 0) {
			entityData.set(HALO_RELOAD, 160);
			haloTargetId = null;
		}
	}

	@Nullable
	@Override
	protected Entity resolveHaloTarget(@Nullable Entity preferredTarget) {
		// Keeps the locked target for as long as it stays attackable and only then falls back to
		// the preferred target, locking onto it; the lock is dropped on empty magazine and on
		// reload.
		Entity current = null;

		if (haloTargetId != null && level() instanceof ServerLevel serverLevel) {
			current = serverLevel.getEntity(haloTargetId);
		}

		if (canHaloAttack(current)) {
			return current;
		}

		haloTargetId = null;

		if (canHaloAttack(preferredTarget)) {
			haloTargetId = preferredTarget.getUUID();
			return preferredTarget;
		}

		return null;
	}

	@Override
	protected boolean canHaloAttack(@Nullable Entity target) {
		if (!isTrackedTargetValid(target)) {
			return false;
		}

		// Needs a distance from 2 to 80 blocks and a clear line from a point 7.84 blocks above the
		// vehicle's position.
		double distance = distanceTo(target);

		if (distance < 2.0D
				|| distance > 80.0D) {
			return false;
		}

		return hasClearShot(position().add(0.0D, 7.84D, 0.0D), target);
	}

	@Override
	protected void fireHaloShot(Entity target) {
		if (!(level() instanceof ServerLevel serverLevel)) {
			return;
		}

		// Impact is the center of the target's footprint at its lowest y, so the visual lightning
		// and the later warhead land at its feet.
		Vec3 center = target.getBoundingBox().getCenter();
		Vec3 impact = new Vec3(center.x, target.getBoundingBox().minY, center.z);
		// Deals a fixed 20 points through the halo source before any effects are spawned.
		target.hurt(createHaloDamageSource(serverLevel), 20.0F);
		LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(serverLevel);

		if (lightning != null) {
			lightning.moveTo(impact.x, impact.y, impact.z);
			lightning.setVisualOnly(true);
			serverLevel.addFreshEntity(lightning);
		}

		playExternalSound("doggiesnewvehicle:jingzhe_attack", impact, 9.0F, 0.88F);
		// A warhead follows the strike at the same spot after a delay.
		pendingStrikes.add(new PendingStrike(impact, 60));
	}

	@Override
	protected DamageSource createHaloDamageSource(ServerLevel serverLevel) {
		// registryOrThrow and getHolderOrThrow throw if the halo damage type is absent from the
		// registry.
		Holder<DamageType> type = serverLevel.registryAccess()
				.registryOrThrow(Registries.DAMAGE_TYPE)
				.getHolderOrThrow(DnvDamageTypes.SILENT_HEAVEN_HALO_PIERCING);

		// Uses this entity as both causing and direct entity and attaches the boss percent
		// fraction for the halo.
		return new DnvDirectHitSource(
				type,
				this,
				this,
				BossPercentDamage.fraction("silent_heaven_halo")
		);
	}

	@Override
	protected void tickPendingStrikes() {
		if (!(level() instanceof ServerLevel serverLevel)) {
			return;
		}

		// Walks backwards so remove(index) never shifts an entry that is still to be visited.
		for (int index = pendingStrikes.size() - 1; index >= 0; index--) {
			PendingStrike strike = pendingStrikes.get(index);
			strike.ticks--;

			if (strike.ticks <= 0) {
				spawnFallingWarhead(serverLevel, strike.impact);
				pendingStrikes.remove(index);
			}
		}
	}

	@Override
	protected void stabilizeFallingWarheads() {
		if (!(level() instanceof ServerLevel serverLevel)) {
			return;
		}

		// Recovery runs first so warheads found by the scan are pinned in the same call.
		recoverFallingWarheads(serverLevel);

		for (int index = fallingWarheads.size() - 1; index >= 0; index--) {
			CannonShellEntity warhead = fallingWarheads.get(index);
			CompoundTag data = warhead.getPersistentData();

			// Drops removed shells and shells missing their stored column, since there is nothing
			// left to pin them to.
			if (warhead.isRemoved()
					|| !data.contains("SilentHeavenStrikeX", Tag.TAG_DOUBLE)
					|| !data.contains("SilentHeavenStrikeZ", Tag.TAG_DOUBLE)) {
				fallingWarheads.remove(index);
				continue;
			}

			// Keeps the current y but forces x and z back to the stored impact column every call,
			// so the warhead cannot drift sideways.
			warhead.setPos(
					data.getDouble("SilentHeavenStrikeX"),
					warhead.getY(),
					data.getDouble("SilentHeavenStrikeZ")
			);
			warhead.setYRot(0.0F);
			warhead.setXRot(-90.0F);
			// Previous-tick rotations are set too so the client does not interpolate from a tilted
			// pose.
			warhead.yRotO = 0.0F;
			warhead.xRotO = -90.0F;
			warhead.setDeltaMovement(0.0D, -2.5D, 0.0D);
		}
	}

	@Override
	protected void recoverFallingWarheads(ServerLevel serverLevel) {
		// Scans at most once per 100-tick window as isScanDue allows, with this entity's id offset
		// by 47 as its phase.
		if (!DnvTargetingBudget.isScanDue(
				tickCount,
				getId() + 47,
				lastWarheadRecoveryTick,
				100
		)) {
			return;
		}

		lastWarheadRecoveryTick = tickCount;

		for (CannonShellEntity warhead : serverLevel.getEntitiesOfClass(
				CannonShellEntity.class,
				getBoundingBox().inflate(80.0D),
				candidate -> candidate.getPersistentData().hasUUID("SilentHeavenOwner")
						&& getUUID().equals(candidate.getPersistentData().getUUID("SilentHeavenOwner"))
						&& candidate.getPersistentData().contains("SilentHeavenStrikeX", Tag.TAG_DOUBLE)
		)) {
			// The contains check keeps a shell from being listed twice when scans repeat.
			if (!fallingWarheads.contains(warhead)) {
				fallingWarheads.add(warhead);
			}
		}
	}

	@Override
	protected void spawnFallingWarhead(ServerLevel serverLevel, Vec3 impact) {
		CannonShellEntity warhead = ModEntities.CANNON_SHELL.get().create(serverLevel);

		if (warhead == null) {
			return;
		}

		// Spawns 24 blocks above impact, capped two below build height; impact y 300 with max
		// height 320 gives min(318, 324) = 318.
		double spawnY = Math.min(
				serverLevel.getMaxBuildHeight() - 2.0D,
				impact.y + 24.0D
		);

		warhead.setOwner(this);
		DnvProjectileBlastEffects.suppressCameraShake(warhead);
		// No direct hit damage; the harm comes from the 200-point, radius-5 HE explosion.
		warhead.setDamage(0.0F);
		warhead.setExplosionDamage(200.0F);
		warhead.setExplosionRadius(5.0F);
		warhead.setType(CannonShellEntity.Type.HE);
		warhead.setCustomGravity(0.08F);
		warhead.moveTo(impact.x, spawnY, impact.z, 0.0F, -90.0F);
		warhead.shoot(0.0D, -1.0D, 0.0D, 2.50F, 0.0F);
		warhead.setDeltaMovement(0.0D, -2.5D, 0.0D);
		warhead.getPersistentData().putUUID("SilentHeavenOwner", getUUID());
		warhead.getPersistentData().putDouble("SilentHeavenStrikeX", impact.x);
		warhead.getPersistentData().putDouble("SilentHeavenStrikeZ", impact.z);

		// Only shells the level accepted are tracked, so the list never holds a shell that was not
		// spawned.
		if (serverLevel.addFreshEntity(warhead)) {
			fallingWarheads.add(warhead);
		}
	}

	@Override
	protected void beginTransition() {
		// Only phase 0 can start the transition, so repeated lethal hits cannot restart it.
		if (getPhase() != 0) {
			return;
		}

		// Health is set to 1 rather than 0 so the entity stays alive through the transition.
		setHealth(1.0F);
		setPhase(1);
		setTransitionTick(0);
		setHaloAngle(0.0F);
		combatTargetId = null;
		requestedThrottle = 0.0F;
		requestedSteering = 0.0F;
		entityData.set(DRIVE_INTENSITY, 0.0F);
		// Empties the halo magazine with no reload pending, so the halo stays silent until phase 2
		// refills it.
		entityData.set(HALO_AMMO, 0);
		entityData.set(HALO_RELOAD, 0);
		haloShotCooldown = 0;
		autocannonLeft.disable();
		autocannonRight.disable();
		missilePodLeft.disable();
		missilePodRight.disable();
		vlsBattery.disableAndEmpty();
		haloTargetId = null;
		lockForTransition();
		bossEvent.setColor(BossEvent.BossBarColor.RED);
		playVoice(ModSounds.VOICE_SYSTEMS_DAMAGED.get());
		generalVoiceCooldown = 50;
		playExternalSound(
				"doggiesnewvehicle:jingzhe_activate",
				position().add(0.0D, 3.0D, 0.0D),
				8.0F,
				0.82F
		);
	}

	@Override
	protected void tickTransition() {
		// The counter advances before any check, so the first call after beginTransition sees tick
		// 1.
		int tick = getTransitionTick() + 1;
		setTransitionTick(tick);
		lockForTransition();

		if (tick >= 330) {
			setHaloAngle(getHaloAngle() + 4.0F);
		}

		// Smoke is sent only on every fourth tick.
		if (tick % 4 == 0 && level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(
					ParticleTypes.LARGE_SMOKE,
					getX(),
					getY() + 2.4D,
					getZ(),
					5,
					1.60D,
					0.70D,
					1.60D,
					0.025D
			);
		}

		// Health climbs back from 1 to full between tick 80 and the end of the transition.
		if (tick >= 80) {
			// 80 + 290 = 370, so the lerp reaches 3000 just as the transition ends; at tick 225
			// progress is 145 / 290 = 0.5 and health is 1500.5.
			float progress = Mth.clamp(
					(tick - 80) / 290.0F,
					0.0F,
					1.0F
			);
			setHealth(Mth.lerp(
					progress,
					1.0F,
					3000.0F
			));
		}

		if (tick >= 370) {
			setHealth(3000.0F);
			setPhase(2);
			// Holds the counter at 370 so the phase-two bar progress stays put.
			setTransitionTick(370);
			entityData.set(HALO_AMMO, 3);
			entityData.set(HALO_RELOAD, 0);
			haloShotCooldown = 5;
			// Shortens a pending drone cooldown to at most 40 without lengthening a shorter one.
			droneLaunchCooldown = Math.min(droneLaunchCooldown, 40);
			vlsBattery.arm(2);
			playPhaseTwoPresentation();
		}
	}


	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Wrecks, entities in destruction and dead entities ignore all damage.
		if (isWreck() || getDestructionTicks() > 0 || getHealth() <= 0.0F) {
			return false;
		}

		// Damage from itself or from a projectile it owns is ignored, so its own warheads and
		// drones never hurt it.
		if (source.getEntity() == this || source.getDirectEntity() != null && isSilentHeavenOwned(source.getDirectEntity())) {
			return false;
		}

		if (isEntering() || isTransitioning()) {
			return false;
		}

		if (amount <= 0.0F || isDamageImmune(source)) {
			return false;
		}

		// A star projectile that already hit this entity is rejected; the hit is recorded below
		// only once health actually drops.
		if (DnvStarProjectileHits.starAlreadyHit(source, getUUID())) {
			return false;
		}

		DnvVehicleCombatRules.DamageCategory category = classifyDamage(source);
		float mitigated = DnvVehicleCombatRules.applyPhaseDamage(getPhase(), category, amount);

		// OTHER damage keeps the phase mitigation alone; other categories also pass
		// tagged-projectile armor, which gets the raw and mitigated amounts, and percent hits
		// apply last.
		float appliedDamage = category == DnvVehicleCombatRules.DamageCategory.OTHER
				? mitigated
				: DnvTaggedProjectileArmor.apply(source, amount, mitigated);
		appliedDamage = DnvPercentHits.apply(this, source, amount, appliedDamage);

		if (appliedDamage <= 0.0F) {
			return false;
		}

		outOfCombatTicks = 0;

		// Lethal damage in the first phase is capped and starts the transition instead.
		if (getPhase() == 0
				&& getHealth() - appliedDamage <= 0.0F) {
			float before = getHealth();
			// Deals only the damage down to the transition threshold; if none remains, the hit is
			// refused.
			float damageToThreshold = SilentHeavenPhaseHealth.beforeTransitionDamage(getHealth());

			if (damageToThreshold <= 0.0F) {
				return false;
			}

			boolean result = super.hurt(source, damageToThreshold);

			// If super.hurt did not lower health, the transition is not started.
			if (getHealth() >= before) {
				return false;
			}

			DnvStarProjectileHits.recordStarHit(source, getUUID());
			beginTransition();
			// Reports a hit once phase 1 has begun even when super.hurt returned false.
			return result || getPhase() == 1;
		}

		tryPlayDamageVoice();
		float before = getHealth();
		boolean result = super.hurt(source, appliedDamage);

		if (getHealth() < before) {
			DnvStarProjectileHits.recordStarHit(source, getUUID());
		}

		// Still starts the transition if phase-0 health ended at zero or below after the normal
		// path.
		if (getPhase() == 0 && getHealth() <= 0.0F) {
			beginTransition();
		}

		return result;
	}

	@Override
	protected boolean isDamageImmune(DamageSource source) {
		// Arrows, tridents and plain mob or player attacks do no damage at all.
		return source.is(ModTags.DamageTypes.VEHICLE_IMMUNE)
				|| source.is(DamageTypes.ARROW)
				|| source.is(DamageTypes.TRIDENT)
				|| source.is(DamageTypes.MOB_ATTACK)
				|| source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)
				|| source.is(DamageTypes.PLAYER_ATTACK);
	}

	@Override
	protected DnvVehicleCombatRules.DamageCategory classifyDamage(DamageSource source) {
		// Order matters: armor-penetrating sources count as bullets before any tag is checked, and
		// a special non-explosive source stops at OTHER.
		if (source instanceof DnvDirectArmorPenetration) {
			return DnvVehicleCombatRules.DamageCategory.BULLET;
		}

		if (source.is(DnvArmorDamageTags.SPECIAL)) {
			return source.is(DamageTypeTags.IS_EXPLOSION)
					? DnvVehicleCombatRules.DamageCategory.SPECIAL_EXPLOSION
					: DnvVehicleCombatRules.DamageCategory.OTHER;
		}

		if (source.is(DamageTypeTags.IS_EXPLOSION)
				|| source.is(ModDamageTypes.CUSTOM_EXPLOSION)
				|| source.is(ModDamageTypes.PROJECTILE_EXPLOSION)
				|| source.is(ModDamageTypes.VEHICLE_EXPLOSION)) {
			return DnvVehicleCombatRules.DamageCategory.EXPLOSION;
		}

		if (source.is(ModDamageTypes.PROJECTILE_HIT)
				|| source.is(ModDamageTypes.PROJECTILE_HIT_HEADSHOT)
				|| source.is(ModDamageTypes.GRAPESHOT_HIT)) {
			return DnvVehicleCombatRules.DamageCategory.HEAVY_DIRECT;
		}

		if (source.is(ModTags.DamageTypes.PROJECTILE)
				|| source.is(ModTags.DamageTypes.PROJECTILE_ABSOLUTE)
				|| source.is(DamageTypeTags.IS_PROJECTILE)) {
			return DnvVehicleCombatRules.DamageCategory.BULLET;
		}

		return DnvVehicleCombatRules.DamageCategory.OTHER;
	}

	@Override
	public DamageModifier getDamageModifier() {
		return IDENTITY_DAMAGE_MODIFIER;
	}

	@Override
	protected void updateBossBar() {
		if (isRemoved() || getHealth() <= 0.0F) {
			clearBossBar();
			return;
		}

		bossEvent.setVisible(true);
		// Bar progress is derived from phase, transition tick, the 80-tick threshold and health.
		bossEvent.setProgress(SilentHeavenPhaseHealth.barProgress(getPhase(), getTransitionTick(),
				80, getHealth()));
		bossEvent.setName(getBossBarName());

		// Every 10 ticks, players in the same level who are not spectators are shown the bar when
		// within 192 blocks (36864 is 192 squared) and hidden otherwise.
		if (level() instanceof ServerLevel serverLevel && tickCount % 10 == 0) {
			for (ServerPlayer player : serverLevel.getServer().getPlayerList().getPlayers()) {
				boolean visible = player.level() == level()
						&& !player.isSpectator()
						&& distanceToSqr(player) <= 36864.0D;

				if (visible) {
					bossEvent.addPlayer(player);
				} else {
					bossEvent.removePlayer(player);
				}
			}
		}
	}

	@Override
	protected void clearBossBar() {
		bossEvent.setVisible(false);
		bossEvent.removeAllPlayers();
	}

	@Override
	protected Component getBossBarName() {
		// Any phase other than 1 or 2, including 0, falls to the guardian title.
		MutableComponent component = switch (getPhase()) {
			case 1 ->
					Component.translatable("bossbar.silent_heaven.unknown");
			case 2 ->
					Component.translatable("bossbar.silent_heaven.silent_heaven");
			default -> Component.translatable("bossbar.silent_heaven.guardian");
		};

		return component;
	}

	@Override
	protected void playExternalSound(String id, Vec3 source, float volume, float pitch) {
		// ResourceLocation.parse throws on a malformed id; an unregistered id plays nothing.
		SoundEvent event = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(id));

		if (event != null) {
			level().playSound(null, source.x, source.y, source.z, event, SoundSource.BLOCKS, volume, pitch);
		}
	}

	@Override
	protected void playVoice(SoundEvent event) {
		level().playSound(null, getX(), getY() + 3.0D, getZ(), event, SoundSource.HOSTILE, 2.0F, 1.0F);
	}

	@Override
	public boolean engineRunning() {
		// Idles count as off until drive intensity is above 0.015.
		return getDriveIntensity() > 0.015F;
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		ItemStack heldItem = player.getItemInHand(hand);

		// Retrieval tools are refused before the controller check, so the boss cannot be picked
		// up.
		if (DnvBossInteraction.isRetrievalTool(heldItem)) {
			return DnvBossInteraction.rejectRetrieval(player);
		}

		if (heldItem.is(ModItems.SILENT_HEAVEN_BEHAVIOR_CONTROLLER.get())) {
			return ((DnvBehaviorControllerItem) ModItems.SILENT_HEAVEN_BEHAVIOR_CONTROLLER.get()).bind(heldItem, self(), player);
		}

		return super.interact(player, hand);
	}

	@Override
	public boolean isHoldingPosition() {
		return holdPosition;
	}

	@Override
	public void setHoldingPosition(boolean hold) {
		// Any change clears the patrol destination and requested inputs.
		holdPosition = hold;
		patrolDestination = null;
		requestedThrottle = 0.0F;
		requestedSteering = 0.0F;

		if (hold) {
			cancelTeleportSequence();
			entityData.set(POWER, 0.0F);
			entityData.set(DELTA_ROT, 0.0F);
			Vec3 motion = getDeltaMovement();
			// Holding zeroes horizontal motion but keeps any downward speed, so the vehicle still
			// settles and never rises.
			setDeltaMovement(0.0D, Math.min(0.0D, motion.y), 0.0D);
		}
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	/**
	 * Pushing, stacking pushes and piston pushes are all ignored.
	 */
	@Override
	public void push(double x, double y, double z) {
	}

	@Override
	public void preventStacking() {
	}

	@Override
	public void pushNew(double x, double y, double z) {
	}

	@Override
	public PushReaction getPistonPushReaction() {
		return PushReaction.IGNORE;
	}

	@Override
	public void openCustomInventoryScreen(Player player) {
	}

	/**
	 * Both remove and onRemovedFromLevel call releaseExternalState, so it can run more than once
	 * for one removal.
	 */
	@Override
	public void remove(Entity.RemovalReason reason) {
		releaseExternalState(reason);
		super.remove(reason);
	}

	@Override
	public void releaseExternalState(Entity.RemovalReason reason) {
		DnvBossTeamMembership.releaseOnTerminalRemoval(this, reason);
		clearBossBar();
		clearCombatStateForWreck();
	}

	@Override
	public void onRemovedFromLevel() {
		releaseExternalState(getRemovalReason());
		super.onRemovedFromLevel();
	}

	@Override
	public void destroy() {
		// Repeat calls are ignored once removed or already counting down the 60 destruction ticks
		// that hurt also checks.
		if (isRemoved() || getDestructionTicks() > 0) {
			return;
		}

		clearCombatStateForWreck();
		setWreck(true);
		setHealth(0.0F);
		setDeltaMovement(Vec3.ZERO);
		setDestructionTicks(60);
	}

}
