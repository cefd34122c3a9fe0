/*
 * Applies one nuclear impact to a server level in stages, through the NuclearPayloadEngine.World
 * callbacks. begin hits entities at detonation, present spawns the particles, mushroom cloud and
 * sound, and advanced grows the cloud as the crater front moves. eligible and apply then filter
 * and change blocks phase by phase. Each stage builds a fresh Explosion at the impact's block
 * centre with the rules' blast radius, so NeoForge explosion events can cancel the start or trim
 * the entity and block lists. TERRAIN destroys blocks, FLUID drains or unwaterlogs them, and the
 * remaining phase places residual fire.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.ParticleTool;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtillerySounds;
import com.telrelin.doggiesnewvehicle.artillery.compat.DnvSporeScent;
import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;
import com.telrelin.doggiesnewvehicle.compat.DnvProjectileBlastEffects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class NuclearPayloadWorld implements NuclearPayloadEngine.World {

    private final ServerLevel level;
    private final NuclearPayloadRules rules = NuclearPayloadRules.DEFAULT;
    private final NuclearRadiationHandler radiation;

    public NuclearPayloadWorld(ServerLevel level) {
        this(level, NuclearRadiationHandler.dnv());
    }

    public NuclearPayloadWorld(ServerLevel level, NuclearRadiationHandler radiation) {
        this.level = level;
        this.radiation = Objects.requireNonNull(radiation);
    }

    /**
     * Looks up the impact's actor UUID among players in this level; if that player is not present
     * here, the result is null and explosions and damage carry no source entity.
     */
    private Entity actor(NuclearSiloStore.Impact impact) {
        return level.getPlayerByUUID(impact.actor());
    }

    private Vec3 center(NuclearSiloStore.Impact impact) {
        return Vec3.atCenterOf(impact.position());
    }

    /**
     * A new Explosion is built on every call and never exploded by itself; it only carries the
     * blast for event hooks and, in the TERRAIN phase, for block destruction.
     */
    private Explosion explosion(NuclearSiloStore.Impact impact) {
        Vec3 p = center(impact);
        return new Explosion(level, actor(impact), p.x, p.y, p.z, rules.blastRadius(), false, Explosion.BlockInteraction.DESTROY);
    }

    @Override
    public boolean begin(NuclearSiloStore.Impact impact) {
        Explosion explosion = explosion(impact);
        // A true result means a listener cancelled the blast, so no entity is touched and false is
        // returned.
        if (EventHooks.onExplosionStart(level, explosion))
            return false;
        Vec3 point = center(impact);
        // Kills are measured from each entity's position and skip the detonate event, unlike the
        // filtered lists below; the AABB is a cube and the predicate trims it to a sphere.
        if (rules.centerKillRadius() > 0)
            for (Entity entity : level.getEntities((Entity) null, new AABB(point, point).inflate(rules.centerKillRadius()), e -> e.position().distanceToSqr(point) <= rules.centerKillRadius() * rules.centerKillRadius()))
                entity.kill();
        List<Entity> targets = protectedEntities(impact, rules.blastRadius(), e -> e.isAlive() && !e.isSpectator() && (e instanceof LivingEntity || e instanceof VehicleEntity));
        DamageSource damage = NuclearDamage.blast(level, actor(impact), point);
        for (Entity target : targets) {
            // The predicate passed above admits only LivingEntity or VehicleEntity. Damage is a
            // fraction of max health, e.g. max 40 with a fraction of 0.5 gives 20; non-finite or
            // zero max health is skipped.
            float max = target instanceof LivingEntity living ? living.getMaxHealth() : ((VehicleEntity) target).getMaxHealth();
            if (Float.isFinite(max) && max > 0F) target.hurt(damage, max * rules.blastFraction());
        }
        for (Entity entity : protectedEntities(impact, rules.radiationRadius(), e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator())) {
            LivingEntity living = (LivingEntity) entity;
            radiation.apply(living, actor(impact), rules.radiationTicks());
        }
        // Scent entities are discarded rather than killed.
        for (Entity scent : protectedEntities(impact, rules.scentRadius(), NuclearPayloadWorld::scent))
            scent.discard();
        return true;
    }

    @Override
    public void present(NuclearSiloStore.Impact impact) {
        Vec3 point = center(impact);
        DnvProjectileBlastEffects.spawnExplosionParticles(actor(impact), ParticleTool.ParticleType.EPIC, level, point);
        NuclearMushroomCloud.spawn(level, point);
        level.playSound(null, point.x, point.y, point.z, DnvArtillerySounds.NUCLEAR_EXPLOSION.get(), SoundSource.BLOCKS, 1F, 1F);
    }

    @Override
    public void advanced(NuclearSiloStore.Impact impact, int before, int after) {
        // The cloud follows whichever of the terrain and fluid radii is larger.
        int radius = Math.max(impact.progress().terrainRadius(), impact.progress().fluidRadius());
        double oldFront = NuclearCraterShape.front(radius, before);
        double front = NuclearCraterShape.front(radius, after);
        // The cloud advances only when the front crosses an even step, e.g. 3.9 to 4.1 gives
        // (int)1.95 = 1 and then (int)2.05 = 2, so it advances.
        if ((int) (front / 2D) > (int) (oldFront / 2D))
            NuclearMushroomCloud.advance(level, center(impact), front, radius);
    }

    /**
     * Collects entities whose bounding-box centre lies within the sphere, then hands the list to
     * the detonate event, whose listeners may change it.
     */
    private List<Entity> protectedEntities(NuclearSiloStore.Impact impact, int radius, Predicate<Entity> predicate) {
        Vec3 point = center(impact);
        List<Entity> entities = new ArrayList<>(level.getEntities((Entity) null, new AABB(point, point).inflate(radius), e -> predicate.test(e) && e.getBoundingBox().getCenter().distanceToSqr(point) <= radius * radius));
        HashSet<Entity> allowed = new HashSet<>(entities);
        EventHooks.onExplosionDetonate(level, explosion(impact), entities, radius);
        HashSet<Entity> seen = new HashSet<>();
        // After the event, this drops entities that listeners added, duplicates, and entities that
        // no longer match the predicate or the range, so the event can only shrink the set.
        entities.removeIf(e -> !allowed.contains(e) || !seen.add(e) || !predicate.test(e) || e.getBoundingBox().getCenter().distanceToSqr(point) > radius * radius);
        return entities;
    }

    static boolean scent(Entity entity) {
        return DnvSporeScent.matches(entity);
    }

    @Override
    public boolean mayModify(NuclearSiloStore.Impact impact) {
        // The actor may be null when the player is absent; DnvBlockDamagePolicy decides what that
        // means.
        Entity source = actor(impact);
        return DnvBlockDamagePolicy.allowed(level, source);
    }

    @Override
    public boolean eligible(NuclearSiloStore.Impact impact, BlockPos pos, NuclearPayloadEngine.Phase phase) {
        // FIRE and TERRAIN share the terrain radius; only FLUID uses the fluid radius.
        int radius = phase == NuclearPayloadEngine.Phase.FLUID ? impact.progress().fluidRadius() : impact.progress().terrainRadius();
        double distanceSquared = impact.progress().distanceSquared(pos.subtract(impact.position()), radius);
        // distanceSquared is normalised to the radius, so a value above 1 is outside the shape.
        // Unloaded, out-of-height and out-of-border positions are always refused.
        if (distanceSquared > 1D || !level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos))
            return false;
        BlockState state = level.getBlockState(pos);
        if (phase == NuclearPayloadEngine.Phase.FIRE)
            return NuclearResidualFire.eligible(level, pos);
        // A fluid block qualifies only if it holds fluid and is waterlogged, a LiquidBlock, or the
        // fluid's own legacy block.
        if (phase == NuclearPayloadEngine.Phase.FLUID)
            return !state.getFluidState().isEmpty() && (state.hasProperty(BlockStateProperties.WATERLOGGED) || state.getBlock() instanceof LiquidBlock || state.getFluidState().createLegacyBlock().getBlock() == state.getBlock());
        // Negative destroy speed marks unbreakable blocks, which are never removed.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0F || state.getBlock() instanceof LiquidBlock)
            return false;
        // The resistance limit falls linearly with distance: radius 10 at distanceSquared 0.25
        // gives 10 * 4 * (1 - 0.5) = 20, while the centre allows 40.
        return state.getBlock().getExplosionResistance() < radius * 4 * (1D - Math.sqrt(distanceSquared));
    }

    @Override
    public void apply(NuclearSiloStore.Impact impact, List<BlockPos> positions, NuclearPayloadEngine.Phase phase) {
        // The policy is checked both before and after the detonate event, so a denial at either
        // point leaves blocks untouched.
        if (!mayModify(impact))
            return;
        Explosion explosion = explosion(impact);
        HashSet<BlockPos> allowed = new HashSet<>(positions);
        explosion.getToBlow().addAll(positions);
        int radius = phase == NuclearPayloadEngine.Phase.FLUID ? impact.progress().fluidRadius() : impact.progress().terrainRadius();
        // An empty entity list makes this event concern blocks only.
        EventHooks.onExplosionDetonate(level, explosion, new ArrayList<>(), radius);
        if (!mayModify(impact))
            return;
        HashSet<BlockPos> seen = new HashSet<>();
        // As with entities, listeners may only remove positions. Eligibility is re-evaluated
        // because the world can differ from when positions were chosen.
        explosion.getToBlow().removeIf(pos -> !allowed.contains(pos) || !seen.add(pos) || !eligible(impact, pos, phase));
        if (phase == NuclearPayloadEngine.Phase.TERRAIN) {
            // The false argument suppresses the explosion's own particles, since present already
            // spawned the effects.
            explosion.finalizeExplosion(false);
        } else if (phase == NuclearPayloadEngine.Phase.FLUID) {
            for (BlockPos pos : explosion.getToBlow()) {
                BlockState state = level.getBlockState(pos);
                // Flag 3 notifies neighbours and sends the change to clients.
                if (state.hasProperty(BlockStateProperties.WATERLOGGED)) level.setBlock(pos, state.setValue(BlockStateProperties.WATERLOGGED, false), 3);
                else level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        } else {
            for (BlockPos pos : explosion.getToBlow())
                NuclearResidualFire.place(level, pos, actor(impact));
        }
    }
}
