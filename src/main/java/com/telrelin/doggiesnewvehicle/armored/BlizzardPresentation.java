/*
 * Smooths server snapshots of a hovering vehicle into client playback. It holds at most 16 poses,
 * 8 pulses and 8 lasers, each in tick order. `accept` decodes a tag made by `encode`,
 * `appendPulses` and `appendLasers`, drops stale ticks, and resets everything on a gap of more
 * than 20 ticks or a jump of more than 64 blocks. `advance` moves a playback clock toward two
 * ticks behind the newest pose, and `sample` interpolates poses at that time. `pollSound` hands
 * out pulses whose sound is due, one per call.
 */
package com.telrelin.doggiesnewvehicle.armored;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;

/** Time-ordered client presentation for a vehicle whose authoritative physics run on the server. */
public final class BlizzardPresentation {
    public record Pose(long tick, Vec3 position, float yaw, float pitch, float roll,
                       float turretYaw, float turretPitch, Vec3 velocity, boolean motionPowered) {
        public Pose(long tick, Vec3 position, float yaw, float pitch, float roll,
                    float turretYaw, float turretPitch, Vec3 velocity) {
            this(tick, position, yaw, pitch, roll, turretYaw, turretPitch, velocity, false);
        }

        /**
         * JOML post-multiplies, so points are rolled first, then pitched, then yawed by the
         * negated yaw, then translated.
         */
        public Matrix4d transform() {
            return new Matrix4d().translation(position.x, position.y, position.z)
                .rotateY(Math.toRadians(-yaw)).rotateX(Math.toRadians(pitch)).rotateZ(Math.toRadians(roll));
        }
    }

    public record Pulse(long tick, Vec3 origin, Vec3 velocity, double distance) {
        /** Returns null before departure or once the pulse has covered its distance. */
        public Vec3 point(double time) {
            // Age is in ticks. For example, with speed 8 and distance 20, age 2 gives a point 16
            // blocks out and age 2.5 returns null.
            double age = time - tick;
            if (age < 0.0 || age * velocity.length() >= distance) {
                return null;
            }
            return origin.add(velocity.scale(age));
        }
    }

    public record Laser(long tick, Vec3 origin, Vec3 end) {
        public float alpha(double at) {
            double age = at - tick;
            // Fades linearly from 1 to 0 over 24 ticks, so age 6 gives 0.75.
            return age < 0.0 || age >= 24.0 ? 0.0f : (float) (1.0 - age / 24.0);
        }
    }

    private final ArrayDeque<Pose> poses = new ArrayDeque<>();
    private final ArrayDeque<Pulse> pulses = new ArrayDeque<>();
    private final ArrayDeque<Laser> lasers = new ArrayDeque<>();
    private double previousTime;
    private double time;
    /**
     * Pulses at or before this tick have already had their sound handled by `pollSound`.
     */
    private long lastSoundTick = Long.MIN_VALUE;
    private long lastLaserSoundTick = Long.MIN_VALUE;
    private long laserTrackingStart = Long.MIN_VALUE;
    private static final int LASER_SOUND_TICKS = 6;

    public void accept(Pose pose, Pulse pulse) {
        // Only strictly newer ticks are taken, so duplicated or reordered snapshots are ignored.
        if (!poses.isEmpty() && pose.tick <= poses.getLast().tick) {
            return;
        }
        if (poses.isEmpty() || pose.tick - poses.getLast().tick > 20 || pose.position.distanceToSqr(poses.getLast().position) > 64.0 * 64.0) {
            poses.clear(); pulses.clear(); lasers.clear(); previousTime = time = pose.tick; lastSoundTick = pose.tick;
            // Only lasers from after this reset are accepted.
            laserTrackingStart = pose.tick;
            lastLaserSoundTick = Long.MIN_VALUE;
        }
        poses.addLast(pose);
        while (poses.size() > 16) {
            poses.removeFirst();
        }
        acceptPulse(pulse, pose.tick);
        // `BOLT_LIFE` + 4 is 36 ticks. Older pulses are dropped relative to the newest pose, which
        // is the same window `acceptPulse` and `encode` use.
        while (!pulses.isEmpty() && poses.getLast().tick - pulses.getFirst().tick > BlizzardRules.BOLT_LIFE + 4) {
            pulses.removeFirst();
        }
        // Lasers past their 24-tick fade are dropped.
        while (!lasers.isEmpty() && pose.tick - lasers.getFirst().tick > 24) {
            lasers.removeFirst();
        }
    }

