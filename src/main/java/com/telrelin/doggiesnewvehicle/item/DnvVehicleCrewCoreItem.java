/*
 * Implements the crew core item, which holds one crew profile in its custom-data component in the
 * codec's format. Using the item on the server asks the crew services to open the configuration
 * screen. bind checks that the player may configure the vehicle, then writes a freshly validated
 * default profile for it into the stack. isFoil and the tooltip decode the same data on every
 * call, so a stack shows as configured exactly when its tag decodes without issues.
 */
package com.telrelin.doggiesnewvehicle.item;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewProfile;
import com.telrelin.doggiesnewvehicle.compat.DnvSbwVehicleCrewAdapter;
import com.telrelin.doggiesnewvehicle.compat.DnvSbwVehicleCrewCatalog;
import com.telrelin.doggiesnewvehicle.compat.DnvVehicleCrewServices;
import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Server-authoritative configuration carrier for one supported vehicle family.
 */
public final class DnvVehicleCrewCoreItem extends Item {
    public DnvVehicleCrewCoreItem(Properties properties) {
        // Forced to one per stack whatever the passed properties say, so each stack carries a
        // single profile.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only a server player opens the screen, and the returned result does not depend on
        // whether it opened.
        if (player instanceof ServerPlayer serverPlayer) {
            DnvVehicleCrewServices.openCoreConfiguration(serverPlayer, hand);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    public BindResult bind(ItemStack stack, VehicleEntity vehicle, ServerPlayer player,
            DnvSbwVehicleCrewCatalog catalog) {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(vehicle, "vehicle");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(catalog, "catalog");
        // The checks run in this order, and the first failure is the issue reported.
        if (vehicle.level().isClientSide()) return BindResult.rejected(BindIssue.CLIENT_SIDE);
        // Permission level 2 marks an admin, who bypasses the lock and core-ownership checks
        // below.
        boolean admin = player.hasPermissions(2);
        // A locked vehicle may be bound only by an admin or by the player whose string UUID
        // matches the last driver.
        if (vehicle.getLocked() && !player.getStringUUID().equals(vehicle.getLastDriverUUID()) && !admin) {
            return BindResult.rejected(BindIssue.LOCKED_BY_ANOTHER_PLAYER);
        }
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType());
        if (typeId == null) return BindResult.rejected(BindIssue.UNREGISTERED_VEHICLE_TYPE);
        // The registry id is looked up in the catalog by its string form. Vehicles not listed are
        // refused before their layout is inspected.
        Optional<DnvSbwVehicleCrewAdapter.AllowlistEntry> allowlist = catalog.find(typeId.toString());
        if (allowlist.isEmpty()) return BindResult.rejected(BindIssue.VEHICLE_NOT_ALLOWED);
        DnvSbwVehicleCrewAdapter.Inspection inspection = DnvSbwVehicleCrewAdapter.inspect(vehicle,
                allowlist.orElseThrow());
        if (!inspection.accepted()) return BindResult.rejected(BindIssue.LAYOUT_MISMATCH);
        // A stack whose tag does not decode counts as unconfigured: it keeps the new random core
        // id, and no ownership check applies.
        DnvVehicleCrewCoreCodec.DecodeResult existing = DnvVehicleCrewCoreCodec.decode(
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());
        UUID coreId = UUID.randomUUID();
        if (existing.accepted()) {
            DnvVehicleCrewProfile.Draft old = existing.draft().orElseThrow();
            if (!admin && !player.getUUID().equals(old.configuredBy())) {
                return BindResult.rejected(BindIssue.CORE_OWNED_BY_ANOTHER_PLAYER);
            }
            // Rebinding a configured core keeps its core id.
            coreId = old.coreId();
        }
        DnvVehicleCrewProfile.AdapterTemplate template = inspection.template().orElseThrow();
        // The profile written is a default draft for this vehicle's template. It is built with the
        // binding player's UUID and validated with that player's admin flag, so any earlier
        // station settings are replaced.
        DnvVehicleCrewProfile.ValidationResult validation = DnvVehicleCrewProfile.validate(
                DnvVehicleCrewProfile.createDefaultDraft(coreId, player.getUUID(), template), template,
                new DnvVehicleCrewProfile.ValidationContext(player.getUUID(), admin));
        if (!validation.accepted()) return BindResult.rejected(BindIssue.PROFILE_REJECTED);
        DnvVehicleCrewProfile.Snapshot snapshot = validation.snapshot().orElseThrow();
        // Replaces the whole custom-data component, so any other keys stored there are not kept.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(DnvVehicleCrewCoreCodec.encode(snapshot)));
        return new BindResult(true, BindIssue.NONE, Optional.of(snapshot));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Decodes the full tag on each call, and the glint shows only for an accepted profile.
        return DnvVehicleCrewCoreCodec.decode(stack.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag()).accepted();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        DnvVehicleCrewCoreCodec.DecodeResult decoded = DnvVehicleCrewCoreCodec.decode(
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());
        if (!decoded.accepted()) {
            tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.vehicle_crew_core.unconfigured")
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.vehicle_crew_core.bind")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        DnvVehicleCrewProfile.Draft draft = decoded.draft().orElseThrow();
        // Counts AUTO_ENGAGE stations. For example, three stations with two on AUTO_ENGAGE give
        // the tooltip arguments 2 and 3.
        long aiStations = draft.stations().stream()
                .filter(station -> station.mode() == DnvControlAuthority.WeaponMode.AUTO_ENGAGE)
                .count();
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.vehicle_crew_core.vehicle",
                draft.vehicleTypeId()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.vehicle_crew_core.stations",
                Long.valueOf(aiStations), Integer.valueOf(draft.stations().size()))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.vehicle_crew_core.reconfigure")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    public enum BindIssue {
        NONE,
        CLIENT_SIDE,
        LOCKED_BY_ANOTHER_PLAYER,
        UNREGISTERED_VEHICLE_TYPE,
        VEHICLE_NOT_ALLOWED,
        LAYOUT_MISMATCH,
        CORE_OWNED_BY_ANOTHER_PLAYER,
        PROFILE_REJECTED
    }

    public record BindResult(boolean accepted,
            BindIssue issue,
            Optional<DnvVehicleCrewProfile.Snapshot> snapshot) {
        public BindResult {
            Objects.requireNonNull(issue, "issue");
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            // accepted must be true exactly when the issue is NONE and a snapshot is present;
            // otherwise construction throws.
            if (accepted != (issue == BindIssue.NONE && snapshot.isPresent())) {
                throw new IllegalArgumentException("inconsistent core binding result");
            }
        }

        /**
         * Throws NoSuchElementException on a result without a snapshot, as coreId does.
         */
        public String vehicleTypeId() {
            return snapshot.orElseThrow().vehicleTypeId();
        }

        public UUID coreId() {
            return snapshot.orElseThrow().coreId();
        }

        private static BindResult rejected(BindIssue issue) {
            return new BindResult(false, issue, Optional.empty());
        }
    }
}
