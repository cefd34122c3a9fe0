// Stand-in for Superb Warfare's CannonMuzzleFlareOption: parameters of a cannon muzzle flare particle.
package com.atsuishio.superbwarfare.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class CannonMuzzleFlareOption implements ParticleOptions {
    public final float red;
    public final float green;
    public final float blue;
    public final int life;
    public final float fade;
    public final int count;
    public final float expansion;

    public CannonMuzzleFlareOption(float red, float green, float blue, int life, float fade, int count, float expansion) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.life = life;
        this.fade = fade;
        this.count = count;
        this.expansion = expansion;
    }

    public CannonMuzzleFlareOption(int color, int life, float fade, int count, float expansion) {
        this(((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F, (color & 255) / 255F, life, fade, count, expansion);
    }
}
