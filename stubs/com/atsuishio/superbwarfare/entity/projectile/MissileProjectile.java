// Stand-in for Superb Warfare's MissileProjectile: a guided projectile that steers toward its target entity or point.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MissileProjectile extends DestroyableProjectile {
    private String targetUUID = "none";
    private Vec3 targetVec;
    private int guideType;
    private boolean attackMode;
    private boolean top;
    private boolean distracted;
    protected float turnDegrees = 10.0F;

    public MissileProjectile(EntityType<? extends MissileProjectile> type, Level level) {
        super(type, level);
        this.customGravity = 0;
    }

    public String getTargetUUID() {
        return targetUUID;
    }

    public void setTargetUUID(String uuid) {
        this.targetUUID = uuid == null ? "none" : uuid;
    }

    public void setTargetUuid(String uuid) {
        setTargetUUID(uuid);
    }

    public void setTargetVec(Vec3 target) {
        this.targetVec = target;
    }

    public void setGuideType(int guideType) {
        this.guideType = guideType;
    }

    public void setAttackMode(boolean attackMode) {
        this.attackMode = attackMode;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isDistracted() {
        return distracted;
    }

    public int getNoHitTicks() {
        return 0;
    }

    @Override
    public void tick() {
        Vec3 aim = steersBeforeFlight() ? aim() : null;
        if (aim != null) {
            turn(aim.subtract(position()), turnDegrees);
            setDeltaMovement(getLookAngle().scale(getDeltaMovement().length()));
        }
        super.tick();
        if (!level().isClientSide) forceLoadChunk();
    }

    protected boolean steersBeforeFlight() {
        return true;
    }

    /** Where the missile steers: its live target, else its target point; null when it has none, is distracted or stands still. */
    protected Vec3 aim() {
        if (level().isClientSide || distracted || getDeltaMovement().length() < 1.0E-6) return null;
        Entity target = EntityFindUtil.findEntity(level(), targetUUID);
        return target != null && target.isAlive() ? target.getBoundingBox().getCenter() : targetVec;
    }

    /** Would keep the missile's chunk loaded; the host's world is loaded everywhere, so it loads none. */
    public boolean forceLoadChunk() {
        return false;
    }

    /** Turns the missile's heading toward the direction by at most maxDegrees in yaw and in pitch. */
    public void turn(Vec3 direction, float maxDegrees) {
        if (direction.lengthSqr() < 1.0E-12) return;
        Vec3 d = direction.normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, d.y))));
        setYRot(Mth.approachDegrees(getYRot(), yaw, maxDegrees));
        setXRot(Mth.approachDegrees(getXRot(), pitch, maxDegrees));
    }
}
