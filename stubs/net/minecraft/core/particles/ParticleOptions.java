// Stand-in for Minecraft's ParticleOptions: what a particle spawn call carries (its type).
package net.minecraft.core.particles;

public interface ParticleOptions {
    default ParticleType<?> getType() {
        return null;
    }
}
