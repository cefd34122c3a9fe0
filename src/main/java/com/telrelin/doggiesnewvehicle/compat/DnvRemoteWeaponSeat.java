/*
 * Provides the invisible, non-colliding seat entity a player rides while operating a remote weapon
 * station. enter builds the seat in front of the station block, places the player on it and
 * records it on the station; each server tick then re-runs valid and either holds the rider in
 * place or closes the seat. A synced menu UUID ties the seat to one open DnvRemoteWeaponMenu, and
 * the synced yaw lets clients read the facing. finish is the single teardown path, and the closing
 * flag makes it run once.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponMenu;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponSeatView;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DnvRemoteWeaponSeat extends Entity implements DnvRemoteWeaponSeatView {
    /**
     * Identity of the menu this seat belongs to; empty until enter sets it, so matchesMenu is
     * false for a seat that was never entered.
     */
    private static final EntityDataAccessor<Optional<UUID>> MENU = SynchedEntityData.defineId(DnvRemoteWeaponSeat.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(DnvRemoteWeaponSeat.class, EntityDataSerializers.FLOAT);
    private ServerPlayer actor;
    private BlockEntity anchor;
    private Direction facing;
    private Vec3 originalPosition;
    /**
     * Set on the first finish call; it also makes canAddPassenger refuse riders during and after
     * teardown.
     */
    private boolean closing;

    public DnvRemoteWeaponSeat(EntityType<? extends DnvRemoteWeaponSeat> type, Level level){super(type,level);noPhysics=true;setNoGravity(true);}
    @Override protected void defineSynchedData(SynchedEntityData.Builder b){b.define(MENU,Optional.empty());b.define(YAW,0F);}
    @Override public boolean matchesMenu(UUID identity){return entityData.get(MENU).filter(identity::equals).isPresent();}
    @Override public float facingYaw(){return entityData.get(YAW);}
    @Override public float facingPitch(){return 42F;}
    /**
     * Nothing is saved, so a reloaded seat has no actor and closes itself on its first server
     * tick.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag){}
    @Override protected void addAdditionalSaveData(CompoundTag tag){}
    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity){return super.getAddEntityPacket(entity);}
    @Override public boolean isPickable(){return false;}
    @Override public boolean canBeCollidedWith(){return false;}
    @Override public boolean canCollideWith(Entity e){return false;}
    /**
     * Only the recorded actor may mount, only while the seat is empty and not closing; enter must
     * set actor before startRiding for this to pass.
     */
    @Override protected boolean canAddPassenger(Entity e){return e==actor&&getPassengers().isEmpty()&&!closing;}

    /**
     * Example: station at (10,64,10) facing NORTH gives the block (10,64,9) and the seat point
     * (10.5,64,9.5).
     */
    static Vec3 position(BlockPos pos, Direction facing){return Vec3.atBottomCenterOf(pos.relative(facing));}

    /**
     * Returns "NONE" when entry may go ahead, otherwise a reason code. A player already riding is
     * allowed only when that vehicle is their own seat and it matches the menu they have open.
     */
    static String rejection(ServerPlayer player, BlockEntity anchor){
        if(player.isSleeping()||player.isSpectator()||!player.isAlive()) return "ACTOR_UNAVAILABLE";
        if(player.isPassenger()){
            if(!(player.getVehicle()instanceof DnvRemoteWeaponSeat seat&&seat.actor==player&&player.containerMenu instanceof DnvRemoteWeaponMenu menu&&seat.matchesMenu(menu.identity))) return "ALREADY_RIDING";
        }
        BlockState state=anchor.getBlockState();
        if(!state.hasProperty(DnvRemoteWeaponStationContent.FACING)) return "STATION_CHANGED";
        Vec3 seatPosition=position(anchor.getBlockPos(),state.getValue(DnvRemoteWeaponStationContent.FACING));
        return safe(player,seatPosition,true)?"NONE":"SEAT_BLOCKED";
    }

    // With checkOccupants set, the spot also has to be free of other living entities and seats.
    static boolean safe(ServerPlayer player, Vec3 position, boolean checkOccupants){
        ServerLevel level=player.serverLevel();
        BlockPos feet=BlockPos.containing(position);
        AABB body=new AABB(position.x-0.3,position.y,position.z-0.3,position.x+0.3,position.y+1.8,position.z+0.3);
        if(level.isOutsideBuildHeight(feet.below())||level.isOutsideBuildHeight(BlockPos.containing(body.maxX,body.maxY,body.maxZ))||!level.getWorldBorder().isWithinBounds(body)) return false;
        for(BlockPos pos:BlockPos.betweenClosed(BlockPos.containing(body.minX,body.minY-1,body.minZ),BlockPos.containing(body.maxX,body.maxY,body.maxZ))) if(!level.hasChunkAt(pos)||!level.getFluidState(pos).isEmpty()) return false;
        if(!level.getBlockState(feet.below()).isFaceSturdy(level,feet.below(),Direction.UP)||!level.noCollision(player,body)) return false;
        return !checkOccupants||level.getEntities(player,body,e->e!=player.getVehicle()&&e.isAlive()&&(e instanceof LivingEntity||e instanceof DnvRemoteWeaponSeat)).isEmpty();
    }

    /**
     * Returns null and discards the seat if it cannot be added, the station block entity has
     * changed, the spot is unsafe or riding fails. Yaw faces away from facing, so NORTH gives
     * SOUTH, which is yaw 0.
     */
    static DnvRemoteWeaponSeat enter(ServerPlayer player, BlockEntity anchor, UUID identity){
        var seat=DnvRemoteWeaponStationContent.SEAT_TYPE.create(player.serverLevel());
        if(seat==null) return null;
        seat.actor=player; seat.anchor=anchor; seat.facing=anchor.getBlockState().getValue(DnvRemoteWeaponStationContent.FACING); seat.originalPosition=player.position();
        seat.entityData.set(MENU,Optional.of(identity)); seat.entityData.set(YAW,seat.facing.getOpposite().toYRot()); seat.setPos(position(anchor.getBlockPos(),seat.facing));
        if(!player.serverLevel().addFreshEntity(seat)||DnvRemoteWeaponServices.anchor(player.serverLevel(),anchor.getBlockPos())!=anchor||!safe(player,seat.position(),false)||!player.startRiding(seat,true)){seat.discard();return null;}
        ((DnvRemoteWeaponStationContent.StationBlockEntity)anchor).occupiedSeat=seat;
        // Snaps the player onto the seat at once so the 0.25-block distance check in valid holds
        // on the first tick; the teleport then sends the fixed rotation to the client.
        seat.positionRider(player,Entity::setPos);
        player.connection.teleport(player.getX(),player.getY(),player.getZ(),seat.facingYaw(),seat.facingPitch());
        return seat;
    }

    /**
     * Any failure makes tick close the seat. 0.0625 is 0.25 squared, so the rider must stay within
     * a quarter block of the seat. The station must still resolve to the same block entity with
     * the same facing.
     */
    boolean valid(ServerPlayer player, BlockEntity expectedAnchor){
        if(closing||isRemoved()||actor!=player||anchor!=expectedAnchor||player.getVehicle()!=this||player.level()!=level()||!player.isAlive()||player.isRemoved()||player.server.getPlayerList().getPlayer(player.getUUID())!=player) return false;
        if(!(player.containerMenu instanceof DnvRemoteWeaponMenu menu)||!matchesMenu(menu.identity)) return false;
        return player.position().distanceToSqr(position())<0.0625&&DnvRemoteWeaponServices.anchor(player.serverLevel(),anchor.getBlockPos())==anchor&&anchor.getBlockState().getValue(DnvRemoteWeaponStationContent.FACING)==facing&&safe(player,position(),false);
    }

    static boolean permits(ServerPlayer player, BlockEntity anchor){return player.getVehicle() instanceof DnvRemoteWeaponSeat seat&&seat.valid(player,anchor);}
    /**
     * Sets the current and previous rotations, plus head and body yaw, so the rider's view stays
     * fixed without being interpolated away.
     */
    @Override protected void positionRider(Entity rider, Entity.MoveFunction move){if(!hasPassenger(rider))return;move.accept(rider,getX(),getY(),getZ());rider.setYRot(facingYaw());rider.setXRot(facingPitch());rider.yRotO=facingYaw();rider.xRotO=facingPitch();if(rider instanceof LivingEntity l){l.setYHeadRot(facingYaw());l.setYBodyRot(facingYaw());l.yHeadRotO=facingYaw();l.yBodyRotO=facingYaw();}}
    @Override public void tick(){super.tick();if(!(level()instanceof ServerLevel))return;if(actor!=null&&valid(actor,anchor))positionRider(actor,Entity::setPos);else close();}
    /**
     * Tries dismount spots in order: the seat spot, the position before entry, then one block out
     * in each horizontal direction, with occupants checked for all but the seat spot. A rider more
     * than a quarter block away, or not the actor, stays where they are.
     */
    @Override public Vec3 getDismountLocationForPassenger(LivingEntity rider){if(actor!=rider||actor.level()!=level())return rider.position();if(rider.position().distanceToSqr(position())>=0.0625)return rider.position();if(safe(actor,position(),false))return position();if(originalPosition!=null&&safe(actor,originalPosition,true))return originalPosition;for(Direction d:Direction.Plane.HORIZONTAL){Vec3 p=position().add(d.getStepX(),0,d.getStepZ());if(safe(actor,p,true))return p;}return rider.position();}
    /**
     * release leaves the menu open; close also closes it.
     */
    void release(){finish(false);} void close(){finish(true);}
    /**
     * The station's occupiedSeat is cleared only if it still points to this seat, so a newer seat
     * is left untouched.
     */
    private void finish(boolean closeMenu){if(closing)return;closing=true;if(actor!=null){if(actor.getVehicle()==this)actor.stopRiding();if(closeMenu&&actor.containerMenu instanceof DnvRemoteWeaponMenu menu&&matchesMenu(menu.identity))actor.closeContainer();}if(anchor instanceof DnvRemoteWeaponStationContent.StationBlockEntity station&&station.occupiedSeat==this)station.occupiedSeat=null;discard();actor=null;anchor=null;}
}
