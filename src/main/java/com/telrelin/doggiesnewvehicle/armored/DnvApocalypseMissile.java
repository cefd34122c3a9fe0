/*
 * Steers a Javelin-based missile whose homing target the server rechecks on every tick before the
 * inherited flight logic runs. A missile launched for an allied tank carries that tank's UUID in
 * persistent data and is judged by the tank's readiness and allied target rules. Any other missile
 * is judged through ApocalypseTargeting from its owner's root vehicle. A failed check clears the
 * target.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.resource.model.ProjectileModelReloadListener;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.telrelin.doggiesnewvehicle.api.combat.DnvUpperAirspaceProjectile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class DnvApocalypseMissile extends JavelinMissileEntity implements DnvUpperAirspaceProjectile {
    private static final String ALLIED_SOURCE = "DnvAlliedApocalypseSource";
    public DnvApocalypseMissile(EntityType<? extends DnvApocalypseMissile> type, Level level) { super(type, level); }

    /**
     * Once this UUID is stored, the allied branch in tick replaces the regular targeting check for
     * the rest of the flight.
     */
    void markAllied(DnvAlliedApocalypseEntity source) {
        getPersistentData().putUUID(ALLIED_SOURCE, source.getUUID());
    }

    @Override public void tick() {
        this.getPersistentData().putBoolean("DnvVlsOwned", true);
        // Skipped on the client and while distracted, so the target is only revalidated on the
        // server.
        if (this.level() instanceof ServerLevel server && !isDistracted()) {
            Entity target = EntityFindUtil.findEntity(this.level(), this.getTargetUUID());
            Entity owner = this.getOwner();
            // A target that the server no longer holds as this exact entity under its UUID becomes
            // null for the checks below.
            if (target != null && server.getEntity(target.getUUID()) != target) target = null;
            // With no owner, the missile itself is the source for the targeting check.
            Entity source = owner == null ? this : owner.getRootVehicle();
            boolean valid;
            if (getPersistentData().hasUUID(ALLIED_SOURCE)) {
                Entity entity = server.getEntity(getPersistentData().getUUID(ALLIED_SOURCE));
                // A missing or unready tank fails the check just as an ineligible target does.
                valid = entity instanceof DnvAlliedApocalypseEntity tank && tank.autonomousReady() && ApocalypseAlliedTargets.eligible(tank, target);
            } else valid = ApocalypseTargeting.eligible(source, owner, target);
            if (!valid) this.setTargetUUID("none");
        }
        this.setTop(false);
        this.getPersistentData().putBoolean("DnvVlsFlight", true);
        super.tick();
    }

    public BakedModelInstance getModelInstance() {
        var id = ResourceLocation.fromNamespaceAndPath("superbwarfare", "models/bedrock/projectile/javelin_missile.geo.json");
        var model = (BakedBedrockModel) ProjectileModelReloadListener.INSTANCE.getModel(id);
        // Returns null while the shared Javelin model is not loaded.
        return model == null ? null : model.createInstance();
    }
    public boolean forceLoadChunk() { return false; }
    public int getFlareHiddenTicks() { return 3; }
    /**
     * Ownerless missiles and missiles with a non-player owner report false.
     */
    @Override public boolean admitsUpperAirspaceCollision() { return getOwner() instanceof Player; }
}
