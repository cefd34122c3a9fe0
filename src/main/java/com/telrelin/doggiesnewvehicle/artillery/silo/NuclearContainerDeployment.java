/*
 * Turns a silo-type container block into a deployed silo entity in stages. A crowbar right-click
 * checks permissions, bounds, the shaft and all 6069 excavation cells, then takes the facility
 * lease in NuclearSiloStore and writes the unfold job into the container's entityTag. The
 * container's tick then runs the job: it digs up to 128 cells per tick, opens the block, waits 20
 * ticks, and finally spawns the silo and removes the container. Every failure after the lease is
 * taken goes through abort, which frees the chunk ticket and lease and clears the job keys, while
 * recoverLease frees a lease whose container or entity has gone.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.init.ModTags;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryEntities;
import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.GAME)
public final class NuclearContainerDeployment {
    private NuclearContainerDeployment() {
    }

    /**
     * True for either silo entity type; only containers holding one of these are handled here,
     * both on right-click and in tick.
     */
    public static boolean isSiloType(EntityType<?> type) {
        return type == DnvArtilleryEntities.NUCLEAR_SILO.get()
                || type == DnvArtilleryEntities.DOGEGG_SILO.get();
    }

    /**
     * Runs at lowest priority, so a click that any earlier handler has cancelled is left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || !(event.getLevel().getBlockEntity(event.getPos()) instanceof ContainerBlockEntity box)
                || !isSiloType(box.entityType)) {
            return;
        }
        // Cancelled on both sides, so the container block's normal use does not also run;
        // sidedSuccess makes only the client report SUCCESS, which gives the arm swing.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // The remote is checked on the stack of the clicking hand, but the crowbar must be in the
        // main hand.
        if (event.getItemStack().getItem() instanceof NuclearDeploymentRemoteItem) {
            NuclearDeploymentRemoteItem.bind(level, event.getPos(), box, player, event.getItemStack());
            return;
        }
        if (!player.getMainHandItem().is(ModTags.Items.TOOLS_CROWBAR)) {
            message(player, "crowbar", event.getPos());
            return;
        }
        begin(level, event.getPos(), box, player);
    }

    static void begin(ServerLevel level, BlockPos pos, ContainerBlockEntity box, ServerPlayer player) {
        // An unfold is already running on this container.
        if (box.entityTag != null && box.entityTag.getCompound("NuclearSilo").getBoolean("Unfolding")) {
            message(player, "working", pos);
            return;
        }
        var store = NuclearSiloStore.get(level);
        // A stale lease is freed first, so a vanished container or silo does not keep canPlace
        // false forever.
        recoverLease(level, store);
        if (!store.canPlace()) {
            // The reason is chosen in order: store not writable gives "stopped", a free facility
            // that still cannot be placed gives "payload_busy", and otherwise "occupied".
            message(player, !store.writable() ? "stopped" : store.facility() == null ? "payload_busy" : "occupied", pos);
            return;
        }

        BlockPos low = NuclearDeploymentGeometry.low(pos);
        BlockPos high = NuclearDeploymentGeometry.high(pos);
        // Both corners of the dig volume must be loaded and inside build height, and the clearance
        // area around the block centre must lie within the world border.
        if (!level.hasChunksAt(low, high) || level.isOutsideBuildHeight(low) || level.isOutsideBuildHeight(high)
                || !level.getWorldBorder().isWithinBounds(NuclearDeploymentGeometry.clearance(
                        new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5)))) {
            message(player, "bounds", pos);
            return;
        }
        if (rejectObstruction(level, pos, player)) {
            return;
        }
        // The candidate is built before the long scan, so an ownership refusal is reported without
        // visiting any cell.
        NuclearSiloEntity candidate = candidate(level, pos, box, player);
        if (candidate == null) {
            message(player, "owner", pos);
            return;
        }

        // Check every excavation cell before any block is changed.
        Map<BlockPos, BlockState> checked = new LinkedHashMap<>();
        // The 6069 cells here are the same cursor range the tick walks, so every cell the job will
        // later dig has passed problem once before the lease is taken.
        for (int cursor = 0; cursor < 6069; cursor++) {
            BlockPos p = NuclearExcavation.position(pos, cursor);
            BlockState state = level.getBlockState(p);
            String problem = problem(level, p, state, pos, player);
            if (problem != null) {
                message(player, problem, p);
                return;
            }
            checked.put(p, state);
        }
        // problem posts break events, and their handlers may change blocks or the container, so
        // each recorded state is compared again and any difference aborts with "changed".
        if (level.getBlockEntity(pos) != box
                || checked.entrySet().stream().anyMatch(e -> !level.getBlockState(e.getKey()).equals(e.getValue()))) {
            message(player, "changed", pos);
            return;
        }

        // The lease is the last check; startJob runs only once this UUID holds it.
        if (!store.beginUnfold(candidate.getUUID(), pos)) {
            message(player, "occupied", pos);
            return;
        }
        startJob(level, pos, box, player, candidate, store);
        player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.nuclear.unfold_started",
                pos.getX(), pos.getY(), pos.getZ()), true);
    }

    /**
     * Writes the unfold job into the container and loads its chunk; if anything throws before
     * started is set, the ticket and lease are released and the tag, tick and opened flag are put
     * back.
     */
    private static void startJob(
            ServerLevel level, BlockPos pos, ContainerBlockEntity box, ServerPlayer player,
            NuclearSiloEntity candidate, NuclearSiloStore store) {
        var original = box.entityTag;
        int originalTick = box.getTick();
        boolean originalOpened = box.getOpened();
        boolean started = false;
        try {
            // The whole candidate is serialized, so the tag carries its "UUID", which tick and
            // recoverLease compare with store.facility().
            box.entityTag = candidate.serializeNBT(level.registryAccess());
            var job = box.entityTag.getCompound("NuclearSilo");
            job.putBoolean("Unfolding", true);
            job.putUUID("UnfoldActor", player.getUUID());
            job.putInt("UnfoldCursor", 0);
            box.setTick(0);
            box.setOpened(false);
            box.setChanged();
            // A chunk ticket under the silo's UUID keeps the anchor chunk loaded, so the container
            // keeps ticking while the job runs.
            SiloChunkTickets.update(
                    level, candidate.getUUID(), Set.of(new ChunkPos(pos).toLong()));
            started = true;
        } finally {
            if (!started) {
                // The nested finally restores the container even if releasing the ticket throws.
                try {
                    SiloChunkTickets.release(level, candidate.getUUID());
                } finally {
                    store.releaseFacility(candidate.getUUID());
                    box.entityTag = original;
                    box.setTick(originalTick);
                    box.setOpened(originalOpened);
                    box.setChanged();
                }
            }
        }
    }

    /**
     * Builds an unspawned silo of the container's type at the block centre, facing the block's
     * FACING; it returns null if the entity cannot be created or prepareContainerOwner refuses the
     * player.
     */
    private static NuclearSiloEntity candidate(
            ServerLevel level, BlockPos pos, ContainerBlockEntity box, ServerPlayer player) {
        EntityType<?> type = box.entityType == DnvArtilleryEntities.DOGEGG_SILO.get()
                ? DnvArtilleryEntities.DOGEGG_SILO.get() : DnvArtilleryEntities.NUCLEAR_SILO.get();
        NuclearSiloEntity entity = (NuclearSiloEntity) type.create(level);
        if (entity == null) {
            return null;
        }
        var saved = box.entityTag == null ? new CompoundTag() : box.entityTag.copy();
        var mechanical = SiloCycleCodec.write(new SiloCycle(NuclearRules.DEFAULT).snapshot());
        mechanical.putLong("Anchor", pos.asLong());
        // The whole NuclearSilo compound is replaced by a fresh default cycle plus the anchor, so
        // the job keys Unfolding, UnfoldCursor and UnfoldActor never reach the entity.
        saved.put("NuclearSilo", mechanical);
        // Saved data is loaded only when the container had a tag; during tick that tag is the
        // serialized candidate from startJob, so the spawned silo reloads its stored UUID.
        if (box.entityTag != null) {
            entity.load(saved);
        }
        if (!entity.prepareContainerOwner(player.getUUID(), pos)) {
            return null;
        }
        float yaw = level.getBlockState(pos).getValue(ContainerBlock.FACING).toYRot();
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);
        entity.setServerYaw(yaw);
        return entity;
    }

    /**
     * Returns a message-key suffix for the first rule the cell breaks, or null when it may be dug.
     * Player rights are checked for every cell, and the centre always needs break permission
     * because the container is removed at the end.
     */
    private static String problem(
            ServerLevel level, BlockPos p, BlockState state, BlockPos centre, ServerPlayer player) {
        if (!player.getAbilities().mayBuild || player.isSpectator() || !level.mayInteract(player, p)
                || !player.mayUseItemAt(p, Direction.UP, player.getMainHandItem())) {
            return "protected";
        }
        if (p.equals(centre)) {
            return permittedBreak(level, p, state, player) ? null : "protected";
        }
        // Cells the excavation does not clear, and air, need nothing more.
        if (!NuclearExcavation.clears(centre, p) || state.isAir()) {
            return null;
        }
        if (!DnvBlockDamagePolicy.terrainAllowed(level, player)) {
            return "protected";
        }
        // A negative destroy speed marks a block that cannot be mined, which gives "unbreakable".
        if (state.getDestroySpeed(level, p) < 0.0F) {
            return "unbreakable";
        }
        // Any block with a block entity is refused as "storage" and is never destroyed with its
        // contents.
        if (level.getBlockEntity(p) != null || state.hasBlockEntity()) {
            return "storage";
        }
        return permittedBreak(level, p, state, player) ? null : "protected";
    }

    /**
     * Posts a break event so protection handlers can refuse the player breaking this block.
     */
    private static boolean permittedBreak(
            ServerLevel level, BlockPos p, BlockState state, ServerPlayer player) {
        var event = new BlockEvent.BreakEvent(level, p, state, player);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /**
     * Returns false only for non-silo containers; every silo container is treated as handled,
     * whether or not a job is running.
     */
    public static boolean tick(
            Level world, BlockPos pos, BlockState state,
            ContainerBlockEntity box) {
        if (!isSiloType(box.entityType)) {
            return false;
        }
        if (!(world instanceof ServerLevel level) || box.entityTag == null) {
            return true;
        }
        var job = box.entityTag.getCompound("NuclearSilo");
        if (!job.getBoolean("Unfolding")) {
            return true;
        }
        var store = NuclearSiloStore.get(level);
        // The job stays valid only while the store is writable and unfolding with this container's
        // UUID and this anchor. A read-only store leaves the tag alone, and the job is aborted
        // silently with no player.
        if (!store.writable() || !store.unfolding()
                || !box.entityTag.hasUUID("UUID")
                || !box.entityTag.getUUID("UUID").equals(store.facility())
                || !pos.equals(store.anchor())) {
            if (store.writable()) {
                abort(level, pos, box, null, "stopped");
            }
            return true;
        }
        ServerPlayer player = job.hasUUID("UnfoldActor")
                ? level.getServer().getPlayerList().getPlayer(job.getUUID("UnfoldActor")) : null;
        int cursor = job.getInt("UnfoldCursor");
        // The actor must be online, alive and in this level, and the cursor must lie within 0 to
        // 6069; otherwise the job stops.
        if (player == null || player.level() != level || !player.isAlive()
                || cursor < 0 || cursor > 6069) {
            abort(level, pos, box, player, "stopped");
            return true;
        }

        if (cursor < 6069) {
            // Visit at most 128 excavation cells per tick.
            for (int visits = 0; visits < 128 && cursor < 6069; visits++) {
                BlockPos p = NuclearExcavation.position(pos, cursor);
                BlockState block = level.getBlockState(p);
                String failure = problem(level, p, block, pos, player);
                if (failure != null) {
                    abort(level, pos, box, player, failure);
                    message(player, failure, p);
                    return true;
                }
                // The cursor is advanced and saved before the block is destroyed, so a reload
                // resumes after this cell rather than visiting it again.
                cursor++;
                job.putInt("UnfoldCursor", cursor);
                box.setChanged();
                if (NuclearExcavation.clears(pos, p) && !block.isAir()
                        && !level.destroyBlock(p, true, player)) {
                    abort(level, pos, box, player, "changed");
                    return true;
                }
                // Destroying a block can remove the container itself, and then the job ends with
                // nothing more to do.
                if (level.getBlockEntity(pos) != box) {
                    return true;
                }
            }
            if (cursor < 6069) {
                return true;
            }
            // The last cell is done: the OPENED state is set with flag 3, which updates neighbours
            // and sends the change to clients, and the tick counter, reset to 0 in startJob,
            // starts the wait.
            level.setBlock(pos, state.setValue(ContainerBlock.OPENED, true), 3);
            level.playSound(null, pos, ModSounds.OPEN.get(), SoundSource.BLOCKS, 1, 1);
            return true;
        }

        // Waits 20 ticks between opening and spawning.
        if (box.getTick() < 20) {
            box.setTick(box.getTick() + 1);
            box.setChanged();
            return true;
        }
        // The shaft and centre-block permission are checked again right before spawning, because
        // they may have changed during the dig and the wait.
        if (rejectObstruction(level, pos, player)) {
            abort(level, pos, box, player, "entity");
            return true;
        }
        String boundary = problem(level, pos, level.getBlockState(pos), pos, player);
        if (boundary != null) {
            abort(level, pos, box, player, boundary);
            return true;
        }
        // Spawn the silo, then remove the container; on any failure discard the silo and abort.
        NuclearSiloEntity entity = candidate(level, pos, box, player);
        boolean committed = false;
        try {
            // Each early return leaves committed false, so the finally discards the silo and
            // aborts with "spawn".
            if (entity == null || !level.addFreshEntity(entity) || entity.isRemoved()
                    || level.getBlockEntity(pos) != box) {
                return true;
            }
            // The container is removed only after the silo is in the world, so a failure never
            // loses both.
            if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) {
                return true;
            }
            committed = true;
        } finally {
            if (!committed) {
                if (entity != null) {
                    entity.discard();
                }
                abort(level, pos, box, player, "spawn");
            }
        }
        player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.nuclear.unfold_complete"), true);
        return true;
    }

    private static boolean obstructs(Entity entity) {
        // Spectators, dead entities and dropped items do not block the shaft.
        return !entity.isSpectator() && entity.isAlive() && !(entity instanceof ItemEntity);
    }

    private static boolean rejectObstruction(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Reports the first living, non-item entity found inside the shaft.
        List<Entity> blocked = level.getEntities((Entity) null, NuclearExcavation.shaft(pos),
                NuclearContainerDeployment::obstructs);
        if (blocked.isEmpty()) {
            return false;
        }
        // Only the first entity is named; the detail line is sent to chat rather than the action
        // bar.
        Entity entity = blocked.get(0);
        var at = entity.blockPosition();
        player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.nuclear.unfold_entity_detail",
                entity.getDisplayName(), at.getX(), at.getY(), at.getZ()), false);
        return true;
    }

    /**
     * Ends a job: the ticket and lease are released only when the store's unfolding anchor is this
     * position, the job keys are removed, and the block is closed again if the container is still
     * there. A null player gets no message.
     */
    private static void abort(
            ServerLevel level, BlockPos pos, ContainerBlockEntity box,
            ServerPlayer player, String reason) {
        var store = NuclearSiloStore.get(level);
        UUID id = store.facility();
        if (store.unfolding() && pos.equals(store.anchor()) && id != null) {
            SiloChunkTickets.release(level, id);
            store.releaseFacility(id);
        }
        if (box.entityTag != null) {
            var job = box.entityTag.getCompound("NuclearSilo");
            job.remove("Unfolding");
            job.remove("UnfoldCursor");
            job.remove("UnfoldActor");
        }
        box.setTick(0);
        box.setOpened(false);
        box.setChanged();
        if (level.getBlockEntity(pos) == box) {
            level.setBlock(pos, level.getBlockState(pos).setValue(ContainerBlock.OPENED, false), 3);
        }
        if (player != null) {
            message(player, reason, pos);
        }
    }

    /**
     * Releases the facility lease when its unfolding container or its silo entity is no longer
     * present at the loaded anchor.
     */
    public static void recoverLease(ServerLevel level, NuclearSiloStore store) {
        // Nothing is decided while the anchor chunk is unloaded, since absence cannot be told from
        // not being loaded.
        if (!store.writable() || store.facility() == null || store.anchor() == null
                || !level.hasChunkAt(store.anchor())) {
            return;
        }
        // While unfolding, the lease is kept only if the anchor still holds a silo container with
        // a running job under the leased UUID.
        if (store.unfolding()) {
            if (level.getBlockEntity(store.anchor()) instanceof ContainerBlockEntity box
                    && isSiloType(box.entityType) && box.entityTag != null
                    && box.entityTag.getCompound("NuclearSilo").getBoolean("Unfolding")
                    && box.entityTag.hasUUID("UUID")
                    && box.entityTag.getUUID("UUID").equals(store.facility())) {
                return;
            }
        } else if (!level.areEntitiesLoaded(new ChunkPos(store.anchor()).toLong())
                || level.getEntity(store.facility()) != null) {
            return;
        }
        UUID id = store.facility();
        SiloChunkTickets.release(level, id);
        store.releaseFacility(id);
    }

    /**
     * Shows a translated line on the action bar; the key is built from kind, so "crowbar" reads
     * message.doggiesnewvehicle.nuclear.unfold_crowbar, with the position as arguments.
     */
    private static void message(ServerPlayer player, String kind, BlockPos pos) {
        player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.nuclear.unfold_" + kind,
                pos.getX(), pos.getY(), pos.getZ()), true);
    }
}
