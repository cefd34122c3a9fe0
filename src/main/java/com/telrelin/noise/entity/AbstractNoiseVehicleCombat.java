/*
 * Adds combat behaviour to the vehicle entity: line-of-sight and arc tests for aiming, a filtered
 * damage pipeline, boss bar upkeep, sound playback, handling of held items, hold-position control,
 * and teardown. hurt rejects invalid or immune hits, turns the raw amount into a category-based
 * result through the shared combat rules, and only then passes it to the superclass. The vehicle
 * cannot be pushed by entities or pistons. Both removal paths run releaseExternalState, and
 * destroy turns the vehicle into a timed wreck that hurt then ignores.
 */
package com.telrelin.noise.entity;

import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModTags;
import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;
import com.telrelin.doggiesnewvehicle.boss.DnvBossInteraction;
import com.telrelin.doggiesnewvehicle.compat.DnvBossTeamMembership;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetLineOfSight;
import com.telrelin.doggiesnewvehicle.core.DnvArmorDamageTags;
import com.telrelin.doggiesnewvehicle.core.DnvDirectArmorPenetration;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvStarProjectileHits;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;
import com.telrelin.doggiesnewvehicle.entity.DnvVehicleCombatRules;
import com.telrelin.doggiesnewvehicle.item.DnvBehaviorControllerItem;
import com.telrelin.noise.init.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

