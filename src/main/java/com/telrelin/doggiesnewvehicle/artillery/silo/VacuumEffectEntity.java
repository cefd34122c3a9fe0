/*
 * Server-driven, client-rendered effect entity whose only state is a synced age and a synced
 * debris batch. Each server tick copies the age of the pending impact stored under this entity's
 * UUID, and the entity discards itself once no DOGEGG impact is pending. publishDebris pushes
 * batches through the same synced data. On the client, onSyncedDataUpdated appends batch entries
 * to a bounded fragment list, and tick prunes them by age. Nothing is saved, so after a reload the
 * entity lasts only while the store still holds its impact.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Visual effect entity that mirrors a pending dog-egg impact and shows synced debris. */
public final class VacuumEffectEntity extends Entity {
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(VacuumEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<CompoundTag> DEBRIS = SynchedEntityData.defineId(VacuumEffectEntity.class, EntityDataSerializers.COMPOUND_TAG);
    public static final int MAX_DEBRIS = 96;
    public static final int DEBRIS_TICKS = 32;

    public record Debris(BlockState state, BlockPos position, int age) {}
    private final List<Debris> fragments = new ArrayList<>();
    /**
     * Starts below any age, so the first published batch is applied even at age 0.
     */
    private int debrisSequence = -1;

    public VacuumEffectEntity(EntityType<? extends VacuumEffectEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(AGE, 0);
        builder.define(DEBRIS, new CompoundTag());
    }

    public int age() { return entityData.get(AGE); }
    /**
     * Returns a copy, so callers cannot change the fragment list.
     */
    public List<Debris> debris() { return List.copyOf(fragments); }

    public void projectAge(int age) { entityData.set(AGE, age); }

    /** Publishes up to 8 debris entries of the batch to clients, sequenced by the current age. */
    public void publishDebris(List<Debris> batch) {
        if (level().isClientSide || batch.isEmpty()) return;
        CompoundTag tag = new CompoundTag();
        // The current age is the batch's sequence, so clients ignore a second batch published at
        // the same age because its sequence is not newer.
        tag.putInt("Sequence", age());
        ListTag list = new ListTag();
        for (int i = 0; i < Math.min(8, batch.size()); i++) {
            Debris d = batch.get(i);
            CompoundTag entry = new CompoundTag();
            entry.putLong("Position", d.position().asLong());
            entry.putInt("State", Block.getId(d.state()));
            entry.putInt("Age", d.age());
            list.add(entry);
        }
        tag.put("Blocks", list);
        entityData.set(DEBRIS, tag);
    }

    /** Applies a debris batch only when its sequence is newer than the last one applied. */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (!level().isClientSide || !key.equals(DEBRIS)) return;
        CompoundTag tag = entityData.get(DEBRIS);
        int sequence = tag.getInt("Sequence");
        if (sequence <= debrisSequence) return;
        debrisSequence = sequence;
        ListTag list = tag.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(8, list.size()); i++) {
            CompoundTag data = list.getCompound(i);
            BlockPos position = BlockPos.of(data.getLong("Position"));
            BlockState state = Block.stateById(data.getInt("State"));
            int born = data.getInt("Age");
            // Skips air, birth ages outside 0 to 119, and blocks whose centres lie more than 24
            // blocks from the entity, comparing squared distances.
            if (state.isAir() || born < 0 || born >= 120 || position.distToCenterSqr(position()) > 24D * 24D) continue;
            // At 96 fragments the oldest is evicted first, so the list keeps only the newest
            // entries.
            if (fragments.size() >= MAX_DEBRIS) fragments.remove(0);
            fragments.add(new Debris(state, position, born));
        }
    }

    @Override public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server) {
            NuclearSiloStore.Impact impact = NuclearSiloStore.get(server).pendingImpact(getUUID());
            if (impact == null || impact.kind() != SiloPayloadKind.DOGEGG) { discard(); return; }
            projectAge(impact.vacuum().age());
        } else {
            // Client side: drop debris that has expired.
            fragments.removeIf(d -> age() - d.age() > DEBRIS_TICKS || age() >= 120);
        }
    }

    @Override public boolean isPickable() { return false; }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) { return super.getAddEntityPacket(tracker); }
}
