/*
 * A generic controller item for one entity type, with the vehicle's behaviour passed in as
 * functions. bind stores the vehicle's UUID, its dimension and its current hold flag in the
 * stack's data. use then flips the hold flag on that vehicle and copies it to the stack.
 * Sneak-using on a block asks the teleport command to move the vehicle to the surface of that
 * column. Every lookup goes through findBoundVehicle, so the vehicle must be alive, of the given
 * type and in the player's dimension.
 */
package com.telrelin.doggiesnewvehicle.item;

import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Binds one vehicle, toggles its position-hold state and teleports it on sneak-use. */
public final class DnvBehaviorControllerItem<T extends Entity> extends Item {
    /**
     * Used to check and cast the entity found by UUID.
     */
    private final Class<T> vehicleType;
    private final String translationNamespace;
    /**
     * Each tag name is the NBT prefix plus a fixed suffix, so controllers with different prefixes
     * keep separate data.
     */
    private final String targetTag;
    private final String dimensionTag;
    private final String holdTag;
    /**
     * The vehicle's hold state is read and written only through these functions. The stack keeps a
     * copy that is used for the tooltip.
     */
    private final Predicate<T> holdingPosition;
    private final BiConsumer<T, Boolean> setHoldingPosition;
    /**
     * This is the remaining cooldown in ticks; any positive value blocks a teleport.
     */
    private final ToIntFunction<T> teleportCooldownTicks;
    private final TeleportCommand<T> teleportCommand;

    public DnvBehaviorControllerItem(Properties properties, Class<T> vehicleType, String nbtPrefix,
            String translationNamespace, Predicate<T> holdingPosition, BiConsumer<T, Boolean> setHoldingPosition,
            ToIntFunction<T> teleportCooldownTicks, TeleportCommand<T> teleportCommand) {
        super(properties);
        this.vehicleType = Objects.requireNonNull(vehicleType, "vehicleType");
        this.translationNamespace = requireText(translationNamespace, "translationNamespace");
        // Prefix and namespace are trimmed, so " tank " becomes "tank"; a null or blank value
        // throws at construction.
        String prefix = requireText(nbtPrefix, "nbtPrefix");
        this.targetTag = prefix + "ControllerTarget";
        this.dimensionTag = prefix + "ControllerDimension";
        this.holdTag = prefix + "ControllerHold";
        this.holdingPosition = Objects.requireNonNull(holdingPosition, "holdingPosition");
        this.setHoldingPosition = Objects.requireNonNull(setHoldingPosition, "setHoldingPosition");
        this.teleportCooldownTicks = Objects.requireNonNull(teleportCooldownTicks, "teleportCooldownTicks");
        this.teleportCommand = Objects.requireNonNull(teleportCommand, "teleportCommand");
    }

    /**
     * On the server, this copies the stack's data, overwrites the three tags and writes the copy
     * back. Binding again therefore replaces the earlier vehicle.
     */
    public InteractionResult bind(ItemStack stack, T vehicle, Player player) {
        if (vehicle.level().isClientSide) return InteractionResult.SUCCESS;
        CompoundTag tag = DnvNeoItemData.copy(stack);
        tag.putUUID(targetTag, vehicle.getUUID());
        tag.putString(dimensionTag, vehicle.level().dimension().location().toString());
        tag.putBoolean(holdTag, holdingPosition.test(vehicle));
        DnvNeoItemData.set(stack, tag);
        notify(player, "bound");
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResultHolder.success(stack);
        T vehicle = findBoundVehicle(serverLevel, stack);
        if (vehicle == null) {
            notify(player, "unavailable");
            return InteractionResultHolder.consume(stack);
        }
        // The new state is the inverse of the vehicle's real state, not of the stored tag. The tag
        // is then set to match it.
        boolean nextHold = !holdingPosition.test(vehicle);
        setHoldingPosition.accept(vehicle, nextHold);
        DnvNeoItemData.update(stack, tag -> tag.putBoolean(holdTag, nextHold));
        notify(player, nextHold ? "hold" : "autonomous");
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Without sneaking, the item passes so normal block use goes ahead. On the client, a
        // sneak-use only reports success.
        if (player == null || !player.isShiftKeyDown()) return InteractionResult.PASS;
        if (!(context.getLevel() instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        T vehicle = findBoundVehicle(serverLevel, context.getItemInHand());
        if (vehicle == null) {
            notify(player, "unavailable");
            return InteractionResult.CONSUME;
        }
        int ticks = teleportCooldownTicks.applyAsInt(vehicle);
        if (ticks > 0) {
            // Ticks round up to whole seconds: 1 to 20 show 1, and 21 shows 2.
            player.displayClientMessage(Component.translatable(messageKey("teleport_cooldown"), (ticks + 19) / 20), true);
            return InteractionResult.CONSUME;
        }
        BlockPos position = context.getClickedPos();
        int x = position.getX();
        int z = position.getZ();
        // The motion-blocking heightmap gives the surface Y of the clicked column, ignoring
        // leaves, rather than the height of the clicked block.
        int y = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        Vec3 destination = new Vec3(x + 0.5, y, z + 0.5);
        // Whether the destination is allowed is left entirely to the command; its result picks the
        // message.
        boolean teleported = teleportCommand.execute(vehicle, serverLevel, destination);
        notify(player, teleported ? "teleport_success" : "teleport_blocked");
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(tooltip("bind", ChatFormatting.GRAY));
        tooltip.add(tooltip("mode", ChatFormatting.GRAY));
        tooltip.add(tooltip("teleport", ChatFormatting.GRAY));
        // The bound line shows the hold state stored in the stack, which only bind and use update.
        CompoundTag tag = DnvNeoItemData.read(stack);
        if (tag != null && tag.hasUUID(targetTag)) {
            tooltip.add(tooltip(tag.getBoolean(holdTag) ? "bound_hold" : "bound_autonomous", ChatFormatting.AQUA));
        }
    }

    @Nullable
    private T findBoundVehicle(ServerLevel level, ItemStack stack) {
        CompoundTag tag = DnvNeoItemData.read(stack);
        // A binding from another dimension, or one missing either tag, is treated as unavailable.
        if (tag == null || !tag.hasUUID(targetTag) || !tag.contains(dimensionTag, Tag.TAG_STRING)
                || !level.dimension().location().toString().equals(tag.getString(dimensionTag))) return null;
        Entity entity = level.getEntity(tag.getUUID(targetTag));
        // isInstance is false for null, so a missing entity also gives null.
        return vehicleType.isInstance(entity) && entity.isAlive() ? vehicleType.cast(entity) : null;
    }

    private void notify(Player player, String action) {
        player.displayClientMessage(Component.translatable(messageKey(action)), true);
    }

    private Component tooltip(String action, ChatFormatting color) {
        return Component.translatable("tooltip." + translationNamespace + ".controller." + action).withStyle(color);
    }

    private String messageKey(String action) {
        return "message." + translationNamespace + ".controller." + action;
    }

    /**
     * Returns the trimmed value; null throws with the label, and blank throws
     * IllegalArgumentException.
     */
    private static String requireText(String value, String label) {
        String normalized = Objects.requireNonNull(value, label).trim();
        if (normalized.isEmpty()) throw new IllegalArgumentException(label + " must not be blank");
        return normalized;
    }

    /** Teleports the vehicle to the destination; returns whether it succeeded. */
    @FunctionalInterface
    public interface TeleportCommand<T> {
        boolean execute(T vehicle, ServerLevel destinationLevel, Vec3 destination);
    }
}
