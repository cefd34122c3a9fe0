/*
 * Deals ramming damage each game tick to entities that a grounded, moving tank drives into. The
 * plow box from ApocalypseRig is placed in world space to decide whether the front blade bonus
 * applies. Entities in the box swept by horizontal motion are filtered by eligible, must lie
 * ahead, and must touch a body or wheel OBB. Damage then comes from damage(), and a per-UUID
 * cooldown map of at most 128 entries limits repeat hits to one per HIT_INTERVAL ticks.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModMobEffects;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.tools.DamageHandler;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatPolicyRuntime;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ApocalypseCrushing {
    public static final double MIN_SPEED=0.025;
    public static final int HIT_INTERVAL=10;
    private final Map<UUID,Long> nextHit=new HashMap<>(); private long lastTick=Long.MIN_VALUE;

    public void tick(DnvApocalypseEntity tank) {
        if(tank.level().isClientSide||tank.isRemoved()||tank.isWreck()||tank.getHealth()<=0||!tank.canCrushEntities()||!tank.onGround())return;
        // Runs at most once per game tick; if game time goes backwards, all cooldowns are dropped.
        long now=tank.level().getGameTime(); if(now==lastTick)return; if(now<lastTick)nextHit.clear(); lastTick=now;
        nextHit.values().removeIf(until->until<=now);
        // Only horizontal motion counts, and anything slower than MIN_SPEED does nothing.
        Vec3 motion=tank.getDeltaMovement().multiply(1,0,1); if(motion.lengthSqr()<MIN_SPEED*MIN_SPEED)return;
        Matrix4d transform=tank.getVehicleTransform(1.0F);
        // The rig must define a box named "plow"; otherwise this throws.
        var plow=ApocalypseRig.INSTANCE.boxes.stream().filter(box->box.name().equals("plow")).findFirst().orElseThrow();
        Vec3 center=ApocalypseRig.transformPoint(transform,plow.center());
        OBB blade=new OBB(new Vector3d(center.x,center.y,center.z),
            new Vector3d(plow.half().x,plow.half().y,plow.half().z),
            transform.getNormalizedRotation(new Quaterniond()), OBB.Part.BODY);
        Vec3 forward=ApocalypseRig.transformDirection(transform,new Vec3(0,0,1));
        // Damage is attributed to the first passenger, or to the tank itself when there is none.
        Entity driver=tank.getFirstPassenger(); DamageSource source=ModDamageTypes.causeVehicleStrikeDamage(tank.level().registryAccess(),tank,driver==null?tank:driver);
        for(var target:tank.level().getEntities(tank,tank.getBoundingBox().expandTowards(motion),entity->eligible(tank,driver,entity))){
            // Targets still cooling down are skipped, and so are new targets once 128 cooldowns
            // are pending.
            if(nextHit.containsKey(target.getUUID())||nextHit.size()>=128)continue;
            Vec3 relative=motion.subtract(target.getDeltaMovement().multiply(1,0,1));
            // The target must lie ahead along the relative horizontal velocity and inside the
            // tank's OBB along the motion.
            if(relative.dot(target.getBoundingBox().getCenter().subtract(tank.position()))<=0||!tank.isInObb(target,motion))continue;
            // The target box is shifted back by one tick of motion before testing it against the
            // body and wheel boxes.
            AABB contact=target.getBoundingBox().move(motion.scale(-1));
            boolean body=tank.getOBBs().stream().anyMatch(box->(box.part==OBB.Part.BODY||box.part==OBB.Part.WHEEL_LEFT||box.part==OBB.Part.WHEEL_RIGHT)&&OBB.isColliding(box,contact));
            // The blade bonus needs forward speed above MIN_SPEED and contact with the plow box.
            if(!body)continue; boolean frontBlade=motion.dot(forward)>MIN_SPEED&&OBB.isColliding(blade,contact);
            // Vehicles compare by mass; other entities compare by bounding-box size. Both divisors
            // are floored at 0.01.
            double ratio=target instanceof VehicleEntity vehicle?tank.getMass()/Math.max(0.01,vehicle.getMass()):tank.getBoundingBox().getSize()/Math.max(0.01,target.getBoundingBox().getSize());
            float amount=damage(relative.horizontalDistance(),ratio,frontBlade); if(amount<=0)continue;
            // The cooldown is recorded before damage is applied, so a rejected hit also waits 10
            // ticks.
            nextHit.put(target.getUUID(),now+HIT_INTERVAL);
            if(DamageHandler.doDamage(target,source,amount)){Vec3 push=motion.normalize().scale(Math.min(0.25,motion.length()*0.8));target.push(push.x,0.02,push.z);tank.level().playSound(null,tank,ModSounds.VEHICLE_STRIKE.get(),tank.getSoundSource(),0.7F,frontBlade?0.75F:1.0F);}
        }
    }
    /**
     * Speed is capped at 0.30 and the ratio is clamped to 0.25..4. Example: speed 0.2, ratio 2 and
     * blade give 2*80*0.175²*1.5 ≈ 7.35; the maximum is 4*80*0.275²*1.5 = 36.3.
     */
    static float damage(double speed,double ratio,boolean blade){if(!Double.isFinite(speed)||!Double.isFinite(ratio)||speed<=MIN_SPEED)return 0;double excess=Math.min(0.30,speed)-MIN_SPEED;return (float)(Math.max(0.25,Math.min(4,ratio))*80*excess*excess*(blade?1.5:1));}
    /**
     * Excludes riders, the driver, allies, protected players and strike-protected mobs, and any
     * entity that is not living, a vehicle, a boat or a minecart. With a driver, it skips anything
     * carrying a passenger allied to the driver or a player the driver cannot harm.
     */
    private static boolean eligible(DnvApocalypseEntity tank,Entity driver,Entity target){if(!target.isAlive()||target.isSpectator()||target.getVehicle()!=null||target==driver||target==tank||tank.isAlliedTo(target)||DnvCombatPolicyRuntime.isProtectedPlayerTarget(target))return false;if(!(target instanceof LivingEntity)&&!(target instanceof VehicleEntity)&&!(target instanceof Boat)&&!(target instanceof Minecart))return false;if(target instanceof LivingEntity living&&living.hasEffect(ModMobEffects.STRIKE_PROTECTION))return false;return driver==null||target.getSelfAndPassengers().noneMatch(entity->driver.isAlliedTo(entity)||(driver instanceof Player player&&entity instanceof Player other&&!player.canHarmPlayer(other)));}
}
