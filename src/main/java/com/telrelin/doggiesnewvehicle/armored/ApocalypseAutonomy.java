/*
 * Server-side guard behaviour for an allied tank that anchors a home point and defends the area
 * around it. beforeNativeTick runs once per game tick and keeps, drops or acquires a target by
 * line of sight, and it steers navigation within a leash around home. afterNativeTick then aims
 * and fires only when activeEnemy confirms the state recorded earlier in the same tick; otherwise
 * it sweeps the turret while idle. The shared fields targetId, observed, returning, lastTick and
 * maneuverLeash carry state between the two calls, so beforeNativeTick must run first in each
 * tick. save and load persist only the home point and its dimension.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicy;
import com.telrelin.doggiesnewvehicle.compat.DnvSightObservation;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetCandidateCache;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class ApocalypseAutonomy {
    static final double GUARD_RANGE = 160.0, HOME_LEASH = 64.0;

    private final DnvAlliedApocalypseEntity tank; private final ApocalypseAutonomousWeapons weapons; private final ApocalypseAutonomousNavigation navigation;
    private final DnvTargetCandidateCache candidates = new DnvTargetCandidateCache(20);
    private Vec3 home, lastSeenPoint; private String dimension; private UUID targetId; private DnvSightObservation sight;
    private long lastTick = Long.MIN_VALUE, lastSeen, idleUntil; private int idleStep, candidateCursor;
    private double idleYaw, idleGoal;
    private boolean observed, returning;
    private double maneuverLeash = HOME_LEASH;

    ApocalypseAutonomy(DnvAlliedApocalypseEntity tank, ApocalypseAutonomousWeapons weapons) {
        this.tank=tank; this.weapons=weapons; this.navigation=new ApocalypseAutonomousNavigation(tank);
    }

    void beforeNativeTick() {
        if (!(tank.level() instanceof ServerLevel)) return; long now=tank.level().getGameTime();
        if (!tank.autonomousReady()) { clear(); return; }
        // A second call in the same game tick stops movement and clears observed, so
        // afterNativeTick will not fire during that tick.
        if (now == lastTick) { navigation.stop(); observed=false; return; }
        // If game time goes backwards, all state is reset before continuing.
        if (now < lastTick) clear(); lastTick=now;
        String currentDimension=tank.level().dimension().location().toString();
        // Home is anchored at the current position on first use or after a dimension change;
        // lastTick is restored because clear() resets it.
        if (home==null || !currentDimension.equals(dimension)) { clear(); home=tank.position(); dimension=currentDimension; lastTick=now; }
        observed=false;
        // The tank only counts as drained when it has an energy capacity, so tanks with zero max
        // energy never stop here.
        if (tank.getMaxEnergy()>0 && tank.getEnergy()<=0) { clearTarget(); navigation.stop(); return; }
        // Running out of supply forces a return home; the flag is cleared only within 3 blocks
        // horizontally of home (9.0 is 3 squared).
        double homeDistance=horizontalSquared(tank.position(), home); if (!weapons.hasSupply()) returning=true;
        if (returning) { clearTarget(); if (homeDistance <= 9.0) returning=false; navigation.move(home,false,false); return; }

        Entity enemy=resolve(); if (!legal(enemy)){ clearTarget(); enemy=null; }
        // Boolean.TRUE.equals treats an undecided (null) observation as unseen; a target that goes
        // unseen for more than 40 ticks is dropped.
        if (enemy!=null) { observed=Boolean.TRUE.equals(observe(enemy)); if (observed){lastSeenPoint=enemy.position(); lastSeen=now;} else if (now-lastSeen>40){clearTarget(); enemy=null;} }
        if (enemy==null && weapons.hasSupply()) enemy=acquire(now);
        // When there is no target or it is unseen, 24 blocks is used as the base distance.
        double minimumDistance=enemy==null||!observed ? 24.0 : weapons.combatDistance(enemy);
        // The leash grows with the preferred engagement distance, capped at the guard range
        maneuverLeash=Math.min(GUARD_RANGE, HOME_LEASH + Math.max(0.0, minimumDistance-24.0));
        // Example: with a leash of 64, the tank turns for home once it is 62 blocks from home
        // horizontally, and it drops the target.
        if (homeDistance >= (maneuverLeash-2.0)*(maneuverLeash-2.0)) { returning=true; clearTarget(); navigation.move(home,false,false); return; }
        if (enemy!=null){
            weapons.preferAmmo(enemy instanceof VehicleEntity || enemy instanceof DnvCombatPolicy.BossAutonomy);
            // A null result from mainLaneClear means the lane is undecided, and the tank holds
            // still. An unseen target is assumed to have a clear lane.
            Boolean laneClear=observed ? weapons.mainLaneClear(enemy) : Boolean.TRUE;
            Vec3 away=tank.position().subtract(lastSeenPoint), fromHome=tank.position().subtract(home);
            // Backing away from a target that is too close is suppressed when the tank is within 4
            // blocks of the leash edge and moving away from the target would also carry it away
            // from home (positive horizontal dot product).
            boolean outwardRetreat=away.horizontalDistance()<minimumDistance
                    && homeDistance >= (maneuverLeash-4.0)*(maneuverLeash-4.0)
                    && (away.x*fromHome.x+away.z*fromHome.z)>0.0;
            // The third move flag is set when the target is unseen or the lane is blocked;
            // minimumDistance is passed as the standoff.
            if (outwardRetreat || laneClear == null) navigation.stop();
            else navigation.move(lastSeenPoint,true,!observed || !laneClear,minimumDistance);
        }
        else guardIdle();
    }

    private void guardIdle(){
        // 784 is 28 squared, so an idle tank walks back only when it is more than 28 blocks from
        // home.
        if (horizontalSquared(tank.position(), home) > 784.0) { navigation.move(home, false, false); return; }
        navigation.stop();
    }

    void afterNativeTick() {
        if (!tank.autonomousReady()) { clear(); return; }
        Entity enemy=resolve();
        if (!activeEnemy(enemy)) {
            weapons.clear();
            // The sweep only runs when there is no target, the tank is not returning and not
            // drained, and beforeNativeTick ran this tick.
            if (targetId==null && !returning && lastTick == tank.level().getGameTime()
                    && !(tank.getMaxEnergy() > 0 && tank.getEnergy() <= 0)) {
                // Idle turret sweep: step towards a pseudo-random yaw offset derived from the tank's UUID
                if (lastTick >= idleUntil) {
                    // Once the goal is reached, a new goal is chosen from floorMod(...,57), which
                    // gives -28..28 degrees, and the tank holds for 50..140 ticks. Example: phase
                    // 10 gives a goal of -18 and a hold of 50+floorMod(130,91)=89 ticks. Between
                    // goals, the offset moves 0.28 degrees per tick.
                    if (Math.abs(idleGoal - idleYaw) <= 0.28) {
                        idleYaw = idleGoal;
                        int phase = Math.floorMod(tank.getUUID().hashCode() + ++idleStep*31, 57);
                        idleGoal = phase - 28;
                        idleUntil = lastTick + 50 + Math.floorMod(phase*13, 91);
                    } else idleYaw += Math.copySign(0.28, idleGoal - idleYaw);
                }
                // The yaw is turned into a horizontal direction with a slight upward tilt of 0.05.
                double yaw = Math.toRadians(tank.getYRot() + idleYaw);
                tank.turretAutoAimFromVector(new Vec3(-Math.sin(yaw), 0.05, Math.cos(yaw)));
            }
            return;
        }
        // Selection 2 aims from the "MainL" pivot; other selections use the pivot of the matching
        // gun name.
        int selection = weapons.select(enemy); String name = selection==2 ? "MainL" : tank.getGunName(0, selection);
        tank.turretAutoAimFromVector(weapons.aimPoint(selection, enemy).subtract(tank.firingPivot(name)));
        weapons.tickLock(enemy, true); weapons.fire(selection, enemy);
    }

    /**
     * This re-verifies every condition from beforeNativeTick, including that the server still maps
     * targetId to this exact entity and that the tank is inside the current leash.
     */
    boolean activeEnemy(Entity enemy) {
        return tank.autonomousReady() && observed && !returning && targetId != null && enemy != null
            && targetId.equals(enemy.getUUID()) && lastTick == tank.level().getGameTime()
            && tank.level() instanceof ServerLevel server && server.getEntity(targetId) == enemy
            && legal(enemy) && horizontalSquared(tank.position(), home) <= maneuverLeash*maneuverLeash;
    }

    private Entity resolve() { return targetId==null || !(tank.level() instanceof ServerLevel server) ? null : server.getEntity(targetId); }
    /**
     * A target is legal only within 160 blocks of home horizontally and 160 blocks vertically, and
     * only if ApocalypseAlliedTargets accepts it.
     */
    private boolean legal(Entity enemy) {
        return home != null
            && ApocalypseAlliedTargets.eligible(tank, enemy)
            && horizontalSquared(enemy.position(), home) <= GUARD_RANGE*GUARD_RANGE
            && Math.abs(enemy.getY()-home.y) <= GUARD_RANGE;
    }

    private Entity acquire(long now) {
        // Candidates are gathered within 224 blocks of the tank; each refresh restarts the
        // round-robin cursor.
        if (candidates.refreshIfDue(tank, 224.0, this::legal)) candidateCursor = 0;
        // Ordering puts boss entities first, then nearer entities, then a stable id tie-break, so
        // the cursor walks a deterministic list.
        List<Entity> options=candidates.candidates(tank).stream().filter(this::legal).sorted(Comparator.comparingInt((Entity e)->e instanceof DnvCombatPolicy.BossAutonomy?0:1).thenComparingDouble(tank::distanceToSqr).thenComparing(Entity::getUUID, DnvTargetCandidateCache::compareStableIds)).toList();
        // Only one candidate is tested per call. An undecided check leaves the cursor in place so
        // the same candidate is retried; an unseen one advances the cursor.
        if (options.isEmpty()) return null; Entity next=options.get(Math.floorMod(candidateCursor, options.size()));
        Boolean visible=observe(next); if (visible==null) return null; candidateCursor=(candidateCursor+1)%options.size();
        if (!visible) return null; targetId=next.getUUID(); observed=true; lastSeenPoint=next.position(); lastSeen=now; return next;
    }

    private Boolean observe(Entity enemy) {
        // A target in smoke counts as not visible and discards the cached observation.
        Vec3 origin=tank.lockOrigin(); if (!SeekTool.NOT_IN_SMOKE.test(enemy)){ sight=null; return false; }
        if (sight!=null && sight.reusable(enemy.getUUID(), origin, enemy.getBoundingBox(), enemy.getEyeY(), 0L, tank.tickCount)) return sight.clear();
        // When the shared geometry budget refuses the check this tick, the result is undecided
        // (null) rather than false.
        if (!DnvTargetingBudget.admitGeometryCheck((ServerLevel)tank.level(), tank.getUUID())) return null;
        Vec3 end=enemy.getBoundingBox().getCenter();
        // Sight requires both the loaded-chunk ray test and a block-collider clip to the
        // bounding-box centre that misses.
        boolean clear=ApocalypseTargeting.loadedRay(tank, origin, end) && tank.level().clip(new ClipContext(origin,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,tank)).getType()==HitResult.Type.MISS;
        // The result is cached with an expiry five ticks ahead.
        sight=new DnvSightObservation(enemy.getUUID(), origin, enemy.getBoundingBox(), enemy.getEyeY(), 0L, tank.tickCount, tank.tickCount+5, clear); return clear;
    }

    /**
     * With no home, the distance is infinite, which fails every range check.
     */
    private static double horizontalSquared(Vec3 a, Vec3 b){return b==null?Double.POSITIVE_INFINITY:(a.x-b.x)*(a.x-b.x)+(a.z-b.z)*(a.z-b.z);}
    private void clearTarget(){targetId=null;lastSeenPoint=null;sight=null;observed=false;weapons.clear();}
    /**
     * Target, navigation, idle and leash state are reset, but home and dimension are kept; the
     * geometry budget owner is released.
     */
    void clear(){clearTarget();candidates.clear();navigation.clear();returning=false;maneuverLeash=HOME_LEASH;lastTick=Long.MIN_VALUE;idleGoal=idleYaw=0;idleStep=0;idleUntil=0;if(tank.level() instanceof ServerLevel server)DnvTargetingBudget.releaseGeometryOwner(server,tank.getUUID());}
    void save(CompoundTag tag){if(home==null)return;tag.putString("HomeDimension",dimension);tag.putDouble("HomeX",home.x);tag.putDouble("HomeY",home.y);tag.putDouble("HomeZ",home.z);}
    /**
     * Coordinates that are non-finite or beyond 3.0E7 leave home null, so the next tick re-anchors
     * at the tank's current position.
     */
    void load(CompoundTag tag){clear();home=null;dimension=null;if(!tag.contains("HomeDimension"))return;double x=tag.getDouble("HomeX"),y=tag.getDouble("HomeY"),z=tag.getDouble("HomeZ");if(!Double.isFinite(x)||!Double.isFinite(y)||!Double.isFinite(z)||Math.abs(x)>3.0E7||Math.abs(z)>3.0E7||Math.abs(y)>3.0E7)return;home=new Vec3(x,y,z);dimension=tag.getString("HomeDimension");}
}
