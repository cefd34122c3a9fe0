/*
 * Links remote weapon station items and blocks to crewed vehicles that opt into remote manual
 * control. Right-clicking a vehicle with the station item writes a binding compound into the item.
 * Placing the station turns that binding into a confirmed link through DnvRemoteWeaponServices.
 * Entering the station checks link status, crew readiness, chunk tracking and player safety before
 * the vehicle starts remote crewing. While the player operates, valid rechecks the whole chain,
 * guardQueuedShot uses it to drop queued shots, and preserveBodySave keeps the player's saved
 * position free of the vehicle.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeCrewTarget;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteManualTarget;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponLinks;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * M1 physical-crew enforcement for manually bound remote weapon stations.
 */
@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvM1RemoteCrew {
    /**
     * Custom-data key for the binding compound written by bindHeld and read back by placed.
     */
    static final String BINDING = "DnvM1Binding";

    private DnvM1RemoteCrew() {
    }

    @SubscribeEvent
    public static void entityInteract(PlayerInteractEvent.EntityInteract event) {
        var stack = event.getItemStack();
        if (!stack.is(DnvRemoteWeaponStationContent.ITEM)) return;
        // Any entity interaction with the station item is cancelled on both sides, so the target's
        // own interaction never runs. The client reports success and only the server binds.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (event.getEntity() instanceof ServerPlayer player) bindHeld(player, stack, event.getTarget());
    }

    static void bindHeld(ServerPlayer player, ItemStack stack, Entity target) {
        // A target that has a definition but has not opted in gets the specific "mounted" message.
        // Every other failure below shares "bind_denied".
        if (target instanceof DnvRemoteManualTarget manual && manual.remoteManualDefinition() != null
                && !manual.remoteManualDefinition().remoteManualOptIn()) {
            message(player, "mounted");
            return;
        }
        if (!(target instanceof DnvNativeCrewTarget crew) || crew.isDestroyed()
                || !(target instanceof DnvRemoteManualTarget manual)
                || manual.remoteManualDefinition() == null || !manual.remoteManualDefinition().remoteManualOptIn()
                || target.level() != player.level() || target.distanceToSqr(player) > 64D
                || !player.getUUID().equals(crew.remoteManualOwner())) {
            message(player, "bind_denied");
            return;
        }
        var binding = new CompoundTag();
        // Schema and Dimension are checked by placed. TargetType and TargetName are used only for
        // display, by bindingDisplayName.
        binding.putInt("Schema", 1);
        binding.putUUID("Target", target.getUUID());
        binding.putString("Dimension", player.level().dimension().location().toString());
        binding.putString("TargetType", BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString());
        var name = target.getCustomName();
        // The custom name is stored only when it differs from the type's default description. The
        // 128-character cap matches the limit that bindingDisplayName accepts.
        if (name != null && !name.equals(target.getType().getDescription()) && name.getString().length() <= 128)
            binding.putString("TargetName", name.getString());
        DnvNeoItemData.update(stack, tag -> tag.put(BINDING, binding));
        message(player, "bound", target.getDisplayName());
        player.displayClientMessage(ammoGuide(crew), false);
    }

    static void placed(ServerPlayer player, BlockPos position, ItemStack stack) {
        // Missing data or a missing binding gives "unbound". A wrong schema, missing target, or
        // placement in another dimension than the bind gives "bind_denied".
        if (DnvNeoItemData.read(stack) == null || !DnvNeoItemData.read(stack).contains(BINDING)) {
            message(player, "unbound");
            return;
        }
        var binding = DnvNeoItemData.read(stack).getCompound(BINDING);
        if (binding.getInt("Schema") != 1 || !binding.hasUUID("Target")
                || !binding.getString("Dimension").equals(player.level().dimension().location().toString())) {
            message(player, "bind_denied");
            return;
        }
        // Linking is two-step: prepare produces a draft or a reason, then confirm submits the
        // draft's operation. Enum reason names become translation key suffixes through failure.
        var preparation = DnvRemoteWeaponServices.prepare(player, position, DnvRemoteWeaponLinks.Action.LINK, binding.getUUID("Target"));
        if (preparation.draft().isEmpty()) {
            failure(player, preparation.reason().name());
            return;
        }
        var result = DnvRemoteWeaponServices.confirm(player, preparation.draft().orElseThrow().request().operation());
        if (result.accepted()) {
            message(player, "ready", bindingDisplayName(binding));
            // The ammo guide is shown only if the target entity is currently loaded in the
            // player's level.
            if (player.serverLevel().getEntity(binding.getUUID("Target")) instanceof DnvNativeCrewTarget crew)
                player.displayClientMessage(ammoGuide(crew), false);
        } else failure(player, result.reason().name());
    }

    /**
     * Each check returns with a message and changes nothing. beginRemoteCrew is the only step with
     * an effect, and it runs last.
     */
    static void enter(ServerPlayer player, BlockPos position) {
        var station = DnvRemoteWeaponServices.station(player, position).orElse(null);
        if (station == null) {
            message(player, "bind_denied");
            return;
        }
        var status = DnvRemoteWeaponServices.status(player.serverLevel(), station);
        // An unlinked station gets the "unbound" crew message. Any other non-NONE status uses its
        // enum name as a reason key.
        if (status == DnvRemoteWeaponLinks.Reason.STATION_UNLINKED) {
            message(player, "unbound");
            return;
        }
        if (status != DnvRemoteWeaponLinks.Reason.NONE) {
            failure(player, status.name());
            return;
        }
        if (!(player.serverLevel().getEntity(station.target().orElseThrow().id()) instanceof DnvNativeCrewTarget crew)) {
            message(player, "bind_denied");
            return;
        }
        var readiness = crew.remoteCrewReadiness();
        // The readiness string doubles as the message key suffix. "no_ammo" also lists the
        // accepted ammo and shows the guide.
        if (!readiness.equals("ready")) {
            if (readiness.equals("no_ammo")) {
                message(player, "no_ammo", ammoNames(crew));
                player.displayClientMessage(ammoGuide(crew), false);
            } else message(player, readiness);
            return;
        }
        var anchor = DnvRemoteWeaponServices.anchor(player.serverLevel(), position);
        if (anchor == null) {
            failure(player, "STATION_MISSING");
            return;
        }
        // The player must be among those the chunk map lists for the vehicle's chunk, which means
        // the vehicle is loaded for this player.
        if (!player.serverLevel().getChunkSource().chunkMap.getPlayers(crew.remoteCrewEntity().chunkPosition(), false).contains(player)) {
            failure(player, "TARGET_UNLOADED");
            return;
        }
        var denial = DnvM1CrewSafety.rejection(player, anchor);
        if (!denial.equals("NONE")) {
            failure(player, denial);
            return;
        }
        // The body position is the block next to the anchor in its FACING direction. valid later
        // requires the crew's recorded body to equal this same block.
        var body = position.relative(anchor.getBlockState().getValue(DnvRemoteWeaponStationContent.FACING));
        if (!crew.beginRemoteCrew(player, station.id(), position, station.revision(), body)) {
            message(player, "occupied");
            return;
        }
        message(player, "entered", crew.remoteCrewEntity().getDisplayName());
    }

    /**
     * Rechecks, on every call, everything enter established. The vehicle must be on a server, not
     * destroyed, with a first passenger who is its remote operator. That player must be riding it,
     * alive, not removed, not a spectator, in the same level, and still the player list's instance
     * for that UUID. The store must be writable, and the station's revision, owner, position and
     * target must all match what the crew recorded, with status NONE.
     */
    public static boolean valid(DnvNativeCrewTarget crew) {
        var entity = crew.remoteCrewEntity();
        if (!(entity.level() instanceof ServerLevel level) || crew.isDestroyed()
                || !(entity.getFirstPassenger() instanceof ServerPlayer player)
                || !crew.isRemoteOperator(player) || player.getVehicle() != entity
                || !player.isAlive() || player.isRemoved() || player.isSpectator()
                || player.level() != level || player.server.getPlayerList().getPlayer(player.getUUID()) != player
                || crew.remoteStation() == null || crew.remoteStationPosition() == null) return false;
        var store = DnvRemoteWeaponLinkStore.get(player.server);
        if (!store.writable()) return false;
        var station = store.station(crew.remoteStation()).orElse(null);
        if (station == null || station.revision() != crew.remoteStationRevision() || !station.owner().equals(player.getUUID())
                || station.position() != crew.remoteStationPosition().asLong()
                || station.target().isEmpty() || !station.target().get().id().equals(entity.getUUID())
                || DnvRemoteWeaponServices.status(level, station) != DnvRemoteWeaponLinks.Reason.NONE) return false;
        var anchor = DnvRemoteWeaponServices.anchor(level, crew.remoteStationPosition());
        if (anchor == null || !anchor.getBlockState().hasProperty(DnvRemoteWeaponStationContent.FACING)) return false;
        var body = anchor.getBlockPos().relative(anchor.getBlockState().getValue(DnvRemoteWeaponStationContent.FACING));
        // 0.0625 is 0.25 squared, so the player must stand within a quarter block of the body
        // block's bottom centre and pass the safety check there.
        return body.equals(crew.remoteBodyPosition())
                && player.position().distanceToSqr(Vec3.atBottomCenterOf(body)) < 0.0625D
                && DnvM1CrewSafety.safe(player, Vec3.atBottomCenterOf(body), false);
    }

    /**
     * Only for a player saved while remotely operating a crew vehicle. Pos is overwritten with the
     * player's current coordinates and RootVehicle is removed, so the saved data carries no
     * vehicle to re-mount.
     */
    public static void preserveBodySave(Entity entity, CompoundTag tag) {
        if (!(entity instanceof ServerPlayer player)
                || !(player.getVehicle() instanceof DnvNativeCrewTarget crew) || !crew.isRemoteOperator(player)) return;
        var position = new ListTag();
        position.add(DoubleTag.valueOf(player.getX()));
        position.add(DoubleTag.valueOf(player.getY()));
        position.add(DoubleTag.valueOf(player.getZ()));
        tag.put("Pos", position);
        tag.remove("RootVehicle");
    }

    public static Runnable guardQueuedShot(VehicleEntity vehicle, Runnable nativeWork) {
        // Vehicles without remote crew get the work back unwrapped.
        if (!(vehicle instanceof DnvNativeCrewTarget crew)) return nativeWork;
        // The generation is captured now. The shot runs later only if the generation is unchanged,
        // readiness is still "ready", and valid passes; otherwise it is dropped silently.
        var generation = crew.remoteCrewGeneration();
        return () -> {
            if (generation == crew.remoteCrewGeneration() && crew.remoteCrewReadiness().equals("ready") && valid(crew)) nativeWork.run();
        };
    }

    static Component bindingDisplayName(CompoundTag binding) {
        // Prefers a non-blank stored name of at most 128 characters, then the registered entity
        // type's description, then a generic unknown-target text.
        if (binding.contains("TargetName") && !binding.getString("TargetName").isBlank()
                && binding.getString("TargetName").length() <= 128) return Component.literal(binding.getString("TargetName"));
        var type = ResourceLocation.tryParse(binding.getString("TargetType"));
        if (type != null && BuiltInRegistries.ENTITY_TYPE.containsKey(type)) return BuiltInRegistries.ENTITY_TYPE.get(type).getDescription();
        return Component.translatable("tooltip.doggiesnewvehicle.remote_weapon_station.unknown_target");
    }

    @SuppressWarnings("unchecked")
    static Component ammoNames(DnvNativeCrewTarget crew) {
        var names = Component.empty();
        if (crew.remoteCrewEntity() instanceof VehicleEntity vehicle) {
            GunData gun = vehicle.getGunData("Main");
            if (gun != null) {
                for (AmmoConsumer consumer : (List<AmmoConsumer>) (List) gun.get(GunProp.AMMO_CONSUMER)) {
                    var ammo = consumer.stack();
                    if (ammo.isEmpty()) continue;
                    if (!names.getString().isEmpty()) names.append(Component.literal(" / "));
                    names.append(ammo.getHoverName());
                }
            }
        }
        return names.getString().isEmpty() ? Component.translatable("message.doggiesnewvehicle.m1_crew.ammo_unknown") : names;
    }

    static Component ammoGuide(DnvNativeCrewTarget crew) {
        return Component.translatable("message.doggiesnewvehicle.m1_crew.ammo_guide", crew.remoteCrewEntity().getDisplayName(), ammoNames(crew));
    }

    private static void message(ServerPlayer player, String key, Object... args) {
        // Crew messages share one key prefix and show on the action bar.
        player.displayClientMessage(Component.translatable("message.doggiesnewvehicle.m1_crew." + key, args), true);
    }

    private static void failure(ServerPlayer player, String reason) {
        // The reason is either an enum name or a literal such as "TARGET_UNLOADED", appended to
        // the remote-station reason prefix.
        player.displayClientMessage(Component.translatable("message.doggiesnewvehicle.remote_station.reason." + reason), true);
    }
}
