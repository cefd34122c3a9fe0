/*
 * Wraps a vehicle's native turret firing so that one shot per station is tracked as a
 * DnvDeferredShot, from submission to admitted projectile. submit runs the native submission with
 * the request bound to SUBMITTING on this thread. queue then intercepts the first delayed work and
 * wraps it in Request.execute, which binds EXECUTING, revalidates the source and records muzzle
 * and direction. During execution, shoot and admit compare the native ShootParameters and the
 * spawned projectile against that recorded context and cancel on any mismatch. bulletResult
 * reports success for the tracked call only when the deferred shot accepted an admission. expire
 * and clear cancel stale or all pending requests, and each Request hands its receipt to its
 * callback at most once through finish.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeProjectilePenetration;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeProjectilePercent;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotAdmission;
import com.telrelin.doggiesnewvehicle.core.DnvDeferredShot;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvProjectilePreflight;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class DnvSbwShotExecution {
    // Request whose native submission is running on this thread.
    private static final ThreadLocal<Request> SUBMITTING = new ThreadLocal<>();
    // Request whose queued native work is running on this thread.
    private static final ThreadLocal<Request> EXECUTING = new ThreadLocal<>();
    /**
     * Keyed by station, in insertion order. A station keeps one live request, and terminal entries
     * stay until expire removes them or a new submit overwrites them.
     */
    private final Map<String, Request> pending = new LinkedHashMap<>();
    /**
     * Set both by the duplicate-rejection path and by every request's completion wrapper.
     */
    private DnvDeferredShot.Receipt lastReceipt;

    public DnvDeferredShot.Receipt lastReceipt() {
        return lastReceipt;
    }

    void submitTurret(
        VehicleEntity vehicle,
        LivingEntity shooter,
        String projectileType,
        DnvDeferredShot.Intent intent,
        Supplier<String> revalidation,
        Consumer<DnvDeferredShot.Receipt> completed,
        Runnable nativeSubmission
    ) {
        submit(vehicle, intent, revalidation, completed, projectileType, shooter, nativeSubmission);
    }

    private void submit(
        VehicleEntity vehicle,
        DnvDeferredShot.Intent intent,
        Supplier<String> revalidation,
        Consumer<DnvDeferredShot.Receipt> completed,
        String projectileType,
        LivingEntity shooter,
        Runnable nativeSubmission
    ) {
        // A non-terminal request already pending for this station blocks the new one with
        // SHOT_ALREADY_PENDING and is left in place.
        Request current = pending.get(intent.station());
        if (current != null && !current.shot.terminal()) {
            DnvDeferredShot cancelled = new DnvDeferredShot(intent);
            cancelled.cancel("SHOT_ALREADY_PENDING");
            lastReceipt = cancelled.receipt();
            completed.accept(lastReceipt);
            return;
        }
        Request request = new Request(vehicle, intent, revalidation, receipt -> {
            lastReceipt = receipt;
            completed.accept(receipt);
        }, projectileType, shooter);
        pending.put(intent.station(), request);
        // Runs the native submission only when this thread is neither submitting nor executing. A
        // nested call is cancelled at once but still sits in pending as a terminal entry.
        if (SUBMITTING.get() == null && EXECUTING.get() == null) {
            SUBMITTING.set(request);
            try {
                nativeSubmission.run();
                // If the submission never routed its work through queue, nothing would run later,
                // so the shot is cancelled here.
                if (!request.queueIntercepted) {
                    request.shot.cancel("QUEUE_NOT_INTERCEPTED");
                }
            } catch (RuntimeException | LinkageError exception) {
                request.shot.cancel("SUBMISSION_FAILED");
            } finally {
                SUBMITTING.remove();
                // A shot that is still queued is not finished here; the wrapped work finishes it
                // when it runs.
                if (request.shot.terminal()) request.finish();
            }
        } else {
            request.shot.cancel("NESTED_SUBMISSION");
            request.finish();
        }
    }

    void expire(long gameTime) {
        for (Request request : List.copyOf(pending.values())) {
            // Cancels shots issued in the future or more than two ticks ago. Issued at tick 100, a
            // game time of 102 keeps the shot and 103 expires it.
            if (!request.shot.terminal()
                && (gameTime < request.intent.issuedTick()
                || gameTime - request.intent.issuedTick() > 2L)) {
                request.shot.cancel("EXPIRED", gameTime);
                request.finish();
            }
        }
        pending.values().removeIf(request -> request.shot.terminal());
    }

    /**
     * The map is emptied before any cancellation, so completion callbacks run while no requests
     * are pending.
     */
    void clear() {
        List<Request> requests = List.copyOf(pending.values());
        pending.clear();
        for (Request request : requests) {
            request.shot.cancel("LIFECYCLE_INVALIDATED", request.level.getGameTime());
            request.finish();
        }
    }

    /**
     * True only during a native submission for this same vehicle instance on the current thread.
     */
    public static boolean submitting(VehicleEntity vehicle) {
        Request request = SUBMITTING.get();
        return request != null && request.vehicle == vehicle;
    }

    public static boolean queue(
        VehicleEntity vehicle,
        int ticks,
        Runnable work,
        BiPredicate<Integer, Runnable> native_
    ) {
        Request request = SUBMITTING.get();
        // Outside a matching submission the native scheduler is used unchanged.
        if (request == null || request.vehicle != vehicle) {
            return native_.test(ticks, work);
        }
        // Only the first queued work of a submission is wrapped, and only for short delays.
        if (request.queueIntercepted) return false;
        request.queueIntercepted = true;
        // Only delays of 0 to 2 ticks are accepted, the same window that expire allows after the
        // issued tick.
        if (ticks < 0 || ticks > 2) {
            request.shot.cancel("DELAY_UNSUPPORTED");
            return false;
        }
        request.shot.queued(true);
        // The scheduler receives a wrapper so the work later runs under EXECUTING; a rejected
        // schedule cancels the shot.
        boolean accepted = native_.test(ticks, () -> request.execute(work));
        if (!accepted) request.shot.cancel("QUEUE_REJECTED");
        return accepted;
    }

    public static void shoot(GunData gun, ShootParameters parameters) {
        Request request = EXECUTING.get();
        if (request == null) {
            gun.shoot(parameters);
            return;
        }
        // Every native parameter must equal the recorded context. That means the same gun, level,
        // ammo supplier, shooter and target UUID, zoom on, spread equal to the gun's SPREAD,
        // target position at the intent's aim point, and the execution tick. Muzzle and direction
        // must lie within a squared distance of 1e-12. A non-null request.parameters means a
        // second shoot within one execution, which is also cancelled.
        if (request.parameters != null
            || gun != request.gun
            || parameters.data != gun
            || parameters.level != request.level
            || parameters.ammoSupplier != request.vehicle.getAmmoSupplier()
            || parameters.shooter != request.shooter
            || !Objects.equals(request.intent.targetId(), parameters.targetEntityUUID)
            || !parameters.zoom
            || Double.compare(parameters.spread, (Double) gun.get(GunProp.SPREAD)) != 0
            || !parameters.targetPos.equals(new Vec3(
                request.intent.aimPoint().x(), request.intent.aimPoint().y(), request.intent.aimPoint().z()))
            || request.level.getGameTime() != request.executionTick
            || parameters.shootPosition.distanceToSqr(request.muzzle) > 1.0E-12
            || parameters.shootDirection.distanceToSqr(request.direction) > 1.0E-12) {
            request.shot.cancel("PARAMETERS_CHANGED");
            return;
        }
        // Stored during gun.shoot so that admit and bulletResult can recognise this call by
        // identity; it is reset afterwards even on failure.
        request.parameters = parameters;
        try {
            gun.shoot(parameters);
        } finally {
            request.parameters = null;
        }
    }

    public static boolean admit(ServerLevel level, Entity projectile, ShootParameters parameters) {
        // These markings are applied to every projectile, tracked or not.
        DnvBlockDamagePolicy.markShot(projectile, parameters);
        DnvTurretShells.mark(projectile, parameters);
        Request request = EXECUTING.get();
        // For untracked projectiles, a percent-hit tag is added only for the vehicle's "Main" gun.
        // Spawning then goes to the supplier's admission hook, or straight to addFreshEntity.
        if (request == null || request.parameters != parameters) {
            if (parameters.ammoSupplier instanceof VehicleEntity vehicle
                && vehicle instanceof DnvNativeProjectilePercent percent
                && parameters.data == vehicle.getGunData("Main")) {
                DnvPercentHits.mark(projectile, percent.directPercent("Main"));
            }
            return parameters.ammoSupplier instanceof DnvNativeShotAdmission admission
                ? admission.admitNativeProjectile(level, projectile, parameters)
                : level.addFreshEntity(projectile);
        }
        // A null revalidation, as left behind by finish, counts as LIFECYCLE_INVALIDATED;
        // otherwise a non-null string from the supplier is the rejection reason.
        String rejection = request.revalidation == null
            ? "LIFECYCLE_INVALIDATED"
            : request.revalidation.get();
        if (rejection != null) {
            request.shot.cancel(rejection);
            return false;
        }
        // The projectile must be in the same level at the execution tick and not removed. It must
        // have the expected registry type and sit within 1e-5 blocks of the muzzle (a squared
        // distance of 1e-10). The vehicle's gun, muzzle and direction must also be unchanged since
        // execution began.
        if (level != request.level
            || level.getGameTime() != request.executionTick
            || projectile.level() != level
            || projectile.isRemoved()
            || !request.projectileType.equals(BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType()).toString())
            || projectile.position().distanceToSqr(request.muzzle) > 1.0E-10
            || request.vehicle.getGunData(request.intent.weapon()) != request.gun
            || request.vehicle.getShootPos(request.intent.weapon(), 1.0F).distanceToSqr(request.muzzle) > 1.0E-12
            || request.vehicle.getShootVec(request.intent.weapon(), 1.0F)
                .distanceToSqr(request.direction) > 1.0E-12) {
            request.shot.cancel("ADMISSION_CONTEXT_CHANGED");
            return false;
        }
        // Penetration and percent tags are attached before admission, so they are already set when
        // the projectile is added.
        if (request.vehicle instanceof DnvNativeProjectilePenetration provider) {
            DnvTaggedProjectileArmor.mark(
                projectile, provider.directPenetration(request.intent.weapon()));
        }
        if (request.vehicle instanceof DnvNativeProjectilePercent percent) {
            DnvPercentHits.mark(projectile, percent.directPercent(request.intent.weapon()));
        }
        // The deferred shot decides admission, recording UUID, position and velocity, and is given
        // the spawn as the action to run.
        return request.shot.admit(
            projectile.getUUID(), point(projectile.position()),
            point(projectile.getDeltaMovement()), () -> level.addFreshEntity(projectile));
    }

    /**
     * For the tracked call, both the native result and an accepted admission are required. Any
     * other call defers to the supplier's nativeProjectileAccepted when it implements the
     * admission interface.
     */
    public static boolean bulletResult(ShootParameters parameters, boolean nativeResult) {
        Request request = EXECUTING.get();
        if (request != null && request.parameters == parameters) {
            return nativeResult && request.shot.receipt().admission()
                .filter(DnvDeferredShot.Admission::accepted).isPresent();
        }
        return nativeResult && (!(parameters.ammoSupplier instanceof DnvNativeShotAdmission admission)
            || admission.nativeProjectileAccepted(parameters));
    }

    private static DnvProjectilePreflight.Point point(Vec3 vector) {
        return new DnvProjectilePreflight.Point(vector.x, vector.y, vector.z);
    }

    private static final class Request {
        private final VehicleEntity vehicle;
        private final ServerLevel level;
        private final GunData gun;
        private final DnvDeferredShot.Intent intent;
        private final DnvDeferredShot shot;
        private final String projectileType;
        private final LivingEntity shooter;
        private Supplier<String> revalidation;
        private Consumer<DnvDeferredShot.Receipt> completed;
        private boolean queueIntercepted;
        private boolean running;
        private long executionTick;
        private Vec3 muzzle;
        private Vec3 direction;
        private ShootParameters parameters;

        private Request(
            VehicleEntity vehicle,
            DnvDeferredShot.Intent intent,
            Supplier<String> revalidation,
            Consumer<DnvDeferredShot.Receipt> completed,
            String projectileType,
            LivingEntity shooter
        ) {
            this.vehicle = vehicle;
            // Assumes a server-side level. The gun is captured now so that execute, shoot and
            // admit can detect a swapped gun by identity.
            this.level = (ServerLevel) vehicle.level();
            this.gun = vehicle.getGunData(intent.weapon());
            this.intent = intent;
            this.shot = new DnvDeferredShot(intent);
            this.revalidation = revalidation;
            this.completed = completed;
            this.projectileType = Objects.requireNonNull(projectileType);
            this.shooter = shooter;
        }

        private void execute(Runnable work) {
            // A second execution on the same thread is refused and finished immediately.
            if (EXECUTING.get() != null) {
                shot.cancel("NESTED_EXECUTION");
                finish();
                return;
            }
            EXECUTING.set(this);
            running = true;
            try {
                executionTick = level.getGameTime();
                // The check returns a rejection reason or null. Muzzle and direction are captured
                // only after the source and revalidation checks pass, and shoot and admit later
                // compare against them.
                shot.execute(executionTick, () -> {
                    if (vehicle.level() != level || vehicle.isRemoved() || vehicle.isWreck()
                        || level.getEntity(intent.platformId()) != vehicle
                        || vehicle.getGunData(intent.weapon()) != gun) return "SOURCE_CHANGED";
                    String failed = revalidation.get();
                    if (failed != null) return failed;
                    muzzle = vehicle.getShootPos(intent.weapon(), 1.0F);
                    direction = vehicle.getShootVec(intent.weapon(), 1.0F);
                    return null;
                }, work);
            } finally {
                // Thread state and parameters are cleared, and running is reset before finish so a
                // terminal receipt is delivered here.
                EXECUTING.remove();
                parameters = null;
                running = false;
                finish();
            }
        }

        private void finish() {
            // Does nothing while running or non-terminal. completed is nulled before the consumer
            // runs, so later or re-entrant calls deliver nothing more.
            if (running || !shot.terminal() || completed == null) return;
            Consumer<DnvDeferredShot.Receipt> consumer = completed;
            completed = null;
            revalidation = null;
            consumer.accept(shot.receipt());
        }
    }
}
