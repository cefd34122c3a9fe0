/*
 * Parses the four DSX1 animation clips from JSON into per-bone keyframe tracks and samples them
 * into reusable Frame buffers. Callers pick a clip with action(), turn tick counters into a 0..1
 * fraction with progress(), then call sample(), which clears the frame and lets each track write
 * its three values. read() rejects anything outside a fixed shape and wraps every parse failure in
 * an IOException; the resulting instance is never changed.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/** Strict immutable sampler for a closed package of DSX1 animation clips. */
public final class Dsx1PoseTimeline {
    public enum Action {IDLE, BOLT, RELOAD_NORMAL, RELOAD_EMPTY}

    /**
     * A bone's index here fixes its slots: track index bone * 2 + kind, and Frame offset bone * 6.
     */
    public static final String[] BONES = {"0", "camera", "bolt", "rot", "magazine",
            "Lefthand", "Righthand"};
    private static final String[] CLIPS = {"idle", "bolt", "reload_normal", "reload_empty"};
    public static final Dsx1PoseTimeline EMPTY = new Dsx1PoseTimeline(
            new EnumMap<>(Action.class));

    private final Map<Action, Clip> clips;

    private Dsx1PoseTimeline(Map<Action, Clip> clips) {
        this.clips = Map.copyOf(clips);
    }

    public static final class Frame {
        /**
         * Each bone gets six floats: position x, y, z at channels 0..2 and rotation at channels
         * 3..5.
         */
        private final float[] values = new float[BONES.length * 6];

        public float value(int bone, int channel) {
            return values[bone * 6 + channel];
        }
    }

    public static Action action(boolean activeView, int boltRemaining,
                                int reloadRemaining, boolean emptyReload) {
        // An inactive view always idles, and a running bolt takes priority over any reload.
        if (!activeView) return Action.IDLE;
        if (boltRemaining > 0) return Action.BOLT;
        if (reloadRemaining > 0)
            return emptyReload ? Action.RELOAD_EMPTY : Action.RELOAD_NORMAL;
        return Action.IDLE;
    }

    public static double progress(int remaining, int duration, float partialTick) {
        if (remaining <= 0 || duration <= 0) return 0.0;
        double partial = Float.isFinite(partialTick)
                ? Math.max(0.0F, Math.min(1.0F, partialTick)) : 0.0;
        // Example: duration 20 and remaining 20 with partialTick 0.5 give (20 + 1 - 20 + 0.5) / 20
        // = 0.075; remaining 1 with partialTick 0 gives 1.0.
        return Math.max(0.0, Math.min(1.0, (duration + 1.0 - remaining + partial) / duration));
    }

    public void sample(Action action, double progress, Frame target) {
        // Clearing first makes a missing clip or channel read as zero, the neutral pose, so EMPTY
        // always yields all zeros.
        Arrays.fill(target.values, 0.0F);
        Clip clip = clips.get(action);
        if (clip == null) return;
        double time = (Double.isFinite(progress)
                ? Math.max(0.0, Math.min(1.0, progress)) : 0.0) * clip.duration;
        for (int i = 0; i < clip.tracks.length; i++) {
            Track track = clip.tracks[i];
            // Track i writes at i * 3, so bone b's rotation track (i = 2b + 1) lands at b * 6 + 3.
            if (track != null) track.sample(time, target.values, i * 3);
        }
    }

