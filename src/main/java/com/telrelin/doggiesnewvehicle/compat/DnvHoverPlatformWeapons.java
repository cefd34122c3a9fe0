/*
 * Server-side weapon control for hover route platforms, with a player-operated gun and an
 * owner-aligned automatic gun. A player claims a station with claim(), which records the pairing
 * in SESSIONS. fire() then rechecks authorization and the session before shoot() runs the range,
 * chunk-loading, cooldown, block and entity-hit checks. On its staggered tick, each live platform
 * whose owner is online in the same level chooses a visible target through nearestHostile(), using
 * per-platform AiTargeting state, and fires the "AI" gun. Logout, death, dimension change, server
 * ticks and server stop release or prune sessions so station claims do not outlive the player.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvHoverPlatformWeapons {

    /**
     * Range limit used squared (48 × 48 = 2304) both for AI target filtering and for the
     * muzzle-to-target distance of every shot.
     */
    private static final double MAX_RANGE = 48.0;

    /**
     * Each platform gets one AI firing slot every 10 game ticks, chosen from its UUID hash.
     */
    private static final int AI_INTERVAL = 10;

    /**
     * Cooldown passed to recordGunShot after a successful AI-station shot.
     */
    private static final int AI_COOLDOWN = 16;

    /**
     * Cooldown passed to recordGunShot after a successful player-station shot.
     */
    private static final int PLAYER_COOLDOWN = 8;

    private static final float DAMAGE = 5.0F;

    /**
     * Keys are compared by object identity, so a reconnected player object never matches an old
     * entry. Each player maps to at most one platform, and entries are pruned every server tick.
     */
    private static final Map<ServerPlayer, DnvHoverRoutePlatformEntity> SESSIONS = new IdentityHashMap<>();

    /**
     * Weak keys let an entry disappear once its platform is no longer otherwise reachable.
     * Explicit removal still happens in tick, dropPlatform and stopped so candidate caches and
     * geometry budgets are released.
     */
    private static final Map<DnvHoverRoutePlatformEntity, AiTargeting> AI_TARGETING = new WeakHashMap<>();

    private DnvHoverPlatformWeapons() {}

    /**
     * The old platform is read before claiming but cleared only after the new claim is accepted,
     * so a rejected claim (OCCUPIED) leaves the existing session intact. Re-claiming the same
     * platform skips the clear and simply overwrites the map entry.
     */
    public static SessionIssue claim(ServerPlayer player, DnvHoverRoutePlatformEntity platform) {
        if (!authorized(player, platform)) {
            return SessionIssue.NOT_AUTHORIZED;
        }
        var previous = SESSIONS.get(player);
        var result = platform.stations().claimPlayer(
                player.getUUID(),
                platform.ownerId().orElseThrow(),
                platform.level().getGameTime(),
                platform.stations().revision());
        if (!result.accepted()) {
            return SessionIssue.OCCUPIED;
        }
        if (previous != null && previous != platform) {
            previous.stations().clearPlayer(player.getUUID());
        }
        SESSIONS.put(player, platform);
        return SessionIssue.NONE;
    }

    /**
     * Returns NO_SESSION when the player held no platform; otherwise frees that platform's station
     * for this player.
     */
    public static SessionIssue release(ServerPlayer player) {
        var platform = SESSIONS.remove(player);
        if (platform == null) {
            return SessionIssue.NO_SESSION;
        }
        platform.stations().clearPlayer(player.getUUID());
        return SessionIssue.NONE;
    }

    /**
     * A session stays active only while the map still points at this exact platform, authorized()
     * holds and the stations object permits firing at the current game time. The orElseThrow is
     * reached only after authorized() has proven an owner is present.
     */
    static boolean activeSession(ServerPlayer player, DnvHoverRoutePlatformEntity platform) {
        return SESSIONS.get(player) == platform && authorized(player, platform)
                && platform.stations().playerMayFire(
                        player.getUUID(),
                        platform.ownerId().orElseThrow(),
                        platform.level().getGameTime());
    }

    /**
     * Every rejection drops the session via clearSession, so a player who loses authorization or
     * station permission must claim again before firing.
     */
    public static ShotIssue fire(ServerPlayer player, DnvHoverRoutePlatformEntity platform, Vec3 targetPoint) {
        if (!authorized(player, platform)) {
            clearSession(player, platform);
            return ShotIssue.NOT_AUTHORIZED;
        }
        if (SESSIONS.get(player) != platform || !platform.stations().playerMayFire(
                player.getUUID(), platform.ownerId().orElseThrow(), platform.level().getGameTime())) {
            clearSession(player, platform);
            return ShotIssue.NO_SESSION;
        }
        return shoot(player.serverLevel(), platform, "PLAYER", targetPoint, player);
    }

    /**
     * Removes every session pointing at this platform, discards its AI state and geometry budget,
     * then clears all of its station claims.
     */
    public static void dropPlatform(DnvHoverRoutePlatformEntity platform) {
        SESSIONS.entrySet().removeIf(entry -> entry.getValue() == platform);
        var aiTargeting = AI_TARGETING.remove(platform);
        if (aiTargeting != null) {
            aiTargeting.candidates.clear();
        }
        if (platform.level() instanceof ServerLevel level) {
            DnvTargetingBudget.releaseGeometryOwner(level, platform.getUUID());
        }
        platform.stations().clearAll();
    }

    /**
     * Runs only for live, non-removed platforms on the server; client-side ticks return at once.
     */
    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof DnvHoverRoutePlatformEntity platform)
                || !(platform.level() instanceof ServerLevel level)
                || !platform.isAlive() || platform.isRemoved()) {
            return;
        }
        // The game time drives the firing slot. For example, a UUID hash of 23 gives floorMod(23,
        // 10) = 3, so that platform may fire only when now % 10 == 3.
        var now = level.getGameTime();
        var owner = platform.ownerId()
                .map(level.getServer().getPlayerList()::getPlayer)
                .orElse(null);
        // Without its owner present in this level, the platform keeps no AI state and releases its
        // geometry budget, so it never fires unattended.
        if (owner == null || owner.level() != level) {
            var state = AI_TARGETING.remove(platform);
            if (state != null) {
                state.candidates.clear();
            }
            DnvTargetingBudget.releaseGeometryOwner(level, platform.getUUID());
            return;
        }
        // The cache is refreshed with a 52-block query but filtered to monsters and players within
        // the 48-block range that are legal targets.
        var aiTargeting = AI_TARGETING.computeIfAbsent(platform, ignored -> new AiTargeting());
        aiTargeting.candidates.refreshIfDue(platform, 52.0,
                candidate -> candidate instanceof LivingEntity living
                        && (living instanceof Monster || living instanceof Player)
                        && platform.distanceToSqr(living) <= MAX_RANGE * MAX_RANGE
                        && legalTarget(platform, living, owner));
        // Platforms fire on different ticks, spread out by their UUID hash.
        if (now % AI_INTERVAL != Math.floorMod(platform.getUUID().hashCode(), AI_INTERVAL)
                || !platform.stations().aiMayFire(now) || !platform.gunReady("AI", now)) {
            return;
        }
        var target = nearestHostile(level, platform, owner, aiTargeting);
        // The target is checked again because legality may have changed since the candidate cache
        // was filled.
        if (target == null || !legalTarget(platform, target, owner)) {
            return;
        }
        var muzzle = aiMuzzle(platform);
        // A final unbudgeted line-of-sight check from the AI muzzle to the target's eyes; any
        // block collider aborts the shot silently.
        if (!loadedSegment(level, muzzle, target.getEyePosition())
                || level.clip(new ClipContext(
                muzzle, target.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, platform)).getType() != HitResult.Type.MISS) {
            return;
        }
        // The owner is passed so alliance and PvP rules in legalTarget follow the owner.
        shoot(level, platform, "AI", target.getEyePosition(), owner);
    }

    /**
     * Frees the player's station when they log out.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    /**
     * Frees the player's station when they die.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    /**
     * Frees the player's station when they change dimension.
     */
    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    /**
     * Clears every station claim and releases each platform's geometry budget before emptying both
     * maps, so nothing survives into a later server start.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.values().forEach(platform -> platform.stations().clearAll());
        SESSIONS.clear();
        AI_TARGETING.forEach((platform, state) -> {
            state.candidates.clear();
            if (platform.level() instanceof ServerLevel level) {
                DnvTargetingBudget.releaseGeometryOwner(level, platform.getUUID());
            }
        });
        AI_TARGETING.clear();
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        pruneSessions();
    }

    /**
     * Uses the iterator's own remove so entries can be dropped safely while iterating.
     */
    private static void pruneSessions() {
        var iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (!activeSession(entry.getKey(), entry.getValue())) {
                entry.getValue().stations().clearPlayer(entry.getKey().getUUID());
                iterator.remove();
            }
        }
    }

    /**
     * Two-argument remove succeeds only when the player is still mapped to this platform, so a
     * session on a different platform is never cleared here.
     */
    private static void clearSession(ServerPlayer player, DnvHoverRoutePlatformEntity platform) {
        if (SESSIONS.remove(player, platform)) {
            platform.stations().clearPlayer(player.getUUID());
        }
    }

    /**
     * Requires that the player is alive, in the server's player list as this very object, and in
     * the same level as the platform. The platform must also be the live entity its level holds
     * under its UUID, the player must be its owner and the player must be within 128 blocks (16384
     * squared).
     */
    private static boolean authorized(ServerPlayer player, DnvHoverRoutePlatformEntity platform) {
        return player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && player.getServer() != null
                && player.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && platform.isAlive() && !platform.isRemoved()
                && platform.level() instanceof ServerLevel level
                && level.getEntity(platform.getUUID()) == platform
                && player.level() == platform.level()
                && platform.ownerId().filter(player.getUUID()::equals).isPresent()
                && player.distanceToSqr(platform) <= 128.0 * 128.0;
    }

    /**
     * Returns the first candidate in rotation order with clear sight, remembering it as targetId
     * so later calls try it first. For example, with candidates [A, B, C], cursor 2 and no
     * retained target, the order checked is C, A, B.
     */
    private static LivingEntity nearestHostile(
            ServerLevel level, DnvHoverRoutePlatformEntity source,
            ServerPlayer owner, AiTargeting targeting) {
        var candidates = new ArrayList<>(targeting.candidates.candidates(source));
        // A still-valid previous target is tried first; otherwise scanning resumes at the cursor.
        if (targeting.targetId != null) {
            var retained = level.getEntity(targeting.targetId);
            if (retained instanceof LivingEntity living
                    && (retained instanceof Monster || retained instanceof Player)
                    && source.distanceToSqr(retained) <= MAX_RANGE * MAX_RANGE
                    && legalTarget(source, living, owner)) {
                candidates.remove(retained);
                candidates.add(0, retained);
            } else {
                targeting.targetId = null;
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // With a retained target at index 0, scanning starts at 0; otherwise it resumes at the
        // saved cursor.
        int start = targeting.targetId == null ? targeting.cursor : 0;
        for (int offset = 0; offset < candidates.size(); offset++) {
            int index = (start + offset) % candidates.size();
            var candidate = candidates.get(index);
            if (!(candidate instanceof LivingEntity living)
                    || !(living instanceof Monster || living instanceof Player)
                    || source.distanceToSqr(living) > MAX_RANGE * MAX_RANGE
                    || !legalTarget(source, living, owner)) {
                continue;
            }
            var muzzle = aiMuzzle(source);
            AABB box = living.getBoundingBox();
            var observation = targeting.sight;
            boolean clear;
            // A stored observation for the same target, muzzle, box and eye height is reused
            // instead of raycasting again.
            if (observation != null && observation.reusable(
                    living.getUUID(), muzzle, box, living.getEyeY(), 0L, source.tickCount)) {
                clear = observation.clear();
            } else {
                // When the per-level geometry budget refuses a check, the cursor is saved at this
                // index so the next call resumes with the same candidate.
                if (!DnvTargetingBudget.admitGeometryCheck(level, source.getUUID())) {
                    targeting.cursor = index;
                    return null;
                }
                var eye = living.getEyePosition();
                clear = loadedSegment(level, muzzle, eye)
                        && level.clip(new ClipContext(
                        muzzle, eye, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, source)).getType() == HitResult.Type.MISS;
                // Only one observation is kept per platform, so checking a different target
                // replaces it.
                targeting.sight = new DnvSightObservation(
                        living.getUUID(), muzzle, box, living.getEyeY(), 0L,
                        source.tickCount, DnvTargetingBudget.nextCheckTick(
                        source.tickCount, source.getId(), 5, 0), clear);
            }
            // A retained target that lost sight is forgotten so it is not forced to the front next
            // time.
            if (!clear && living.getUUID().equals(targeting.targetId)) {
                targeting.targetId = null;
            }
            // The cursor moves past this candidate whether or not sight was clear, which rotates
            // attention across candidates.
            targeting.cursor = (index + 1) % candidates.size();
            if (clear) {
                targeting.targetId = living.getUUID();
                return living;
            }
        }
        targeting.targetId = null;
        return null;
    }

    /**
     * Must match the AI offset used in shoot (-1.2 on x); the player station uses +1.2.
     */
    private static Vec3 aiMuzzle(DnvHoverRoutePlatformEntity platform) {
        return platform.position().add(-1.2, platform.getBbHeight() + 0.55, 0.0);
    }

    /**
     * Per-platform AI state: candidate cache, last sight result, rotation cursor and the current
     * target.
     */
    private static final class AiTargeting {

        private final DnvTargetCandidateCache candidates = new DnvTargetCandidateCache(20);

        private DnvSightObservation sight;

        private int cursor;

        private UUID targetId;
    }

    /**
     * Rejects non-finite points, points closer than 2 blocks (squared 4) and points beyond 48
     * blocks. It then aims, checks cooldown, shortens the ray at the first block and hits the
     * nearest living entity. Cooldown is recorded only on FIRED, so PROTECTED_TARGET and BLOCKED
     * shots can be retried at once.
     */
    private static ShotIssue shoot(
            ServerLevel level, DnvHoverRoutePlatformEntity platform, String station,
            Vec3 targetPoint, ServerPlayer owner) {
        Vec3 muzzle = platform.position().add(
                "AI".equals(station) ? -1.2 : 1.2, platform.getBbHeight() + 0.55, 0.0);
        if (targetPoint == null || !Double.isFinite(targetPoint.x)
                || !Double.isFinite(targetPoint.y) || !Double.isFinite(targetPoint.z)
                || muzzle.distanceToSqr(targetPoint) < 4.0
                || muzzle.distanceToSqr(targetPoint) > MAX_RANGE * MAX_RANGE) {
            return ShotIssue.OUT_OF_RANGE;
        }
        if (!loadedSegment(level, muzzle, targetPoint)) {
            return ShotIssue.UNLOADED;
        }
        // Yaw is atan2(-x, z) and pitch is asin(-y) of the unit direction. For example, (0, 0, 1)
        // gives yaw 0 and pitch 0, and (-1, 0, 0) gives yaw 90 degrees.
        var direction = targetPoint.subtract(muzzle).normalize();
        // Aiming happens before the cooldown check, so the gun turns toward the point even when it
        // cannot yet fire.
        platform.aimGun(
                station,
                (float) Math.toDegrees(Math.atan2(-direction.x, direction.z)),
                (float) Math.toDegrees(Math.asin(-direction.y)));
        long now = level.getGameTime();
        if (!platform.gunReady(station, now)) {
            return ShotIssue.COOLDOWN;
        }
        var block = level.clip(new ClipContext(
                muzzle, targetPoint, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, platform));
        Vec3 end = block.getType() == HitResult.Type.BLOCK
                ? block.getLocation() : targetPoint;
        var hit = firstEntity(level, platform, muzzle, end);
        if (hit != null && !legalTarget(platform, hit, owner)) {
            return ShotIssue.PROTECTED_TARGET;
        }
        // A hurt call that returns false reports BLOCKED and records no cooldown.
        if (hit != null && !hit.hurt(level.damageSources().mobAttack(platform), DAMAGE)) {
            return ShotIssue.BLOCKED;
        }
        emitShot(level, muzzle, hit == null ? end : hit.getEyePosition());
        platform.recordGunShot(
                station, now, "AI".equals(station) ? AI_COOLDOWN : PLAYER_COOLDOWN);
        return ShotIssue.FIRED;
    }

    /**
     * Excludes dead targets, the platform, the owner and anything allied in either direction with
     * the platform or owner. Players are legal only outside creative and spectator, with server
     * PvP on and the owner able to harm them. Non-players must not be PvP-protected, and no target
     * may be excluded by the combat coordinator.
     */
    private static boolean legalTarget(
            DnvHoverRoutePlatformEntity source, LivingEntity target, ServerPlayer owner) {
        return target.isAlive() && !target.isRemoved() && target != source && target != owner
                && !target.isAlliedTo(source) && !target.isAlliedTo(owner)
                && !source.isAlliedTo(target) && !owner.isAlliedTo(target)
                && (target instanceof Player other
                ? !other.isCreative() && !other.isSpectator()
                && owner.getServer() != null && owner.getServer().isPvpAllowed()
                && owner.canHarmPlayer(other)
                : !DnvCombatPolicyRuntime.isPvpProtected(target))
                && !DnvCombatCoordinator.isExcluded(target);
    }

    /**
     * Searches the segment's box grown by 0.5, clips each entity box grown by 0.25, and keeps the
     * entity whose entry point is nearest the start. The owner or allies can be returned here;
     * shoot then refuses the shot.
     */
    private static LivingEntity firstEntity(
            ServerLevel level, DnvHoverRoutePlatformEntity source,
            Vec3 start, Vec3 end) {
        LivingEntity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (var target : level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(start, end).inflate(0.5),
                entity -> entity != source && entity.isAlive())) {
            var hit = target.getBoundingBox().inflate(0.25).clip(start, end);
            if (hit.isPresent()) {
                double distance = start.distanceToSqr(hit.orElseThrow());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = target;
                }
            }
        }
        return best;
    }

    private static boolean loadedSegment(ServerLevel level, Vec3 start, Vec3 end) {
        // One sample per 8 blocks or part of 8, endpoints included. For example, a 20-block
        // segment gives ceil(2.5) = 3 samples at fractions 0, 1/3, 2/3 and 1. A zero-length
        // segment still checks its start.
        int samples = Math.max(1, (int) Math.ceil(start.distanceTo(end) / 8.0));
        for (int index = 0; index <= samples; index++) {
            var point = start.lerp(end, index / (double) samples);
            BlockPos position = BlockPos.containing(point);
            if (!level.hasChunk(position.getX() >> 4, position.getZ() >> 4)
                    || !level.getWorldBorder().isWithinBounds(position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The null player makes the sound audible to everyone nearby. The twelve particles sit at
     * fractions 0 to 11/12, so the end point itself gets none.
     */
    private static void emitShot(ServerLevel level, Vec3 start, Vec3 end) {
        level.playSound(
                null, start.x, start.y, start.z, SoundEvents.CROSSBOW_SHOOT,
                SoundSource.HOSTILE, 0.8F, 1.15F);
        for (int index = 0; index < 12; index++) {
            Vec3 point = start.lerp(end, index / 12.0);
            level.sendParticles(
                    ParticleTypes.CRIT, point.x, point.y, point.z,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Results returned by claim and release.
     */
    public enum SessionIssue { NONE, NOT_AUTHORIZED, OCCUPIED, NO_SESSION }

    /**
     * Results returned by fire and shoot.
     */
    public enum ShotIssue {
        FIRED, NOT_AUTHORIZED, NO_SESSION, COOLDOWN, OUT_OF_RANGE, UNLOADED,
        PROTECTED_TARGET, BLOCKED
    }
}
