/*
 * Item that pairs with one silo-type container and later starts its deployment from a distance.
 * bind stores the container's persistent UUID, the binding player, the dimension and the position
 * in the stack's data. use re-reads and re-checks each of these before calling
 * NuclearContainerDeployment.begin, while sneak-use clears the pairing. A container keeps its UUID
 * across binds, so a replacement block at the same spot does not match an old pairing. Each
 * refusal appears as an action-bar message keyed by its reason.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Remote that can only arm the container bound at bind time. */
public final class NuclearDeploymentRemoteItem extends Item {
    /**
     * Compared against squared distance, so 32 × 32 = 1024.
     */
    public static final int RANGE = 32;
    private static final String BINDING = "DnvNuclearDeploymentRemote";
    private static final String BOX_ID = "DnvNuclearDeploymentId";

    public NuclearDeploymentRemoteItem(Properties properties) { super(properties); }

    /** Binds the held remote to the container, giving the container a persistent id if it has none. */
    static void bind(ServerLevel level, BlockPos pos, ContainerBlockEntity box, ServerPlayer player, ItemStack held) {
        // Binding needs the player within 8 blocks (64 is the squared distance) of the container
        // centre and the block entity at pos still being this box, so a stale reference is
        // refused.
        if (!(operator(level, player) && level.hasChunkAt(pos) && level.getBlockEntity(pos) == box
                && NuclearContainerDeployment.isSiloType(box.entityType)
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 64.0D && level.mayInteract(player, pos)
                && player.mayUseItemAt(pos, Direction.UP, held))) { message(player, "denied"); return; }
        // A missing NuclearSilo compound reads as not unfolding, so only a container mid-unfold is
        // refused.
        if (box.entityTag != null && box.entityTag.getCompound("NuclearSilo").getBoolean("Unfolding"))
        { message(player, "working"); return; }
        CompoundTag identity = box.getPersistentData();
        // Reusing an existing id keeps earlier remotes bound to this container valid; only a
        // container without one gets a fresh random UUID.
        UUID id = identity.hasUUID(BOX_ID) ? identity.getUUID(BOX_ID) : UUID.randomUUID();
        identity.putUUID(BOX_ID, id);
        box.setChanged();
        CompoundTag binding = new CompoundTag();
        binding.putInt("Schema", 1); binding.putUUID("Target", id); binding.putUUID("Actor", player.getUUID());
        binding.putString("Dimension", level.dimension().location().toString()); binding.putLong("Position", pos.asLong());
        writeBinding(held, binding); message(player, "bound", pos.getX(), pos.getY(), pos.getZ(), RANGE);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (world instanceof ServerLevel level && player instanceof ServerPlayer serverPlayer) {
            if (player.isShiftKeyDown()) { writeBinding(held, null); message(serverPlayer, "cleared"); }
            else if (!player.getCooldowns().isOnCooldown(this)) {
                // The 10-tick cooldown follows every attempt, refused ones included, and item
                // cooldowns apply to every remote of this type the player holds.
                activate(level, serverPlayer, held); player.getCooldowns().addCooldown(this, 10);
            }
        }
        return InteractionResultHolder.sidedSuccess(held, world.isClientSide);
    }

    private static void activate(ServerLevel level, ServerPlayer player, ItemStack held) {
        CompoundTag binding = readBinding(held);
        if (binding == null) { message(player, "unbound"); return; }
        // Only the player who bound the remote can fire it, even if someone else holds it.
        if (!operator(level, player) || !binding.getUUID("Actor").equals(player.getUUID()))
        { message(player, "denied"); return; }
        if (!binding.getString("Dimension").equals(level.dimension().location().toString())) { message(player, "dimension"); return; }
        BlockPos pos = BlockPos.of(binding.getLong("Position"));
        // Measured from where the player stands now, so a remote bound at 8 blocks can fire from
        // up to 32.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > RANGE * RANGE) { message(player, "range", RANGE); return; }
        if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) { message(player, "missing"); return; }
        // Checked first so the block entity lookup below only runs on a loaded chunk.
        if (!level.hasChunkAt(pos)) { message(player, "unloaded"); return; }
        // The stored UUID must still equal Target, so a container replaced at the same spot,
        // lacking the old id, is reported missing.
        if (!(level.getBlockEntity(pos) instanceof ContainerBlockEntity box)
                || !NuclearContainerDeployment.isSiloType(box.entityType)
                || !box.getPersistentData().hasUUID(BOX_ID)
                || !box.getPersistentData().getUUID(BOX_ID).equals(binding.getUUID("Target")))
        { message(player, "missing"); return; }
        if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, Direction.UP, held))
        { message(player, "denied"); return; }
        NuclearContainerDeployment.begin(level, pos, box, player);
    }

    private static boolean operator(ServerLevel level, ServerPlayer player) {
        return player.level() == level && player.isAlive() && !player.isSpectator() && player.getAbilities().mayBuild;
    }

    /**
     * Any malformed binding (wrong schema, missing UUID or position, blank or over-256-character
     * dimension) reads as unbound.
     */
    private static CompoundTag readBinding(ItemStack stack) {
        CompoundTag data = DnvNeoItemData.read(stack);
        if (data == null || !data.contains(BINDING, Tag.TAG_COMPOUND)) return null;
        CompoundTag binding = data.getCompound(BINDING);
        if (binding.getInt("Schema") != 1 || !binding.hasUUID("Target") || !binding.hasUUID("Actor")
                || !binding.contains("Position", Tag.TAG_LONG) || binding.getString("Dimension").isBlank()
                || binding.getString("Dimension").length() > 256) return null;
        return binding;
    }

    /**
     * Edits a copy of the existing data, or a new tag, then writes the whole tag back; a null
     * binding removes the entry instead.
     */
    private static void writeBinding(ItemStack stack, CompoundTag binding) {
        CompoundTag original = DnvNeoItemData.read(stack);
        CompoundTag data = original == null ? new CompoundTag() : original.copy();
        if (binding == null) data.remove(BINDING); else data.put(BINDING, binding);
        DnvNeoItemData.set(stack, data);
    }

    private static void message(ServerPlayer player, String key, Object... arguments) {
        player.displayClientMessage(Component.translatable("message.doggiesnewvehicle.nuclear.remote_" + key, arguments), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The range line always shows; the bound position shows only when the stored binding
        // passes readBinding's checks.
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.nuclear_deployment_remote", RANGE));
        CompoundTag binding = readBinding(stack);
        if (binding != null) {
            BlockPos pos = BlockPos.of(binding.getLong("Position"));
            tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.nuclear_remote_bound",
                    binding.getString("Dimension"), pos.getX(), pos.getY(), pos.getZ()));
        }
    }
}
