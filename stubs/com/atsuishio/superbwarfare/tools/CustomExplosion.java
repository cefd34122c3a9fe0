// Stand-in for Superb Warfare's CustomExplosion: an explosion that damages entities with distance falloff and clears blocks.
package com.atsuishio.superbwarfare.tools;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.network.message.receive.ShakeClientMessage;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CustomExplosion {
    private final Level level;
    private final Entity entity;
    private final DamageSource damageSource;
    private final float damage;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final Explosion.BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public CustomExplosion(Level level, Entity entity, DamageSource damageSource, float damage, double x, double y,
                           double z, float radius, Explosion.BlockInteraction blockInteraction) {
        this.level = level;
        this.entity = entity;
        this.damageSource = damageSource;
        this.damage = damage;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
        ShakeClientMessage.Companion.sendToNearbyPlayers(level, x, y, z, radius * 2, 20, radius);
    }

    public CustomExplosion(Level level, Entity entity, DamageSource damageSource, float damage, double x, double y,
                           double z, float radius) {
        this.level = level;
        this.entity = entity;
        this.damageSource = damageSource;
        this.damage = damage;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = Explosion.BlockInteraction.KEEP;
        ShakeClientMessage.Companion.sendToNearbyPlayers(level, x, y, z, radius * 2, 20, radius);
    }

    /** Damages entities in the radius (linear falloff), not the exploding entity itself, and collects the blocks it would break. */
    public void explode() {
        Vec3 center = new Vec3(x, y, z);
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (Entity target : level.getEntities(entity, area, candidate -> candidate.isAlive())) {
            double distance = target.getBoundingBox().getCenter().distanceTo(center);
            if (distance >= radius) continue;
            float amount = (float) (damage * (1 - distance / radius)) * Explosion.getSeenPercent(center, target);
            if (amount > 0) target.hurt(damageSource, amount);
        }
        toBlow.clear();
        if (blockInteraction == Explosion.BlockInteraction.KEEP) return;
        int r = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (!level.getBlockState(pos).isAir()) toBlow.add(pos);
                }
            }
        }
    }

    public void processBlockList(Collection<BlockPos> blocks) {
        for (BlockPos pos : blocks) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void finalizeExplosion(boolean particles) {
        processBlockList(new ArrayList<>(toBlow));
        if (particles) ParticleTool.spawnExplosionParticles(ParticleTool.particleTypeForRadius(radius), level, new Vec3(x, y, z));
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public static class Builder {
        private final Entity directSource;
        private Entity attacker;
        private float damage;
        private float radius;
        private Vec3 position;
        private boolean destroyBlock;
        private ParticleTool.ParticleType particleType = ParticleTool.ParticleType.SMALL;

        public Builder(Entity directSource) {
            this.directSource = directSource;
            this.position = directSource.position();
            this.attacker = directSource instanceof Projectile projectile ? projectile.getOwner() : directSource;
        }

        public Builder attacker(Entity attacker) {
            this.attacker = attacker;
            return this;
        }

        public Builder damage(float damage) {
            this.damage = damage;
            return this;
        }

        public Builder radius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder position(Vec3 position) {
            this.position = position;
            return this;
        }

        public Builder destroyBlock(boolean destroyBlock) {
            this.destroyBlock = destroyBlock;
            return this;
        }

        public Builder withParticleType(ParticleTool.ParticleType type) {
            this.particleType = type;
            return this;
        }

        public Vec3 getPosition() {
            return position;
        }

        public void explode() {
            Level level = directSource.level();
            if (level.isClientSide || radius <= 0) return;
            DamageSource source = ModDamageTypes.causeCustomExplosionDamage(level.registryAccess(), directSource, attacker);
            CustomExplosion explosion = new CustomExplosion(level, directSource, source, damage, position.x, position.y,
                    position.z, radius, destroyBlock ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP);
            explosion.explode();
            explosion.finalizeExplosion(false);
            ParticleTool.spawnExplosionParticles(particleType, level, position);
        }
    }
}
