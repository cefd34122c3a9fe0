/*
 * Records a projectile's path as numbered line segments and sends them to a TrailSink. The trail
 * starts when dnv$startDsx1Trail is called, so projectiles never started send nothing. Each tick's
 * end position, and the location of a non-miss impact, closes a segment from the previous point.
 * The first four blocks of travel are dropped. Sampling stops after an impact, an invalid segment,
 * or 128 segments.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotVisual;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ProjectileEntity.class, remap = false)
public abstract class Dsx1TrailProjectileMixin
        implements DnvNativeShotVisual.Trail {
    /**
     * Stays null until the trail is started; the null check gates all sampling.
     */
    @Unique
    private Vec3 dnv$previous;
    @Unique
    private int dnv$sequence;
    /**
     * Once true, no further segments are sent for this projectile.
     */
    @Unique
    private boolean dnv$finished;
    /**
     * Trail length still hidden near the origin; it is consumed by the first segments.
     */
    @Unique
    private double dnv$hiddenDistance;
    @Unique
    private DnvNativeShotVisual.TrailSink dnv$sink;

    /**
     * Reset all state here so that a restarted trail begins a fresh sequence at zero.
     */
    @Override
    public void dnv$startDsx1Trail(Vec3 origin,
            DnvNativeShotVisual.TrailSink sink) {
        dnv$previous = origin;
        dnv$sequence = 0;
        dnv$finished = false;
        dnv$sink = sink;
        dnv$hiddenDistance = 4.0D;
    }

    @Inject(method = "tick", at = @At("TAIL"), remap = false, require = 1)
    private void dnv$flightSample(CallbackInfo ci) {
        if (dnv$previous != null && !dnv$finished) {
            dnv$sample(((Entity) (Object) this).position());
        }
    }

    /**
     * Misses are ignored. A block or entity hit sends a final segment to the exact hit location
     * and ends the trail.
     */
    @Inject(method = "onHit", at = @At("TAIL"), remap = false, require = 1)
    private void dnv$impactSample(HitResult hit, CallbackInfo ci) {
        if (dnv$previous != null && !dnv$finished
                && hit.getType() != HitResult.Type.MISS) {
            dnv$sample(hit.getLocation());
            dnv$finished = true;
        }
    }

    @Unique
    private void dnv$sample(Vec3 end) {
        Entity self = (Entity) (Object) this;
        // Segments are produced only on the server; on the client this returns without changing
        // any state.
        if (!(self.level() instanceof ServerLevel level)) {
            return;
        }
        // The sequence counts only segments that were sent, so at most 128 are sent. An invalid
        // segment ends the trail for good.
        if (dnv$sequence >= 128
                || !DnvNativeShotVisual.validSegment(dnv$previous, end)) {
            dnv$finished = true;
            return;
        }
        double length = dnv$previous.distanceTo(end);
        // Near-zero moves are skipped without advancing previous, so the next sample measures from
        // the same point.
        if (length < 1.0E-5D) {
            return;
        }
        Vec3 from = dnv$previous;
        // With 4 hidden blocks and a 10-block segment, the start moves 4/10 along, leaving 6
        // visible blocks and no hidden distance. A 3-block segment is fully hidden and leaves 1
        // block to hide next time.
        if (dnv$hiddenDistance > 0.0D) {
            double hidden = Math.min(length, dnv$hiddenDistance);
            from = from.add(end.subtract(from).scale(hidden / length));
            dnv$hiddenDistance = Math.max(0.0D,
                    dnv$hiddenDistance - length);
        }
        dnv$previous = end;
        // A fully hidden segment has from equal to end. It is dropped, but previous has already
        // advanced.
        if (from.distanceToSqr(end) < 1.0E-10D) {
            return;
        }
        dnv$sink.send(level, self.getUUID(), dnv$sequence++, from, end);
    }
}
