/*
 * Predicts a main shell's flight for the battery display: each tick, ShellRange supplies the next
 * segment end, the caller's sample function tests the segment for contact, and gravity then lowers
 * the vertical velocity. The path ends with the first contact marker, or with a RANGE marker when
 * ShellRange stops tracing, flags a miss to discard, or 200 ticks pass.
 */
package com.telrelin.libertad.ship;

import com.telrelin.libertad.naval.MountGeometry;
import com.telrelin.libertad.naval.ShellRange;

import java.util.function.BiFunction;

import net.minecraft.world.phys.Vec3;

/** Steps a predicted main-shell path tick by tick until a segment reports contact or range runs out. */
final class MainGunPrediction {
    private MainGunPrediction() {
    }

    static MainBatteryView.Marker trace(final Vec3 start, final Vec3 velocity,
            final float gravity, final BiFunction<Vec3, Vec3, MainBatteryView.Marker> sample) {
        // The default reach is 720.
        return trace(start, velocity, gravity, 720.0D, sample);
    }

    static MainBatteryView.Marker trace(Vec3 position, Vec3 velocity, float gravity,
            final double maximumRange,
            final BiFunction<Vec3, Vec3, MainBatteryView.Marker> sample) {
        final ShellRange range = new ShellRange(point(position), maximumRange, 200L);
        for (int tick = 0; tick < 200; tick++) {
            final ShellRange.Step step = range.next(point(position), point(velocity), tick);
            // Once ShellRange stops tracing, the marker sits at the current position, not at a new
            // endpoint.
            if (!step.trace())
                return new MainBatteryView.Marker(position,
                        MainBatteryView.Endpoint.RANGE);
            final Vec3 endpoint = new Vec3(step.endpoint().x(), step.endpoint().y(),
                    step.endpoint().z());
            final MainBatteryView.Marker contact = sample.apply(position, endpoint);
            if (contact != null)
                return contact;
            // A missed final segment reports its endpoint as the range limit.
            if (step.discardIfMiss())
                return new MainBatteryView.Marker(endpoint,
                        MainBatteryView.Endpoint.RANGE);
            position = endpoint;
            // Gravity is applied after the segment is used, so the first segment uses the starting
            // velocity unchanged.
            velocity = velocity.add(0.0D, -gravity, 0.0D);
        }
        return new MainBatteryView.Marker(position,
                MainBatteryView.Endpoint.RANGE);
    }

    private static MountGeometry.Point point(final Vec3 vector) {
        return new MountGeometry.Point(vector.x, vector.y, vector.z);
    }
}
