/*
 * Defines four muzzle-flash presets, each building its flare option once with its own colour,
 * life, fade and expansion. flash sends that flare just ahead of a muzzle along the firing
 * direction, using the preset's speed.
 */
package com.telrelin.libertad.ship;

import com.atsuishio.superbwarfare.client.particle.CannonMuzzleFlareOption;
import com.atsuishio.superbwarfare.tools.ParticleTool;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

enum ShipMuzzleEffects {
    MAIN(0xffe2af, 6, 0.66f, 0.75f, 0.65),
    HEAVY_SECONDARY(0xffd491, 4, 0.57f, 0.34f, 0.42),
    LIGHT_SECONDARY(0xffd491, 3, 0.54f, 0.18f, 0.32),
    AIR_DEFENSE(0xffdc97, 2, 0.4f, 0.0f, 0.16);

    private final CannonMuzzleFlareOption flare;
    private final double speed;

    ShipMuzzleEffects(int color, int life, float fade, float expansion, double speed) {
        this.flare = new CannonMuzzleFlareOption(color, life, fade, 1, expansion);
        this.speed = speed;
    }

    void flash(ServerLevel level, Vec3 muzzle, Vec3 forward) {
        // The offset is 0.16 times forward, which is 0.16 blocks when forward is a unit vector.
        var at = muzzle.add(forward.scale(0.16));
        ParticleTool.sendParticle(level, flare, at.x, at.y, at.z, 0, forward.x, forward.y, forward.z, speed, true);
    }
}
