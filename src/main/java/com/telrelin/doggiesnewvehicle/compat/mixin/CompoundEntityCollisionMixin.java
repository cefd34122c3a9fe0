/*
 * Works on the list of entity collision shapes passed into collideBoundingBox, and replaces it
 * with a modified copy only when a compound collider's outer box is found in it.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.telrelin.doggiesnewvehicle.api.combat.DnvCompoundCollider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** 在实体碰撞求解前，把复合碰撞实体的外包围盒替换为其与查询范围相交的小盒。 */
@Mixin(Entity.class)
public abstract class CompoundEntityCollisionMixin {
    @ModifyVariable(method = "collideBoundingBox", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static List<VoxelShape> dnv$compound(List<VoxelShape> original, Entity ignored, Vec3 movement,
                                                       AABB box, Level level, List<VoxelShape> existing) {
        // With no entity shapes there is nothing to replace, so the entity lookup is skipped.
        if (original.isEmpty()) return original;
        // The query covers the whole swept path plus a tiny margin, so boxes that only touch the
        // path are still found.
        AABB queryBox = box.expandTowards(movement).inflate(1.0e-7);
        List<Entity> candidates = level.getEntities(ignored, queryBox, EntitySelector.NO_SPECTATORS);
        List<VoxelShape> result = null;
        for (Entity candidate : candidates) {
            if (!(candidate instanceof DnvCompoundCollider collider)) continue;
            AABB outer = candidate.getBoundingBox();
            // The list is copied lazily, so the caller's list is never changed. The original is
            // returned when no compound collider is nearby.
            if (result == null) result = new ArrayList<>(original);
            // Only a shape that is exactly one box equal to the collider's outer box is treated as
            // its hull. If no shape matches, the collider adds no inner boxes.
            boolean removed = result.removeIf(shape -> {
                List<AABB> boxes = shape.toAabbs();
                return boxes.size() == 1 && boxes.get(0).equals(outer);
            });
            if (!removed) continue;
            for (AABB compound : collider.dnv$collisionBoxes()) {
                if (compound.intersects(queryBox)) result.add(Shapes.create(compound));
            }
        }
        return result == null ? original : result;
    }
}
