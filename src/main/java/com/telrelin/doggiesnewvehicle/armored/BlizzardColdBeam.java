/*
 * Runs the cold weapon on the server with a phase plus the tank's charge progress in [0,1]. In
 * mode 1, progress refills by 0.1 per tick and fire shoots a bolt when it is full. In mode 2, fire
 * starts CHARGING at 1/60 per tick, and a full held charge shoots and enters COOLING, which drains
 * 0.025 per tick. An early release in mode 2 enters DECAYING, which drains 1/120 per tick.
 */
package com.telrelin.doggiesnewvehicle.armored;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Blizzard cold weapons: mode-1 cold bolt pulse and held mode-2 cold beam with its own charge/cooldown state. */
final class BlizzardColdBeam {
    static final int IDLE = 0, CHARGING = 1, COOLING = 2, DECAYING = 3;
    private final DnvBlizzardEntity tank; private int phase; private Entity operator; private int savedCooldown = -1;

    BlizzardColdBeam(DnvBlizzardEntity tank) { this.tank = tank; if (!tank.level().isClientSide) tank.setChargeProgress(1f); }
    /**
     * Cooling counts the remaining drain over 40 ticks, other phases the missing charge over 10:
     * progress 0.35 gives ceil(6.5)=7. The 1e-05 stops float noise at exact multiples from adding
     * a tick.
     */
    int phase() { return phase; } int cooldown() { return (int)Math.ceil((phase==COOLING ? progress() : 1f-progress())*reloadTicks()-1e-05); }
    int reloadTicks() { return phase==COOLING?40:10; }
    int cadencePhase() { return 0; }
    /**
     * Inverse of cooldown(): outside cooling a saved 4, clamped to 0..10, becomes progress 0.6;
     * a saved cooling phase then counts the value as the remaining drain in fortieths.
     */
    void restoreCooldown(int value) { savedCooldown=Math.max(0,Math.min(40,value)); tank.setChargeProgress(1f-Math.min(10,savedCooldown)/10f); }
    void restoreReloadTicks(int ignored) {} void restoreCadencePhase(int ignored) {}
    /**
     * Only a cooling phase with charge left survives; everything else becomes IDLE, and mode 2
     * then starts empty.
     */
    void restorePhase(int saved) { operator=null; if(saved==COOLING&&savedCooldown>=0)tank.setChargeProgress(savedCooldown/40f); savedCooldown=-1; phase=saved==COOLING&&progress()>0f?COOLING:IDLE; if(phase!=COOLING&&tank.mode2())tank.setChargeProgress(0f); }
    void modeChanged() { operator = null; if (phase != COOLING) { phase = IDLE; tank.setChargeProgress(0f); } stop(); }
    void release() { if (phase == CHARGING) phase = DECAYING; if (phase != DECAYING) operator = null; stop(); }
    private float progress() { float value = tank.getChargeProgress(); return Float.isFinite(value) ? Math.max(0,Math.min(1,value)) : 0f; }
    private boolean ready() { return tank.driverReady() && tank.getWeaponIndex(0) == 0 && (tank.mode2() ? tank.mode2Ready() : tank.hovering())
            && tank.getEnergy() >= BlizzardRules.pulseCost(tank.mode2()); }
    private boolean held() { return operator != null && operator == tank.getFirstPassenger() && tank.fireInputDown() && ready(); }

    void tick() {
        if (tank.level().isClientSide) return;
        // A change of seat, driver readiness, weapon or mode-2 readiness drops the operator and
        // cancels any charge or decay to zero.
        if (operator!=null && (operator!=tank.getFirstPassenger()||!tank.driverReady()||tank.getWeaponIndex(0)!=0||!tank.mode2Ready())) { operator = null; if (phase==CHARGING||phase==DECAYING){ phase=IDLE; tank.setChargeProgress(0f);} stop(); }
        if (operator != null && !held()) release();
        // Returns early so no charging or refill runs in the same tick; a mode-2 trigger still
        // held when cooling ends starts charging again at once.
        if (phase == COOLING) { stop(); tank.setChargeProgress(Math.max(0f,progress()-0.025f)); if (progress()<=1.0e-5f){ phase=IDLE; tank.setChargeProgress(tank.mode2()?0f:1f); if(tank.mode2()&&held()) phase=CHARGING; } return; }
        if (!tank.mode2()) { if (tank.powered()&&tank.getEnergy()>=3000) tank.setChargeProgress(Math.min(1f, progress()+0.1f)); if(!tank.driverReady()||!tank.fireInputDown()||tank.getWeaponIndex(0)!=0) stop(); return; }
        // At full charge, a released trigger or a failed shot discards the charge and returns to
        // IDLE.
        if (phase == CHARGING) { tank.setChargeProgress(Math.min(1f, progress()+0.016666668f)); if (progress()>=.99999f) { if(held()&&shoot()){phase=COOLING;tank.setChargeProgress(1f);}else{release();operator=null;tank.setChargeProgress(0f);phase=IDLE;}} }
        else if(phase==DECAYING){tank.setChargeProgress(Math.max(0f,progress()-0.008333334f));if(progress()<=1.0e-5f){phase=IDLE;operator=null;tank.setChargeProgress(0f);}}
    }
    void fire() { if (tank.level().isClientSide || !ready()) return; if (tank.mode2()) { if (!tank.fireInputDown()) return; operator = tank.getFirstPassenger(); if (phase==IDLE||phase==DECAYING) phase=CHARGING; } else if (phase!=COOLING&&progress()>=.99999f&&shoot()) tank.setChargeProgress(0f); }
    /**
     * Needs loaded terrain and no block collider between the barrel point and the muzzle; energy
     * is spent only once the bolt or laser goes out.
     */
    private boolean shoot() { Vec3 muzzle=tank.getShootPos("ColdBeam",1f), origin=BlizzardRig.point(tank.groupTransform("Barrel",1f),BlizzardRig.INSTANCE.barrel); if(!BlizzardLoadedPath.loaded(tank,origin,muzzle)||tank.level().clip(new ClipContext(origin,muzzle,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,tank)).getType()!=HitResult.Type.MISS)return false; if(tank.mode2()?!tank.traceLaser(true):!tank.emitColdBolt())return false; tank.consumeEnergy(BlizzardRules.pulseCost(tank.mode2())); tank.setFiring(true); return true; }
    private void stop(){tank.setFiring(false);tank.clearLaser();}
}
