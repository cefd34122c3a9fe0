/*
 * Runs the turret's server-side strike and its follow-up effects. releaseAttack checks for a clear
 * vertical path above the target and marks the module as spent. It then plays a sky discharge,
 * hits the target with armor-penetrating lightning damage and queues a delayed secondary strike.
 * tickPendingSecondaryStrikes tracks that strike to the target's feet and detonates it after 12
 * ticks, which deals area damage and starts a ground flame effect. tickGroundFlameEffects grows
 * that effect into an outward ring of particles and controlled fire blocks. The per-module arrays,
 * the pending strike list and the flame list are shared state, and the reset and clear methods
 * return modules to ready and remove any fire left over.
 */
package com.telrelin.doggiesnewvehicle.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

abstract class AbstractJingzheTurretEffects extends AbstractJingzheTurretDeployment {
	protected AbstractJingzheTurretEffects(EntityType<? extends JingzheTurretEntity> type, Level level) {
		super(type, level);
	}

    @Override
    protected boolean releaseAttack(int module, Entity target) {
        // Off the server, or without a clear drop path, the module goes back to ready state 2
        // instead of spending its charge, and false tells the caller that nothing fired.
        if (!(level() instanceof ServerLevel serverLevel) || !hasVerticalDropPath(target)) {
            resetModuleToReady(module);
            return false;
        }
        // Marks the module released as state 5 with timer 0 and charge 1000, and sets its target
        // to "none" so resolveModuleTarget returns null for it. publishModule must run after these
        // writes because it packs these arrays into synced entity data.
        lastReleaseTick = tickCount;
        moduleTarget[module] = "none";
        moduleState[module] = 5;
        moduleTimer[module] = 0;
        moduleCharge[module] = 1000;
        invalidateModuleTargetMemory(module,
                com.telrelin.doggiesnewvehicle.core.DnvTurretTargetMemory.InvalidationReason.TARGET_UNAVAILABLE);
        publishModule(module);
        // Effects start from the higher orbit anchor, using 1.256428 for both the radial and the
        // vertical offset.
        Vec3 fxOrigin = moduleFxUpWorldPosition(module, 1.256428D, 1.256428D);
        spawnModuleSkyDischarge(serverLevel, fxOrigin);
        serverLevel.playSound(null, fxOrigin.x, fxOrigin.y, fxOrigin.z,
                net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, net.minecraft.sounds.SoundSource.WEATHER,
                0.75F, 1.15F);
        AABB box = target.getBoundingBox();
        double x = box.getCenter().x;
        double z = box.getCenter().z;
        // footY sits just above the top of the target's box, and skyY is 3 blocks higher. i = 0,
        // 2, … 16 gives 9 spark points running from skyY down to footY, so at i = 8 the fraction
        // is 0.5 and y = footY + 1.5.
        double footY = box.maxY + 0.05D;
        double skyY = footY + 3.0D;
        for (int i = 0; i <= 16; i += 2) {
            double y = net.minecraft.util.Mth.lerp(i / 16.0D, skyY, footY);
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    x, y, z, 2, 0.06D, 0.08D, 0.06D, 0.015D);
        }
        serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                x, footY, z, 6, 0.18D, 0.18D, 0.18D, 0.025D);
        serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                x, footY + 0.2D, z, 3, 0.08D, 0.12D, 0.08D, 0.0D);
        // create can return null, hence the check. The bolt is visual only and is placed at the
        // bottom of the target's box.
        net.minecraft.world.entity.LightningBolt bolt =
                net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(serverLevel);
        if (bolt != null) {
            bolt.moveTo(x, box.minY, z);
            bolt.setVisualOnly(true);
            serverLevel.addFreshEntity(bolt);
        }
        // The lightning damage type comes from the registry, and getHolderOrThrow throws if it is
        // missing. The 260 damage goes through DnvDirectArmorPenetration, with this turret passed
        // for both entity arguments.
        var damageTypes = serverLevel.registryAccess()
                .registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE);
        Holder.Reference<net.minecraft.world.damagesource.DamageType> lightningType =
                damageTypes.getHolderOrThrow(net.minecraft.world.damagesource.DamageTypes.LIGHTNING_BOLT);
        target.hurt(new com.telrelin.doggiesnewvehicle.core.DnvDirectArmorPenetration(
                        lightningType, this, this, 0.6F,
                        com.telrelin.doggiesnewvehicle.artillery.ArtilleryPercentDamage
                                .fraction("jingzhe")),
                260.0F);
        // The impact point is the bottom centre of the target, raised by 0.06. The queued strike
        // keeps the target's UUID string, so each tick can follow the target, and it starts with
        // 12 ticks to run.
        Vec3 impactCenter = new Vec3(x, box.minY + 0.06D, z);
        pendingSecondaryStrikes.add(new SecondaryStrike(target.getStringUUID(), impactCenter, 12));
        return true;
    }

    @Override
    protected void spawnModuleSkyDischarge(ServerLevel serverLevel, Vec3 origin) {
        // Places 13 levels at y = i·0.65, so the top level is 15.6, which is where the FLASH below
        // goes. The horizontal spread widens by 0.002 per step of i. (i & 3) == 0 holds for i = 0,
        // 4, … 24, so 7 levels also get an END_ROD particle.
        for (int i = 0; i <= 24; i += 2) {
            double y = i * 0.65D;
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    origin.x, origin.y + y, origin.z, 2, 0.07D + i * 0.002D, 0.1D,
                    0.07D + i * 0.002D, 0.018D);
            if ((i & 3) == 0) {
                serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        origin.x, origin.y + y, origin.z, 1, 0.045D, 0.08D, 0.045D, 0.012D);
            }
        }
        serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, origin.x,
                origin.y + 15.6D, origin.z, 2, 0.1D, 0.1D, 0.1D, 0.0D);
    }

    @Override
    protected void tickPendingSecondaryStrikes() {
        // Off the server the queued strikes are dropped, not kept for later.
        if (!(level() instanceof ServerLevel serverLevel)) {
            pendingSecondaryStrikes.clear();
            return;
        }
        // Iterates backwards so that remove(i) does not skip the next entry.
        for (int i = pendingSecondaryStrikes.size() - 1; i >= 0; i--) {
            SecondaryStrike strike = pendingSecondaryStrikes.get(i);
            Entity target = com.atsuishio.superbwarfare.tools.EntityFindUtil.findEntity(
                    level(), strike.targetId);
            // If the target is still alive, the impact follows it to its current feet. If not, the
            // last known point is used and the strike still detonates.
            if (target != null && target.isAlive()) {
                AABB box = target.getBoundingBox();
                strike.impact = new Vec3(box.getCenter().x, box.minY + 0.06D, box.getCenter().z);
            }
            // The spark descends as ticks count down. At ticks 12 progress is 0 and y = impact.y +
            // 3. At ticks 6 it is y + 1.5. The last pass, at ticks 1, is y + 0.25.
            double progress = 1.0D - strike.ticks / 12.0D;
            double y = strike.impact.y + 3.0D * (1.0D - net.minecraft.util.Mth.clamp(progress, 0.0D, 1.0D));
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    strike.impact.x, y, strike.impact.z, 4, 0.05D, 0.08D, 0.05D, 0.018D);
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    strike.impact.x, y, strike.impact.z, 1, 0.025D, 0.04D, 0.025D, 0.01D);
            strike.ticks--;
            // ticks reaches 0 on the 12th call after the strike was queued, so each strike
            // detonates exactly once and is then removed.
            if (strike.ticks <= 0) {
                detonateSecondaryStrike(serverLevel, strike.impact);
                pendingSecondaryStrikes.remove(i);
            }
        }
    }

    /**
     * Detonation plays sound and particles, applies area damage and then adds a flame effect that
     * lasts 3·20 = 60 ticks.
     */
    protected void detonateSecondaryStrike(ServerLevel serverLevel, Vec3 impact) {
        serverLevel.playSound(null, impact.x, impact.y, impact.z,
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, net.minecraft.sounds.SoundSource.HOSTILE,
                0.8F, 1.15F);
        serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                impact.x, impact.y + 0.12D, impact.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                impact.x, impact.y + 0.16D, impact.z, 18, 0.52D, 0.18D, 0.52D, 0.035D);
        serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                impact.x, impact.y + 0.1D, impact.z, 18, 0.5D, 0.12D, 0.5D, 0.04D);
        applyImpactAreaDamage(serverLevel, impact);
        groundFlameEffects.add(new GroundFlameEffect(impact, 3 * 20));
    }

    @Override
    protected void applyImpactAreaDamage(ServerLevel serverLevel, Vec3 impact) {
        // The box is a cube of side 6 around the impact. The distance check below trims it to a
        // sphere of radius 3 measured to each entity's nearest surface.
        double radius = 3.0D;
        AABB area = new AABB(impact, impact).inflate(radius);
        Entity owner = getOwner();
        for (LivingEntity entity : serverLevel.getEntitiesOfClass(LivingEntity.class, area)) {
            // Skips the owner, dead entities, PvP-protected entities and allies of either the
            // turret or the owner. Because && binds tighter than ||, the owner check only runs
            // when owner is not null.
            if (entity == owner || !entity.isAlive() || isPvpProtected(entity) || isAlliedTo(entity)
                    || owner != null && owner.isAlliedTo(entity)) continue;
            double distance = distanceToAabb(impact, entity.getBoundingBox());
            if (distance >= radius) continue;
            // Damage falls off linearly from 60 at contact. For example, distance 1.5 gives scale
            // 0.5 and 30 damage.
            float distanceScale = (float) (1.0D - distance / radius);
            entity.hurt(damageSources().explosion(this, owner), 30.0F * 2.0F * distanceScale);
        }
    }

    protected static double distanceToAabb(Vec3 point, AABB box) {
        // Each axis gives the gap outside the box, or 0 when the point lies within that axis's
        // range, so a point inside the box returns 0. For example, x = 5 against a box from 1 to 3
        // gives dx = 2.
        double dx = Math.max(Math.max(box.minX - point.x, 0.0D), point.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - point.y, 0.0D), point.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - point.z, 0.0D), point.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    protected void tickGroundFlameEffects() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            groundFlameEffects.clear();
            return;
        }
        for (int i = groundFlameEffects.size() - 1; i >= 0; i--) {
            GroundFlameEffect effect = groundFlameEffects.get(i);
            // age is incremented before use, so the first pass sees age 1.
            effect.age++;
            // Particles are drawn on even ages only. The radius grows linearly to 3 by age 24 and
            // stays there. Of the 24 points, those at j = 0, 4, … 20 (6 in all) use soul fire.
            if ((effect.age & 1) == 0) {
                double ringProgress = net.minecraft.util.Mth.clamp(effect.age / 24.0D, 0.0D, 1.0D);
                double radius = 3.0D * ringProgress;
                int points = 24;
                for (int j = 0; j < points; j++) {
                    double angle = Math.PI * 2.0D * j / points;
                    double x = effect.center.x + Math.cos(angle) * radius;
                    double z = effect.center.z + Math.sin(angle) * radius;
                    serverLevel.sendParticles(j % 4 == 0
                                    ? net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME
                                    : net.minecraft.core.particles.ParticleTypes.FLAME,
                            x, effect.center.y + 0.08D, z, 1, 0.025D, 0.04D, 0.025D, 0.003D);
                }
            }
            // At ages 4, 8, … 24 the previous fire ring is removed before a wider one is placed,
            // so the fire moves outward instead of filling the disc. At age 4 the radius is 0.5.
            if (effect.age % 4 == 0 && effect.age <= 24) {
                clearGeneratedFire(serverLevel, effect);
                double fireRingProgress = net.minecraft.util.Mth.clamp(effect.age / 24.0D, 0.0D, 1.0D);
                placeFireRing(serverLevel, effect, 3.0D * fireRingProgress);
            }
            // ticks tracks the lifetime separately from age. On expiry, any remaining fire is
            // cleared before the effect is dropped.
            effect.ticks--;
            if (effect.ticks <= 0) {
                clearGeneratedFire(serverLevel, effect);
                groundFlameEffects.remove(i);
            }
        }
    }

    protected void placeFireRing(ServerLevel serverLevel, GroundFlameEffect effect, double radius) {
        // Fire is placed only when the block damage policy allows it. Radii below 0.35 place
        // nothing.
        if (!com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy.allowed(serverLevel, this)) return;
        if (radius < 0.35D) return;
        int points = 24;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points;
            double x = effect.center.x + Math.cos(angle) * radius;
            double z = effect.center.z + Math.sin(angle) * radius;
            BlockPos firePos = findFirePlacement(serverLevel, x, effect.center.y, z);
            if (firePos == null || !serverLevel.getBlockState(firePos).isAir()) continue;
            BlockPos below = firePos.below();
            if (!serverLevel.getBlockState(below).isFaceSturdy(
                    serverLevel, below, net.minecraft.core.Direction.UP)) {
                continue;
            }
            // Only positions that really hold the controlled fire after placement are recorded, as
            // immutable copies. This way clearGeneratedFire removes only fire that this effect
            // made.
            com.telrelin.doggiesnewvehicle.world.DnvControlledFire.place(
                    serverLevel, firePos, this,
                    com.telrelin.doggiesnewvehicle.world.DnvControlledFire.FIRE.get());
            if (serverLevel.getBlockState(firePos)
                    .is(com.telrelin.doggiesnewvehicle.world.DnvControlledFire.FIRE.get())) {
                effect.fireBlocks.add(firePos.immutable());
            }
        }
    }

    protected static BlockPos findFirePlacement(ServerLevel serverLevel, double x, double y, double z) {
        // Checks from one block above the rounded point down to three below, top first. It returns
        // the first air block that rests on an upward-sturdy face, or null if none of the 5
        // qualifies.
        BlockPos base = BlockPos.containing(x, y + 0.2D, z);
        for (int offset = 1; offset >= -3; offset--) {
            BlockPos candidate = base.offset(0, offset, 0);
            if (!serverLevel.getBlockState(candidate).isAir()) continue;
            BlockPos below = candidate.below();
            if (serverLevel.getBlockState(below).isFaceSturdy(
                    serverLevel, below, net.minecraft.core.Direction.UP)) {
                return candidate;
            }
        }
        return null;
    }

    protected static void clearGeneratedFire(ServerLevel serverLevel, GroundFlameEffect effect) {
        // Removes a recorded block only if it still holds the controlled fire, then empties the
        // list so later calls do not revisit those blocks.
        for (BlockPos pos : effect.fireBlocks) {
            if (serverLevel.getBlockState(pos).is(
                    com.telrelin.doggiesnewvehicle.world.DnvControlledFire.FIRE.get())) {
                serverLevel.removeBlock(pos, false);
            }
        }
        effect.fireBlocks.clear();
    }

    @Override
    protected void spawnModuleWindupParticle(int module, int tick) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // travel goes from 0 to 1 over 12 ticks, moving the spark from −0.48 to +0.48 around the
        // module anchor. At tick 6 the offset is 0.
        double travel = net.minecraft.util.Mth.clamp(tick / 12.0D, 0.0D, 1.0D);
        Vec3 pos = moduleWorldPosition(module, 1.256428D, 1.256428D)
                .add(0.0D, -0.4D * 1.2D + travel * 0.8D * 1.2D, 0.0D);
        serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                pos.x, pos.y, pos.z, 3, 0.08D, 0.06D, 0.08D, 0.01D);
    }

    @Override
    protected Vec3 moduleWorldPosition(int module, double radial, double up) {
        // Five base angles in degrees, each 3 less than listed, minus the synced ORBIT_ANGLE so
        // that all modules turn together. module must be 0 to 4. The local offset is rotated by
        // the negated yaw and added to the entity position.
        double[] base = {95.0 - 3.0, 23.0 - 3.0, 311.0 - 3.0, 239.0 - 3.0, 167.0 - 3.0};
        double angle = Math.toRadians(base[module] - getEntityData().get(ORBIT_ANGLE));
        double r = 1.274673D + radial;
        Vec3 local = new Vec3(Math.cos(angle) * r, 2.639705D + up, Math.sin(angle) * r);
        return position().add(local.yRot((float) Math.toRadians(-getYRot())));
    }

    @Override
    protected Vec3 moduleFxUpWorldPosition(int module, double radial, double up) {
        // Same orbit placement as moduleWorldPosition, with a higher vertical anchor for effects.
        double[] base = {95.0 - 3.0, 23.0 - 3.0, 311.0 - 3.0, 239.0 - 3.0, 167.0 - 3.0};
        double angle = Math.toRadians(base[module] - getEntityData().get(ORBIT_ANGLE));
        double r = 1.274673D + radial;
        // Same as moduleWorldPosition except for the base height, which is 3.987857 instead of
        // 2.639705.
        Vec3 local = new Vec3(Math.cos(angle) * r, 3.987857D + up, Math.sin(angle) * r);
        return position().add(local.yRot((float) Math.toRadians(-getYRot())));
    }

    @Override
    protected void playModuleLockSound(int module) {
        // The lock sound plays at the module anchor with a pitch between 0.98 and 1.02.
        Vec3 pos = moduleWorldPosition(module, 1.256428D, 1.256428D);
        level().playSound(null, pos.x, pos.y, pos.z,
                com.telrelin.doggiesnewvehicle.artillery
                        .DnvArtillerySounds.JINGZHE_ATTACK.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.98F + random.nextFloat() * 0.04F);
    }

    @Override
    protected Entity resolveModuleTarget(int module) {
        // null, blank or "none" all mean no target, and in those cases no lookup is made.
        String identifier = moduleTarget[module];
        return identifier == null || identifier.isBlank() || "none".equals(identifier)
                ? null : com.atsuishio.superbwarfare.tools.EntityFindUtil.findEntity(level(), identifier);
    }

    @Override
    protected void resetModuleToReady(int module) {
        invalidateModuleExecution(module);
        moduleTarget[module] = "none";
        clearModuleValidation(module);
        moduleState[module] = 2;
        moduleTimer[module] = 0;
        moduleCharge[module] = 1000;
        publishModule(module);
    }

    @Override
    protected void clearTransientTargets() {
        invalidateExecution();
        invalidateTargetMemories(
                com.telrelin.doggiesnewvehicle.core.DnvTurretTargetMemory
                        .InvalidationReason.ENTITY_INVALIDATED);
        // Of the five modules, only those in state 3 or 4 get a full reset. The others keep their
        // state, timer and charge but lose their target and validation.
        for (int i = 0; i < 5; i++) {
            if (moduleState[i] == 3 || moduleState[i] == 4) resetModuleToReady(i);
            moduleTarget[i] = "none";
            clearModuleValidation(i);
        }
        targetCandidates.clear();
        releaseModuleGeometryOwners();
    }

    @Override
    protected void clearCombatStateForWreck(ServerLevel serverLevel) {
        // The flag makes wreck cleanup run only once. Fire blocks are removed from the world
        // before the flame list is cleared, which would otherwise lose track of them.
        if (wreckCombatStateCleared) return;
        wreckCombatStateCleared = true;
        clearTransientTargets();
        pendingSecondaryStrikes.clear();
        for (GroundFlameEffect effect : groundFlameEffects) {
            clearGeneratedFire(serverLevel, effect);
        }
        groundFlameEffects.clear();
    }

    @Override
    protected void clearModuleValidation(int module) {
        // Returns the module's validation cache to its defaults: no target, check tick 0, relation
        // not allowed, no sight data and path not deferred.
        moduleValidationTarget[module] = "none";
        nextModuleRelationCheckTick[module] = 0;
        cachedModuleRelationAllowed[module] = false;
        moduleSight[module] = null;
        modulePathDeferred[module] = false;
    }

    @Override
    protected void publishModule(int module) {
        // Packs state, timer and charge into the module's synced data entry. It runs after each
        // change to those arrays so the new values are stored together.
        getEntityData().set(MODULE_DATA.get(module),
                packModule(moduleState[module], moduleTimer[module], moduleCharge[module]));
    }
}
