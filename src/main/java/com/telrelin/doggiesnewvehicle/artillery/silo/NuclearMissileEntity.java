/*
 * Models a silo-launched missile entity that sits on a silo rack until armed, then flies a staged
 * path towards a target block under server control and records an impact. The server side owns the
 * real state (armed, age, stage, owner UUIDs) and mirrors armed, age and health into synced data
 * that client-side accessors read. Calls run in order: initializeRack or initialize on the server,
 * then arm once NuclearSiloStore has a committed flight of the matching payload kind, then tick
 * each game tick. Landing, removal and loading all route back through NuclearSiloStore and
 * SiloChunkTickets, so flight records and chunk tickets follow the entity.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.atsuishio.superbwarfare.entity.OBBEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCompoundCollider;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNuclearInterceptionTarget;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPhysicalArmor;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryEntities;
import com.telrelin.doggiesnewvehicle.core.DnvArmorDamageTags;
import com.telrelin.doggiesnewvehicle.core.DnvArmorRules;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class NuclearMissileEntity extends Entity
        implements IEntityWithComplexSpawn, DnvCompoundCollider, OBBEntity, DnvPhysicalArmor,
        DnvNuclearInterceptionTarget {
    public static final float MAX_HEALTH = 500F;

    /**
     * ARMED and AGE mirror the server fields armed and age for clients, while HEALTH is the only
     * store of health on both sides.
     */
    private static final EntityDataAccessor<Boolean> ARMED =
            SynchedEntityData.defineId(NuclearMissileEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(NuclearMissileEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HEALTH =
            SynchedEntityData.defineId(NuclearMissileEntity.class, EntityDataSerializers.FLOAT);

    private UUID actor;
    private UUID silo;
    private BlockPos target;
    private int age;
    /**
     * Flight stage carried between ticks, since NuclearFlight.stage takes the previous stage as
     * input; it starts at CLIMB and is saved by name.
     */
    private NuclearFlight.Stage stage = NuclearFlight.Stage.CLIMB;
    private boolean armed;
    private boolean racked;
    /**
     * Consecutive ticks a racked missile has spent without its silo claiming it; reset to zero
     * whenever the silo owns the rack.
     */
    private int missingRackTicks;
    /**
     * Set only by readAdditionalSaveData when a saved tag fails validation; the next server tick
     * discards the entity.
     */
    private boolean invalid;
    /**
     * Gate that tick consults with the server game time; a tick the gate does not claim does
     * nothing on the server.
     */
    private final NuclearTickGate clock = new NuclearTickGate();

    public NuclearMissileEntity(EntityType<? extends NuclearMissileEntity> type, Level level) {
        super(type, level);
        // Movement is driven entirely by tick through setPos, so vanilla gravity is turned off.
        setNoGravity(true);
    }

    /**
     * True only when the DOGEGG_MISSILE registry entry is bound and is this entity's type; it
     * selects both the payload kind and the collision shape.
     */
    public boolean dogEgg() {
        return DnvArtilleryEntities.DOGEGG_MISSILE.isBound()
                && getType() == DnvArtilleryEntities.DOGEGG_MISSILE.get();
    }

    public SiloPayloadKind payloadKind() {
        return dogEgg() ? SiloPayloadKind.DOGEGG : SiloPayloadKind.NUCLEAR;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ARMED, false);
        builder.define(AGE, 0);
        builder.define(HEALTH, MAX_HEALTH);
    }

    public float getHealth() {
        return entityData.get(HEALTH);
    }

    @Override
    public float ordinaryArmorReduction() {
        return DnvArmorRules.Profile.SPECIAL.reduction();
    }

    /**
     * Prepares a launch on the server: throws on the client, once armed, or for any null argument,
     * and for a racked missile demands that the launch UUID equal the rack UUID so the store's
     * flight key matches this entity. Pitch -90 points the missile straight up.
     */
    public void initialize(UUID launch, UUID actor, UUID silo, BlockPos target, Vec3 origin) {
        if (level().isClientSide || armed || launch == null || actor == null || silo == null
                || target == null) {
            throw new IllegalStateException("Invalid missile initialization");
        }
        if (racked && !getUUID().equals(launch)) {
            throw new IllegalStateException("Rack identity changed");
        }
        setUUID(launch);
        this.actor = actor;
        this.silo = silo;
        this.target = target.immutable();
        setPos(origin);
        setXRot(-90F);
    }

    /**
     * Places an unarmed missile on a silo rack under the given UUID; that id later becomes the key
     * arm checks against NuclearSiloStore.
     */
    public void initializeRack(UUID id, UUID actor, UUID silo, Vec3 origin, float yaw) {
        if (level().isClientSide || armed || id == null || actor == null || silo == null) {
            throw new IllegalStateException("Invalid rack");
        }
        setUUID(id);
        this.actor = actor;
        this.silo = silo;
        this.racked = true;
        setPos(origin);
        setYRot(yaw);
        setXRot(-90F);
    }

    /**
     * Racked missiles that are armed or failed load validation are not counted as the facility's
     * rack entries.
     */
    public boolean belongsToRack(UUID facility) {
        return racked && !armed && !invalid && facility.equals(silo);
    }

    /**
     * Arming succeeds only on the server when the store has a committed flight under this UUID
     * whose kind matches payloadKind; clearing racked moves tick from the rack branch to flight.
     */
    public void arm() {
        if (!(level() instanceof ServerLevel server)
                || !NuclearSiloStore.get(server).committed(getUUID())
                || NuclearSiloStore.get(server).flight(getUUID()) == null
                || NuclearSiloStore.get(server).flight(getUUID()).kind() != payloadKind()) {
            throw new IllegalStateException("Launch not committed");
        }
        racked = false;
        armed = true;
        entityData.set(ARMED, true);
    }

    @Override
    public Entity changeDimension(DimensionTransition destination) {
        // Returning null keeps the missile from being moved to another dimension.
        return null;
    }

    @Override
    public boolean armed() {
        // Clients have no server value in the plain field, so they read the synced flag.
        return level().isClientSide ? entityData.get(ARMED) : armed;
    }

    @Override
    public Entity interceptionOwner() {
        if (actor == null) {
            return null;
        }
        // The server resolves any entity by UUID; the client can only resolve players, so a
        // non-player owner yields null there.
        return level() instanceof ServerLevel server ? server.getEntity(actor)
                : level().getPlayerByUUID(actor);
    }

    @Override
    public List<AABB> dnv$collisionBoxes() {
        return dogEgg()
                ? NuclearCollision.dogEgg(getYRot(), getXRot(), position())
                : NuclearCollision.missile(getYRot(), getXRot(), position());
    }

    @Override
    public List<OBB> getOBBs() {
        // Each axis-aligned collision box becomes an OBB with the same centre, half its size on
        // each axis and identity rotation; a 2 by 4 by 2 box gives half extents 1, 2, 1.
        return dnv$collisionBoxes().stream()
                .map(box -> new OBB(new Vector3d(box.getCenter().x, box.getCenter().y, box.getCenter().z),
                        new Vector3d(box.getXsize() / 2, box.getYsize() / 2, box.getZsize() / 2),
                        new Quaterniond(), OBB.Part.EMPTY))
                .toList();
    }

    @Override
    public boolean enableAABB() {
        return false;
    }

    /**
     * Shifts every collision box by offset and reports any overlap with the unit cube of the
     * block.
     */
    public boolean isInObb(BlockPos position, Vec3 offset) {
        return dnv$collisionBoxes().stream()
                .anyMatch(box -> box.move(offset).intersects(new AABB(position)));
    }

    public boolean isInObb(Entity entity, Vec3 offset) {
        return dnv$collisionBoxes().stream()
                .anyMatch(box -> box.move(offset).intersects(entity.getBoundingBox()));
    }

    @Override
    public boolean isPickable() {
        // Only armed, live missiles can be targeted or hit.
        return armed() && !isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage counts only on the server, against an armed, valid, live missile, for a finite
        // positive amount.
        if (level().isClientSide || !armed || invalid || isRemoved()
                || !Float.isFinite(amount) || amount <= 0F || isInvulnerableTo(source)) {
            return false;
        }
        var laser = source.is(ModDamageTypes.LASER)
                || source.is(ModDamageTypes.LASER_STATIC)
                || source.is(ModDamageTypes.LASER_HEADSHOT);
        // Lasers skip armor reduction; ordinary physical damage goes through the SPECIAL profile
        // reduction; any other source must carry the SPECIAL tag and is taken at full amount, or
        // it is ignored.
        var physical = !laser && DnvArmorRules.ordinaryPhysical(source);
        if (!physical && !laser && !source.is(DnvArmorDamageTags.SPECIAL)) {
            return false;
        }
        var damage = physical
                ? DnvArmorRules.apply(ordinaryArmorReduction(), amount)
                : amount;
        // The tagged-projectile rule sees both the raw amount and the reduced damage, and its
        // result is checked again so a zero or non-finite value changes nothing.
        damage = DnvTaggedProjectileArmor.apply(source, amount, damage);
        if (!Float.isFinite(damage) || damage <= 0F) {
            return false;
        }
        // Health is floored at zero and the missile is discarded there; 500 health taking 120
        // leaves 380, while 80 health taking 120 ends at 0 and discards.
        var remaining = Math.max(0F, getHealth() - damage);
        entityData.set(HEALTH, remaining);
        if (remaining <= 0F) {
            discard();
        }
        return true;
    }

    @Override
    protected AABB makeBoundingBox() {
        // The collision boxes depend on yaw and pitch, so the bounding box follows the missile's
        // orientation.
        return NuclearCollision.envelope(dnv$collisionBoxes());
    }

    public int flightAge() {
        return level().isClientSide ? entityData.get(AGE) : age;
    }

    public long lastServerTick() {
        return clock.last();
    }

    @Override
    public boolean isAlwaysTicking() {
        // Server copies keep ticking wherever they are; clients follow the normal rules.
        return !level().isClientSide;
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level() instanceof ServerLevel server) {
            NuclearRuntimeEvents.track(server, this);
        }
    }

    @Override
    public void tick() {
        // Clients only run vanilla entity ticking; all flight, rack and damage logic is
        // server-only.
        if (level().isClientSide) {
            super.tick();
            return;
        }
        if (!(level() instanceof ServerLevel server)
                || !clock.claim(server.getGameTime())) {
            return;
        }
        super.tick();
        if (invalid) {
            discard();
            return;
        }
        // A racked, unarmed missile stays put; if the silo recovers it as a committed launch it
        // leaves the rack and continues into flight this same tick.
        if (racked && !armed) {
            var owner = server.getEntity(silo);
            if (owner instanceof NuclearSiloEntity facility
                    && facility.recoverCommittedRack(this)) {
                racked = false;
            }
            if (racked) {
                if (owner instanceof NuclearSiloEntity facility
                        && facility.ownsRack(getUUID())) {
                    missingRackTicks = 0;
                } else if (++missingRackTicks > 40) {
                    discard();
                }
                setDeltaMovement(Vec3.ZERO);
                return;
            }
        }
        var store = NuclearSiloStore.get(server);
        var flight = store.flight(getUUID());
        // A flight must still exist, be committed and match the payload kind, and age must be
        // below lifeTicks; otherwise discard also forgets the flight.
        if (invalid || !armed || target == null || flight == null || !flight.committed()
                || flight.kind() != payloadKind()
                || age >= NuclearRules.DEFAULT.lifeTicks()) {
            discard();
            return;
        }
        var from = position();
        // Stage is advanced first so this tick's velocity uses the new stage.
        stage = NuclearFlight.stage(point(from), point(target.getCenter()), stage, NuclearRules.DEFAULT);
        var velocity = NuclearFlight.velocity(
                point(from), point(target.getCenter()), age, stage, NuclearRules.DEFAULT);
        var motion = new Vec3(velocity.x(), velocity.y(), velocity.z());
        // Chunk tickets are refreshed from the current position and this tick's velocity before
        // moving.
        SiloChunkTickets.update(server, getUUID(), NuclearFlight.chunks(point(from), velocity));
        var to = from.add(motion);
        setDeltaMovement(motion);
        // Before exitTicks the missile moves without turning or collision sweeps.
        if (age >= NuclearRules.DEFAULT.exitTicks()) {
            var horizontal = Math.hypot(motion.x, motion.z);
            if (motion.lengthSqr() > 1.0E-8D) {
                setYRot(NuclearFlight.yaw(velocity, getYRot()));
                // Pitch is the negated elevation because negative XRot points up: motion (3, 4, 0)
                // has horizontal 3, elevation about 53.1 degrees, so XRot about -53.1. The 1e-8
                // guard keeps the last heading when motion is near zero.
                setXRot((float) -Math.toDegrees(Math.atan2(motion.y, horizontal)));
            }
            var collision = NuclearMissileCollision.sweep(
                    server, this, dnv$collisionBoxes(), motion, silo);
            // When the sweep reports unloaded terrain the missile is discarded rather than moved.
            if (!collision.loaded()) {
                discard();
                return;
            }
            // A finite fraction means the sweep hit something, and the missile lands at the
            // reported contact.
            if (Double.isFinite(collision.fraction())) {
                land(server, collision.contact());
                return;
            }
            // In DIVE a target centre within one step plus 0.5 blocks counts as arrival; with a
            // step of length 3 that is 3.5 blocks.
            if (stage == NuclearFlight.Stage.DIVE
                    && from.distanceTo(target.getCenter()) <= motion.length() + 0.5D) {
                land(server, target.getCenter());
                return;
            }
        }
        // The destination, not the current position, must lie inside the world border.
        if (!server.getWorldBorder().isWithinBounds(BlockPos.containing(to))) {
            discard();
            return;
        }
        setPos(to);
        // Age only advances after a completed move; it is mirrored to clients and the new block
        // position is reported to the store.
        age++;
        entityData.set(AGE, age);
        store.observe(getUUID(), blockPosition());
    }

    /**
     * Impact must be recorded before discard, because discard removes the entity with a destroying
     * reason and releaseFlight then forgets the flight.
     */
    private void land(ServerLevel level, Vec3 position) {
        var store = NuclearSiloStore.get(level);
        SiloChunkTickets.release(level, getUUID());
        store.impact(getUUID(), BlockPos.containing(position));
        discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Both remove and onRemovedFromLevel call releaseFlight, so it runs twice on a normal
        // removal.
        releaseFlight(reason);
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        releaseFlight(getRemovalReason());
        super.onRemovedFromLevel();
    }

    /**
     * Untracking always happens on the server; tickets and the flight record are dropped only for
     * destroying reasons, so a chunk unload keeps them.
     */
    private void releaseFlight(RemovalReason reason) {
        if (level() instanceof ServerLevel server) {
            NuclearRuntimeEvents.untrack(server, getUUID());
            if (reason != null && reason.shouldDestroy()) {
                SiloChunkTickets.release(server, getUUID());
                NuclearSiloStore.get(server).forgetFlight(getUUID());
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Schema 2 adds Health; schema 1 tags are still read, with full health.
        tag.putInt("NuclearSchema", 2);
        tag.putFloat("Health", getHealth());
        tag.putBoolean("Armed", armed);
        tag.putBoolean("Racked", racked);
        tag.putInt("FlightAge", age);
        tag.putString("Stage", stage.name());
        if (actor != null) {
            tag.putUUID("Actor", actor);
        }
        if (silo != null) {
            tag.putUUID("Silo", silo);
        }
        if (target != null) {
            // Target is packed into one long with BlockPos.asLong and read back with BlockPos.of.
            tag.putLong("Target", target.asLong());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        var schema = tag.getInt("NuclearSchema");
        // NBT type ids 4, 3 and 5 are long, int and float; an unknown schema, missing owner UUIDs,
        // no int FlightAge, or an unracked tag without a long Target marks the entity invalid and
        // stops reading.
        invalid = (schema != 1 && schema != 2)
                || !tag.hasUUID("Actor")
                || !tag.hasUUID("Silo")
                || (!tag.getBoolean("Racked") && !tag.contains("Target", 4))
                || !tag.contains("FlightAge", 3);
        if (invalid) {
            return;
        }
        // Schema 1 has no saved health and restores MAX_HEALTH; otherwise health must be present,
        // finite and in (0, 500].
        var health = schema == 1 ? MAX_HEALTH : tag.getFloat("Health");
        if ((schema == 2 && !tag.contains("Health", 5))
                || !Float.isFinite(health)
                || health <= 0F
                || health > MAX_HEALTH) {
            invalid = true;
            return;
        }
        entityData.set(HEALTH, health);
        actor = tag.getUUID("Actor");
        silo = tag.getUUID("Silo");
        target = tag.contains("Target") ? BlockPos.of(tag.getLong("Target")) : null;
        age = tag.getInt("FlightAge");
        armed = tag.getBoolean("Armed");
        racked = tag.getBoolean("Racked");
        try {
            // An unknown stage name throws from valueOf and marks the entity invalid.
            stage = tag.contains("Stage")
                    ? NuclearFlight.Stage.valueOf(tag.getString("Stage"))
                    : NuclearFlight.Stage.CLIMB;
        } catch (IllegalArgumentException bad) {
            invalid = true;
            return;
        }
        // A missile cannot be both racked and armed, and its age must lie between 0 and lifeTicks
        // inclusive.
        invalid = age < 0 || age > NuclearRules.DEFAULT.lifeTicks() || racked && armed;
        entityData.set(ARMED, armed);
        entityData.set(AGE, age);
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        // Age and armed travel in the spawn packet so client accessors are correct from the first
        // frame; readSpawnData reads them back in this order.
        buffer.writeInt(age);
        buffer.writeBoolean(armed);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        entityData.set(AGE, buffer.readInt());
        entityData.set(ARMED, buffer.readBoolean());
    }

    private static NuclearFlight.Point point(Vec3 p) {
        return new NuclearFlight.Point(p.x, p.y, p.z);
    }
}
