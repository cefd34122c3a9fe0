// Stand-in for Superb Warfare's CannonShellEntity: a large cannon shell of a given type (AP keeps going through more hits).
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.TraceTool;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class CannonShellEntity extends FastThrowableProjectile {
    public enum Type {
        AP, HE, CM, GRAPE_SHOT
    }

    private Type shellType = Type.AP;

    public CannonShellEntity(EntityType<? extends CannonShellEntity> type, Level level) {
        super(type, level);
    }

    public void setType(Type type) {
        this.shellType = type;
        this.durability = type == Type.AP ? 3 : 1;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) forceLoadChunk();
    }

    /** Would keep the shell's chunk loaded; the host's world is loaded everywhere, so it loads none. */
    public boolean forceLoadChunk() {
        return false;
    }

    /** Carries on through the entities behind the one it hit, one durability each, then explodes. */
    @Override
    protected void afterHitEntity(EntityHitResult result) {
        Vec3 motion = getDeltaMovement();
        for (TraceTool.RayTraceResultEntity next : TraceTool.getEntitiesAlongVector(level(), result.getLocation(), motion,
                entity -> entity != result.getEntity() && entity != getOwner() && entity.isPickable())) {
            if (--durability <= 0) break;
            next.getEntity().hurt(ModDamageTypes.causeProjectileHitDamage(level().registryAccess(), this, getOwner()), damage);
        }
        super.afterHitEntity(result);
    }

    /** A spent or non-AP shell ends at the block; AP bores on, a block per durability, and flies on from there. */
    @Override
    protected void afterHitBlock(BlockHitResult result) {
        Level level = level();
        Vec3 velocity = getDeltaMovement();
        Vec3 position = result.getLocation();
        if (getDurability() <= 1 || level.isClientSide) {
            super.afterHitBlock(result);
            return;
        }
        Set<BlockPos> visited = new HashSet<>();
        for (int index = 0; index < 16 && getDurability() > 1; index++) {
            position = position.add(velocity.normalize().scale(0.5));
            BlockPos block = BlockPos.containing(position);
            if (visited.add(block) && !((ServerLevel) level).getBlockState(block).isAir()) {
                durability--;
                ((ServerLevel) level).destroyBlock(block, false);
            }
        }
        setPos(position.x, position.y, position.z);
    }
}
