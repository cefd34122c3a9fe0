/*
 * Converts an autonomy memory snapshot to and from an NBT compound under fixed keys, prefixed by a
 * schema number. decode returns empty on a missing or foreign schema, or on an unreadable state,
 * and otherwise rebuilds the snapshot. The key names and the constructor argument order must stay
 * in step between the two methods.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class DnvAutonomyMemoryCodec {
    /**
     * Changing this number makes decode reject every tag written under the old one.
     */
    private static final int SCHEMA_VERSION = 1;

    private DnvAutonomyMemoryCodec() { }

    public static CompoundTag encode(final DnvAutonomyCore.MemorySnapshot memory) {
        final CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", SCHEMA_VERSION);
        tag.putLong("Revision", memory.revision());
        tag.putLong("LastGameTime", memory.lastGameTime());
        // The key is written only when a target is present, and decode reads its absence as no
        // target.
        memory.targetId().ifPresent(id -> tag.putUUID("Target", id));
        tag.putDouble("TargetX", memory.lastKnownX());
        tag.putDouble("TargetY", memory.lastKnownY());
        tag.putDouble("TargetZ", memory.lastKnownZ());
        tag.putDouble("Threat", memory.targetThreat());
        tag.putLong("LastSeen", memory.targetLastSeenGameTime());
        tag.putLong("Acquired", memory.targetAcquiredGameTime());
        // State is stored by constant name, so renaming a TacticalState constant makes older tags
        // fail to decode.
        tag.putString("State", memory.state().name());
        tag.putLong("StateSince", memory.stateSinceGameTime());
        tag.putLong("BlockedUntil", memory.blockedUntilGameTime());
        return tag;
    }

    public static Optional<DnvAutonomyCore.MemorySnapshot> decode(final CompoundTag tag) {
        // A null tag, a missing or non-int Schema, or any other version yields empty rather than a
        // partial snapshot.
        if (tag == null || !tag.contains("Schema", Tag.TAG_INT) || tag.getInt("Schema") != SCHEMA_VERSION) {
            return Optional.empty();
        }
        try {
            final Optional<UUID> target = tag.hasUUID("Target")
                    ? Optional.of(tag.getUUID("Target"))
                    : Optional.empty();
            // valueOf throws IllegalArgumentException for a name matching no constant, and the
            // catch below turns that into empty.
            final DnvAutonomyCore.TacticalState state =
                    DnvAutonomyCore.TacticalState.valueOf(tag.getString("State"));
            // encode never writes the twelfth field, so it always comes back empty. Other numeric
            // keys that are absent read as zero.
            return Optional.of(new DnvAutonomyCore.MemorySnapshot(
                    tag.getLong("Revision"), tag.getLong("LastGameTime"), target,
                    tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ"),
                    tag.getDouble("Threat"), tag.getLong("LastSeen"), tag.getLong("Acquired"),
                    state, tag.getLong("StateSince"), Optional.empty(),
                    tag.getLong("BlockedUntil")));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
