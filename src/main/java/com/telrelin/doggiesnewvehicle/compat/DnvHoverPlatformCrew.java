/*
 * Keeps players who ride a hover route platform from being stranded. Boarding and voluntary exit
 * are allowed only where a safe landing spot exists. Logout, login, platform removal, server stop,
 * each player tick and death all send a rider through rescue or recovery. Recovery state is a
 * ticket compound in the player's persistent data under RECOVERY_KEY; it holds the platform id,
 * its dimension, an optional landing anchor, a hold point and a Pending flag. recover first tries
 * to teleport the player to verified safe ground. If that fails, hold pins the player in place,
 * damage other than generic kill is cancelled, and the tick handler retries every 20 ticks.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvHoverPlatformCrew {
    private static final String RECOVERY_KEY = "DnvHoverCrewRecovery";
    /**
     * Squared distance, so a player may board only from within 8 blocks of the platform.
     */
    private static final double MAX_ENTRY_DISTANCE_SQR = 64.0D;
    /**
     * Eight candidate landing columns 3 blocks from the centre, the four sides first and then the
     * four diagonals; callers try them in this order and take the first one groundPoint accepts.
     */
    private static final double[][] EXIT_OFFSETS = {
            {3.0D, 0.0D}, {-3.0D, 0.0D}, {0.0D, 3.0D}, {0.0D, -3.0D},
            {3.0D, 3.0D}, {-3.0D, 3.0D}, {3.0D, -3.0D}, {-3.0D, -3.0D}
    };
    /** Players currently being force-detached; their dismount is never cancelled. */
    private static final Set<ServerPlayer> FORCED_RELEASE = Collections.newSetFromMap(new IdentityHashMap<>());

    private DnvHoverPlatformCrew() {}

    /**
     * Ownership, same level, a live platform, no pending recovery and range all collapse to
     * NOT_AUTHORIZED; riding state, occupancy and landing are checked only after those pass.
     */
    public static BoardIssue board(ServerPlayer player, DnvHoverRoutePlatformEntity platform) {
        if (platform.ownerId().filter(player.getUUID()::equals).isEmpty()
                || platform.level() != player.level()
                || !platform.isAlive()
                || platform.isRemoved()
                || recovering(player)
                || player.distanceToSqr(platform) > MAX_ENTRY_DISTANCE_SQR) {
            return BoardIssue.NOT_AUTHORIZED;
        }
        if (player.isPassenger()) {
            return BoardIssue.ALREADY_RIDING;
        }
        if (!platform.getPassengers().isEmpty()) {
            return BoardIssue.OCCUPIED;
        }
        // The exit point is computed before boarding because it becomes the board anchor that
        // recovery later searches near; having no safe exit counts as not landed.
        Optional<Vec3> exit = safeExit(platform, player);
        if (DnvHoverRoutePlatformRuntime.active(platform) || exit.isEmpty()) {
            return BoardIssue.NOT_LANDED;
        }
        // startRiding with force false can be refused, for example when a mount event handler
        // cancels it, so the anchor and ticket are set only after it succeeds.
        if (!player.startRiding(platform, false)) {
            return BoardIssue.FAILED;
        }
        // The anchor is set before rememberRide so the new ticket already stores it.
        platform.setBoardAnchor(exit.orElseThrow());
        rememberRide(player, platform);
        return BoardIssue.NONE;
    }

    public static boolean exit(ServerPlayer player) {
        // With no safe exit the player stays aboard; the mount handler would cancel that dismount
        // anyway.
        if (!(player.getVehicle() instanceof DnvHoverRoutePlatformEntity platform)
                || safeExit(platform, player).isEmpty()) {
            return false;
        }
        player.stopRiding();
        // stopRiding fires a dismount event that any handler may cancel, so success is judged by
        // whether the player actually left this platform.
        if (player.getVehicle() == platform) {
            return false;
        }
        // Server recovery state should never survive a voluntary dismount while online.
        finishRecovery(player);
        platform.clearBoardAnchor();
        return true;
    }

    /** Requires a finite, in-border, loaded, collision-free landing plus stable, non-hazardous solid ground. */
    public static Optional<Vec3> safeExit(DnvHoverRoutePlatformEntity platform, LivingEntity passenger) {
        // Only server levels are searched, and a dead or removed platform offers no exit. The
        // platform's own column is never tried, only the EXIT_OFFSETS ring at the platform's
        // height with a 1.6 offset limit.
        if (!(platform.level() instanceof ServerLevel level) || !platform.isAlive() || platform.isRemoved()) {
            return Optional.empty();
        }
        for (double[] offset : EXIT_OFFSETS) {
            Optional<Vec3> candidate = groundPoint(level, passenger,
                    platform.getX() + offset[0], platform.getZ() + offset[1],
                    platform.getY(), 1.6D);
            if (candidate.isPresent()) {
                return candidate;
            }
        }
        return Optional.empty();
    }

    /**
     * Runs last and also receives events other handlers already cancelled, so it can uncancel
     * forced detaches and has the final word on the rest.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void mount(EntityMountEvent event) {
        if (event.getEntityMounting() instanceof ServerPlayer rider) {
            if (event.isDismounting() && FORCED_RELEASE.contains(rider)) {
                // Forced detaches always go through, even if another handler cancelled them.
                event.setCanceled(false);
                return;
            }
            // A pending recovery blocks mounting any vehicle, not only platforms.
            if (!event.isDismounting() && recovering(rider)) {
                event.setCanceled(true);
                return;
            }
        }
        // The remaining checks apply only to ordinary dismounts of a server player from a
        // platform.
        if (!event.isDismounting()
                || !(event.getEntityBeingMounted() instanceof DnvHoverRoutePlatformEntity platform)
                || !(event.getEntityMounting() instanceof ServerPlayer player)
                || FORCED_RELEASE.contains(player)) {
            return;
        }
        // A living player may only leave the platform where safe ground exists.
        if (player.isAlive() && safeExit(platform, player).isEmpty()) {
            // Dead players are never held aboard; a living rider is kept on the platform and told
            // why.
            event.setCanceled(true);
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.exit_unsafe"));
        }
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Handled at logout so the player is either placed on ground or left with a pending ticket
        // that loggedIn resumes.
        if (event.getEntity() instanceof ServerPlayer player
                && player.getVehicle() instanceof DnvHoverRoutePlatformEntity platform) {
            rescue(player, platform);
        }
    }

    /**
     * Returns RECOVERY_PENDING if at least one player passenger could not be placed on safe
     * ground, and RELEASED otherwise, including when there are no passengers. Passengers that are
     * not players are left untouched.
     */
    public static RescueResult releaseOnPlatformRemoval(DnvHoverRoutePlatformEntity platform) {
        RescueResult result = RescueResult.RELEASED;
        // The passenger list is copied because rescue detaches riders, which changes the live list
        // during iteration.
        for (Entity passenger : List.copyOf(platform.getPassengers())) {
            if (passenger instanceof ServerPlayer player
                    && rescue(player, platform) == RescueResult.RECOVERY_PENDING) {
                result = RescueResult.RECOVERY_PENDING;
            }
        }
        return result;
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        // Whenever a platform leaves a server level, for any reason, its riders are released and
        // its gun sessions dropped.
        if (event.getEntity() instanceof DnvHoverRoutePlatformEntity platform
                && event.getLevel() instanceof ServerLevel) {
            releaseOnPlatformRemoval(platform);
            DnvHoverPlatformWeapons.dropPlatform(platform);
        }
    }

    /**
     * The ticket is refreshed first so recover works from the current platform, dimension, anchor
     * and position. Dead riders are only detached and cleaned up.
     */
    private static RescueResult rescue(ServerPlayer player, DnvHoverRoutePlatformEntity platform) {
        rememberRide(player, platform);
        if (!player.isAlive()) {
            detach(player);
            finishRecovery(player);
            platform.clearBoardAnchor();
            return RescueResult.RELEASED;
        }
        RescueResult result = recover(player);
        // The anchor is cleared only when the player really left; if detaching failed, the
        // platform keeps it for the next attempt.
        if (player.getVehicle() != platform) {
            platform.clearBoardAnchor();
        }
        return result;
    }

    /**
     * Builds a fresh ticket, so any earlier Pending flag is dropped and the next failed recovery
     * sends its message again. The anchor is stored only when it is present and finite.
     */
    private static void rememberRide(ServerPlayer player, DnvHoverRoutePlatformEntity platform) {
        CompoundTag ticket = new CompoundTag();
        ticket.putUUID("Platform", platform.getUUID());
        ticket.putString("Dimension", platform.level().dimension().location().toString());
        ticket.putString("HoldDimension", player.level().dimension().location().toString());
        platform.boardAnchor().filter(DnvHoverPlatformCrew::finite)
                .ifPresent(anchor -> writePoint(ticket, "Anchor", anchor));
        writePoint(ticket, "Hold", player.position());
        player.getPersistentData().put(RECOVERY_KEY, ticket);
    }

    /**
     * getCompound yields an empty compound when the key is missing, so a player without a ticket
     * reads as not recovering.
     */
    private static boolean recovering(ServerPlayer player) {
        return player.getPersistentData().getCompound(RECOVERY_KEY).getBoolean("Pending");
    }

    /**
     * Fall distance and motion are zeroed so the player neither takes fall damage nor keeps
     * drifting after being placed.
     */
    private static void finishRecovery(ServerPlayer player) {
        player.getPersistentData().remove(RECOVERY_KEY);
        player.fallDistance = 0.0F;
        player.setDeltaMovement(Vec3.ZERO);
        DnvHoverPlatformWeapons.release(player);
    }

    /**
     * The player is in FORCED_RELEASE for the duration of stopRiding, so the mount handler lets
     * the dismount through. The finally block removes the mark even if stopRiding throws. Returns
     * whether the player ended up riding nothing.
     */
    private static boolean detach(ServerPlayer player) {
        FORCED_RELEASE.add(player);
        try {
            player.stopRiding();
            return !player.isPassenger();
        } finally {
            FORCED_RELEASE.remove(player);
        }
    }

    /**
     * A destination is sought in three steps. First, ground within offset 4.0 of the stored
     * anchor, only while the player is in the platform's dimension. Then ground near the player's
     * current position, and finally ground near the overworld shared spawn, both with
     * Double.MAX_VALUE as the groundClose limit.
     */
    private static RescueResult recover(ServerPlayer player) {
        CompoundTag ticket = player.getPersistentData().getCompound(RECOVERY_KEY);
        // Records whether this is a repeat attempt so the pending message goes out only once per
        // ticket.
        boolean alreadyPending = ticket.getBoolean("Pending");
        ticket.putBoolean("Pending", true);
        // Drop any gun session before moving the player.
        DnvHoverPlatformWeapons.release(player);
        Optional<Vec3> destination = Optional.empty();
        ServerLevel level = player.serverLevel();
        if (ticket.getString("Dimension").equals(level.dimension().location().toString())) {
            Optional<Vec3> anchor = readPoint(ticket, "Anchor");
            if (anchor.isPresent() && level.getWorldBorder().isWithinBounds(BlockPos.containing(anchor.orElseThrow()))) {
                // The anchor's chunk is loaded here because groundPoint rejects any column whose
                // chunk is not loaded.
                level.getChunkAt(BlockPos.containing(anchor.orElseThrow()));
                destination = nearbyGround(level, player, anchor.orElseThrow(), 4.0D);
            }
        }
        if (destination.isEmpty()) {
            destination = nearbyGround(level, player, player.position(), Double.MAX_VALUE);
        }
        if (destination.isEmpty()) {
            ServerLevel fallback = level.getServer().overworld();
            BlockPos spawn = fallback.getSharedSpawnPos();
            if (fallback.getWorldBorder().isWithinBounds(spawn)) {
                fallback.getChunkAt(spawn);
                destination = nearbyGround(fallback, player, Vec3.atBottomCenterOf(spawn), Double.MAX_VALUE);
                if (destination.isPresent()) {
                    // level switches to the overworld only when that fallback found ground, so the
                    // teleport below targets the dimension the point belongs to.
                    level = fallback;
                }
            }
        }
        // Only clear recovery state when a ground-safe port has verifiably taken effect.
        if (detach(player) && destination.isPresent()) {
            // Arrival counts only on the same level and within 0.1 blocks of the point (squared
            // distance below 0.01), since teleportTo may not land exactly there.
            Vec3 point = destination.orElseThrow();
            player.teleportTo(level, point.x, point.y, point.z, player.getYRot(), player.getXRot());
            if (player.serverLevel() == level && player.position().distanceToSqr(point) < 0.01D) {
                finishRecovery(player);
                return RescueResult.RELEASED;
            }
        }
        // Reached when no ground was found, detaching failed or the teleport missed. Because
        // detach sits left of the &&, the player was taken off the vehicle whenever possible, even
        // with no destination.
        hold(player, ticket);
        if (!alreadyPending) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.recovery_pending"));
        }
        return RescueResult.RECOVERY_PENDING;
    }

    /**
     * Rewrites the ticket's Hold and HoldDimension with the point actually used, so later holds
     * reuse it. Example with min build −64, max 320 and a 1.8 tall player: a stored y is accepted
     * only in the range −62 to 318.2, and the spawn y is clamped into that same range.
     */
    private static void hold(ServerPlayer player, CompoundTag ticket) {
        // Pin the player at the stored hold point, or at a clamped spawn point when that one is unusable.
        ServerLevel level = player.serverLevel();
        String dimension = level.dimension().location().toString();
        // The stored hold point is trusted only in the dimension where it was recorded; otherwise
        // the current position is held.
        Vec3 point = ticket.getString("HoldDimension").equals(dimension)
                ? readPoint(ticket, "Hold").orElse(player.position())
                : player.position();
        if (!finite(point)
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(point))
                || point.y < level.getMinBuildHeight() + 2
                || point.y > level.getMaxBuildHeight() - player.getBbHeight()) {
            point = Vec3.atBottomCenterOf(level.getSharedSpawnPos());
            point = new Vec3(point.x,
                    Math.max(level.getMinBuildHeight() + 2, Math.min(level.getMaxBuildHeight()
                            - player.getBbHeight(), point.y)), point.z);
            // If the clamped spawn is still outside the border, the border's centre is used at the
            // same height.
            if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(point))) {
                point = new Vec3(level.getWorldBorder().getCenterX(), point.y, level.getWorldBorder().getCenterZ());
            }
        }
        writePoint(ticket, "Hold", point);
        ticket.putString("HoldDimension", dimension);
        player.fallDistance = 0.0F;
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(level, point.x, point.y, point.z, player.getYRot(), player.getXRot());
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs in still on a platform is rescued; one who logs in with a leftover
        // ticket and no platform resumes recovery.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.getVehicle() instanceof DnvHoverRoutePlatformEntity platform) {
                rescue(player, platform);
            } else if (player.getPersistentData().contains(RECOVERY_KEY, 10)) {
                recover(player);
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Rescue every platform rider before the server shuts down.
        for (ServerPlayer player : List.copyOf(event.getServer().getPlayerList().getPlayers())) {
            if (player.getVehicle() instanceof DnvHoverRoutePlatformEntity platform) {
                rescue(player, platform);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops any entries left for the stopped server so its player objects are not retained in
        // the set.
        FORCED_RELEASE.removeIf(player -> player.getServer() == event.getServer());
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        // Dead players are left to the death handler.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }
        // A rider without a ticket gets one, so every online platform rider carries a ticket.
        if (!player.getPersistentData().contains(RECOVERY_KEY, 10)) {
            if (!(player.getVehicle() instanceof DnvHoverRoutePlatformEntity occupied)) {
                return;
            }
            rememberRide(player, occupied);
        }
        CompoundTag ticket = player.getPersistentData().getCompound(RECOVERY_KEY);
        if (!ticket.getBoolean("Pending") && player.isPassenger()
                && !(player.getVehicle() instanceof DnvHoverRoutePlatformEntity)) {
            // Riding some other vehicle without a pending recovery: drop the stale ticket.
            player.getPersistentData().remove(RECOVERY_KEY);
            return;
        }
        // Normal riding: nothing is pending, and the player sits on a live platform that the level
        // still resolves by UUID to this same object and that matches the ticket.
        if (!ticket.getBoolean("Pending")
                && player.getVehicle() instanceof DnvHoverRoutePlatformEntity occupied
                && !occupied.isRemoved() && occupied.isAlive()
                && player.serverLevel().getEntity(occupied.getUUID()) == occupied
                && ticket.hasUUID("Platform")
                && ticket.getUUID("Platform").equals(occupied.getUUID())) {
            return;
        }
        // A player on no vehicle whose own column passes groundPoint within 1.6 of their feet is
        // considered safe, and the ticket is dropped.
        if (!player.isPassenger() && groundPoint(player.serverLevel(), player,
                player.getX(), player.getZ(), player.getY(), 1.6D).isPresent()) {
            finishRecovery(player);
            return;
        }
        // While pending, the player is held on 19 of every 20 ticks, and recovery is retried when
        // tickCount is a multiple of 20; a non-pending ticket that failed the checks above is
        // recovered at once. Example: tick 40 retries and ticks 41 to 59 hold.
        if (ticket.getBoolean("Pending") && player.tickCount % 20 != 0) {
            hold(player, ticket);
        } else {
            recover(player);
        }
    }

    @SubscribeEvent
    public static void attack(LivingIncomingDamageEvent event) {
        // Players awaiting recovery ignore all damage except generic kill.
        if (event.getEntity() instanceof ServerPlayer player && recovering(player)
                && !event.getSource().is(DamageTypes.GENERIC_KILL)) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority lets other handlers act on the death first. A dying rider is detached, the
     * platform's anchor is cleared and the ticket is removed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (player.getVehicle() instanceof DnvHoverRoutePlatformEntity
                || player.getPersistentData().contains(RECOVERY_KEY, 10))) {
            if (player.getVehicle() instanceof DnvHoverRoutePlatformEntity occupied) {
                detach(player);
                occupied.clearBoardAnchor();
            }
            finishRecovery(player);
        }
    }

    private static void writePoint(CompoundTag ticket, String key, Vec3 point) {
        CompoundTag value = new CompoundTag();
        value.putDouble("X", point.x);
        value.putDouble("Y", point.y);
        value.putDouble("Z", point.z);
        ticket.put(key, value);
    }

    /**
     * An absent coordinate or a non-finite value yields empty rather than a point at zero; any
     * numeric tag type is accepted for each coordinate.
     */
    private static Optional<Vec3> readPoint(CompoundTag ticket, String key) {
        CompoundTag value = ticket.getCompound(key);
        if (!value.contains("X", Tag.TAG_ANY_NUMERIC)
                || !value.contains("Y", Tag.TAG_ANY_NUMERIC)
                || !value.contains("Z", Tag.TAG_ANY_NUMERIC)) {
            return Optional.empty();
        }
        Vec3 point = new Vec3(value.getDouble("X"), value.getDouble("Y"), value.getDouble("Z"));
        return finite(point) ? Optional.of(point) : Optional.empty();
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    /**
     * Tries the origin column first, then each EXIT_OFFSETS column around it, and returns the
     * first accepted point or empty.
     */
    private static Optional<Vec3> nearbyGround(ServerLevel level, LivingEntity passenger, Vec3 origin,
                                               double maxOffset) {
        if (!finite(origin)) {
            return Optional.empty();
        }
        Optional<Vec3> point = groundPoint(level, passenger, origin.x, origin.z, origin.y, maxOffset);
        for (double[] offset : EXIT_OFFSETS) {
            if (point.isPresent()) {
                break;
            }
            point = groundPoint(level, passenger, origin.x + offset[0], origin.z + offset[1],
                    origin.y, maxOffset);
        }
        return point;
    }

    /**
     * Accepts a column only if its chunk is loaded, the heightmap surface is within groundClose's
     * limit of referenceY and above the bottom two rows, and the block under the surface is solid.
     * The returned point is the top centre of that block.
     */
    private static Optional<Vec3> groundPoint(ServerLevel level, LivingEntity passenger, double x, double z,
                                              double referenceY, double maxOffset) {
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            return Optional.empty();
        }
        // Flooring before the shift keeps negative coordinates in the right chunk: x = −0.3 floors
        // to −1, and −1 >> 4 is chunk −1, while plain truncation would give block 0 and chunk 0.
        int chunkX = (int) Math.floor(x) >> 4;
        int chunkZ = (int) Math.floor(z) >> 4;
        if (!level.hasChunk(chunkX, chunkZ)) {
            return Optional.empty();
        }
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
        if (!DnvHoverCrewExitRules.groundClose(referenceY, surface, maxOffset)
                || surface <= level.getMinBuildHeight() + 1
                || !level.getBlockState(new BlockPos(blockX, surface - 1, blockZ)).isSolid()) {
            return Optional.empty();
        }
        Vec3 point = new Vec3(blockX + 0.5D, surface, blockZ + 0.5D);
        // The passenger's current box is shifted so the passenger's position sits on the point.
        AABB bounds = passenger.getBoundingBox().move(point.subtract(passenger.position()));
        // The shifted box must lie inside the border and build limits, sit in loaded chunks and
        // not collide. Stretched 0.1 down, it also covers the floor block, so fluid or any listed
        // hazard in the space or just beneath it rejects the spot.
        if (!level.getWorldBorder().isWithinBounds(bounds)
                || bounds.minY < level.getMinBuildHeight() || bounds.maxY > level.getMaxBuildHeight()
                || !level.hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))
                || !level.noCollision(passenger, bounds)
                || level.getBlockStates(bounds.expandTowards(0.0D, -0.1D, 0.0D)).anyMatch(state ->
                !state.getFluidState().isEmpty() || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                        || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
                        || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.CAMPFIRE)
                        || state.is(Blocks.SOUL_CAMPFIRE) || state.is(Blocks.WITHER_ROSE))) {
            return Optional.empty();
        }
        return Optional.of(point);
    }

    /**
     * Board result codes; only NONE means the player is now riding.
     */
    public enum BoardIssue { NONE, NOT_AUTHORIZED, ALREADY_RIDING, OCCUPIED, NOT_LANDED, FAILED }
    /**
     * RECOVERY_PENDING means the player is being held and the tick handler keeps retrying.
     */
    public enum RescueResult { RELEASED, RECOVERY_PENDING }
}
