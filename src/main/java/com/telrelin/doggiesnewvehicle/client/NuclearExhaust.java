/*
 * Sizes nuclear exhaust jets from their age; strength ramps linearly from 0 to 1 over the first 40
 * ticks. Central jets are longer and wider than side jets. `render` feeds `DnvJetMesh` through a
 * sink that swaps the y and z axes and passes the colour channels in b, g, r order.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.fx.DnvJetMesh;

final class NuclearExhaust {
    private NuclearExhaust() {}

    static float strength(float age) {
        return Math.max(0F, Math.min(1F, age / 40F));
    }

    static float length(boolean central, float age) {
        return central
                ? 4F + 8F * strength(age)
                : 2F + 4F * strength(age);
    }

    static float radius(boolean central, float age) {
        float base = central ? 0.42F : 0.27F;
        return base * (0.85F + 0.15F * strength(age));
    }

    static void render(DnvJetMesh.Sink sink, boolean central, float age, int crossSectionSegments) {
        double inner = 0.2D + 0.8D * strength(age);
        double baseRadius = radius(central, age);
        double targetLength = length(central, age);
        // Stretches the mesh's natural length, `baseRadius * (1.3 + inner * 6)`, to
        // `targetLength`; the result is applied to the mesh z axis, which becomes −y.
        double scale = targetLength / (baseRadius * (1.3D + inner * 6D));
        DnvJetMesh.exhaust((x, y, z, r, g, b, a) -> sink.vertex(x, -z * scale, y, b, g, r, a),
                inner, baseRadius, age, crossSectionSegments);
    }
}
