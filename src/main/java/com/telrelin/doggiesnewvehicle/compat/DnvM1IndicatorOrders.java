/*
 * Handles artillery indicator items whose stored Type marks them as M1 or silo indicators: binding
 * the item to a vehicle, pushing its firing parameters to every listed cannon as a target, and
 * scheduling fire requests. Cannons come from the item's custom data as a "Cannons" list of
 * compounds, each holding a UUID string. Malformed and duplicate entries are skipped, and only
 * loaded DnvPlayerArtilleryTarget entities are acted on. Queued fire tasks check again, when they
 * run, that the same stack is still held and still lists the cannon. When no cannon is reached, a
 * type-dependent "unavailable" message is shown.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.Mod;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.item.misc.ArtilleryIndicatorItem;
import com.atsuishio.superbwarfare.item.misc.FiringParametersItemKt;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPlayerArtilleryTarget;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DnvM1IndicatorOrders {
    /**
     * Keys read from the indicator's custom data; each Cannons entry is a compound whose UUID_KEY
     * holds a UUID string.
     */
    private static final String CANNONS = "Cannons", UUID_KEY = "UUID", TYPE = "Type";

    private DnvM1IndicatorOrders() {
    }

    public static boolean isM1Indicator(ItemStack stack) {
        // A stack without custom data is rejected before its data is copied, so only stamped
        // indicators count.
        if (!stack.is(ModItems.ARTILLERY_INDICATOR.get()) || !stack.has(DataComponents.CUSTOM_DATA)) {
            return false;
        }
        var type = DnvNeoItemData.copy(stack).getString(TYPE);
        return "entity.doggievehicle.m1_yunlong".equals(type) || "entity.doggievehicle.nuclear_silo".equals(type) || "entity.doggievehicle.dogegg_silo".equals(type);
    }

    public static InteractionResult bind(ArtilleryIndicatorItem indicator, VehicleEntity vehicle, DnvPlayerArtilleryTarget target,
                                          ItemStack stack, Player player, InteractionHand hand) {
        // Offhand use, and binding the vehicle the player is riding, fail on both sides. The
        // client then returns SUCCESS early and leaves the work to the server.
        if (hand != InteractionHand.MAIN_HAND || player.getVehicle() == vehicle) {
            return InteractionResult.FAIL;
        }
        if (player.level().isClientSide) return InteractionResult.SUCCESS;
        if (!target.canBindIndicator(player)) {
            player.displayClientMessage(target.indicatorAccessProblem(player), true);
            return InteractionResult.FAIL;
        }
        // The indicator's own bind runs first. If the stack's Cannons list does not contain this
        // vehicle afterwards, the target this player set on it is cleared.
        var result = indicator.bind(stack, player, vehicle);
        if (player instanceof ServerPlayer sp && !contains(DnvNeoItemData.copy(stack).getList(CANNONS, 10), vehicle.getUUID())) {
            target.clearIndicatorTarget(sp);
        }
        return result;
    }

    public static void setTarget(ItemStack stack, Player player) {
        if (!(player instanceof ServerPlayer sp) || !isM1Indicator(stack)) return;
        var cannons = DnvNeoItemData.copy(stack).getList(CANNONS, 10);
        var unique = new HashSet<UUID>();
        var parameters = FiringParametersItemKt.getFiringParameters(stack);
        // Counts every loaded artillery entity found, including access-denied ones, so a player
        // who already got an access message is not also shown the generic unavailable one.
        int accepted = 0;
        for (int i = 0; i < cannons.size(); i++) {
            var id = uuid(cannons.getCompound(i).getString(UUID_KEY));
            // A null id means the string did not parse. A false add means the UUID appeared
            // earlier in the list, so each cannon is handled once.
            if (id == null || !unique.add(id)) continue;
            if (sp.serverLevel().getEntity(id) instanceof DnvPlayerArtilleryTarget artillery) {
                accepted++;
                if (!artillery.canBindIndicator(sp)) {
                    sp.displayClientMessage(artillery.indicatorAccessProblem(sp), true);
                    continue;
                }
                if (!artillery.setIndicatorTarget(sp, parameters.pos(), parameters.radius(), parameters.isDepressed())) {
                    sp.displayClientMessage(artillery.indicatorProblem(sp, parameters.pos(), parameters.radius(), false), true);
                }
            }
        }
        if (accepted == 0) unavailable(sp, stack, null, false);
    }

    public static void fire(ServerPlayer player, ItemStack stack) {
        if (!isM1Indicator(stack)) return;
        var parameters = FiringParametersItemKt.getFiringParameters(stack);
        var cannons = DnvNeoItemData.copy(stack).getList(CANNONS, 10);
        int scheduled = 0;
        var unique = new HashSet<UUID>();
        for (int i = 0; i < cannons.size(); i++) {
            var id = uuid(cannons.getCompound(i).getString(UUID_KEY));
            if (id == null || !unique.add(id)) continue;
            var entity = player.serverLevel().getEntity(id);
            if (!(entity instanceof DnvPlayerArtilleryTarget artillery)) continue;
            if (!artillery.canBindIndicator(player)) {
                player.displayClientMessage(artillery.indicatorAccessProblem(player), true);
                // An access denial counts as handled, which suppresses the generic unavailable
                // message after a specific one was shown.
                scheduled++;
                continue;
            }
            // Stagger shots over the next few ticks.
            int delay = (i % 5) + 1;
            // The delay uses the list index, including skipped entries: indices 0..4 fire after
            // 1..5 ticks and index 5 wraps back to 1. The task is counted only if queueServerWork
            // accepts it. When it runs, it re-reads the stack, because the player may have
            // switched items or removed the cannon in the meantime. The identity check requires
            // the very same ItemStack object. Firing parameters are the ones captured here, not
            // re-read.
            if (Mod.Companion.queueServerWork(delay, () -> {
                var current = DnvNeoItemData.copy(stack).getList(CANNONS, 10);
                if (heldIndicator(player) != stack || !isM1Indicator(stack) || !contains(current, id)) return;
                if (!artillery.canBindIndicator(player)) {
                    player.displayClientMessage(artillery.indicatorAccessProblem(player), true);
                    return;
                }
                if (!artillery.requestIndicatorFire(player, parameters.pos(), parameters.radius(), parameters.isDepressed())) {
                    player.displayClientMessage(artillery.indicatorProblem(player, parameters.pos(), parameters.radius(), true), true);
                }
            })) scheduled++;
        }
        if (scheduled == 0) unavailable(player, stack, null, true);
    }

    /**
     * Returns the offhand indicator only when the main hand holds a monitor. Otherwise it returns
     * the main-hand item, whatever it is.
     */
    public static ItemStack heldIndicator(ServerPlayer player) {
        var first = player.getMainHandItem();
        if (first.is(ModItems.MONITOR.get()) && player.getOffhandItem().is(ModItems.ARTILLERY_INDICATOR.get())) {
            return player.getOffhandItem();
        }
        return first;
    }

    private static boolean contains(ListTag cannons, UUID id) {
        for (int j = 0; j < cannons.size(); j++) {
            // Malformed entries parse to null and never equal id.
            if (id.equals(uuid(cannons.getCompound(j).getString(UUID_KEY)))) return true;
        }
        return false;
    }

    private static void unavailable(ServerPlayer player, ItemStack stack, DnvPlayerArtilleryTarget target, boolean fire) {
        player.displayClientMessage(Component.translatable(unavailableKey(DnvNeoItemData.copy(stack).getString(TYPE), target, fire)), true);
    }

    /**
     * A non-null target supplies its own rejection key. Otherwise the two silo types get the
     * nuclear message and every other type gets the M1 one. Callers in this class always pass
     * null.
     */
    static String unavailableKey(String type, DnvPlayerArtilleryTarget target, boolean fire) {
        if (target != null) return target.indicatorRejectionKey(fire);
        return "entity.doggievehicle.nuclear_silo".equals(type) || "entity.doggievehicle.dogegg_silo".equals(type)
                ? "message.doggiesnewvehicle.nuclear.indicator_unavailable"
                : "message.doggiesnewvehicle.m1_indicator.unavailable";
    }

    /**
     * Returns null instead of throwing on a malformed string. Every caller skips or mismatches on
     * null.
     */
    private static UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
