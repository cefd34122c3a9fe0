/*
 * Holds one main-battery mount's aim state, the reload state of its two guns and their optional
 * impact markers, plus the NBT format used to carry a list of them inside the fire-control
 * snapshot. The write methods turn an array of mounts into a list tag under a key. The read
 * methods accept that list only if its length and every entry are well-formed, and return an empty
 * list otherwise. marker() and progress() merge a mount's two guns into one value for display.
 */
package com.telrelin.libertad.ship;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/** Compact per-mount main-battery state replicated with the fire-control snapshot. */
public record MainBatteryView(MainBatteryView.Aim aim, MainBatteryView.Load left, MainBatteryView.Load right,
        MainBatteryView.Marker leftMarker, MainBatteryView.Marker rightMarker) {
    /**
     * The read(tag) overload expects exactly this many entries under KEY.
     */
    public static final int MOUNTS = 6;

    public enum Aim {
        UNKNOWN,
        LIMIT,
        TURNING,
        BLOCKED,
        CLEAR
    }

    public enum Endpoint {
        CONTACT,
        RANGE,
        BOUNDARY,
        WATER,
        BLOCKED
    }

    static final MainBatteryView EMPTY = new MainBatteryView(Aim.UNKNOWN, Load.EMPTY, Load.EMPTY,
            null, null);

    public record Load(int remaining, int total, boolean chambered) {
        static final Load EMPTY = new Load(0, 0, false);

        public Load {
            // Clamps total to [0, 72000] and remaining to [0, total], so a negative or oversized
            // synced value cannot escape those ranges.
            total = Math.max(0, Math.min(total, 72000));
            remaining = Math.max(0, Math.min(remaining, total));
        }

        public boolean reloading() {
            return total > 0;
        }

        public float progress() {
            // For example, 30 remaining of 120 gives 0.75. A reloading gun is capped at 0.99 so it
            // never reads full, and an idle gun reads 1 when chambered, 0 otherwise.
            return reloading() ? Math.min(0.99F, 1 - (float) remaining / total)
                    : chambered ? 1 : 0;
        }
    }

    public record Marker(Vec3 point, Endpoint endpoint) {
    }

    public float progress() {
        // A mount counts as ready only as far as its slower gun.
        return Math.min(left.progress(), right.progress());
    }

    public Marker marker() {
        // A single present marker wins. If both sides agree on the endpoint, the midpoint is used
        // with that endpoint. If they disagree, a BLOCKED side wins; otherwise, points more than
        // 10 blocks apart (squared distance over 100) keep the left marker, and closer ones give a
        // midpoint tagged BOUNDARY.
        if (leftMarker == null)
            return rightMarker;
        if (rightMarker == null)
            return leftMarker;
        if (leftMarker.endpoint != rightMarker.endpoint) {
            if (leftMarker.endpoint == Endpoint.BLOCKED
                    || rightMarker.endpoint == Endpoint.BLOCKED)
                return leftMarker.endpoint == Endpoint.BLOCKED ? leftMarker : rightMarker;
            return leftMarker.point.distanceToSqr(rightMarker.point) > 100
                    ? leftMarker
                    : new Marker(leftMarker.point.lerp(rightMarker.point, .5),
                            Endpoint.BOUNDARY);
        }
        return new Marker(leftMarker.point.lerp(rightMarker.point, .5),
                leftMarker.endpoint);
    }

    private static final String KEY = "MainBattery";

    /**
     * Enums are encoded by ordinal, so reordering either enum changes how snapshots are read on
     * both sides.
     */
    private static final Aim[] AIMS = Aim.values();
    private static final Endpoint[] ENDPOINTS = Endpoint.values();

    static void write(final CompoundTag tag, final MainBatteryView[] mounts) {
        write(tag, KEY, mounts);
    }

    static void write(final CompoundTag tag, final String key, final MainBatteryView[] mounts) {
        final ListTag list = new ListTag();
        for (final MainBatteryView mount : mounts) {
            final CompoundTag item = new CompoundTag();
            // Each mount becomes an aim byte, a six-int loads array (remaining, total, chambered
            // for left, then right) and optional left and right marker tags, which are left out
            // when null.
            item.putByte("aim", (byte) mount.aim.ordinal());
            item.putIntArray("loads", new int[] {
                    mount.left.remaining, mount.left.total, mount.left.chambered ? 1 : 0,
                    mount.right.remaining, mount.right.total, mount.right.chambered ? 1 : 0
            });
            if (mount.leftMarker != null)
                item.put("left", encode(mount.leftMarker));
            if (mount.rightMarker != null)
                item.put("right", encode(mount.rightMarker));
            list.add(item);
        }
        tag.put(key, list);
    }

    public static List<MainBatteryView> read(final CompoundTag tag) {
        return read(tag, KEY, MOUNTS);
    }

    public static List<MainBatteryView> read(final CompoundTag tag, final String key,
            final int countValue) {
        final ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        // A count mismatch, an out-of-range aim or a loads array not of length 6 rejects the whole
        // list rather than a single entry.
        if (list.size() != countValue)
            return List.of();
        final ArrayList<MainBatteryView> result = new ArrayList<>(countValue);
        for (int i = 0; i < countValue; i++) {
            final CompoundTag item = list.getCompound(i);
            final int aimValue = item.getByte("aim");
            final int[] loads = item.getIntArray("loads");
            if (aimValue < 0 || aimValue >= AIMS.length || loads.length != 6)
                return List.of();
            result.add(new MainBatteryView(
                    AIMS[aimValue],
                    new Load(loads[0], loads[1], loads[2] == 1),
                    new Load(loads[3], loads[4], loads[5] == 1),
                    decode(item.getCompound("left")),
                    decode(item.getCompound("right"))));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    private static CompoundTag encode(final Marker marker) {
        final CompoundTag tag = new CompoundTag();
        tag.putByte("kind", (byte) marker.endpoint.ordinal());
        tag.putDouble("x", marker.point.x);
        tag.putDouble("y", marker.point.y);
        tag.putDouble("z", marker.point.z);
        return tag;
    }

    private static Marker decode(final CompoundTag tag) {
        // A missing marker tag reads as an empty compound and decodes to null. An unknown kind or
        // a non-finite coordinate is also null.
        if (!tag.contains("kind", Tag.TAG_BYTE)
                || !tag.contains("x", Tag.TAG_DOUBLE) || !tag.contains("y", Tag.TAG_DOUBLE)
                || !tag.contains("z", Tag.TAG_DOUBLE))
            return null;
        final int index = tag.getByte("kind");
        final double x = tag.getDouble("x");
        final double y = tag.getDouble("y");
        final double z = tag.getDouble("z");
        return index < 0 || index >= ENDPOINTS.length || !Double.isFinite(x)
                || !Double.isFinite(y) || !Double.isFinite(z)
                        ? null
                        : new Marker(new Vec3(x, y, z), ENDPOINTS[index]);
    }
}
