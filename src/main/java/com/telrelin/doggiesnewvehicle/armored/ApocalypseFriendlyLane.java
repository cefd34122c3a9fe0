/*
 * Tests whether an allied Apocalypse hull intersects the segment from a firing point to a target.
 * It scans allied tanks near the segment and returns true for clear, false for blocked, and null
 * when it cannot decide. Non-immediate calls share the geometry budget under their own owner id
 * and reuse the last answer for nearby segments within five ticks. Immediate calls skip both the
 * cache and the budget and do not store their result.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.tools.OBB;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Short-lived cached check whether a friendly Apocalypse hull blocks a firing lane; null means undecided. */
final class ApocalypseFriendlyLane {
    private final DnvAlliedApocalypseEntity tank;
    private final UUID budgetId;
    private long checkedAt=Long.MIN_VALUE; private Vec3 checkedFrom,checkedEnd; private Boolean checkedClear;

    /**
     * The budget id is the tank UUID with its high bits XORed by a fixed constant, so lane checks
     * are budgeted separately from sight checks made under the tank's own UUID.
     */
    ApocalypseFriendlyLane(DnvAlliedApocalypseEntity tank){ this.tank=tank; budgetId=new UUID(tank.getUUID().getMostSignificantBits()^0x414946495245L,tank.getUUID().getLeastSignificantBits()); }

    Boolean inspect(Vec3 from,Vec3 end,boolean immediate){
        // Segments longer than 256 blocks (65536 squared) or with non-finite ends are undecided.
        if(!(tank.level() instanceof ServerLevel level)||!finite(from)||!finite(end)||from.distanceToSqr(end)>65536.0) return null;
        long now=level.getGameTime();
        if(!immediate){
            // The cached answer is reused for up to 5 ticks if the start has moved at most 0.5
            // blocks and the end at most 1 block.
            if(checkedAt!=Long.MIN_VALUE&&now>=checkedAt&&now-checkedAt<5&&checkedFrom.distanceToSqr(from)<=0.25&&checkedEnd.distanceToSqr(end)<=1) return checkedClear;
            if(!DnvTargetingBudget.admitGeometryCheck(level,budgetId)) return null;
        }
        // state[0]: allies scanned, state[1]: 0 clear, 1 blocked, 2 scan limit reached
        int[] state={0,0};
        // The search covers the segment's bounding box inflated by 8 blocks.
        level.getEntities().get(EntityTypeTest.forClass(DnvAlliedApocalypseEntity.class),new AABB(from,end).inflate(8),ally->{
            state[0]++;
            if(ally!=tank&&ally.isAlive()&&!ally.isRemoved()&&!ally.isWreck()&&(tank.isAlliedTo(ally)||ally.isAlliedTo(tank)||SeekTool.IS_FRIENDLY.test(tank,ally))){
                // Each hull is the union of the ally's AABB and its collision OBB bounds, padded
                // by 0.5.
                AABB hull=ally.getBoundingBox(); OBB collision=ally.getCollisionOBB(); if(collision!=null) hull=hull.minmax(OBB.getWorldAABB(collision)); hull=hull.inflate(.5);
                if(hull.contains(from)||hull.clip(from,end).isPresent()){state[1]=1;return AbortableIterationConsumer.Continuation.ABORT;}
            }
            // After 64 scanned tanks, including this one, the scan gives up undecided.
            if(state[0]>=64){state[1]=2;return AbortableIterationConsumer.Continuation.ABORT;}
            return AbortableIterationConsumer.Continuation.CONTINUE;
        });
        Boolean clear=state[1]==2?null:state[1]==0;
        if(!immediate){checkedAt=now;checkedFrom=from;checkedEnd=end;checkedClear=clear;}
        return clear;
    }
    /**
     * This also releases the lane's separate budget owner.
     */
    void clear(){checkedAt=Long.MIN_VALUE;checkedEnd=checkedFrom=null;checkedClear=null;if(tank.level() instanceof ServerLevel level)DnvTargetingBudget.releaseGeometryOwner(level,budgetId);}
    private static boolean finite(Vec3 point){return point!=null&&Double.isFinite(point.x)&&Double.isFinite(point.y)&&Double.isFinite(point.z);}
}