    /** A pulse seen again with the same path keeps the shorter of its known ranges. */
    private void acceptPulse(Pulse pulse, long at) {
        // The pulse must have started no later than `at` and no more than 36 ticks before it. Its
        // range must be finite and within 0 to `RANGE`, and its vectors finite.
        if (pulse == null || at < pulse.tick || at - pulse.tick > BlizzardRules.BOLT_LIFE + 4 || !Double.isFinite(pulse.distance) ||
            pulse.distance < 0.0 || pulse.distance > BlizzardRules.RANGE || !Double.isFinite(pulse.origin.lengthSqr()) ||
            !Double.isFinite(pulse.velocity.lengthSqr())) {
            return;
        }
        // Changes go through a copy because `ArrayDeque` cannot replace or sort entries in place.
        // The deque is refilled from the copy afterwards.
        ArrayList<Pulse> sorted = new ArrayList<>(pulses);
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).tick == pulse.tick) {
                Pulse old = sorted.get(i);
                // Ticks identify pulses, so a different path at an existing tick is ignored and
                // the first one kept.
                if (!old.origin.equals(pulse.origin) || !old.velocity.equals(pulse.velocity)) {
                    return;
                }
                sorted.set(i, new Pulse(old.tick, old.origin, old.velocity, Math.min(old.distance, pulse.distance)));
                pulses.clear(); pulses.addAll(sorted);
                return;
            }
        }
        // A new pulse is inserted in tick order and only the newest 8 are kept.
        sorted.add(pulse); sorted.sort(Comparator.comparingLong(Pulse::tick));
        while (sorted.size() > 8) sorted.remove(0);
        pulses.clear(); pulses.addAll(sorted);
    }

    public Pose advance() {
        if (poses.isEmpty()) return null;
        previousTime = time; double desired = poses.getLast().tick - 2L;
        // The clock moves up to 1.25 ticks per call toward the newest tick minus 2 and never moves
        // backward or past the newest pose. For example, time 100 with newest tick 110 aims at 108
        // but moves only to 101.25. When time is already past the target, the step is 0 and the
        // clock holds.
        time = Math.max(time, Math.min(poses.getLast().tick, time + Mth.clamp(desired - time, 0.0, 1.25)));
        return sample(time);
    }

    public double time(float partial) {
        // Blends the clock from before and after the last `advance`, using the render's partial
        // tick.
        return Mth.lerp(partial, previousTime, time);
    }

    public Pose sample(float partial) {
        return sample(time(partial));
    }

    /**
     * Interpolates between the last pose before `at` and the first at or after it. Angles use
     * `rotLerp` to wrap the shortest way, while turret pitch is a plain blend. For example, poses
     * at 100 and 102 with at = 101.5 give f = 0.75. A time before the first pose returns that
     * pose's values. A time after the last returns the last pose unchanged.
     */
    public Pose sample(double at) {
        if (poses.isEmpty()) return null;
        Pose before = poses.getFirst();
        for (Pose after : poses) {
            if (after.tick >= at) {
                float f = after.tick == before.tick ? 0f : (float) Mth.clamp((at - before.tick) / (after.tick - before.tick), 0.0, 1.0);
                return new Pose((long) at, before.position.lerp(after.position, f), Mth.rotLerp(f, before.yaw, after.yaw),
                    Mth.rotLerp(f, before.pitch, after.pitch), Mth.rotLerp(f, before.roll, after.roll),
                    Mth.rotLerp(f, before.turretYaw, after.turretYaw), Mth.lerp(f, before.turretPitch, after.turretPitch),
                    before.velocity.lerp(after.velocity, f), f < 1f ? before.motionPowered : after.motionPowered);
            }
            before = after;
        }
        return before;
    }

    public Iterable<Pulse> pulses() { return pulses; }

    public void acceptLaser(CompoundTag tag) {
        if (!tag.contains("Tick") || poses.isEmpty()) {
            return;
        }
        long tick = tag.getLong("Tick"), now = poses.getLast().tick;
        // The tick must come after the last reset, no later than the newest pose and within the
        // 24-tick fade. Ticks must then rise strictly.
        if (tick <= laserTrackingStart || tick > now || now - tick >= 24) {
            return;
        }
        if (!lasers.isEmpty() && tick <= lasers.getLast().tick) {
            return;
        }
        Vec3 origin = new Vec3(tag.getDouble("Ox"), tag.getDouble("Oy"), tag.getDouble("Oz")),
            end = new Vec3(tag.getDouble("Ex"), tag.getDouble("Ey"), tag.getDouble("Ez"));
        // Beams longer than 80 blocks or with non-finite ends are dropped. The 1e-3 allows
        // rounding at exactly 80.
        if (!Double.isFinite(origin.lengthSqr()) || !Double.isFinite(end.lengthSqr()) ||
            origin.distanceToSqr(end) > 80.0 * 80.0 + 1.0e-3) {
            return;
        }
        lasers.addLast(new Laser(tick, origin, end));
        while (lasers.size() > 8) {
            lasers.removeFirst();
        }
    }

    public Iterable<Laser> lasers() { return lasers; }

    /** Returns the earliest recent pulse whose departure sound has not yet been played. */
    public Pulse pollSound() {
        for (Pulse pulse : pulses) {
            // Pulses the playback clock has not reached yet are left for later calls.
            if (pulse.tick <= lastSoundTick || pulse.tick > previousTime) {
                continue;
            }
            lastSoundTick = pulse.tick;
            // Marked as handled before this check, so a pulse more than 2 ticks behind the clock
            // is skipped silently for good.
            if (previousTime - pulse.tick > 2.0) {
                continue;
            }
            if (pulse.velocity.lengthSqr() == 0.0) {
                if (lastLaserSoundTick != Long.MIN_VALUE && pulse.tick - lastLaserSoundTick < LASER_SOUND_TICKS) {
                    continue;
                }
                // Stationary pulses are lasers; closely spaced ones share a single sound.
                lastLaserSoundTick = pulse.tick;
            }
            return pulse;
        }
        return null;
    }

    public static CompoundTag encode(Pose pose, Pulse pulse) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Tick", pose.tick);
        put(tag, "P", pose.position); put(tag, "V", pose.velocity);
        tag.putFloat("Y", pose.yaw); tag.putFloat("X", pose.pitch); tag.putFloat("R", pose.roll);
        tag.putFloat("TY", pose.turretYaw); tag.putFloat("TX", pose.turretPitch);
        tag.putBoolean("MotionPowered", pose.motionPowered);
        // The shot is only written while it is still inside the 36-tick window that `acceptPulse`
        // accepts.
        if (pulse != null && pose.tick - pulse.tick <= BlizzardRules.BOLT_LIFE + 4) {
            tag.putLong("Shot", pulse.tick); put(tag, "O", pulse.origin); put(tag, "D", pulse.velocity);
            tag.putDouble("Range", pulse.distance);
        }
        return tag;
    }

    public static void appendPulses(CompoundTag tag, Iterable<Pulse> flights) {
        ListTag list = new ListTag(); int count = 0;
        for (Pulse flight : flights) {
            if (++count > 8) break;
            CompoundTag item = new CompoundTag(); item.putLong("Shot", flight.tick); put(item, "O", flight.origin);
            put(item, "D", flight.velocity); item.putDouble("Range", flight.distance); list.add(item);
        }
        tag.put("Pulses", list);
    }

    public static void appendLasers(CompoundTag tag, Iterable<Laser> shots) {
        ListTag list = new ListTag();
        for (Laser shot : shots) {
            if (list.size() >= 8) break;
            CompoundTag item = new CompoundTag(); item.putLong("Tick", shot.tick);
            put(item, "O", shot.origin); put(item, "E", shot.end); list.add(item);
        }
        tag.put("Beams", list);
    }

    public void accept(CompoundTag tag) {
        // The extra pulses and beams are read only after `accept(pose, pulse)`. A reset then
        // clears old state first, and `acceptLaser` measures against this newest pose.
        if (tag.contains("Tick") && (poses.isEmpty() || tag.getLong("Tick") > poses.getLast().tick)) {
            Pose pose = new Pose(tag.getLong("Tick"), get(tag, "P"), tag.getFloat("Y"), tag.getFloat("X"),
                tag.getFloat("R"), tag.getFloat("TY"), tag.getFloat("TX"), get(tag, "V"),
                tag.getBoolean("MotionPowered"));
            Pulse pulse = tag.contains("Shot") ? new Pulse(tag.getLong("Shot"), get(tag, "O"), get(tag, "D"), tag.getDouble("Range")) : null;
            accept(pose, pulse);
            ListTag flights = tag.getList("Pulses", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(8, flights.size()); i++) {
                CompoundTag item = flights.getCompound(i);
                // Each list entry is checked against the snapshot's own tick.
                acceptPulse(new Pulse(item.getLong("Shot"), get(item, "O"), get(item, "D"), item.getDouble("Range")), tag.getLong("Tick"));
            }
            ListTag beams = tag.getList("Beams", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(8, beams.size()); i++) acceptLaser(beams.getCompound(i));
        }
    }

    /**
     * Stores a vector as three doubles under the key plus "x", "y" and "z". `get` reads missing
     * keys as 0.
     */
    private static void put(CompoundTag tag, String key, Vec3 v) {
        tag.putDouble(key + "x", v.x); tag.putDouble(key + "y", v.y); tag.putDouble(key + "z", v.z);
    }

    private static Vec3 get(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "x"), tag.getDouble(key + "y"), tag.getDouble(key + "z"));
    }
}
