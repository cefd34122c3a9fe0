// Stand-in for Superb Warfare's server ExplosionConfig: whether its explosions break blocks.
package com.atsuishio.superbwarfare.config.server;

import java.util.function.Supplier;

public final class ExplosionConfig {
    public static final Supplier<Boolean> EXPLOSION_DESTROY = () -> true;

    private ExplosionConfig() {
    }
}