abstract class AbstractNoiseVehicleCombat extends AbstractNoiseVehicleWeapons implements DnvRemovalLifecycle {
    protected AbstractNoiseVehicleCombat(EntityType<? extends NoiseVehicleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean hasClearShot(Vec3 from, Entity target) {
        // A clear shot exists only when the line-of-sight helper finds some visible aim point on
        // the target.
        return clearAimPoint(from, target).isPresent();
    }

    @Override
    protected Optional<Vec3> clearAimPoint(Vec3 from, Entity target) {
        return DnvTargetLineOfSight.clearAimPoint(level(), this, from, target);
    }

    @Override
    protected boolean withinAutocannonArc(Entity target, Vec3 muzzle) {
        // The direction runs from the muzzle to the centre of the target's bounding box, so the
        // arc is measured from the gun rather than from the entity origin.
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
    public boolean hurt(DamageSource source, float amount) {
        // Wrecked, dying or dead vehicles take no further damage.
        if (isWreck() || getDestructionTicks() > 0 || getHealth() <= 0.0F) {
            return false;
        }

        // Because && binds tighter than ||, the ownership test runs only when a direct entity
        // exists; self-inflicted hits and hits from this vehicle's own entities are ignored.
        if (source.getEntity() == this
            || source.getDirectEntity() != null && isNoiseOwned(source.getDirectEntity())) {
            return false;
        }

        if (isEntering()) {
            return false;
        }
        if (amount <= 0.0F) {
            return false;
        }
        if (isDamageImmune(source)) {
            return false;
        }

        // A star projectile that already damaged this UUID is ignored. The hit is recorded only
        // after health drops, so a blocked hit can still land later.
        if (DnvStarProjectileHits.starAlreadyHit(source, getUUID())) {
            return false;
        }

        DnvVehicleCombatRules.DamageCategory category = classifyDamage(source);
        // The base rule scales the amount by category. OTHER skips tagged projectile armor, and
        // later steps get both the raw amount and the running result.
        float result = DnvVehicleCombatRules.applyBaseDamage(category, amount);
        result = category == DnvVehicleCombatRules.DamageCategory.OTHER
            ? result
            : DnvTaggedProjectileArmor.apply(source, amount, result);
        result = DnvPercentHits.apply(this, source, amount, result);
        if (result <= 0.0F) {
            return false;
        }

        // The combat timer and the damage voice react only to hits that survive every filter.
        outOfCombatTicks = 0;
        tryPlayDamageVoice();
        // Health is compared directly rather than trusting super.hurt's return value, so a star
        // hit is recorded only when health really fell.
        float healthBefore = getHealth();
        boolean damaged = super.hurt(source, result);
        if (getHealth() < healthBefore) {
            DnvStarProjectileHits.recordStarHit(source, getUUID());
        }
        return damaged;
    }

    @Override
    protected boolean isDamageImmune(DamageSource source) {
        return source.is(ModTags.DamageTypes.VEHICLE_IMMUNE)
            || source.is(DamageTypes.ARROW)
            || source.is(DamageTypes.TRIDENT)
            || source.is(DamageTypes.MOB_ATTACK)
            || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)
            || source.is(DamageTypes.PLAYER_ATTACK);
    }

    @Override
    protected DnvVehicleCombatRules.DamageCategory classifyDamage(DamageSource source) {
        // The first matching rule wins. A direct-penetration source always counts as BULLET, and a
        // special explosion becomes SPECIAL_EXPLOSION before the generic explosion test can see
        // it. For example, a PROJECTILE_HIT source that also carries IS_PROJECTILE becomes
        // HEAVY_DIRECT, because that test comes before BULLET.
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
        // Removed or dead vehicles hide the bar and drop all viewers.
        if (isRemoved() || getHealth() <= 0.0F) {
            clearBossBar();
            return;
        }
        bossEvent.setVisible(true);
        // Progress is clamped to 0 to 1; for example, 150 of 600 health gives 0.25.
        bossEvent.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
        bossEvent.setName(getBossBarName());
        // Visibility, progress and name update on every call, but the viewer list is rebuilt only
        // on the server and only every 10 ticks.
        if (!(level() instanceof ServerLevel serverLevel) || tickCount % 10 != 0) {
            return;
        }
        List<ServerPlayer> players = serverLevel.getServer().getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            // A player sees the bar if in the same level, not spectating, and within 192 blocks;
            // squared distances avoid a square root.
            boolean visible = player.level() == level()
                && !player.isSpectator()
                && distanceToSqr(player) <= 192.0D * 192.0D;
            if (visible) {
                bossEvent.addPlayer(player);
            } else {
                bossEvent.removePlayer(player);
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
        return Component.translatable("bossbar.noise.noise");
    }

    @Override
    protected void playExternalSound(String id, Vec3 source, float volume, float pitch) {
        // A malformed id throws from parse; a well-formed but unregistered id gives null and plays
        // nothing.
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(id));
        if (event != null) {
            // A null player plays the sound to every nearby client.
            level().playSound(null, source.x, source.y, source.z, event, SoundSource.BLOCKS, volume, pitch);
        }
    }

    @Override
    protected void playVoice(SoundEvent event) {
        // The voice is played 3 blocks above the entity origin, at volume 2.
        level().playSound(null, getX(), getY() + 3.0D, getZ(), event, SoundSource.HOSTILE, 2.0F, 1.0F);
    }

    @Override
    public boolean engineRunning() {
        return getDriveIntensity() > 0.015F;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Retrieval tools are refused before the controller check, so they can never fall through
        // to the default interaction.
        if (DnvBossInteraction.isRetrievalTool(held)) {
            return DnvBossInteraction.rejectRetrieval(player);
        }
        if (held.is(ModItems.NOISE_BEHAVIOR_CONTROLLER.get())) {
            return ModItems.NOISE_BEHAVIOR_CONTROLLER.get().bind(held, self(), player);
        }
        return super.interact(player, hand);
    }

    @Override
    public boolean isHoldingPosition() {
        return holdPosition;
    }

    @Override
    public void setHoldingPosition(boolean hold) {
        // Every toggle clears the patrol target and requested inputs. Turning hold on also zeroes
        // power and turn rate and stops horizontal motion; min keeps only downward speed, so the
        // vehicle can still fall but not rise.
        holdPosition = hold;
        patrolDestination = null;
        requestedThrottle = 0.0F;
        requestedSteering = 0.0F;
        if (hold) {
            resetObstructionTracking();
            entityData.set(POWER, 0.0F);
            entityData.set(DELTA_ROT, 0.0F);
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(0.0D, Math.min(0.0D, motion.y), 0.0D);
        }
    }

    @Override
    public boolean isPushable() {
        // This override and the empty push methods and piston reaction below make the vehicle
        // ignore entity and piston pushing.
        return false;
    }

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

    @Override
    public void remove(RemovalReason reason) {
        // External state is released before super.remove, so the vehicle is still intact while the
        // cleanup runs.
        releaseExternalState(reason);
        super.remove(reason);
    }

    @Override
    public void releaseExternalState(RemovalReason reason) {
        DnvBossTeamMembership.releaseOnTerminalRemoval(this, reason);
        clearBossBar();
        clearCombatStateForWreck();
    }

    @Override
    public void onRemovedFromLevel() {
        // Removal that skips remove still releases team membership, the boss bar and combat state
        // through this path.
        releaseExternalState(getRemovalReason());
        super.onRemovedFromLevel();
    }

    @Override
    public void destroy() {
        // Once the countdown has started, further calls return early, so each destruction sequence
        // starts only once.
        if (isRemoved() || getDestructionTicks() > 0) {
            return;
        }

        // Combat state is cleared and the vehicle is marked as a wreck at zero health and standing
        // still before the 60-tick countdown starts; from then on hurt rejects all damage.
        clearCombatStateForWreck();
        setWreck(true);
        setHealth(0.0F);
        setDeltaMovement(Vec3.ZERO);
        setDestructionTicks(60);

    }

}
