// Stand-in for Superb Warfare's VehicleEngineUtils: the plain engines that set a driven vehicle's power, heading and motion.
package com.atsuishio.superbwarfare.entity.vehicle.utils;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

/** Power is kept in [-1, 1]; a running engine draws ENERGY_PER_TICK × |power| energy from a vehicle that stores energy. */
public final class VehicleEngineUtils {
    static final int ENERGY_PER_TICK = 20;

    private VehicleEngineUtils() {
    }

    /** Forward/back raise or lower power; left/right turn the hull; on the ground the hull moves at power × maxSpeed. */
    public static void trackEngine(VehicleEntity vehicle, EngineInfo.Track engine) {
        Entity driver = vehicle.getFirstPassenger();
        boolean on = running(vehicle, driver);
        float power = throttle(vehicle, on, 0.05F, -1);
        float turn = on ? keys(vehicle.rightInputDown(), vehicle.leftInputDown()) * engine.turnSpeed : 0;
        vehicle.setDeltaRot(turn);
        vehicle.setYRot(vehicle.getYRot() + turn);
        if (vehicle.onGround()) {
            Vec3 speed = heading(vehicle.getYRot(), 0).scale(power * engine.maxSpeed);
            vehicle.setDeltaMovement(speed.x, vehicle.getDeltaMovement().y, speed.z);
        }
    }

    /** In water: buoyancy from the water height in the hull's box, thrust along the heading and turning. */
    public static void shipEngine(VehicleEntity vehicle) {
        boolean on = running(vehicle, vehicle.getFirstPassenger());
        float power = throttle(vehicle, on, 0.02F, -0.5F);
        double water = vehicle.getFluidTypeHeight(NeoForgeMod.WATER_TYPE.value());
        if (water <= 0) return;
        vehicle.setYRot(vehicle.getYRot() + (on ? keys(vehicle.rightInputDown(), vehicle.leftInputDown()) : 0));
        Vec3 thrust = heading(vehicle.getYRot(), 0).scale(power * 0.04);
        Vec3 m = vehicle.getDeltaMovement();
        vehicle.setDeltaMovement((m.x + thrust.x) * 0.95, (m.y + Math.min(water, 1) * 0.4) * 0.8, (m.z + thrust.z) * 0.95);
    }

    /** Forward/back change power (0..1); the mouse turns yaw and pitch (at most 5° a tick); thrust along the nose; lift grows with speed up to gravity (none without gravity). */
    public static void aircraftEngine(VehicleEntity vehicle) {
        boolean on = running(vehicle, vehicle.getFirstPassenger());
        float power = throttle(vehicle, on, 0.01F, 0);
        if (on) {
            vehicle.setYRot(vehicle.getYRot() + Mth.clamp(vehicle.getMouseMoveSpeedX(), -5, 5));
            vehicle.setXRot(Mth.clamp(vehicle.getXRot() + Mth.clamp(vehicle.getMouseMoveSpeedY(), -5, 5), -80, 80));
        }
        Vec3 m = vehicle.getDeltaMovement().add(heading(vehicle.getYRot(), vehicle.getXRot()).scale(power * 0.04));
        double lift = vehicle.isNoGravity() ? 0 : vehicle.computed().getGravity() * Math.min(1, m.horizontalDistance());
        vehicle.setDeltaMovement(m.add(0, lift, 0));
    }

    /** Forward/back set power, left/right turn, up/down climb or sink at 0.1 a tick; a running airship holds its height (its lift cancels gravity, if it has any). */
    public static void airshipEngine(VehicleEntity vehicle) {
        boolean on = running(vehicle, vehicle.getFirstPassenger());
        float power = throttle(vehicle, on, 0.02F, -1);
        if (!on) return;
        vehicle.setYRot(vehicle.getYRot() + keys(vehicle.rightInputDown(), vehicle.leftInputDown()));
        Vec3 speed = heading(vehicle.getYRot(), 0).scale(power * 0.3);
        double climb = keys(vehicle.upInputDown(), vehicle.downInputDown()) * 0.1;
        vehicle.setDeltaMovement(speed.x, (climb + (vehicle.isNoGravity() ? 0 : vehicle.computed().getGravity())) / 0.98, speed.z);
    }

    /** A driver aboard, not a wreck, and energy left when the vehicle stores energy. */
    private static boolean running(VehicleEntity vehicle, Entity driver) {
        return driver != null && !vehicle.isWreck() && (!vehicle.hasEnergyStorage() || vehicle.getEnergy() > 0);
    }

    /** Forward raises power by step, back lowers it to min; with neither, or the engine off, it decays to 0. Draws the energy. */
    private static float throttle(VehicleEntity vehicle, boolean on, float step, float min) {
        float power = vehicle.getPower();
        if (on && vehicle.forwardInputDown()) power = Math.min(1, power + step);
        else if (on && vehicle.backInputDown()) power = Math.max(min, power - step);
        else power = Math.abs(power) < 0.01F ? 0 : power * 0.9F;
        vehicle.setPower(power);
        if (on && vehicle.hasEnergyStorage()) vehicle.consumeEnergy((int) Math.ceil(Math.abs(power) * ENERGY_PER_TICK));
        return power;
    }

    private static int keys(boolean plus, boolean minus) {
        return (plus ? 1 : 0) - (minus ? 1 : 0);
    }

    /** The unit vector a yaw and pitch point along (pitch negative upward). */
    private static Vec3 heading(float yaw, float pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
}
