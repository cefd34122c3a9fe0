/*
 * Drives a ship's four anti-air zones. A chunk-by-chunk sweep records hostile contacts in aircraft
 * and surface tables. Each zone, on its own staggered pulse, picks one contact it can cover and
 * slews toward it. When it is aligned and the line is clear, it spends one small AP shell (none if
 * a creative ammo box is cached) to deal fixed damage. Contacts, the scan cursor and the ammo slot
 * are shared by all zones, while target, blocking, aim sampling and angles belong to each zone;
 * tick is the single entry point and reset returns every zone to rest.
 */
package com.telrelin.libertad.ship;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.inventory.handler.VehicleContainerHandler;
import com.telrelin.libertad.Libertad;
import com.telrelin.libertad.compat.sbw.LoadedPath;
import com.telrelin.libertad.naval.AirDefenseRules;
import com.telrelin.libertad.naval.MountGeometry;
import com.telrelin.libertad.naval.SecondaryDirector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;

final class ShipAirDefense {
    /**
     * Cap on each contact table; remember keeps the nearest 24.
     */
    private static final int MAX_CONTACTS_PER_KIND = 24;
    /**
     * A contact lives 160 ticks after its last sighting unless the sweep refreshes it.
     */
    private static final int CONTACT_TTL = 8 * 20;
    /**
     * How long a zone skips a target after giving up on its line of fire.
     */
    private static final int BLOCKED_TICKS = 30;
    /**
     * Highest aimSample tried before a close-defense target is blocked; samples 1 to 5 are the
     * points built by upperAim.
     */
    private static final int LAST_CLOSE_AIM = 5;
    private static final double MUZZLE_HEIGHT_ABOVE_CENTER = 2.0;
    private static final EntityTypeTest<Entity, Entity> ENTITY = EntityTypeTest.forClass(Entity.class);

    private final LibertadEntity ship;
    private final ShipModel model;
    private final Zone[] zones = new Zone[4];
    /**
     * Keyed by entity UUID; discover removes a UUID from the other table before storing it, so an
     * entity sits in only one of aircraft and surface.
     */
    private final Map<UUID, Contact> aircraft = new HashMap<>();
    private final Map<UUID, Contact> surface = new HashMap<>();
    /**
     * Reused scratch buffer for entity queries, cleared after each sweep step so no entity
     * references are held between ticks.
     */
    private final List<Entity> found = new ArrayList<>();
    private final double searchRadius;
    /**
     * Cursor over chunk columns around scanOrigin; null means the sweep is stopped and must
     * restart.
     */
    private Iterator<BlockPos.MutableBlockPos> columns;
    private Vec3 scanOrigin;
    /**
     * Cached inventory slot holding shells, -1 if none; nextAmmoCheck throttles full inventory
     * scans.
     */
    private int ammoSlot = -1;
    private long nextAmmoCheck;

    /**
     * Groups mounts by zone and puts each zone center at the mean of its pivots. The search radius
     * is 150 plus the farthest muzzle distance from the ship origin, so muzzles at most 20 blocks
     * out give 170.
     */
    ShipAirDefense(LibertadEntity ship, ShipModel model) {
        this.ship = ship;
        this.model = model;
        double reach = 0.0;
        for (int i = 0; i < zones.length; i++) {
            int zone = i;
            List<ShipModel.AaMount> mounts = model.aaMounts.stream().filter(mount -> mount.zone() == zone).toList();
            Vec3 center = mounts.stream().map(ShipModel.AaMount::pivot).reduce(Vec3.ZERO, Vec3::add).scale(1.0 / mounts.size());
            zones[i] = new Zone(mounts, center);
            reach = Math.max(reach, zones[i].muzzle.length());
        }
        searchRadius = 150.0 + reach;
    }

    float heading(int zone) {
        return zones[zone].heading;
    }

    float pitch(int zone) {
        return zones[zone].pitch;
    }

