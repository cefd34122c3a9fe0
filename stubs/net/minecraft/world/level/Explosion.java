// Stand-in for Minecraft's Explosion: a blast that hurts entities nearby and breaks the blocks in its list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    /**
     * fire is ignored here, while in Minecraft a true value sets fire to some spots after the
     * blast.
     */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
            BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    /**
     * Lists breakable blocks within the radius whose blast resistance is below the falloff force, and
     * hurts entities within twice the radius: impact = 1 - distance / (2 * radius), damage =
     * (impact^2 + impact) / 2 * 7 * 2 * radius + 1.
     */
    public void explode() {
        Vec3 center = center();
        int reach = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(center);
        // This is a plain sphere test with no randomness, while Minecraft casts rays out from the
        // centre with randomly varying strength.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    double distance = Vec3.atCenterOf(pos).distanceTo(center);
                    BlockState state = level.getBlockState(pos);
                    if (distance > radius || state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) {
                        continue;
                    }
                    double force = radius * 1.3D * (1.0D - distance / radius);
                    if ((state.getExplosionResistance(level, pos, this) + 0.3D) * 0.3D < force) {
                        toBlow.add(pos);
                    }
                }
            }
        }
        double diameter = radius * 2.0D;
        AABB area = new AABB(x - diameter, y - diameter, z - diameter, x + diameter, y + diameter, z + diameter);
        for (Entity entity : level.getEntities(source, area, Entity::isAlive)) {
            double impact = (1.0D - entity.position().distanceTo(center) / diameter) * getSeenPercent(center, entity);
            if (impact > 0.0D) {
                // No knockback is applied here, unlike Minecraft.
                entity.hurt(level.damageSources().explosion(source, source), (float) ((impact * impact + impact) / 2.0D * 7.0D * diameter + 1.0D));
            }
        }
    }

    /** The share of points on the entity's box (corners and centre) that see the centre past the blocks between. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        int seen = 0;
        int total = 0;
        // Only 27 fixed points are sampled, while Minecraft samples a grid whose spacing depends
        // on the box size.
        for (double fx = 0.0D; fx <= 1.0D; fx += 0.5D) {
            for (double fy = 0.0D; fy <= 1.0D; fy += 0.5D) {
                for (double fz = 0.0D; fz <= 1.0D; fz += 0.5D) {
                    Vec3 point = new Vec3(box.minX + fx * (box.maxX - box.minX), box.minY + fy * (box.maxY - box.minY), box.minZ + fz * (box.maxZ - box.minZ));
                    if (entity.level().clip(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS) {
                        seen++;
                    }
                    total++;
                }
            }
        }
        return (float) seen / total;
    }

    /** Breaks the listed blocks (unless the interaction is KEEP); particles are not drawn. */
    public void finalizeExplosion(boolean spawnParticles) {
        if (blockInteraction == BlockInteraction.KEEP) {
            return;
        }
        // No drops, fire or effects happen, and TRIGGER_BLOCK breaks blocks just like DESTROY
        // here.
        for (BlockPos pos : new ArrayList<>(toBlow)) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
            }
        }
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
