/*
 * Applies a vacuum payload impact to a server level on behalf of the impact's actor. It checks
 * that the impact's chunk is loaded and keeps a VacuumEffectEntity under the impact's UUID in step
 * with the vacuum's age. It pulls qualifying entities toward a point two blocks above the impact,
 * removes blocks either as debris or through onBlockExploded, and finally kills or damages
 * enemies. The only field is the level, and every method resolves the actor afresh. Explosion,
 * break or teleport events are posted before world changes, and candidates are rechecked after
 * listeners run.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.ParticleTool;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryEntities;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtillerySounds;
import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatPolicyRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class VacuumPayloadWorld implements VacuumPayloadEngine.World {
    private final ServerLevel level;

    public VacuumPayloadWorld(ServerLevel level) {
        this.level = level;
    }

    /**
     * Centre of the impact block raised by two blocks, e.g. impact at (0, 64, 0) gives (0.5, 66.5,
     * 0.5). pull, burst, converge and blastEligible measure from this point, while eligible
     * measures from the raw block position.
     */
    public static Vec3 center(NuclearSiloStore.Impact impact) {
        return Vec3.atCenterOf(impact.position()).add(0, 2, 0);
    }

    /**
     * Returns the online player with the actor UUID, else a fake player for the cached profile,
     * else null. A null actor makes target and mayModify reject everything.
     */
    private Player actor(NuclearSiloStore.Impact impact) {
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(impact.actor());
        if (online != null) {
            return online;
        }

        // Offline actors are represented by a fake player built from the cached profile
        GameProfileCache cache = level.getServer().getProfileCache();
        return cache == null ? null : cache.get(impact.actor()).map(profile -> (Player)FakePlayerFactory.get(level, profile)).orElse(null);
    }

    /**
     * Builds a radius-16 explosion with no fire that is never detonated here. It serves only as
     * the argument for explosion events and onBlockExploded, and its to-blow list carries
     * positions through listeners.
     */
    private Explosion explosion(NuclearSiloStore.Impact impact) {
        Vec3 p = center(impact);
        return new Explosion(level, actor(impact), p.x, p.y, p.z, 16, false, Explosion.BlockInteraction.DESTROY);
    }

    @Override
    public boolean available(NuclearSiloStore.Impact impact) {
        return level.hasChunkAt(impact.position());
    }

    @Override
    public boolean ensureVisual(NuclearSiloStore.Impact impact) {
        Entity current = level.getEntity(impact.id());
        if (current instanceof VacuumEffectEntity effect && !effect.isRemoved()) {
            effect.projectAge(impact.vacuum().age());
            return true;
        }
        // Another live entity already holds this UUID, so no effect entity can be added under it.
        if (current != null && !current.isRemoved()) {
            return false;
        }

        VacuumEffectEntity effect = DnvArtilleryEntities.VACUUM_EFFECT.get().create(level);
        if (effect == null) {
            return false;
        }

        // Using the impact id as the entity UUID lets peel and burst find this entity later with
        // level.getEntity.
        effect.setUUID(impact.id());
        effect.setPos(center(impact));
        effect.projectAge(impact.vacuum().age());
        return level.addFreshEntity(effect);
    }

    @Override
    public boolean begin(NuclearSiloStore.Impact impact) {
        // onExplosionStart returns true when a listener cancels; then the impact does not begin
        // and no sound plays.
        if (EventHooks.onExplosionStart(level, explosion(impact))) {
            return false;
        }

        Vec3 p = center(impact);
        level.playSound(null, p.x, p.y, p.z, DnvArtillerySounds.DOGEGG_IMPACT.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }

    private boolean enemy(NuclearSiloStore.Impact impact, Entity entity) {
        return target(impact, entity, false);
    }

    private boolean pullable(NuclearSiloStore.Impact impact, Entity entity) {
        return target(impact, entity, true);
    }

    /**
     * Shared filter for pull and burst. It rejects a missing actor, dead, spectating, removed or
     * riding entities, the actor itself, anything neither living nor a vehicle, protected players,
     * and the actor's own auto-aim vehicles, before the team rules decide.
     */
    private boolean target(NuclearSiloStore.Impact impact, Entity entity, boolean pulling) {
        Player owner = actor(impact);
        if (owner == null ||
            !entity.isAlive() ||
            entity.isSpectator() ||
            entity.isRemoved() ||
            entity.getUUID().equals(impact.actor()) ||
            entity.isPassenger() ||
            !(entity instanceof LivingEntity || entity instanceof VehicleEntity) ||
            DnvCombatPolicyRuntime.isProtectedPlayerTarget(entity)) {
            return false;
        }

        if (entity instanceof AutoAimableEntity vehicle && vehicle.getOptionalOwnerUUID().filter(impact.actor()::equals).isPresent()) {
            return false;
        }

        // Friendly if either side is allied to the other, the seek tool calls it friendly, or the
        // entity or any passenger is the actor or allied to the actor.
        boolean friendly = entity.isAlliedTo(owner)
            || owner.isAlliedTo(entity)
            || SeekTool.IS_FRIENDLY.test(owner, entity)
            || entity.getSelfAndPassengers().anyMatch(p -> p.getUUID().equals(impact.actor()) || owner.isAlliedTo(p) || p.isAlliedTo(owner));
        String sourceTeam = owner.getTeam() == null ? null : owner.getTeam().getName();
        String targetTeam = entity.getTeam() == null ? null : entity.getTeam().getName();
        // An empty vehicle is a VehicleEntity without passengers; only the pull rule uses that
        // flag.
        return pulling
            ? VacuumTargetRules.pullable(sourceTeam, targetTeam, friendly, entity instanceof Enemy, entity instanceof VehicleEntity && !entity.isVehicle())
            : VacuumTargetRules.hostile(sourceTeam, targetTeam, friendly, entity instanceof Enemy);
    }

    /**
     * Gives up to budget entities one velocity step toward the centre and returns their UUIDs as
     * an unmodifiable list.
     */
    @Override
    public List<UUID> pull(NuclearSiloStore.Impact impact, int budget) {
        Vec3 p = center(impact);
        ArrayList<UUID> pulled = new ArrayList<>();
        HashSet<UUID> captured = new HashSet<>(impact.vacuum().captured());
        // The box query covers a 32-block cube; the filter then keeps entities whose box centre
        // lies within 32 blocks (squared 1024) and that pass pullable.
        List<Entity> candidates = level.getEntities((Entity)null, new AABB(p, p).inflate(32), entity ->
            entity.getBoundingBox().getCenter().distanceToSqr(p) <= 32 * 32 && pullable(impact, entity));
        for (Entity entity : candidates) {
            if (pulled.size() >= budget) {
                break;
            }
            // At most 512 entities count as captured: once 512 are held, new entities are skipped
            // while already captured ones keep being pulled.
            if (!captured.contains(entity.getUUID()) && captured.size() >= 512) {
                continue;
            }

            Vec3 delta = p.subtract(entity.getBoundingBox().getCenter());
            Vec3 old = entity.getDeltaMovement();
            VacuumPull.Motion next = VacuumPull.velocity(
                delta.x, delta.y, delta.z,
                old.x, old.y, old.z,
                impact.vacuum().age()
            );
            // Vehicles get only the change in velocity through pushNew, e.g. new (0.3, 0, 0) over
            // old (0.1, 0, 0) pushes (0.2, 0, 0); other entities get the new velocity set
            // directly.
            if (entity instanceof VehicleEntity vehicle) {
                vehicle.pushNew(next.x() - old.x, next.y() - old.y, next.z() - old.z);
            } else {
                entity.setDeltaMovement(next.x(), next.y(), next.z());
            }
            // hurtMarked makes the changed motion reach clients, and zeroing fallDistance keeps
            // the pull from building fall damage.
            entity.hurtMarked = true;
            entity.fallDistance = 0.0F;
            // Adding to this local copy makes earlier entities in the same call count toward the
            // 512 limit; the impact's own set is not changed here.
            captured.add(entity.getUUID());
            pulled.add(entity.getUUID());
        }
        return List.copyOf(pulled);
    }

    /**
     * Block changes need a resolved actor whom the block-damage policy allows in this level.
     */
    private boolean mayModify(NuclearSiloStore.Impact impact) {
        Player source = actor(impact);
        return source != null && DnvBlockDamagePolicy.allowed(level, source);
    }

    @Override
    public boolean eligible(NuclearSiloStore.Impact impact, BlockPos position) {
        // Requires a loaded position inside build height and the world border, within the
        // radius-16 sphere test on the offset from the impact block. The block must be solid and
        // fluid-free, breakable, without a block entity, and have explosion resistance below 1200.
        if (!mayModify(impact) ||
            !level.hasChunkAt(position) ||
            level.isOutsideBuildHeight(position) ||
            !level.getWorldBorder().isWithinBounds(position) ||
            !NuclearSphereScan.contains(position.subtract(impact.position()), 16)) {
            return false;
        }
        BlockState state = level.getBlockState(position);
        return !state.isAir() &&
            state.getFluidState().isEmpty() &&
            !(state.getBlock() instanceof LiquidBlock) &&
            state.getDestroySpeed(level, position) >= 0.0F &&
            !state.hasBlockEntity() &&
            level.getBlockEntity(position) == null &&
            state.getBlock().getExplosionResistance() < 1200.0F;
    }

    @Override
    public void peel(NuclearSiloStore.Impact impact, List<BlockPos> positions) {
        if (!mayModify(impact)) {
            return;
        }

        Explosion blast = explosion(impact);
        blast.getToBlow().addAll(positions);
        // Detonate listeners may drop positions from the to-blow list, and they run in between, so
        // actor and policy are checked again.
        EventHooks.onExplosionDetonate(level, blast, new ArrayList<>(), 16);
        if (!mayModify(impact)) {
            return;
        }

        HashSet<BlockPos> allowed = new HashSet<>(positions);
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayList<VacuumEffectEntity.Debris> fragments = new ArrayList<>();
        Player source = actor(impact);
        // Only positions from the original list count, so any a listener adds are ignored; seen
        // stops a duplicate position from being handled twice.
        for (BlockPos pos : blast.getToBlow()) {
            if (!allowed.contains(pos) || !seen.add(pos) || !eligible(impact, pos) || source == null || !level.mayInteract(source, pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, source);
            // Skip when the break is canceled, or when the block became ineligible or changed
            // while listeners ran, so the removed block is the one the event named.
            if (NeoForge.EVENT_BUS.post(event).isCanceled() || !eligible(impact, pos) || !level.getBlockState(pos).equals(state)) {
                continue;
            }

            // Flag 3 notifies neighbours and sends the change to clients. Only the first eight
            // blocks actually removed become debris, stamped with the vacuum's current age.
            if (level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3) && fragments.size() < 8) {
                fragments.add(new VacuumEffectEntity.Debris(state, pos.immutable(), impact.vacuum().age()));
            }
        }

        // Debris is handed over only if the effect entity is loaded.
        if (level.getEntity(impact.id()) instanceof VacuumEffectEntity effect) {
            effect.publishDebris(fragments);
        }
    }

    @Override
    public boolean blastEligible(NuclearSiloStore.Impact impact, BlockPos position) {
        // Unlike eligible, distance is measured from center() with a squared limit of 256, i.e. 16
        // blocks. LiquidBlock is not checked separately.
        if (!mayModify(impact) ||
            !level.hasChunkAt(position) ||
            level.isOutsideBuildHeight(position) ||
            !level.getWorldBorder().isWithinBounds(position) ||
            Vec3.atCenterOf(position).distanceToSqr(center(impact)) > 256) {
            return false;
        }
        BlockState state = level.getBlockState(position);
        return !state.isAir() &&
            state.getFluidState().isEmpty() &&
            state.getDestroySpeed(level, position) >= 0.0F &&
            !state.hasBlockEntity() &&
            level.getBlockEntity(position) == null &&
            state.getBlock().getExplosionResistance() < 1200.0F;
    }

    @Override
    public void blastTerrain(NuclearSiloStore.Impact impact, List<BlockPos> positions) {
        if (!mayModify(impact)) {
            return;
        }

        // Follows the same event order as peel, but each surviving block is removed by its own
        // onBlockExploded with this blast, and no debris is recorded.
        Explosion blast = explosion(impact);
        blast.getToBlow().addAll(positions);
        EventHooks.onExplosionDetonate(level, blast, new ArrayList<>(), 16);
        if (!mayModify(impact)) {
            return;
        }

        HashSet<BlockPos> allowed = new HashSet<>(positions);
        HashSet<BlockPos> seen = new HashSet<>();
        Player source = actor(impact);
        for (BlockPos pos : blast.getToBlow()) {
            if (!allowed.contains(pos) || !seen.add(pos) || !blastEligible(impact, pos) || source == null || !level.mayInteract(source, pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, source);
            NeoForge.EVENT_BUS.post(event);
            if (!event.isCanceled() && blastEligible(impact, pos) && level.getBlockState(pos).equals(state)) {
                state.onBlockExploded(level, pos, blast);
            }
        }
    }

    @Override
    public boolean burst(NuclearSiloStore.Impact impact) {
        Explosion blast = explosion(impact);
        if (EventHooks.onExplosionStart(level, blast)) {
            return false;
        }

        Vec3 p = center(impact);
        int radius = 16;
        // Targets are enemies whose box centre lies within 16 blocks, plus every captured entity
        // still loaded and still an enemy, wherever it is now.
        ArrayList<Entity> targets = new ArrayList<>(level.getEntities((Entity)null, new AABB(p, p).inflate(radius), entity ->
            entity.getBoundingBox().getCenter().distanceToSqr(p) <= radius * radius && enemy(impact, entity)));
        HashSet<UUID> captured = new HashSet<>(impact.vacuum().captured());
        for (UUID id : captured) {
            Entity target = level.getEntity(id);
            if (target != null && enemy(impact, target) && !targets.contains(target)) {
                targets.add(target);
            }
        }

        // The detonate event may edit targets. allowed limits hits to the entities gathered before
        // it, and seen prevents a second hit.
        HashSet<Entity> allowed = new HashSet<>(targets);
        HashSet<Entity> seen = new HashSet<>();
        EventHooks.onExplosionDetonate(level, blast, targets, radius);
        DamageSource damage = VacuumDamage.blast(level, actor(impact), p);
        for (Entity target : targets) {
            if (!allowed.contains(target) || !seen.add(target) || target.level() != level || !enemy(impact, target)) {
                continue;
            }

            // Captured targets are first teleported to the centre and then rechecked, since the
            // teleport can fail and leave them out of range.
            if (captured.contains(target.getUUID())) {
                converge(impact, target);
            }
            if (target.level() != level ||
                !enemy(impact, target) ||
                target.getBoundingBox().getCenter().distanceToSqr(p) > radius * radius) {
                continue;
            }

            // Within 12 blocks (squared 144) the target is killed outright; from 12 to 16 blocks
            // it takes 325 damage from the vacuum blast source.
            if (target.getBoundingBox().getCenter().distanceToSqr(p) <= 12 * 12) {
                target.kill();
            } else {
                target.hurt(damage, 325.0F);
            }
        }

        ParticleTool.spawnHugeExplosionParticles(level, p);
        if (level.getEntity(impact.id()) instanceof VacuumEffectEntity effect) {
            effect.projectAge(impact.vacuum().age());
        }
        return true;
    }

    /**
     * Teleports a captured enemy without passengers so its box centre lands on the impact centre,
     * only if the teleport event allows it and the new box fits.
     */
    private void converge(NuclearSiloStore.Impact impact, Entity target) {
        if (target.level() != level ||
            !enemy(impact, target) ||
            target.isVehicle()) {
            return;
        }
        Vec3 p = center(impact);
        // Shifts the feet position by the offset from box centre to impact centre, e.g. feet (10,
        // 64, 0) with box centre (10, 65, 0) and centre (0.5, 66.5, 0.5) gives (0.5, 65.5, 0.5).
        Vec3 destination = target.position().add(p.subtract(target.getBoundingBox().getCenter()));
        EntityTeleportEvent event = new EntityTeleportEvent(target, destination.x, destination.y, destination.z);
        NeoForge.EVENT_BUS.post(event);
        // Listeners may change the destination, so the result is checked for finite values and all
        // fit tests below use it.
        Vec3 next = event.getTarget();
        if (event.isCanceled() ||
            target.level() != level ||
            !enemy(impact, target) ||
            target.isVehicle() ||
            !Double.isFinite(next.x) ||
            !Double.isFinite(next.y) ||
            !Double.isFinite(next.z)) {
            return;
        }
        AABB box = target.getBoundingBox().move(next.subtract(target.position()));
        BlockPos minimum = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos maximum = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        // The moved box must stay within 16 blocks of the centre, within build height and the
        // world border, and in loaded chunks, and it must collide with nothing.
        if (box.getCenter().distanceToSqr(p) > 16 * 16 ||
            level.isOutsideBuildHeight(minimum) ||
            level.isOutsideBuildHeight(maximum) ||
            !level.getWorldBorder().isWithinBounds(box) ||
            !level.hasChunksAt(minimum, maximum) ||
            !level.noCollision(target, box)) {
            return;
        }

        target.teleportTo(next.x, next.y, next.z);
        // Motion is cleared only if the target really arrived in the same level, within 0.001
        // blocks (squared 1.0E-6).
        if (target.level() != level || target.position().distanceToSqr(next) > 1.0E-6) {
            return;
        }
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        target.hurtMarked = true;
    }
}
