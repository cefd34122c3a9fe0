/*
 * Spawns smoke and flame particles at anchor points on a wrecked mothership's hull for the local
 * client. MothershipWreckFx turns the camera's distance to the rotated hull surface and the
 * particle setting into a plan of sites, particles per site and a tick interval. A budget shared
 * by every ship then caps how many of those particles are actually emitted on a given game tick.
 */
package com.telrelin.doggiesnewvehicle.boss.client;

import com.telrelin.doggiesnewvehicle.boss.fx.MothershipWreckFx;
import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;
import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;

import org.joml.Quaterniond;

/** Emits budgeted smoke and flame particles from the wreck hull surface. */
public final class MothershipWreckParticles {
    /**
     * Built once from the rig and shared by every wreck, so all ships sample the same surface
     * layout.
     */
    private static final MothershipWreckFx SURFACE =
            new MothershipWreckFx(MothershipRig.get());
    /**
     * One budget for all ships caps the total particles emitted per game tick across every wreck.
     */
    private static final MothershipWreckFx.Budget BUDGET =
            new MothershipWreckFx.Budget();

    private MothershipWreckParticles() {}

    public static void emit(DnvMothershipEntity ship) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ships outside the client's current level, removed ships and intact ships emit nothing.
        if (minecraft.level == null || minecraft.level != ship.level()
                || ship.isRemoved() || !ship.isWreck()) return;

        MothershipRig.V camera = DnvMothershipEntity.v(
                minecraft.gameRenderer.getMainCamera().getPosition());
        MothershipRig.V bottom = DnvMothershipEntity.v(ship.position());
        Quaterniond rotation = MothershipWreckFx.rotation(ship.getYRot(),
                ship.getXRot(), ship.getRoll());
        int particleSetting = minecraft.options.particles().get().getId();
        MothershipWreckFx.Plan plan = MothershipWreckFx.plan(
                SURFACE.distance(camera, bottom, rotation),
                particleSetting);
        if (plan.sites() == 0) return;
        // Adding the entity id staggers ships across ticks, and floorMod keeps the result
        // non-negative; with interval 4, tick 2 and id 6, (2 + 6) mod 4 is 0, so that ship emits
        // this tick.
        if (Math.floorMod(ship.tickCount + ship.getId(), plan.interval()) != 0) return;

        int desired = plan.sites() * plan.particlesPerSite();
        // The claim can grant fewer than desired, in which case only the first sites in order get
        // particles.
        int allowed = BUDGET.claim(minecraft.level, minecraft.level.getGameTime(),
                ship, desired, particleSetting);
        for (int i = 0; i < allowed; i++) {
            // Particles are ordered site by site; with two per site, i = 3 is site 1, particle 1,
            // which is a flame.
            int site = i / plan.particlesPerSite();
            int particle = i % plan.particlesPerSite();
            MothershipRig.V point = SURFACE.world(
                    SURFACE.anchor(ship.tickCount, site), bottom, rotation);
            // Particle index 1 is a flame rising at 0.10, all others are large smoke at 0.16, and
            // the true flag forces them to show.
            minecraft.level.addParticle(
                    particle == 1 ? ParticleTypes.FLAME : ParticleTypes.LARGE_SMOKE,
                    true, point.x(), point.y(), point.z(),
                    0.0D, particle == 1 ? 0.10D : 0.16D, 0.0D);
        }
    }
}
