/*
 * Runs a six-legged walking vehicle. On the server, travel turns the rider's keys and look yaw
 * into a capped horizontal velocity and lets HexbotGait place the feet using raycasts from ground
 * and groundTarget. It then sets a vertical speed that holds the body above the averaged foothold
 * height or the step height from chassisClearance. tick packs the gait's foot positions into the
 * synced POSE tag. On the client, onSyncedDataUpdated unpacks that tag into HexbotFrame snapshots,
 * presentation blends the last two, and rig solves and blends HexbotRigPose for rendering.
 */
package com.telrelin.doggiesnewvehicle.artillery.walker;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DnvHexbotEntity extends VehicleEntity {

    /**
     * Full input is scaled to this horizontal speed in blocks per tick. travel changes each axis
     * by at most 0.0375 per tick, so starting from rest it takes 7 ticks to reach it (6 × 0.0375 =
     * 0.225).
     */
    public static final double MAX_SPEED = 0.25;
    /**
     * The body origin sits this far above the entity position; the gait, the clearance check and
     * the synced frames all measure from that raised point.
     */
    public static final double BODY_OFFSET = 0.4;

    /**
     * Caps ground() raycasts per travel tick. The worst case is 6 × 9 groundTarget samples, plus 6
     * contact checks, plus 9 clearance samples, which is 69. Past the cap, ground returns null.
     */
    public static final int MAX_TERRAIN_QUERIES = 69;
    /**
     * Carries the server's latest pose to clients. It starts as an empty tag, which
     * onSyncedDataUpdated skips because that tag has no 18-element Feet array.
     */
    private static final EntityDataAccessor<CompoundTag> POSE =
            SynchedEntityData.defineId(DnvHexbotEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Server-side only. It is null until the first travel and is set back to null by tick when a
     * foot strays, so the next travel builds a fresh gait that snaps its feet to the ground.
     */
    private HexbotGait gait;
    /**
     * Client-side pair of the last two received snapshots. Both are set or cleared together, so
     * previousFrame is non-null whenever currentFrame is.
     */
    private HexbotFrame previousFrame;

    private HexbotFrame currentFrame;
    /**
     * Rig solved on the previous client tick, kept so rig(partial) can blend between ticks.
     */
    private HexbotRigPose previousRig;

    private HexbotRigPose rig;
    /**
     * Client tick count when currentFrame arrived; presentation measures blend progress from it.
     */
    private int receivedAt;
    private int terrainQueries;

    public DnvHexbotEntity(EntityType<? extends DnvHexbotEntity> type, Level level) {
        super(type, level);
    }


    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(POSE, new CompoundTag());
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return !level().isClientSide;
    }

    @Override
    public boolean canAddPassenger(Entity passenger) {
        return passenger instanceof Player && getPassengers().isEmpty() && super.canAddPassenger(passenger);
    }

    @Override
    public void travel() {
        if (level().isClientSide) {
            return;
        }
        // Every travel tick starts a fresh raycast budget for ground.
        terrainQueries = 0;
        boolean driven = isAlive() && !isWreck() && getFirstPassenger() instanceof Player p && p.isAlive() && !p.isSpectator();
        if (!driven) {
            processInput((short) 0);
        }
        // Holding both forward and back, or both left and right, cancels out to 0.
        double forward = driven ? (forwardInputDown() ? 1 : 0) - (backInputDown() ? 1 : 0) : 0;
        double sideways = driven ? (leftInputDown() ? 1 : 0) - (rightInputDown() ? 1 : 0) : 0;
        float desiredYaw = driven ? getFirstPassenger().getYRot() : getYRot();
        // A non-finite yaw would carry NaN into approachDegrees and into every gait rotation, so
        // it is replaced before use.
        if (!Float.isFinite(desiredYaw)) {
            desiredYaw = 0;
        }
        if (!Float.isFinite(getYRot())) {
            setYRot(desiredYaw);
        }
        // The body turns toward the rider's look direction at 5 degrees per tick.
        setYRot(Mth.approachDegrees(getYRot(), desiredYaw, 5));
        HexbotGeometry.Point intent = new HexbotGeometry.Point(sideways, 0, forward);
        // Normalising keeps diagonal input at full speed: (1, 0, 1) becomes length 0.25 instead of
        // about 0.35.
        if (intent.length() > 0) {
            intent = intent.normalized().rotate(-Math.toRadians(desiredYaw)).scale(MAX_SPEED);
        }
        Vec3 current = getDeltaMovement();
        // The clamp limits acceleration. For example, from vx 0 toward 0.25, vx goes 0.0375,
        // 0.075, and so on.
        double vx = current.x + Mth.clamp(intent.x() - current.x, -0.15 / 4, 0.15 / 4);
        double vz = current.z + Mth.clamp(intent.z() - current.z, -0.15 / 4, 0.15 / 4);
        HexbotGeometry.Point body = bodyOrigin();
        if (gait == null) {
            gait = new HexbotGait();
        }
        // The gait takes yaw as negated radians. Its find callback uses the tolerant groundTarget
        // search for step targets, and contact uses a single ground raycast to test planted feet.
        gait.update(body, -Math.toRadians(getYRot()), new HexbotGeometry.Point(vx, 0, vz), new HexbotGait.Ground() {
            @Override
            public HexbotGeometry.Point find(HexbotGeometry.Point nominal) {
                return groundTarget(nominal);
            }

            @Override
            public HexbotGeometry.Point contact(HexbotGeometry.Point planted) {
                return ground(planted);
            }
        });
        double ground = gait.groundHeight();
        Clearance clearance = chassisClearance(body, vx, vz);
        // The body rides 1.1 above the mean foothold. The target is NaN when the gait has fewer
        // than three footholds, and then the body falls.
        double target = Double.isFinite(ground) ? ground + 1.1 : Double.NaN;
        if (Double.isFinite(target) && Double.isFinite(clearance.height)) {
            target = Math.max(target, clearance.height);
        }
        // Stop horizontal motion while the body still has to climb or the path is blocked
        if (!clearance.passable || !Double.isFinite(target) || target - body.y() > 0.04) {
            vx = 0;
            vz = 0;
        }
        // Without headroom the body may hold or sink but never rise into the blocks above.
        if (!clearance.headroom && Double.isFinite(target)) {
            target = Math.min(target, body.y());
        }
        // The body closes a quarter of the height gap per tick: 0.4 below the target gives vy 0.1.
        // Rising is capped at 0.18 and sinking at 0.25. With no target, vy gains 0.08 downward per
        // tick down to -0.6.
        double vy = Double.isFinite(target)
                ? Mth.clamp((target - body.y()) * 0.25, -0.25, 0.18)
                : Math.max(-0.6, current.y - 0.08);
        setDeltaMovement(vx, vy, vz);
        // Gait tilt is negated into degrees, clamped to ±25 and approached at 2 degrees per tick;
        // roll works the same way.
        setXRot(Mth.approachDegrees(getXRot(), (float) Mth.clamp(-Math.toDegrees(gait.pitch()), -25, 25), 2));
        setZRot(Mth.approachDegrees(getRoll(), (float) Mth.clamp(-Math.toDegrees(gait.roll()), -25, 25), 2));
    }

    /**
     * height is the body-origin height needed to stand over the swept area, or NaN when it is
     * unknown. passable requires that every sample found floor and that there is headroom.
     */
    private record Clearance(double height, boolean passable, boolean headroom) {
    }

    /**
     * Sweeps the hull along this tick's horizontal motion and raises the needed height to the
     * highest floor or low obstacle under it. Unloaded or out-of-border area, or too many shapes,
     * returns NaN height and blocks movement.
     */
    private Clearance chassisClearance(HexbotGeometry.Point body, double vx, double vz) {
        OBB obb = getCollisionOBB();
        AABB hull = obb == null ? getBoundingBox() : OBB.getWorldAABB(obb);
        AABB swept = hull.expandTowards(vx, 0, vz);
        // All four corners of the swept box, padded by 0.01, must be in loaded chunks inside the
        // world border.
        if (!loaded(swept.minX - 0.01, swept.minZ - 0.01) || !loaded(swept.minX - 0.01, swept.maxZ + 0.01)
                || !loaded(swept.maxX + 0.01, swept.minZ - 0.01) || !loaded(swept.maxX + 0.01, swept.maxZ + 0.01)) {
            return new Clearance(Double.NaN, false, false);
        }
        double highest = Double.NEGATIVE_INFINITY;
        boolean passable = true;
        // A 3×3 grid covers both swept edges and the body centre. Any sample without floor makes
        // the path impassable.
        double[] xs = {swept.minX - 0.01, body.x(), swept.maxX + 0.01};
        double[] zs = {swept.minZ - 0.01, body.z(), swept.maxZ + 0.01};
        for (double x : xs) {
            for (double z : zs) {
                // The nominal height is 1.1 below the body. The ray starts 0.5 above the body and
                // reaches 3.6 below it.
                HexbotGeometry.Point floor = ground(new HexbotGeometry.Point(x, body.y() - 1.1, z));
                if (floor == null) {
                    passable = false;
                } else {
                    highest = Math.max(highest, floor.y());
                }
            }
        }
        int localShapes = 0;
        for (VoxelShape shape : level().getBlockCollisions(this, swept)) {
            // Gives up on crowded areas rather than scanning more than 128 shapes.
            if (++localShapes > 128) {
                return new Clearance(Double.NaN, false, false);
            }
            AABB obstacle = shape.bounds();
            // Only shapes that start at the hull's floor and rise at most 1.25 above it count as
            // climbable steps. Taller or overhead shapes are left to the headroom test.
            if (obstacle.minY <= hull.minY + 0.04 && obstacle.maxY - hull.minY <= 1.25) {
                highest = Math.max(highest, obstacle.maxY);
            }
        }
        // Converts a floor height into a body-origin height with a 0.12 margin. For example, a
        // step top at 65.0 with hull bottom 64.0 and body at 64.4 gives 65.52.
        double height = Double.isFinite(highest) ? highest + body.y() - hull.minY + 0.12 : Double.NaN;
        // Lifts the swept box by the planned climb and requires it to hit no blocks. An unknown
        // height counts as headroom.
        boolean headroom = !Double.isFinite(height) || !level()
                .getBlockCollisions(this, swept.move(0, Math.max(0, height - body.y()), 0)).iterator().hasNext();
        boolean clear = passable && headroom;
        return new Clearance(height, clear, headroom);
    }

    private HexbotGeometry.Point bodyOrigin() {
        return new HexbotGeometry.Point(getX(), getY() + BODY_OFFSET, getZ());
    }

    private boolean loaded(double x, double z) {
        // Uses the entity's own Y, so the check covers the column's chunk, not a particular
        // height.
        BlockPos at = BlockPos.containing(x, getY(), z);
        return level().hasChunkAt(at) && level().getWorldBorder().isWithinBounds(at);
    }

    private HexbotGeometry.Point ground(HexbotGeometry.Point nominal) {
        if (!nominal.finite() || !loaded(nominal.x(), nominal.z())) {
            return null;
        }
        // The ray starts at least 0.5 above the body so footholds up on ledges are found, and it
        // ends 2.5 below the nominal point.
        double top = Math.max(nominal.y() + 1.6, bodyOrigin().y() + 0.5);
        double bottom = nominal.y() - 2.5;
        if (top > level().getMaxBuildHeight() - 1 || bottom < level().getMinBuildHeight()) {
            return null;
        }
        if (++terrainQueries > MAX_TERRAIN_QUERIES) {
            return null;
        }
        Vec3 start = new Vec3(nominal.x(), top, nominal.z());
        Vec3 end = new Vec3(nominal.x(), bottom, nominal.z());
        BlockHitResult hit = level().clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Misses, rays that start inside a block, and hits on a side or underside all give no
        // foothold.
        if (hit.getType() != HitResult.Type.BLOCK || hit.isInside() || hit.getDirection() != Direction.UP) {
            return null;
        }
        Vec3 p = hit.getLocation();
        return new HexbotGeometry.Point(p.x, p.y, p.z);
    }

    private HexbotGeometry.Point groundTarget(HexbotGeometry.Point nominal) {
        HexbotGeometry.Point main = ground(nominal);
        // A direct hit is kept when it lies between 0.24 below and 1.5 above the nominal height.
        if (main != null && main.y() >= nominal.y() - 0.24 && main.y() <= nominal.y() + 1.5) {
            return main;
        }
        // Fall back to the closest foothold on the neighbouring block edges
        HexbotGeometry.Point best = main;
        // Samples sit 0.125 past the edges of the nominal point's block. For x 10.3 they are
        // 9.875, 10.3 and 11.125.
        double[] xs = {Math.floor(nominal.x()) - 0.125, nominal.x(), Math.ceil(nominal.x()) + 0.125};
        double[] zs = {Math.floor(nominal.z()) - 0.125, nominal.z(), Math.ceil(nominal.z()) + 0.125};
        for (int x = 0; x < xs.length; x++) {
            for (int z = 0; z < zs.length; z++) {
                if (x != 1 || z != 1) {
                    HexbotGeometry.Point candidate = ground(new HexbotGeometry.Point(xs[x], nominal.y(), zs[z]));
                    // Picks the candidate nearest in 3D. best starts as the out-of-window direct
                    // hit, so a neighbour must beat it, and null means none of the nine samples
                    // found a foothold.
                    if (candidate != null && (best == null || candidate.distance(nominal) < best.distance(nominal))) {
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Runs on the client before the server-only part below and keeps the prior rig for
            // blending.
            HexbotFrame next = presentation(1);
            previousRig = rig;
            // Solving happens only when the new frame no longer matches the current rig.
            if (rig == null || !rig.matches(next)) {
                rig = HexbotRigPose.solve(next);
            }
            if (previousRig == null) {
                previousRig = rig;
            }
        }
        if (level().isClientSide || gait == null || isRemoved()) {
            return;
        }
        HexbotGeometry.Point origin = bodyOrigin();
        // Foot offsets from the body are synced as fixed-point values (1/4096 block)
        int[] points = new int[18];
        for (int i = 0; i < 6; i++) {
            HexbotGeometry.Point p = gait.foot(i).point().subtract(origin);
            // Offsets past 8 blocks would also fail HexbotFrame on the client. Dropping the gait
            // makes the next travel reset every foot.
            if (!p.finite() || p.length() > 8) {
                gait = null;
                return;
            }
            // 8 × 4096 = 32768, so every accepted offset fits an int. Precision is 1/4096 block.
            points[i * 3] = (int) Math.round(p.x() * 4096);
            points[i * 3 + 1] = (int) Math.round(p.y() * 4096);
            points[i * 3 + 2] = (int) Math.round(p.z() * 4096);
        }
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("Feet", points);
        tag.putDouble("X", origin.x());
        tag.putDouble("Y", origin.y());
        tag.putDouble("Z", origin.z());
        tag.putFloat("Yaw", getYRot());
        tag.putFloat("Pitch", getXRot());
        tag.putFloat("Roll", getRoll());
        entityData.set(POSE, tag);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key != POSE || !level().isClientSide) {
            return;
        }
        CompoundTag tag = entityData.get(POSE);
        int[] data = tag.getIntArray("Feet");
        // Also skips the initial empty tag, whose missing Feet key reads as an empty array.
        if (data.length != 18) {
            return;
        }
        HexbotGeometry.Point origin = new HexbotGeometry.Point(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        HexbotGeometry.Point[] points = new HexbotGeometry.Point[6];
        for (int i = 0; i < 6; i++) {
            points[i] = origin.add(new HexbotGeometry.Point(
                    data[i * 3] / 4096.0, data[i * 3 + 1] / 4096.0, data[i * 3 + 2] / 4096.0));
        }
        try {
            HexbotFrame next = new HexbotFrame(origin, tag.getFloat("Yaw"), tag.getFloat("Pitch"),
                    tag.getFloat("Roll"), points);
            // On the first snapshot, previous equals next, so nothing blends from an absent pose.
            previousFrame = currentFrame == null ? next : currentFrame;
            currentFrame = next;
            receivedAt = tickCount;
        } catch (IllegalArgumentException ignored) {
            currentFrame = null;
            previousFrame = null;
        }
    }

    public HexbotFrame presentation(float partial) {
        if (currentFrame != null) {
            // The blend spans two ticks. Received at tick 100 and read at tick 101 with partial
            // 0.5, t is 0.75. lerp clamps t to 1 after that.
            return previousFrame.lerp(currentFrame, (tickCount - receivedAt + partial) / 2.0);
        }
        HexbotGeometry.Point origin = bodyOrigin();
        HexbotGeometry.Point[] points = new HexbotGeometry.Point[6];
        for (int i = 0; i < 6; i++) {
            // With no synced frame, each foot sits at its rest offset rotated by the current yaw.
            points[i] = origin.add(HexbotGeometry.rest(i).rotate(-Math.toRadians(getYRot())));
        }
        return new HexbotFrame(origin, getYRot(), getXRot(), getRoll(), points);
    }

    public HexbotRigPose rig(float partial) {
        if (rig == null) {
            rig = HexbotRigPose.solve(presentation(1));
            previousRig = rig;
        }
        // Blends the prior and current rig by the frame's partial tick, clamped to 0..1.
        return previousRig.lerp(rig, Mth.clamp(partial, 0, 1));
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Legs reach well beyond the small hitbox, so the culling box is enlarged to keep them
        // visible.
        return getBoundingBox().inflate(3.0, 2.0, 3.0);
    }
}
