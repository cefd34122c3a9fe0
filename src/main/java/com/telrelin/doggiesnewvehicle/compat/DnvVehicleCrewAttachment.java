/*
 * Keeps one vehicle's crew runtime in step with the crew core item in the vehicle's inventory and
 * with the catalog entry for the vehicle's entity type. synchronize reads the inventory, decodes
 * the core's custom data and installs it into a DnvVehicleCrewRuntime. It caches the last tag,
 * catalog revision and status, so an unchanged core only refreshes seat occupants and actuators.
 * tickAutonomy then drives a lazily built DnvSbwCrewAutonomy from the runtime and the observed
 * combat orders. Failure paths call disableAutonomy, which clears orders, drops actuators and
 * discards the autonomy object. Client-side calls return early without touching the runtime.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewController;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewProfile;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewRuntime;
import com.telrelin.doggiesnewvehicle.core.DnvEntityDesignationSession;
import com.telrelin.doggiesnewvehicle.core.DnvPlatformWeaponAccess;
import com.telrelin.doggiesnewvehicle.core.DnvSbwWeaponDiagnostics;
import com.telrelin.doggiesnewvehicle.init.ModItems;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewCoreCodec;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewCoreInstallation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class DnvVehicleCrewAttachment {
    private final VehicleEntity vehicle;
    private final DnvEntityDesignationSession combatOrders;
    /**
     * Built lazily by runtime(); runtimeVehicleId and runtimeVehicleType record the UUID and type
     * key it was built for, so a change of either replaces it.
     */
    private DnvVehicleCrewRuntime runtime;
    private UUID runtimeVehicleId;
    private String runtimeVehicleType;
    /**
     * Null until the first tickAutonomy that finds actuators; set back to null whenever turret
     * autonomy is disabled.
     */
    private DnvSbwCrewAutonomy autonomy;
    private List<DnvSbwVehicleCrewAdapter.StationActuator> actuators = List.of();
    /**
     * Kept here so an autonomy object created later starts with the last chosen setting.
     */
    private boolean weaponDiagnosticsEnabled = true;
    /**
     * A null tag with revision -1 means no core has been observed; the three fields form the cache
     * checked by synchronize's fast path.
     */
    private CompoundTag lastCoreTag;
    private long lastCatalogRevision = -1L;
    private SyncStatus lastStatus = SyncStatus.NO_CORE;

    public DnvVehicleCrewAttachment(VehicleEntity vehicle) {
        this.vehicle = Objects.requireNonNull(vehicle, "vehicle");
        combatOrders = new DnvEntityDesignationSession(vehicle.getUUID());
    }

    /**
     * corePresent is false only on the client and when no core is found; every other status,
     * including rejections, reports true.
     */
    public SyncResult synchronize(DnvSbwVehicleCrewCatalog catalog) {
        Objects.requireNonNull(catalog, "catalog");
        if (vehicle.level().isClientSide()) {
            return new SyncResult(false, SyncStatus.CLIENT_SIDE, List.of());
        }
        // Called first so a changed vehicle UUID or type rebuilds the runtime, and that rebuild
        // resets the cache, so the fast path below cannot match stale state.
        DnvVehicleCrewRuntime current = runtime();
        List<ItemStack> cores = findCoreItems();
        if (cores.isEmpty()) {
            current.clearWhenItemRemoved();
            resetObservedCore();
            return new SyncResult(false, SyncStatus.NO_CORE, List.of());
        }
        // Several cores are stored with a null tag, so once only one core is left the next call
        // takes the full install path instead of the cached one.
        if (cores.size() > 1) {
            current.clearWhenItemRemoved();
            disableAutonomy();
            remember(null, catalog.snapshot().revision(), SyncStatus.MULTIPLE_CORES);
            return new SyncResult(true, SyncStatus.MULTIPLE_CORES, List.of("inventory.multiple_cores"));
        }
        // copyTag gives a standalone tag that can be compared with the cached copy by value.
        CompoundTag coreTag = cores.get(0).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        long catalogRevision = catalog.snapshot().revision();
        Optional<DnvSbwVehicleCrewAdapter.Inspection> inspection = currentInspection(catalog);
        Optional<DnvVehicleCrewProfile.AdapterTemplate> template = inspection.flatMap(
                DnvSbwVehicleCrewAdapter.Inspection::template);
        boolean sameItem = Objects.equals(lastCoreTag, coreTag);
        // Fast path: same tag and same catalog revision return the cached status with no issues,
        // but occupants and actuators are still refreshed because riders change without the core
        // changing.
        if (sameItem && lastCatalogRevision == catalogRevision) {
            synchronizeOccupants(template, current);
            synchronizeAutonomy(inspection, current);
            return new SyncResult(true, lastStatus, List.of());
        }
        // Same core, new catalog revision (for example 3 to 4): the installed profile is
        // revalidated against the new template instead of being reinstalled; any result state
        // other than ACTIVE is reported as CATALOG_REJECTED.
        if (sameItem && current.configuredCoreId().isPresent()) {
            DnvVehicleCrewRuntime.RevalidationResult result = current.revalidate(template, catalogRevision);
            SyncStatus status = result.state() == DnvVehicleCrewRuntime.State.ACTIVE
                    ? SyncStatus.ACTIVE : SyncStatus.CATALOG_REJECTED;
            remember(coreTag, catalogRevision, status);
            synchronizeOccupants(template, current);
            synchronizeAutonomy(inspection, current);
            return new SyncResult(true, status, result.issues().stream()
                    .map(issue -> issue.field() + ":" + issue.code()).toList());
        }
        // A new tag, or the same tag with no configured core, clears the runtime and autonomy
        // before decoding, so any rejection below leaves nothing active.
        current.clearWhenItemRemoved();
        disableAutonomy();
        DnvVehicleCrewCoreCodec.DecodeResult decoded = DnvVehicleCrewCoreCodec.decode(coreTag);
        if (!decoded.accepted()) {
            remember(coreTag, catalogRevision, SyncStatus.INVALID_NBT);
            return new SyncResult(true, SyncStatus.INVALID_NBT, decoded.issues().stream()
                    .map(issue -> issue.field() + ":" + issue.code().name()).toList());
        }
        // The template is empty when the type is unregistered, missing from the catalog, or the
        // inspection yields none.
        if (template.isEmpty()) {
            remember(coreTag, catalogRevision, SyncStatus.CATALOG_REJECTED);
            return new SyncResult(true, SyncStatus.CATALOG_REJECTED, List.of("adapter.unavailable"));
        }
        // Relies on an accepted decode carrying a draft; orElseThrow throws if it does not.
        DnvVehicleCrewProfile.Draft draft = decoded.draft().orElseThrow();
        // The runtime's current core revision is passed along with the template, catalog revision
        // and the draft's configuredBy.
        DnvVehicleCrewCoreInstallation.InstallationResult installed = current.install(coreTag, template.orElseThrow(),
                new DnvVehicleCrewProfile.ValidationContext(draft.configuredBy(), false), catalogRevision,
                current.revision().coreRevision());
        if (!installed.accepted()) {
            remember(coreTag, catalogRevision, SyncStatus.PROFILE_REJECTED);
            return new SyncResult(true, SyncStatus.PROFILE_REJECTED, installed.issues().stream()
                    .map(issue -> issue.field() + ":" + issue.code()).toList());
        }
        // Cached before syncing so a later call with the same tag and revision takes the fast path
        // and reports ACTIVE.
        remember(coreTag, catalogRevision, SyncStatus.ACTIVE);
        synchronizeOccupants(template, current);
        synchronizeAutonomy(inspection, current);
        return new SyncResult(true, SyncStatus.ACTIVE, List.of());
    }

    /**
     * Lighter refresh that skips the inventory scan and decoding; it does nothing unless a runtime
     * already exists and is ACTIVE, and never creates one.
     */
    public void synchronizeSeats(DnvSbwVehicleCrewCatalog catalog) {
        if (runtime == null || runtime.state() != DnvVehicleCrewRuntime.State.ACTIVE) {
            return;
        }
        Optional<DnvSbwVehicleCrewAdapter.Inspection> inspection = currentInspection(catalog);
        synchronizeOccupants(inspection.flatMap(DnvSbwVehicleCrewAdapter.Inspection::template), runtime);
        synchronizeAutonomy(inspection, runtime);
    }

    public void tickAutonomy() {
        // Autonomy runs only on a server level; anywhere else any existing autonomy is torn down.
        if (!(vehicle.level() instanceof ServerLevel)) {
            disableAutonomy();
            return;
        }
        if (runtime == null || runtime.state() != DnvVehicleCrewRuntime.State.ACTIVE) {
            disableAutonomy();
            return;
        }
        Optional<UUID> configuredBy = runtime.configuredBy();
        Optional<UUID> coreId = runtime.configuredCoreId();
        Optional<DnvVehicleCrewProfile.FlightMode> flightMode = runtime.flightMode();
        // Any missing part of the configuration disables autonomy rather than ticking with partial
        // data.
        if (configuredBy.isEmpty() || coreId.isEmpty() || flightMode.isEmpty()) {
            disableAutonomy();
            return;
        }
        // No actuators means there is nothing to drive, so the autonomy object and orders are
        // dropped.
        if (actuators.isEmpty()) {
            disableTurretAutonomy();
            return;
        }
        // Built on the first tick with actuators, with platform weapon access UNAVAILABLE; later
        // actuator changes reach it through synchronizeAutonomy.
        if (autonomy == null) {
            autonomy = new DnvSbwCrewAutonomy(vehicle, DnvPlatformWeaponAccess.UNAVAILABLE);
            autonomy.configure(actuators);
            autonomy.setDiagnosticsEnabled(weaponDiagnosticsEnabled);
        }
        // Orders are observed again on every tick, passing this attachment to the designation
        // services.
        DnvEntityDesignationSession.View orders = DnvEntityDesignationServices.observe(vehicle, this);
        autonomy.tick(runtime, orders);
    }

    public Optional<DnvVehicleCrewRuntime> runtimeIfInitialized() {
        return Optional.ofNullable(runtime);
    }

    public Optional<DnvSbwWeaponDiagnostics.Snapshot> weaponDiagnostics() {
        return autonomy == null ? Optional.empty() : Optional.of(autonomy.diagnostics());
    }

    /**
     * Hides a snapshot whose core and control revisions differ from the runtime's, so samples from
     * an earlier configuration are not reported.
     */
    Optional<DnvSbwWeaponDiagnostics.Snapshot> currentWeaponDiagnostics() {
        if (runtime == null) {
            return Optional.empty();
        }
        var revision = runtime.revision();
        return weaponDiagnostics().filter(sample -> sample.matchesRevision(
                revision.coreRevision(), revision.controlRevision()));
    }

    boolean hasRouteActuator() {
        return false;
    }

    boolean hasWeaponActuator() {
        // True when at least one actuator has a weapon; always false after autonomy is disabled,
        // since the list is then empty.
        return actuators.stream().anyMatch(actuator -> !actuator.weapons().isEmpty());
    }

    DnvEntityDesignationSession combatOrders() {
        return combatOrders;
    }

    public void setWeaponDiagnosticsEnabled(boolean enabled) {
        weaponDiagnosticsEnabled = enabled;
        if (autonomy != null) {
            autonomy.setDiagnosticsEnabled(enabled);
        }
    }

    /**
     * Exposed only for an ACTIVE runtime with owner, core id and flight mode all present, so
     * runtimeState is always the ACTIVE name here.
     */
    public Optional<ManagedState> managedState() {
        if (runtime == null || runtime.state() != DnvVehicleCrewRuntime.State.ACTIVE) {
            return Optional.empty();
        }
        Optional<UUID> ownerId = runtime.configuredBy();
        Optional<UUID> coreId = runtime.configuredCoreId();
        Optional<DnvVehicleCrewProfile.FlightMode> flightMode = runtime.flightMode();
        if (ownerId.isEmpty() || coreId.isEmpty() || flightMode.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ManagedState(ownerId.orElseThrow(), coreId.orElseThrow(),
                flightMode.orElseThrow().name(), runtime.state().name(),
                runtime.revision().coreRevision()));
    }

    /**
     * The constructor rejects null fields and a negative core revision, so a negative revision
     * from the runtime would throw in managedState.
     */
    public record ManagedState(UUID ownerId, UUID coreId, String flightMode, String runtimeState,
                               long coreRevision) {
        public ManagedState {
            Objects.requireNonNull(ownerId, "ownerId");
            Objects.requireNonNull(coreId, "coreId");
            Objects.requireNonNull(flightMode, "flightMode");
            Objects.requireNonNull(runtimeState, "runtimeState");
            if (coreRevision < 0) {
                throw new IllegalArgumentException("negative managed core revision");
            }
        }
    }

    /**
     * The runtime must be ACTIVE and its flight mode must report aiControlled.
     */
    public boolean hasAiFlightMode() {
        return runtime != null && runtime.state() == DnvVehicleCrewRuntime.State.ACTIVE
                && runtime.flightMode().filter(DnvVehicleCrewProfile.FlightMode::aiControlled).isPresent();
    }

    /**
     * Checks only the configured core id, not the runtime state; a null coreId throws
     * NullPointerException when the method reference is bound.
     */
    public boolean hasConfiguredCore(UUID coreId) {
        return runtime != null && runtime.configuredCoreId().filter(coreId::equals).isPresent();
    }

    /**
     * The runtime object is kept but cleared, and the cache is reset, so the next synchronize goes
     * through a full decode and install.
     */
    public void clearOnUnload() {
        if (runtime != null) {
            runtime.clearOnUnload();
        }
        disableAutonomy();
        resetObservedCore();
    }

    private DnvVehicleCrewRuntime runtime() {
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType());
        // Unregistered types share the key "unregistered:vehicle", so the runtime is rebuilt only
        // when the UUID changes or the key itself changes.
        String vehicleType = typeId == null ? "unregistered:vehicle" : typeId.toString();
        UUID vehicleId = vehicle.getUUID();
        if (runtime == null || !vehicleId.equals(runtimeVehicleId) || !vehicleType.equals(runtimeVehicleType)) {
            if (runtime != null) {
                runtime.clearOnUnload();
            }
            runtime = new DnvVehicleCrewRuntime(vehicleId, vehicleType);
            runtimeVehicleId = vehicleId;
            runtimeVehicleType = vehicleType;
            resetObservedCore();
        }
        return runtime;
    }

    /**
     * Counts stacks, not items: one stack holding several cores counts as a single core, while
     * cores in two slots count as multiple.
     */
    private List<ItemStack> findCoreItems() {
        List<ItemStack> cores = new ArrayList<>();
        for (int slot = 0; slot < vehicle.getInventory().getSlots(); slot++) {
            ItemStack stack = vehicle.getInventory().getStackInSlot(slot);
            if (!stack.isEmpty() && stack.is(ModItems.VEHICLE_CREW_CORE.get())) {
                cores.add(stack);
            }
        }
        return cores;
    }

    /**
     * Empty when the entity type has no registry key or the catalog has no allowlist entry for it.
     */
    private Optional<DnvSbwVehicleCrewAdapter.Inspection> currentInspection(DnvSbwVehicleCrewCatalog catalog) {
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType());
        if (typeId == null) {
            return Optional.empty();
        }
        Optional<DnvSbwVehicleCrewAdapter.AllowlistEntry> allowlist = catalog.find(typeId.toString());
        if (allowlist.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(DnvSbwVehicleCrewAdapter.inspect(vehicle, allowlist.orElseThrow()));
    }

    private void synchronizeOccupants(Optional<DnvVehicleCrewProfile.AdapterTemplate> template,
                                      DnvVehicleCrewRuntime current) {
        // Occupants are pushed only to an ACTIVE runtime with a known template.
        if (template.isEmpty() || current.state() != DnvVehicleCrewRuntime.State.ACTIVE) {
            return;
        }
        // Maps each station id to the UUID of the rider at its seat index, in template station
        // order; empty seats are left out.
        Map<String, UUID> occupants = new LinkedHashMap<>();
        for (DnvVehicleCrewProfile.StationTemplate station : template.orElseThrow().stations()) {
            Entity occupant = vehicle.getNthEntity(station.seatIndex());
            if (occupant != null) {
                occupants.put(station.id(), occupant.getUUID());
            }
        }
        var expected = current.revision();
        // The current game time, the constant 10 and the revision read just before are passed
        // along with the occupant map.
        current.synchronizePhysicalOccupants(occupants, vehicle.level().getGameTime(), 10, expected);
    }

    private void remember(CompoundTag tag, long catalogRevision, SyncStatus status) {
        // Stores its own copy so the cached value stays separate from the tag passed in.
        lastCoreTag = tag == null ? null : tag.copy();
        lastCatalogRevision = catalogRevision;
        lastStatus = status;
    }

    /**
     * Also disables autonomy, so clearing the cache always tears down any running autonomy.
     */
    private void resetObservedCore() {
        disableAutonomy();
        lastCoreTag = null;
        lastCatalogRevision = -1L;
        lastStatus = SyncStatus.NO_CORE;
    }

    private void synchronizeAutonomy(Optional<DnvSbwVehicleCrewAdapter.Inspection> inspection,
                                     DnvVehicleCrewRuntime current) {
        if (current.state() != DnvVehicleCrewRuntime.State.ACTIVE || inspection.isEmpty()
                || !inspection.orElseThrow().accepted()) {
            disableAutonomy();
            return;
        }
        List<DnvSbwVehicleCrewAdapter.StationActuator> next = inspection.orElseThrow().actuators();
        // Reconfigures only when the list differs by equals; if autonomy does not exist yet, the
        // stored list is applied when the next tick builds it.
        if (!next.equals(actuators)) {
            actuators = next;
            if (autonomy != null) {
                autonomy.configure(actuators);
            }
        }
    }

    private void disableAutonomy() {
        disableTurretAutonomy();
    }

    private void disableTurretAutonomy() {
        // Combat orders are emptied before the actuators and autonomy are dropped; clear() runs
        // before the reference is released.
        combatOrders.synchronize(Optional.empty());
        actuators = List.of();
        if (autonomy != null) {
            autonomy.clear();
            autonomy = null;
        }
    }

    /**
     * NO_CORE is also the status after a cache reset; CLIENT_SIDE is only returned and never
     * cached.
     */
    public enum SyncStatus { CLIENT_SIDE, NO_CORE, MULTIPLE_CORES, INVALID_NBT, CATALOG_REJECTED, PROFILE_REJECTED, ACTIVE }

    public record SyncResult(boolean corePresent, SyncStatus status, List<String> issues) {
        /**
         * List.copyOf stores an unmodifiable copy and throws on a null list or null entries.
         */
        public SyncResult {
            Objects.requireNonNull(status, "status");
            issues = List.copyOf(issues);
        }
    }
}
