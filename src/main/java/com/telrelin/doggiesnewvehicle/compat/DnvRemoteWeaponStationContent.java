/*
 * Registers a horizontally facing remote weapon station block, its item, its block entity type and
 * an invisible seat entity type during NeoForge registry events, then routes player actions on the
 * block to the remote weapon services. When a server player places the block,
 * DnvRemoteWeaponServices.create is asked to link the position. On success the crew helper records
 * the placement; otherwise the refusal reason is shown on the action bar. Using the block on the
 * server enters the crew seat, and removing the block, unloading its chunk or reloading its data
 * tells the services that the anchor is gone.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponLinks;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD)
public final class DnvRemoteWeaponStationContent {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "remote_weapon_station");
    /**
     * Null until register runs. The block-entity lambda reads BLOCK, so the block must already be
     * registered when that lambda runs.
     */
    public static StationBlock BLOCK;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static BlockItem ITEM;
    /**
     * Read by the StationBlockEntity constructor, so station block entities can only be created
     * after registration has assigned it.
     */
    private static BlockEntityType<StationBlockEntity> type;
    /** The invisible seat a player rides in front of the station while its menu is open. */
    public static EntityType<DnvRemoteWeaponSeat> SEAT_TYPE;

    private DnvRemoteWeaponStationContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Each lambda runs only for the registry whose key matches, and it assigns the public
        // field as it registers.
        event.register(Registries.BLOCK, helper -> helper.register(ID, BLOCK = new StationBlock()));
        event.register(Registries.ITEM, helper -> helper.register(ID, ITEM = stationItem()));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // Valid only for BLOCK, and built with no data-fixer type.
            type = BlockEntityType.Builder.of(StationBlockEntity::new, BLOCK).build(null);
            helper.register(ID, type);
        });
        // Seat hitbox is 0.6 blocks on each side, and clients track it within 8 chunks.
        event.register(Registries.ENTITY_TYPE, helper -> helper.register(ResourceLocation.fromNamespaceAndPath(
                "doggiesnewvehicle", "remote_weapon_seat"), SEAT_TYPE = EntityType.Builder.<DnvRemoteWeaponSeat>of(
                DnvRemoteWeaponSeat::new, MobCategory.MISC).sized(0.6F, 0.6F).clientTrackingRange(8)
                .build("doggiesnewvehicle:remote_weapon_seat")));
    }

    private static BlockItem stationItem() {
        // Stack size 1, so each placement consumes one station item.
        return new BlockItem(BLOCK, new Item.Properties().stacksTo(1)) {
            @Override
            protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
                // Returning false skips the default copying of stored block-entity data from the
                // stack onto the placed block; setPlacedBy instead passes the stack to the crew
                // helper.
                return false;
            }

            @Override
            public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
                tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.remote_weapon_station"));
                // Item data may be absent, so null is checked before looking for the binding key.
                if (DnvNeoItemData.read(stack) != null && DnvNeoItemData.read(stack).contains("DnvM1Binding")) {
                    tooltip.add(Component.translatable("message.doggiesnewvehicle.m1_crew.bound"));
                }
            }
        };
    }

    public static final class StationBlock extends BaseEntityBlock {
        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            // The block has no configurable fields, so the codec just builds a fresh instance.
            return MapCodec.unit(StationBlock::new);
        }
        /**
         * Pixel box 14 wide, 14 deep and 11 high, inset one pixel on each side; the same shape is
         * used for every facing.
         */
        private static final VoxelShape SHAPE = box(1, 0, 1, 15, 11, 15);

        private StationBlock() {
            // Pistons cannot move it, so the anchor position stays fixed. noOcclusion keeps
            // neighbouring faces drawn around the smaller model.
            super(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.5F).noOcclusion().pushReaction(PushReaction.BLOCK));
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The station faces back toward the placer: a player looking north gets FACING south.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        public BlockState rotate(BlockState state, Rotation rotation) {
            return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        }

        @SuppressWarnings("deprecation")
        @Override
        public BlockState mirror(BlockState state, Mirror mirror) {
            // A mirror is turned into the matching rotation of the facing.
            return state.rotate(mirror.getRotation(state.getValue(FACING)));
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new StationBlockEntity(pos, state);
        }

        @Override
        public RenderShape getRenderShape(BlockState state) {
            // BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the
            // block to be drawn.
            return RenderShape.MODEL;
        }

        @SuppressWarnings("deprecation")
        @Override
        public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            // Only server players create links; client-side calls and non-player placers do
            // nothing.
            if (placer instanceof ServerPlayer player) {
                DnvRemoteWeaponLinks.Reason reason = DnvRemoteWeaponServices.create(player, pos);
                if (reason == DnvRemoteWeaponLinks.Reason.NONE) {
                    DnvM1RemoteCrew.placed(player, pos, stack);
                } else {
                    // The reason enum's name is appended to the key, so every non-NONE reason
                    // needs its own translation.
                    player.displayClientMessage(
                            Component.translatable("message.doggiesnewvehicle.remote_station.reason." + reason), true);
                }
            }
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hit) {
            // Only the main hand enters the seat, but both hands report success, which consumes
            // the click.
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
                DnvM1RemoteCrew.enter(serverPlayer, pos);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) {
            if (player instanceof ServerPlayer serverPlayer) {
                DnvM1RemoteCrew.enter(serverPlayer, pos);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
            // Runs only when the block changes to a different block, not on a facing change. It
            // must run before super.onRemove, which removes the block entity the services are
            // handed.
            if (!state.is(next.getBlock()) && level instanceof ServerLevel serverLevel
                    && level.getBlockEntity(pos) instanceof StationBlockEntity anchor) {
                DnvRemoteWeaponServices.stationRemoved(serverLevel, anchor);
            }
            super.onRemove(state, level, pos, next, moving);
        }
    }

    /**
     * Holds no saved data. The runtime link lives in the services, and the block entity only
     * signals when it stops being available.
     */
    public static final class StationBlockEntity extends BlockEntity {
        /** The seat currently entered from this station, or null; cleared by the seat when it closes. */
        DnvRemoteWeaponSeat occupiedSeat;

        private StationBlockEntity(BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        public boolean onlyOpCanSetNbt() {
            return true;
        }

        @Override
        public void setRemoved() {
            invalidateRuntime();
            super.setRemoved();
        }

        @Override
        public void onChunkUnloaded() {
            invalidateRuntime();
            super.onChunkUnloaded();
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            // Drops runtime links before data is reloaded in place. When level is not a server
            // level, for example not yet set, nothing is sent.
            invalidateRuntime();
            super.loadAdditional(tag, registries);
        }

        private void invalidateRuntime() {
            if (level instanceof ServerLevel serverLevel) {
                DnvRemoteWeaponServices.anchorUnavailable(serverLevel, this);
            }
        }
    }
}
