/*
 * Steers an allied tank toward a point by building a DnvAutonomyCore intent, running it through
 * DnvGroundDrive, and turning the analog control into the tank's boolean key inputs. Terrain
 * probes run only after DnvTargetingBudget admits a geometry check under a budget id derived once
 * from the tank UUID. stop resets the drive and the pulse accumulators and holds the brake. clear
 * also releases the budget owner.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.telrelin.doggiesnewvehicle.compat.DnvGroundTerrainProbe;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyCore;
import com.telrelin.doggiesnewvehicle.core.DnvGroundDrive;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

final class ApocalypseAutonomousNavigation {
    private final DnvAlliedApocalypseEntity tank;
    private final DnvAutonomyCore intent = new DnvAutonomyCore(24.0D, 48.0D);
    private final DnvGroundDrive drive = new DnvGroundDrive();
    private UUID budgetId;
    private float throttlePulse;
    private float steeringPulse;

    ApocalypseAutonomousNavigation(DnvAlliedApocalypseEntity tank) {
        this.tank = tank;
    }

    void move(Vec3 target, boolean hostile, boolean knownBlocked) {
        move(target, hostile, knownBlocked, 24.0D);
    }

    void move(Vec3 target, boolean hostile, boolean knownBlocked, double attackDistance) {
        if (target == null || !tank.autonomousReady()) {
            stop();
            return;
        }
        Vec3 delta = target.subtract(tank.position());
        double distance = delta.horizontalDistance();
        // Non-hostile targets within 3 horizontal blocks count as reached. Hostile targets never
        // stop here, which leaves spacing to the intent core.
        if (!hostile && distance <= 3.0D) {
            stop();
            return;
        }
        // Minecraft's horizontal plane is X/Z; forward is therefore (-sin(yaw), cos(yaw)).
        // 原版水平平面是 X/Z；因此 forward 为 (-sin(yaw), cos(yaw))。
        float desiredYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        DnvAutonomyCore.ActionIntent action = intent.decideMovement(new DnvAutonomyCore.SensorSnapshot(
                false, false, hostile, true, knownBlocked, distance, tank.getYRot(), desiredYaw), hostile ? attackDistance : 24.0D);
        if (budgetId == null) {
            // XOR with a nonzero constant keeps the id stable per tank but always distinct from
            // the tank's own UUID.
            long high = tank.getUUID().getMostSignificantBits() ^ 0x41494e41564cL;
            budgetId = new UUID(high, tank.getUUID().getLeastSignificantBits());
        }
        DnvGroundTerrainProbe probe = new DnvGroundTerrainProbe(tank);
        // [0] budget asked, [1] budget granted, [2] a probe was denied.
        // [0] 已申请预算，[1] 预算已批准，[2] 有探测被拒绝。
        boolean[] budgetExhausted = new boolean[]{false, false, false};
        DnvGroundDrive.Control control = drive.command(new DnvGroundDrive.Input(action, tank.getYRot(),
                desiredYaw, tank.getX(), tank.getZ(), distance, tank.onGround(),
                tank.horizontalCollision, knownBlocked), (direction, preview) -> {
                    // The array is created fresh on each move call, so only the first probe of a
                    // call asks the budget and later probes reuse the answer.
                    if (!budgetExhausted[0]) {
                        budgetExhausted[0] = true;
                        budgetExhausted[1] = DnvTargetingBudget.admitGeometryCheck(
                                (ServerLevel) tank.level(), budgetId);
                    }
                    // Without budget the probe reports blocked and the tank stops this tick.
                    // 没有预算时探测报告受阻，坦克在本 tick 停止。
                    if (!budgetExhausted[1]) {
                        budgetExhausted[2] = true;
                        return false;
                    }
                    return probe.clear(direction, preview);
                });
        // A refused probe stops the tank completely instead of acting on the drive's blocked
        // output.
        if (budgetExhausted[2]) {
            stop();
            return;
        }
        // Reverse throttle while retreating is boosted by 1/0.65 and clamped: -0.5 becomes about
        // -0.77, and -0.8 becomes -1.
        if (action.state() == DnvAutonomyCore.TacticalState.RETREATING && control.throttle() < 0.0F) {
            control = new DnvGroundDrive.Control(Math.max(-1.0F, control.throttle() / 0.65F),
                    control.steering(), control.brake());
        }
        apply(control);
    }

    /**
     * For example, a throttle of 0.4 accumulates 0.4, 0.8, then 1.2 and presses, keeping 0.2, so
     * it presses roughly two ticks in five.
     */
    private void apply(DnvGroundDrive.Control control) {
        // Accumulators turn fractional throttle and steering into on/off key presses.
        // 累加器把小数油门与转向转换为按键的按下/松开。
        throttlePulse += Math.abs(control.throttle());
        steeringPulse += Math.abs(control.steering());
        boolean throttleTick = throttlePulse >= 1.0F;
        boolean steeringTick = steeringPulse >= 1.0F;
        if (throttleTick) throttlePulse -= 1.0F;
        if (steeringTick) steeringPulse -= 1.0F;
        boolean reverse = throttleTick && control.throttle() < 0.0F;
        // Steering is mirrored while reversing.
        // 倒车时转向方向取反。
        float direction = reverse ? -1.0F : 1.0F;
        float physicalSteering = control.steering() * direction;
        int steeringFrames = steeringTick ? 1 : 0;
        // When a steering press occurs, positive physical steering presses right, and zero or
        // negative steering presses left.
        int rightFrames = steeringFrames * (physicalSteering > 0.0F ? 1 : 0);
        int leftFrames = steeringFrames - rightFrames;
        tank.setForwardInputDown(throttleTick && control.throttle() > 0.0F);
        tank.setBackInputDown(throttleTick && control.throttle() < 0.0F);
        tank.setRightInputDown(rightFrames != 0);
        tank.setLeftInputDown(leftFrames != 0);
        // Up is held whenever the control brakes or both outputs are exactly zero, which is what
        // stop relies on.
        tank.setUpInputDown(control.brake() || control.throttle() == 0.0F && control.steering() == 0.0F);
        tank.setDownInputDown(false);
        tank.setSprintInputDown(false);
    }

    void stop() {
        this.drive.reset();
        this.throttlePulse = 0.0F;
        this.steeringPulse = 0.0F;
        apply(new DnvGroundDrive.Control(0.0F, 0.0F, true));
    }

    void clear() {
        stop();
        // The id is dropped either way, and the next move derives the same value from the UUID.
        if (this.budgetId != null && tank.level() instanceof ServerLevel server) {
            DnvTargetingBudget.releaseGeometryOwner(server, this.budgetId);
        }
        this.budgetId = null;
    }
}