    public static Dsx1PoseTimeline read(InputStream input) throws IOException {
        // Reading one byte past the 128 KiB limit tells an oversized resource apart from one
        // exactly at the limit.
        byte[] bytes = input.readNBytes(128 * 1024 + 1);
        if (bytes.length > 128 * 1024) throw new IOException("DSX1 pose resource exceeds limit");
        try {
            JsonObject animations = JsonParser.parseString(
                            new String(bytes, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations");
            // The count check plus one lookup per Action means the file must hold exactly the four
            // expected clip names. A missing name yields null, and the call after it throws.
            if (animations.size() != Action.values().length) {
                throw new IllegalArgumentException("Unexpected DSX1 clips");
            }
            EnumMap<Action, Clip> clips = new EnumMap<>(Action.class);
            for (Action action : Action.values()) {
                JsonObject json = animations.getAsJsonObject(
                        "animation.dsx1." + CLIPS[action.ordinal()]);
                double duration = json.get("animation_length").getAsDouble();
                if (!Double.isFinite(duration) || duration <= 0.0 || duration > 10.0) {
                    throw new IllegalArgumentException("Invalid duration");
                }
                Track[] tracks = new Track[BONES.length * 2];
                JsonObject bones = json.getAsJsonObject("bones");
                // Bones absent from the file keep null tracks and therefore sample as zero.
                if (bones.size() > BONES.length) throw new IllegalArgumentException("Too many pose bones");
                for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
                    int index = Arrays.asList(BONES).indexOf(bone.getKey());
                    if (index < 0) throw new IllegalArgumentException("Unknown pose bone " + bone.getKey());
                    JsonObject channels = bone.getValue().getAsJsonObject();
                    for (Map.Entry<String, JsonElement> channel : channels.entrySet()) {
                        int kind = switch (channel.getKey()) {
                            case "position" -> 0;
                            case "rotation" -> 1;
                            default -> -1;
                        };
                        if (kind < 0) throw new IllegalArgumentException("Unsupported pose channel");
                        tracks[index * 2 + kind] = Track.read(channel.getValue().getAsJsonObject(), duration);
                    }
                }
                clips.put(action, new Clip(duration, tracks));
            }
            return new Dsx1PoseTimeline(clips);
        } catch (RuntimeException e) {
            throw new IOException("Invalid DSX1 pose resource", e);
        }
    }

    private record Clip(double duration, Track[] tracks) {
    }

    private record Track(double[] times, float[][] values, boolean[] linear) {
        static Track read(JsonObject json, double duration) {
            // Both 0 and the positive duration must be keys, so a track with a single key still
            // fails below.
            if (json.size() < 1 || json.size() > 128) {
                throw new IllegalArgumentException("Invalid key count");
            }
            TreeMap<Double, float[]> sorted = new TreeMap<>();
            HashSet<Double> linearTimes = new HashSet<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Keys are times written as strings, so "0" and "0.0" parse to the same time and
                // are rejected as duplicates.
                double t = Double.parseDouble(entry.getKey());
                if (!Double.isFinite(t) || t < 0.0 || t > duration) {
                    throw new IllegalArgumentException("Invalid key time");
                }
                JsonArray vector = entry.getValue().getAsJsonObject().getAsJsonArray("vector");
                if (vector.size() != 3) throw new IllegalArgumentException("Invalid vector");
                float[] v = new float[3];
                for (int i = 0; i < 3; i++) {
                    v[i] = vector.get(i).getAsFloat();
                    if (!Float.isFinite(v[i]) || Math.abs(v[i]) > 180.0F) {
                        throw new IllegalArgumentException("Invalid pose value");
                    }
                }
                if (sorted.put(t, v) != null) throw new IllegalArgumentException("Duplicate key time");
                JsonObject key = entry.getValue().getAsJsonObject();
                if (key.has("lerp_mode")) {
                    if (!key.get("lerp_mode").getAsString().equals("linear")) {
                        throw new IllegalArgumentException("Unsupported interpolation");
                    }
                    linearTimes.add(t);
                }
            }
            // Every track must start at time 0 and end exactly at the duration, both with all-zero
            // vectors, so each clip begins and ends in the neutral pose.
            if (sorted.firstKey() != 0.0 || sorted.lastKey() != duration) {
                throw new IllegalArgumentException("Missing pose endpoints");
            }
            for (float v : sorted.firstEntry().getValue()) {
                if (v != 0.0F) throw new IllegalArgumentException("Non-neutral start");
            }
            for (float v : sorted.lastEntry().getValue()) {
                if (v != 0.0F) throw new IllegalArgumentException("Non-neutral end");
            }
            double[] times = sorted.keySet().stream().mapToDouble(Double::doubleValue).toArray();
            boolean[] linear = new boolean[times.length];
            // A key's lerp_mode governs the segment that starts at that key.
            for (int i = 0; i < times.length; i++) linear[i] = linearTimes.contains(times[i]);
            return new Track(times, sorted.values().toArray(float[][]::new), linear);
        }

        void sample(double time, float[] out, int offset) {
            // An exact hit copies the key. Otherwise binarySearch returns -(insertion point) - 1,
            // which is decoded below into the index of the first key after time.
            int right = Arrays.binarySearch(times, time);
            if (right >= 0) {
                System.arraycopy(values[right], 0, out, offset, 3);
                return;
            }
            right = -right - 1;
            // Times outside the key range hold the nearest end key.
            if (right == 0 || right == times.length) {
                System.arraycopy(values[right == 0 ? 0 : right - 1], 0, out, offset, 3);
                return;
            }
            double u = (time - times[right - 1]) / (times[right] - times[right - 1]);
            // Segments without linear mode are eased with smoothstep. Example: u 0.25 becomes
            // 0.0625 * 2.5 = 0.15625.
            if (!linear[right - 1]) u = u * u * (3.0 - 2.0 * u);
            for (int axis = 0; axis < 3; axis++) {
                out[offset + axis] = (float) (values[right - 1][axis]
                        + u * (values[right][axis] - values[right - 1][axis]));
            }
        }
    }
}
