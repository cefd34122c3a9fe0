/*
 * Flies a missile that the rider of a DnvBlizzardEntity can steer through a TV view, moving at
 * most one velocity step per tick along its yaw and pitch. bind starts control for a vehicle and
 * session, and steer stores the desired angles, which tick approaches at a limited rate.
 * releaseControl ends the TV session either through the vehicle or directly to the player. Each
 * server step is clipped against the loaded path, then blocks (fluids included), then entities.
 * Contact triggers impact, while a path cut or expiry discards without exploding; clients only
 * extrapolate.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvProjectilePath;
import com.telrelin.doggiesnewvehicle.artillery.compat.DnvSporeScent;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

public final class DnvBlizzardMissile extends JavelinMissileEntity implements IEntityWithComplexSpawn {
    /**
     * UUID of the launching vehicle; it is saved, while sessionId is not.
     */
    private UUID vehicleId;
    private UUID sessionId;
    private boolean impacted;
    private boolean controlled;
    private float desiredYaw;
    private float desiredPitch;
    /**
     * Game time of the last accepted steer; tick releases control once more than 20 ticks pass
     * without one.
     */
    private long lastSteerTick = Long.MIN_VALUE;
    /**
     * Ticks flown; together with travelled it feeds BlizzardMissileFlight.expired.
     */
    private int flightAge;
    private double travelled;

    public DnvBlizzardMissile(EntityType<? extends DnvBlizzardMissile> type, Level level) {
        super(type, level);
    }

    /**
     * Renders up to 256 blocks away, since 65536 is 256 squared.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance >= 0 && distance < 65536.0;
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    /**
     * Sends velocity and angles so the client starts on the right heading before any motion update
     * arrives.
     */
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        var velocity = this.getDeltaMovement();
        buffer.writeDouble(velocity.x);
        buffer.writeDouble(velocity.y);
        buffer.writeDouble(velocity.z);
        buffer.writeFloat(this.getYRot());
        buffer.writeFloat(this.getXRot());
    }

    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        this.setDeltaMovement(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        this.setYRot(buffer.readFloat());
        this.setXRot(buffer.readFloat());
        // Matching the previous rotations stops the first rendered frame from interpolating from
        // zero.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    /**
     * Converts the launch velocity to Minecraft yaw and pitch, then rebuilds the velocity from
     * those angles so steering and flight share one source. Direction (0, 0, 1) gives yaw 0, and
     * straight up gives pitch -90, because upward is negative pitch.
     */
    void bind(DnvBlizzardEntity vehicle, UUID session) {
        vehicleId = vehicle.getUUID();
        sessionId = session;
        controlled = true;
        lastSteerTick = level().getGameTime();
        var direction = getDeltaMovement().normalize();
        setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        setXRot((float) -Math.toDegrees(Math.asin(Mth.clamp(direction.y, -1, 1))));
        setDeltaMovement(BlizzardMissileFlight.velocity(getYRot(), getXRot()));
        desiredYaw = getYRot();
        desiredPitch = getXRot();
    }

    BlizzardTvNetwork.State state(boolean watching) {
        return new BlizzardTvNetwork.State(vehicleId, getUUID(), sessionId, getId(), watching);
    }

    /**
     * Input counts only if it comes from the owning player, alive and not spectating, riding the
     * launching vehicle that still owns this TV, within the bound session.
     */
    void steer(ServerPlayer player, UUID session, float yaw, float pitch, boolean quit) {
        if (!controlled || !Objects.equals(sessionId, session) || getOwner() != player || !player.isAlive()
                || player.isSpectator() || !(player.getVehicle() instanceof DnvBlizzardEntity vehicle)
                || !vehicle.ownsTv(this) || !vehicle.getUUID().equals(vehicleId)) return;
        if (quit) {
            releaseControl();
            return;
        }
        // At most one angle update is accepted per game tick, and pitch is limited to ±85 degrees.
        if (!BlizzardMissileFlight.validAngles(yaw, pitch) || lastSteerTick == level().getGameTime()) return;
        lastSteerTick = level().getGameTime();
        desiredYaw = Mth.wrapDegrees(yaw);
        desiredPitch = Mth.clamp(pitch, -85, 85);
    }

    /**
     * Returns early once control is gone, so calls from impact, expiry and remove don't repeat.
     * With the vehicle gone, the owner is sent a non-watching state directly.
     */
    void releaseControl() {
        if (!controlled) return;
        controlled = false;
        var vehicle = source();
        if (vehicle != null) vehicle.endTv(this);
        else if (getOwner() instanceof ServerPlayer player) {
            BlizzardTvNetwork.sendState(player, state(false));
        }
    }

    private DnvBlizzardEntity source() {
        if (!(level() instanceof ServerLevel server) || vehicleId == null) return null;
        return server.getEntity(vehicleId) instanceof DnvBlizzardEntity vehicle ? vehicle : null;
    }

    @Override
    public void tick() {
        baseTick();
        // Clients only extrapolate: they derive orientation from the delta movement and advance
        // position by it, keeping the previous angles for interpolation.
        if (level().isClientSide) {
            var direction = getDeltaMovement().normalize();
            this.yRotO = this.getYRot();
            this.xRotO = this.getXRot();
            this.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
            this.setXRot((float) -Math.toDegrees(Math.asin(Mth.clamp(direction.y, -1, 1))));
            setPos(position().add(getDeltaMovement()));
            return;
        }
        // Checked before moving, so a missile loaded at its limits is released and removed at
        // once.
        if (BlizzardMissileFlight.expired(flightAge, travelled)) { releaseControl(); discard(); return; }
        var vehicle = source();
        // Control ends if the vehicle is gone, wrecked or no longer owns the TV, or if the owner
        // is not a live, non-spectating ServerPlayer riding it and still listed by the server. It
        // also ends if no steer arrived for over 20 ticks; the missile then keeps its last
        // heading.
        if ((vehicle == null || !vehicle.ownsTv(this) || vehicle.isWreck() || !(getOwner() instanceof ServerPlayer source)
                || source.getVehicle() != vehicle
                || source.serverLevel().getServer().getPlayerList().getPlayer(source.getUUID()) != source
                || !source.isAlive() || source.isSpectator() || level().getGameTime() - lastSteerTick > 20)
                && controlled) releaseControl();

        if (controlled) {
            setYRot(BlizzardMissileFlight.turn(getYRot(), desiredYaw));
            // Pitch moves at most 6 degrees per tick, so going from 10 toward 30 it reaches 16
            // this tick.
            setXRot(getXRot() + Mth.clamp(desiredPitch - getXRot(), -6, 6));
        }

        Vec3 from = position();
        Vec3 velocity = BlizzardMissileFlight.velocity(getYRot(), getXRot());
        double remaining = Math.max(0, 240.0 - travelled);
        // The full velocity is used until less than 0.6 of the 240-block budget remains; after
        // 239.7 blocks the step is scaled by 0.3 / 0.6 = 0.5.
        Vec3 to = from.add(velocity.scale(Math.min(1.0, remaining / 0.6)));
        Vec3 loadedEnd = BlizzardLoadedPath.clipStep(this, from, to);
        if (loadedEnd == null) { releaseControl(); discard(); return; }
        // boundary holds when clipStep returns a point other than the very to instance, which ends
        // the flight after this step with no explosion.
        boolean boundary = loadedEnd != to;
        to = loadedEnd;
        // Fluid.ANY makes liquids stop the missile.
        BlockHitResult wall = level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        if (wall.getType() != HitResult.Type.MISS) to = wall.getLocation();
        // Excludes the owner and anything whose root vehicle is the launching vehicle.
        var hit = BlizzardTrace.nearest(level(), from, to, target -> target.isAlive()
                && target.isPickable() && !target.isSpectator() && target != this
                && target != getOwner() && (vehicle == null || target.getRootVehicle() != vehicle));
        if (hit != null) to = hit.position();
        travelled += from.distanceTo(to);
        flightAge++;
        setDeltaMovement(velocity);
        setPos(to);
        if (hit != null || wall.getType() != HitResult.Type.MISS) impact();
        else if (boundary || BlizzardMissileFlight.expired(flightAge, travelled)) { releaseControl(); discard(); }
        else syncMotion();
    }

    private void impact() {
        // The impacted flag prevents a second explosion. The blast runs only if
        // DnvProjectilePath.blastLoaded accepts the area, and liquid and spore clean-up are
        // skipped when BlizzardTerrainBlast.apply returns false.
        if (impacted || !(level() instanceof ServerLevel server)) return;
        impacted = true;
        releaseControl();
        setExplosionDamage(50.0F);
        setExplosionRadius(8.0F);
        // The explosion itself breaks no blocks.
        setExplosionDestroy(false);
        if (DnvProjectilePath.blastLoaded(server, position(), getExplosionRadius())) causeExplode(position());
        if (!BlizzardTerrainBlast.apply(server, this, position())) { discard(); return; }
        BlizzardTerrainBlast.clearLiquids(server, this, position());
        DnvSporeScent.clear(server, this, position(), 6);
        discard();
    }

    public boolean forceLoadChunk() { return false; }
    public int getHiddenTicks() { return 0; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("BlizzardFlightAge", flightAge);
        tag.putDouble("BlizzardTravelled", travelled);
        if (vehicleId != null) tag.putUUID("BlizzardVehicle", vehicleId);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Restored values are clamped, and a non-finite distance counts as fully spent, so saved
        // data can't lengthen the flight. Control and session are cleared, so a reloaded missile
        // flies unsteered.
        flightAge = Mth.clamp(tag.getInt("BlizzardFlightAge"), 0, 400);
        double saved = tag.getDouble("BlizzardTravelled");
        travelled = Double.isFinite(saved) ? Mth.clamp(saved, 0,
                240.0) : 240.0;
        vehicleId = tag.hasUUID("BlizzardVehicle") ? tag.getUUID("BlizzardVehicle") : null;
        controlled = false;
        sessionId = null;
        impacted = false;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Releasing here ends the TV view whatever removes the missile.
        releaseControl();
        super.remove(reason);
    }
}