    /**
     * Contacts are cleared only on the first call after activity, because columns is nulled there.
     * Every call returns zones to their rest heading (from the ship origin toward the zone center)
     * and level pitch, which tick then slews toward.
     */
    void reset() {
        if (columns != null) {
            columns = null;
            aircraft.clear();
            surface.clear();
        }
        for (Zone zone : zones) {
            zone.target = null;
            zone.blockedUntil.clear();
            zone.aimSample = 0;
            zone.surfaceNext = false;
            zone.goal = (float) Math.toDegrees(Math.atan2(zone.center.x, zone.center.z));
            zone.pitchGoal = 0.0F;
        }
    }

    /**
     * Runs every game tick, and having no ammo counts as inactive. Zone z pulses when (now - 2z)
     * mod 8 is 0, so at now = 18 only zone 1 pulses (16 mod 8 = 0). Slewing runs in every case, so
     * after reset the mounts swing back to rest.
     */
    void tick(ServerLevel level, boolean active, ServerPlayer owner,
              java.util.function.Function<Entity, SecondaryDirector.Relation> relation,
              MountGeometry.Angles[] rotatingMounts) {
        long now = level.getGameTime();
        boolean creative = active && ship.hasCreativeAmmoBoxCached();
        int ammo = active && !creative ? ammo(now) : -1;
        if (!active || !creative && ammo < 0) {
            reset();
        } else {
            if (now % 8 == 0) {
                aircraft.values().removeIf(contact -> contact.expires() < now);
                surface.values().removeIf(contact -> contact.expires() < now);
            }
            discover(level, relation, now);
            for (int zone = 0; zone < zones.length; zone++) {
                if (Math.floorMod(now - zone * 2, 8) == 0) {
                    pulse(level, zone, ammo, owner, relation, rotatingMounts);
                }
            }
        }
        for (Zone zone : zones) {
            // Heading turns at most 9 degrees per tick the shorter way round; pitch turns at most
            // 6.
            float delta = Mth.clamp(Mth.wrapDegrees(zone.goal - zone.heading), -9.0F, 9.0F);
            zone.heading = Mth.wrapDegrees(zone.heading + delta);
            zone.pitch += Mth.clamp(zone.pitchGoal - zone.pitch, -6.0F, 6.0F);
        }
    }

