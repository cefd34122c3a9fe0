/*
 * Allows a single handler to be installed, once; installing null or installing a second time
 * throws. tick reads the volatile field once and returns false while nothing is installed, and
 * otherwise returns the handler's answer.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Single installable handler for DNV container block-entity ticking; without a handler, ticks
 * are not handled.
 */
public final class DnvContainerTickBoundary {
    @FunctionalInterface
    public interface Handler {
        boolean tick(Level level, BlockPos position, BlockState state, Object box);
    }

    private static volatile Handler handler;

    private DnvContainerTickBoundary() {}

    public static synchronized void install(Handler value) {
        if (value == null || handler != null) {
            throw new IllegalStateException("Container workflow already installed or missing");
        }
        handler = value;
    }

    public static boolean tick(Level level, BlockPos position, BlockState state, Object box) {
        Handler current = handler;
        return current != null && current.tick(level, position, state, box);
    }
}
