/*
 * Contract for artillery that an operator binds an indicator to. Binding is checked first, then a
 * target is set or fire is requested with a block position, radius and firing flag, and later
 * cleared. Both rejection messages default to one translation key.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public interface DnvPlayerArtilleryTarget {
    String M1_INDICATOR_TYPE = "entity.doggievehicle.m1_yunlong";
    String SILO_INDICATOR_TYPE = "entity.doggievehicle.nuclear_silo";
    String DOGEGG_INDICATOR_TYPE = "entity.doggievehicle.dogegg_silo";

    boolean canBindIndicator(Player operator);

    boolean setIndicatorTarget(ServerPlayer operator, BlockPos target, int radius, boolean firing);

    boolean requestIndicatorFire(ServerPlayer operator, BlockPos target, int radius, boolean firing);

    void clearIndicatorTarget(ServerPlayer operator);

    default Component indicatorAccessProblem(Player operator) {
        return Component.translatable(indicatorRejectionKey(false));
    }

    default Component indicatorProblem(ServerPlayer operator, BlockPos target,
                                       int radius, boolean firing) {
        return Component.translatable(indicatorRejectionKey(firing));
    }

    /**
     * Both message defaults route through this key, so overriding it alone changes both texts; the
     * default ignores firing.
     */
    default String indicatorRejectionKey(boolean firing) {
        return "message.doggiesnewvehicle.m1_indicator.unavailable";
    }
}