    /**
     * Returns the cached slot while it still holds a small AP shell, otherwise scans every slot.
     * After a failed scan it waits 8 ticks before scanning again and returns -1 meanwhile.
     */
    private int ammo(long now) {
        VehicleContainerHandler inventory = ship.getInventory();
        if (ammoSlot >= 0 && inventory.getStackInSlot(ammoSlot).is(ModItems.SMALL_SHELL_AP.get())) {
            return ammoSlot;
        }
        ammoSlot = -1;
        if (now < nextAmmoCheck) {
            return -1;
        }
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (inventory.getStackInSlot(slot).is(ModItems.SMALL_SHELL_AP.get())) {
                ammoSlot = slot;
                return slot;
            }
        }
        nextAmmoCheck = now + 8;
        return -1;
    }

    /**
     * Advances the sweep by up to 64 chunk columns per tick, examining at most 8 that lie
     * horizontally within searchRadius and are entity-ticking. The sweep restarts when exhausted
     * or when the ship has drifted more than 16 blocks from where it began.
     */
    private void discover(ServerLevel level, java.util.function.Function<Entity, SecondaryDirector.Relation> relation, long now) {
        if (columns == null || !columns.hasNext() || scanOrigin.distanceToSqr(ship.position()) > 16.0 * 16.0) {
            scanOrigin = ship.position();
            columns = ShipFireControl.searchColumns(scanOrigin, searchRadius);
        }
        int probed = 0;
        for (int probe = 0; probe < 64 && probed < 8 && columns.hasNext(); probe++) {
            BlockPos.MutableBlockPos column = columns.next();
            // Columns are chunk coordinates; shifting by 4 gives the chunk's minimum block corner.
            int minX = column.getX() << 4;
            int minZ = column.getZ() << 4;
            // Horizontal offset from the scan origin to the nearest point of the chunk's 16x16
            // square, 0 when the origin lies inside it.
            double dx = scanOrigin.x - Mth.clamp(scanOrigin.x, minX, minX + 16);
            double dz = scanOrigin.z - Mth.clamp(scanOrigin.z, minZ, minZ + 16);
            if (dx * dx + dz * dz > searchRadius * searchRadius
                    || !level.isPositionEntityTicking(new BlockPos(minX, ship.getBlockY(), minZ))) continue;
            found.clear();
            // Only root vehicles are gathered, so a ridden vehicle is tracked but its rider is
            // not; at most 48 entities per chunk.
            level.getEntities(ENTITY, new AABB(minX, scanOrigin.y - searchRadius, minZ,
                            minX + 16, scanOrigin.y + searchRadius, minZ + 16),
                    candidate -> candidate != ship && !(candidate instanceof Projectile)
                            && candidate.getRootVehicle() == candidate, found, 48);
            for (Entity entity : found) {
                double distance = entity.getBoundingBox().getCenter().distanceToSqr(ship.position());
                // Distances are squared. An entity out of range, no longer hostile, or with its
                // aim point under water or in an unloaded chunk is dropped from both tables.
                if (distance > searchRadius * searchRadius
                        || relation.apply(entity) != SecondaryDirector.Relation.HOSTILE
                        || underwater(level, aimPoint(entity))) {
                    aircraft.remove(entity.getUUID());
                    surface.remove(entity.getUUID());
                } else {
                    boolean air = isAircraft(entity);
                    (air ? surface : aircraft).remove(entity.getUUID());
                    remember(air ? aircraft : surface, entity.getUUID(), new Contact(distance, now + CONTACT_TTL));
                }
            }
            probed++;
        }
        found.clear();
    }

    /**
     * An entity already present is always refreshed. A new one enters a full table only if
     * strictly nearer than the farthest entry, which it evicts; at equal distance the newcomer is
     * dropped.
     */
    private static void remember(Map<UUID, Contact> contacts, UUID id, Contact contact) {
        if (!contacts.containsKey(id) && contacts.size() >= MAX_CONTACTS_PER_KIND) {
            var farthest = contacts.entrySet().stream().max(Map.Entry.comparingByValue(Contact.ORDER)).orElseThrow();
            if (farthest.getValue().distance() <= contact.distance()) {
                return;
            }
            contacts.remove(farthest.getKey());
        }
        contacts.put(id, contact);
    }

    /**
     * Picks a solution, may swap the aim point for an upper sample, and sets slew goals. It fires
     * only when within 12 degrees on both axes and the line is clear of the ship model, world
     * blocks and water.
     */
    private void pulse(ServerLevel level, int zoneIndex, int ammo, ServerPlayer owner,
                       java.util.function.Function<Entity, SecondaryDirector.Relation> relation,
                       MountGeometry.Angles[] rotatingMounts) {
        Zone zone = zones[zoneIndex];
        long now = level.getGameTime();
        // Expired blocks are dropped first so those targets can be chosen again.
        zone.blockedUntil.values().removeIf(until -> now >= until);
        if (aircraft.isEmpty() && surface.isEmpty()) {
            zone.target = null;
            return;
        }
        // The inverse maps world aim points into the ship frame where zones and muzzles are
        // defined.
        Matrix4d transform = ship.getVehicleTransform(1.0F);
        Matrix4d inverse = new Matrix4d(transform).invert();
        Solution solution = assign(level, zoneIndex, zone, inverse, relation);
        if (solution == null) {
            zone.target = null;
            return;
        }
        UUID assignedTarget = solution.target().getUUID();
        // Sampling continues only while the same close-defense target stays assigned; any switch
        // starts again from the plain aim point.
        if (!assignedTarget.equals(zone.target) || !solution.closeDefense()) {
            zone.aimSample = 0;
        }
        zone.target = assignedTarget;
        // A nonzero sample means an earlier pulse found the line blocked, so the next point on the
        // box top is tried. Failing coverage, close defense or the water check advances the sample
        // as a blocked line would.
        if (zone.aimSample > 0) {
            Solution alternate = solutionAt(zoneIndex, zone, solution.target(), upperAim(solution.target(), zone.aimSample), inverse);
            if (alternate == null || !alternate.closeDefense() || underwater(level, alternate.aim())) {
                rejectLine(zone, solution, now);
                return;
            }
            solution = alternate;
        }
        Vec3 delta = solution.local().subtract(zone.muzzle);
        zone.goal = (float) Math.toDegrees(Math.atan2(delta.x, delta.z));
        zone.pitchGoal = (float) Math.toDegrees(Math.atan2(delta.y, Math.hypot(delta.x, delta.z)));
        // Still slewing: goals are set but no shot is taken; the zone's next pulse is 8 ticks
        // later.
        if (Math.abs(Mth.wrapDegrees(zone.goal - zone.heading)) > 12.0F
                || Math.abs(zone.pitchGoal - zone.pitch) > 12.0F) {
            return;
        }
        Vec3 muzzleWorld = ShipModel.point(transform, zone.muzzle);
        if (model.obstructed(zone.muzzle, solution.local(), -1, model.inverses(rotatingMounts))
                || !clearPath(level, muzzleWorld, solution.aim())) {
            rejectLine(zone, solution, now);
            return;
        }
        // extractItem with false really removes the shell, and the is check confirms one was
        // taken. The hit is applied directly as 45 damage with no projectile, credited to the
        // owner when present, else the ship.
        if (ship.getEnergy() > 0
                && relation.apply(solution.target()) == SecondaryDirector.Relation.HOSTILE
                && (ship.hasCreativeAmmoBoxCached()
                || (ammo >= 0 && ship.getInventory().extractItem(ammo, 1, false).is(ModItems.SMALL_SHELL_AP.get())))) {
            // A successful shot clears any surface preference set by rejectLine.
            zone.surfaceNext = false;
            Entity attacker = owner == null ? ship : owner;
            solution.target().hurt(ModDamageTypes.causeProjectileHitDamage(level.registryAccess(), ship, attacker), 45.0F);
            MountGeometry.Angles angles = new MountGeometry.Angles(zone.heading, zone.pitch);
            for (ShipModel.AaMount mount : zone.guns) {
                Matrix4d mountTransform = model.aaTransform(mount, angles, true);
                Vec3 local = ShipModel.point(mountTransform, mount.muzzle());
                // Each gun's flash points along its rest-yaw forward vector, carried through the
                // mount transform and then the ship transform.
                Vec3 forward = new Vec3(Math.sin(mount.restYaw()), 0.0, Math.cos(mount.restYaw()));
                ShipMuzzleEffects.AIR_DEFENSE.flash(level, ShipModel.point(transform, local),
                        ShipModel.vector(transform, ShipModel.vector(mountTransform, forward)).normalize());
            }
            level.playSound(null, muzzleWorld.x, muzzleWorld.y, muzzleWorld.z,
                    Libertad.AIR_DEFENSE_FIRE.get(), SoundSource.BLOCKS, 0.75F, 1.0F);
        }
    }

    /**
     * A close-defense target moves to the next aim sample (up to 5) and stays assigned. Otherwise,
     * or once samples run out, the target is blocked for 30 ticks in this zone only. If it was an
     * aircraft, the next assignment tries surface contacts first.
     */
    private static void rejectLine(Zone zone, Solution solution, long now) {
        if (solution.closeDefense() && zone.aimSample < LAST_CLOSE_AIM) {
            zone.aimSample++;
            return;
        }
        zone.blockedUntil.put(solution.target().getUUID(), now + BLOCKED_TICKS);
        zone.target = null;
        zone.aimSample = 0;
        zone.surfaceNext = isAircraft(solution.target());
    }

    /**
     * Aircraft take priority over surface contacts, except right after an aircraft was blocked,
     * when surface is tried first. If no surface contact qualifies, that preference is dropped.
     */
    private Solution assign(ServerLevel level, int zoneIndex, Zone zone, Matrix4d inverse,
                            java.util.function.Function<Entity, SecondaryDirector.Relation> relation) {
        if (zone.surfaceNext) {
            Solution solution = select(level, zoneIndex, zone, inverse, relation, surface);
            if (solution != null) {
                return solution;
            }
            zone.surfaceNext = false;
        }
        Solution solution = select(level, zoneIndex, zone, inverse, relation, aircraft);
        return solution != null ? solution : select(level, zoneIndex, zone, inverse, relation, surface);
    }

    /**
     * Keeps the zone's current target whenever it is still valid, so the zone does not hop between
     * contacts. Otherwise it picks the smallest squared muzzle distance, ties going to the lower
     * UUID. Hostility and water checks run only for a candidate that would win, after the cheaper
     * comparison.
     */
    private Solution select(ServerLevel level, int zoneIndex, Zone zone, Matrix4d inverse,
                            java.util.function.Function<Entity, SecondaryDirector.Relation> relation,
                            Map<UUID, Contact> contacts) {
        Solution best = null;
        for (UUID id : contacts.keySet()) {
            if (zone.blockedUntil.containsKey(id)) {
                continue;
            }
            Entity entity = level.getEntity(id);
            // Missing, riding or non-ticking entities are skipped but stay in the table until they
            // expire or the sweep updates them.
            if (entity == null || entity.getRootVehicle() != entity
                    || !level.isPositionEntityTicking(entity.blockPosition())) {
                continue;
            }
            Solution solution = solutionAt(zoneIndex, zone, entity, aimPoint(entity), inverse);
            if (solution == null) {
                continue;
            }
            boolean current = id.equals(zone.target);
            if (!current && best != null) {
                int order = Double.compare(solution.distance(), best.distance());
                if (order > 0 || order == 0 && id.compareTo(best.target().getUUID()) >= 0) {
                    continue;
                }
            }
            if (relation.apply(entity) != SecondaryDirector.Relation.HOSTILE || underwater(level, solution.aim())) {
                continue;
            }
            if (current) {
                return solution;
            }
            best = solution;
        }
        return best;
    }

    /**
     * Returns null when AirDefenseRules says the zone cannot cover the point; the stored distance
     * is squared and measured from the zone muzzle in the ship frame.
     */
    private static Solution solutionAt(int zoneIndex, Zone zone, Entity entity, Vec3 aim, Matrix4d inverse) {
        Vec3 local = ShipModel.point(inverse, aim);
        Vec3 muzzleToAim = local.subtract(zone.muzzle);
        boolean closeDefense = AirDefenseRules.nearSuperstructure(local.x, local.y, local.z);
        if (!AirDefenseRules.covers(zoneIndex, local.x, muzzleToAim.x, muzzleToAim.y, muzzleToAim.z, closeDefense)) {
            return null;
        }
        return new Solution(entity, aim, local, muzzleToAim.lengthSqr(), closeDefense);
    }

    /**
     * Points sit just below the box top. Sample 1 (and any unlisted value) is top center; 2 and 3
     * are offset by 45% of the width along +x and -x, 4 and 5 along +z and -z. A box 2 high with
     * maxY 10 gives y = 10 - min(0.05, 0.2) = 9.95.
     */
    private static Vec3 upperAim(Entity entity, int sample) {
        AABB box = entity.getBoundingBox();
        Vec3 center = box.getCenter();
        double y = box.maxY - Math.min(0.05, box.getYsize() * 0.1);
        double x = box.getXsize() * 0.45;
        double z = box.getZsize() * 0.45;
        return switch (sample) {
            case 2 -> new Vec3(center.x + x, y, center.z);
            case 3 -> new Vec3(center.x - x, y, center.z);
            case 4 -> new Vec3(center.x, y, center.z + z);
            case 5 -> new Vec3(center.x, y, center.z - z);
            default -> new Vec3(center.x, y, center.z);
        };
    }

    /**
     * Only airborne entities count: vehicles with a helicopter, aircraft or airship engine, and
     * others that are flying mobs, flying animals or elytra-gliding players.
     */
    private static boolean isAircraft(Entity entity) {
        if (entity instanceof VehicleEntity vehicle) {
            EngineType engine = vehicle.computed().getEngineType();
            return !vehicle.onGround() && (engine == EngineType.HELICOPTER || engine == EngineType.AIRCRAFT || engine == EngineType.AIRSHIP);
        }
        return !entity.onGround() && (entity instanceof FlyingMob || entity instanceof FlyingAnimal
                || entity instanceof net.minecraft.world.entity.player.Player player && player.isFallFlying());
    }

    /**
     * Unloaded positions count as under water, which excludes them. Otherwise true when the point
     * lies below the water surface within its block.
     */
    private static boolean underwater(ServerLevel level, Vec3 point) {
        BlockPos pos = BlockPos.containing(point);
        if (!level.hasChunkAt(pos)) return true;
        FluidState fluid = level.getFluidState(pos);
        return fluid.is(FluidTags.WATER) && point.y < pos.getY() + fluid.getHeight(level, pos);
    }

    /**
     * Box center horizontally, at the higher of center height and eye height.
     */
    private static Vec3 aimPoint(Entity entity) {
        Vec3 center = entity.getBoundingBox().getCenter();
        return new Vec3(center.x, Math.max(center.y, entity.getEyeY()), center.z);
    }

    /**
     * Requires LoadedPath.limit to return exactly 1.0, the aim inside the world border, and no
     * block collider or water between muzzle and aim; the ship is the clip context entity.
     */
    private boolean clearPath(ServerLevel level, Vec3 muzzle, Vec3 aim) {
        return LoadedPath.limit(level, muzzle, aim) == 1.0
                && level.getWorldBorder().isWithinBounds(BlockPos.containing(aim))
                && level.clip(new ClipContext(
                muzzle, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, ship)).getType() == HitResult.Type.MISS;
    }

    /**
     * distance is squared distance from the ship at the last sighting; expires is the tick after
     * which the periodic prune removes it.
     */
    private record Contact(double distance, long expires) {
        private static final Comparator<Contact> ORDER = Comparator.comparingDouble(Contact::distance);
    }

    /**
     * Heading, goal, pitch and pitchGoal are degrees in the ship frame; blockedUntil maps UUIDs to
     * the tick their block ends.
     */
    private static final class Zone {
        final List<ShipModel.AaMount> guns;
        final Vec3 center;
        final Vec3 muzzle;
        final Map<UUID, Long> blockedUntil = new HashMap<>();
        UUID target;
        int aimSample;
        boolean surfaceNext;
        float heading;
        float goal;
        float pitch;
        float pitchGoal;

        Zone(List<ShipModel.AaMount> guns, Vec3 center) {
            this.guns = guns;
            this.center = center;
            muzzle = center.add(0.0, MUZZLE_HEIGHT_ABOVE_CENTER, 0.0);
            heading = goal = (float) Math.toDegrees(Math.atan2(center.x, center.z));
        }
    }

    /**
     * aim is in world space, local is the same point in the ship frame, and distance is squared
     * from the zone muzzle.
     */
    private record Solution(Entity target, Vec3 aim, Vec3 local, double distance, boolean closeDefense) {}
}
