/*
 * Flies a cold-damage bolt in a straight line at a fixed velocity, in steps of up to 8 blocks. It
 * stops when it hits a block or entity, when BlizzardLoadedPath cuts or rejects a step, after 256
 * blocks, or after BlizzardRules.BOLT_LIFE ticks. On each step the server clips against blocks and
 * then entities, moves to the first contact, deals damage and discards the bolt. The client only
 * slides the bolt along the velocity it received in the spawn data.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;

import java.util.function.DoubleConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

public final class DnvBlizzardColdBolt extends JavelinMissileEntity implements IEntityWithComplexSpawn {
    private static final ResourceKey<DamageType> COLD = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "blizzard_cold"));
    /**
     * Total distance moved; once it reaches 256 the bolt is removed.
     */
    private double travelled;
    /**
     * Set on the first tick or from spawn data and then never changed, so later changes to delta
     * movement don't bend the path.
     */
    private Vec3 flightVelocity;
    /**
     * Optional callback that receives the distance travelled when the server ends the bolt after a
     * step; expiry at the top of tick does not call it.
     */
    DoubleConsumer presentationEnd;

    public DnvBlizzardColdBolt(EntityType<? extends DnvBlizzardColdBolt> type, Level level) {
        super(type, level);
    }

    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) { return super.getAddEntityPacket(tracker); }
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        Vec3 velocity = getDeltaMovement();
        buffer.writeDouble(velocity.x); buffer.writeDouble(velocity.y); buffer.writeDouble(velocity.z);
    }
    /**
     * Storing the velocity here makes lerpMotion ignore the server's motion updates, so the client
     * keeps the spawn velocity.
     */
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        flightVelocity = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        setDeltaMovement(flightVelocity);
    }
    @Override public void lerpMotion(double x, double y, double z) {
        if (flightVelocity == null) super.lerpMotion(x, y, z);
        else setDeltaMovement(flightVelocity);
    }

    @Override public void tick() {
        baseTick();
        if (tickCount > BlizzardRules.BOLT_LIFE || travelled >= 256.0) { discard(); return; }
        Vec3 from = position();
        if (flightVelocity == null) flightVelocity = getDeltaMovement();
        Vec3 velocity = flightVelocity;
        // A non-finite velocity, or a speed under 0.01, has no usable direction to normalize, so
        // the bolt is removed.
        if (!Double.isFinite(velocity.lengthSqr()) || velocity.lengthSqr() < 0.0001) { discard(); return; }
        setDeltaMovement(velocity);
        // Each step is 8 blocks, cut to what remains of 256; after 250 blocks the last step is 6.
        Vec3 to = from.add(velocity.normalize().scale(Math.min(8.0, 256.0 - travelled)));
        // The client moves without collision checks; hits and removal are decided only on the
        // server.
        if (level().isClientSide) { setPos(to); travelled += from.distanceTo(to); return; }
        Vec3 loadedEnd = BlizzardLoadedPath.clipStep(this, from, to);
        if (loadedEnd == null) {
            if (presentationEnd != null) presentationEnd.accept(travelled);
            discard(); return;
        }
        // boundary holds when clipStep returns a point other than the very to instance passed in;
        // the shortened step still flies, but the bolt ends after it.
        boolean boundary = loadedEnd != to;
        to = loadedEnd;
        // Fluids are ignored, so the bolt passes through liquids.
        BlockHitResult wall = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (wall.getType() != HitResult.Type.MISS) to = wall.getLocation();
        var owner = getOwner();
        // Skips the shooter and anything that shares the shooter's root vehicle, so the bolt never
        // strikes its own vehicle or its riders.
        var hit = BlizzardTrace.nearest(level(), from, to, target -> target.isAlive() && target.isPickable()
                && !target.isSpectator() && target != this && target != owner
                && (owner == null || target.getRootVehicle() != owner.getRootVehicle()));
        if (hit != null) to = hit.position();
        travelled += from.distanceTo(to);
        setPos(to);
        // The bolt is the direct entity and the owner the cause, using the blizzard_cold damage
        // type.
        if (hit != null) hit.entity().hurt(new DamageSource(level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(COLD), this, owner),
                BlizzardColdDamage.amount(hit.entity(), false));
        if (boundary || hit != null || wall.getType() != HitResult.Type.MISS || travelled >= 256.0) {
            if (presentationEnd != null) presentationEnd.accept(travelled);
            discard();
        } else syncMotion();
    }

    public boolean forceLoadChunk() { return false; }
    public int getHiddenTicks() { return 0; }
    // A bolt restored from a save is treated as spent and removed on its next tick.
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        travelled = 256.0;
    }
}
