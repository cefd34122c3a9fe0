/*
 * Runs a scrollable list of vehicle row buttons and a wrapped, scrollable detail pane for the
 * selected vehicle, fed by directory views that answer queries. The owning screen calls initialize
 * to build and register the rows, calls requestStarted to get a query, polls tick to learn when
 * the next query is due, and hands each answer to accept. Every view goes through the request gate
 * first, so only the answer to the current pending query replaces the directory. Once the gate
 * expires, the rows hide and the selection reads as empty. Selection, both scroll offsets and the
 * wrapped-line cache are state shared by accept, selectVehicle, render and the wheel handler.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Owns the temporary vehicle row widgets, the selected vehicle, and server-provided detail. */
final class DnvManagedVehiclePanel {
	/**
	 * Starting view with no vehicles and no detail, so the row refresh and render have a directory
	 * to read before the first view is accepted.
	 */
	private DnvManagedVehicleDirectory.View directory = new DnvManagedVehicleDirectory.View(
			new UUID(0L, 0L),
			false,
			"NONE",
			List.of(),
			Optional.empty());
	/**
	 * Rebuilt on each accepted view; when a vehicle id repeats in the list, the first entry in
	 * list order is kept.
	 */
	private Map<UUID, DnvManagedVehicleDirectory.Vehicle> vehiclesById = Map.of();
	/**
	 * Kept across accepted views while its id is still present in vehiclesById.
	 */
	private Optional<UUID> selectedVehicleId = Optional.empty();
	/**
	 * One button per visible slot; slot n shows the vehicle at list index scroll + n.
	 */
	private Button[] rows = new Button[0];
	/**
	 * Null until initialize runs.
	 */
	private DnvVehicleOperationsLayout.Geometry layout;
	/**
	 * List index shown in slot 0, held in 0..maximumScroll() by clampScroll.
	 */
	private int scroll;
	private final DnvManagedVehicleRequestGate requestGate = new DnvManagedVehicleRequestGate();
	private int detailScroll;
	/**
	 * Recomputed on every detail render and used as the upper bound for wheel scrolling over the
	 * pane.
	 */
	private int maximumDetailScroll;
	/**
	 * Cache of wrapped detail text, valid only for the font and pane width stored in detailFont
	 * and detailWidth.
	 */
	private List<FormattedCharSequence> wrappedDetails = List.of();
	private Font detailFont;
	private int detailWidth;
	/**
	 * A change from true to false invalidates the gate in refreshWidgets.
	 */
	private boolean visible;

	/**
	 * Each button captures its slot index, not a vehicle, so a click selects whatever vehicle sits
	 * at scroll + slot at that moment. The closing refreshWidgets(false) leaves every row hidden
	 * until a caller shows them.
	 */
	void initialize(DnvVehicleOperationsLayout.Geometry currentLayout, Consumer<Button> registrar) {
		layout = Objects.requireNonNull(currentLayout, "currentLayout");
		wrappedDetails = List.of();
		Objects.requireNonNull(registrar, "registrar");
		rows = new Button[layout.visibleVehicleRows()];
		for (int slot = 0; slot < rows.length; slot++) {
			int capturedSlot = slot;
			DnvVehicleOperationsLayout.Rect bounds = layout.vehicleRow(slot);
			rows[slot] = DnvButton.builder(Component.empty(), button -> select(capturedSlot))
					.bounds(bounds.x(), bounds.y(), bounds.width(), bounds.height()).build();
			registrar.accept(rows[slot]);
		}
		refreshWidgets(false);
	}

	/**
	 * The query carries the selection of the selected vehicle, if it is still in the index; the
	 * gate will then accept only a view answering this query.
	 */
	DnvManagedVehicleDirectory.Query requestStarted() {
		DnvManagedVehicleDirectory.Query query = requestGate.begin(
				selectedVehicleId.map(vehiclesById::get).map(DnvManagedVehicleDirectory.Vehicle::selection));
		refreshWidgets(visible);
		return query;
	}

	/**
	 * The rows are refreshed once the gate expires so they hide. Returns true when the panel is
	 * visible, no query is pending, and at least REFRESH_TICKS have passed since the last accepted
	 * view; this is the caller's cue to start a new request.
	 */
	boolean tick() {
		requestGate.tick();
		if (requestGate.expired())
			refreshWidgets(visible);
		return visible && requestGate.refreshDue();
	}

	Optional<Component> accept(DnvManagedVehicleDirectory.View updated,
			Optional<UUID> preferredVehicleId) {
		Objects.requireNonNull(updated, "updated");
		// A view that does not answer the pending query is ignored, leaving all state as it was.
		if (!requestGate.accept(updated))
			return Optional.empty();
		directory = updated;
		wrappedDetails = List.of();
		Objects.requireNonNull(preferredVehicleId, "preferredVehicleId");
		Map<UUID, DnvManagedVehicleDirectory.Vehicle> indexed = new LinkedHashMap<>();
		updated.vehicles().forEach(vehicle -> indexed.putIfAbsent(vehicle.vehicleId(), vehicle));
		vehiclesById = Map.copyOf(indexed);
		// A selection that has vanished is dropped. Then the preferred id is used if the view
		// contains it, else the first vehicle in list order; with an empty list the selection
		// stays empty.
		if (selectedVehicleId.isPresent() && !vehiclesById.containsKey(selectedVehicleId.orElseThrow()))
			selectedVehicleId = Optional.empty();
		if (selectedVehicleId.isEmpty()) {
			selectedVehicleId = preferredVehicleId.filter(vehiclesById::containsKey)
					.or(() -> updated.vehicles().stream().findFirst()
							.map(DnvManagedVehicleDirectory.Vehicle::vehicleId));
		}
		// The vehicle count may have shrunk, so scroll is clamped before the rows are relabelled.
		clampScroll();
		refreshWidgets(visible);
		// Known issue codes get their own message. Any other issue falls to the detail, where only
		// CORE_CHANGED or NOT_AVAILABLE produce a message; otherwise, for example with no detail
		// and 3 vehicles, the loaded message is built with argument 3.
		Component component = switch (updated.issue()) {
			case "TELEPORTED" -> message("teleported");
			case "TELEPORT_PERMISSION_DENIED" -> message("teleport_denied");
			case "VEHICLE_NOT_LOADED" -> message("not_loaded");
			case "NO_SAFE_TELEPORT_POSITION" -> message("no_safe_position");
			default -> updated.detail()
					.filter(detail -> detail.status() == DnvManagedVehicleDirectory.DetailStatus.CORE_CHANGED
							|| detail.status() == DnvManagedVehicleDirectory.DetailStatus.NOT_AVAILABLE)
					.map(detail -> message("detail." + detail.status().name().toLowerCase(Locale.ROOT)))
					.orElseGet(() -> Component.translatable(
							"screen.doggiesnewvehicle.vehicle_operations.vehicle.loaded",
							updated.vehicles().size()));
		};
		return Optional.of(component);
	}

	void refreshWidgets(boolean show) {
		// Hiding invalidates the gate, so stale data cannot return when the panel is shown again.
		if (visible && !show)
			requestGate.invalidate();
		visible = show;
		// Before initialize there are no buttons, so only the flag and the gate change.
		if (rows.length == 0)
			return;
		clampScroll();
		for (int slot = 0; slot < rows.length; slot++) {
			int index = scroll + slot;
			Button button = rows[slot];
			// Example: with 5 vehicles, 3 rows and scroll 2, the slots show list indices 2, 3 and
			// 4. A slot past the end, or any slot while the gate is expired, is hidden and also
			// made inactive.
			button.visible = show && !requestGate.expired() && index < directory.vehicles().size();
			button.active = button.visible;
			if (button.visible) {
				DnvManagedVehicleDirectory.Vehicle vehicle = directory.vehicles().get(index);
				button.setMessage(Component.translatable(
						"screen.doggiesnewvehicle.vehicle_operations.vehicle.row",
						vehicleName(vehicle.vehicleTypeId()), vehicle.x(), vehicle.y(),
						vehicle.z()));
			}
		}
	}

	void render(GuiGraphics graphics, Font font) {
		render(graphics, font, true);
	}

	/**
	 * Checks run in this order: an expired gate shows the waiting message over the list, an empty
	 * list shows the empty message, and only then is the detail pane drawn. Each early return
	 * skips everything after it.
	 */
	void render(GuiGraphics graphics, Font font, boolean showDetail) {
		if (!visible)
			return;
		if (requestGate.expired()) {
			DnvVehicleOperationsLayout.Rect bounds = layout.vehicleListBounds();
			draw(graphics, font, message("detail.waiting"), bounds.x() + 4,
					bounds.y() + 4, bounds.width() - 8, DnvUiColors.WARNING);
			return;
		}
		if (directory.vehicles().isEmpty()) {
			DnvVehicleOperationsLayout.Rect list = layout.vehicleListBounds();
			draw(graphics, font, message("empty"), list.x() + 4, list.y() + 6,
					list.width() - 8, DnvUiColors.WARNING);
			return;
		}
		if (!showDetail)
			return;
		DnvVehicleOperationsLayout.Rect detail = layout.vehicleDetailBounds();
		DnvManagedVehicleDirectory.Vehicle selected = selected().orElse(null);
		if (selected == null) {
			draw(graphics, font, message("select"), detail.x() + 4, detail.y() + 6,
					detail.width() - 8, DnvUiColors.MUTED);
			return;
		}
		// The lines are rewrapped only when the cache is empty or the font or width has changed;
		// accept and selectVehicle clear the cache so new content is wrapped. The width leaves 4
		// pixels of padding on each side, with a floor of 1.
		if (wrappedDetails.isEmpty() || detailFont != font
				|| detailWidth != detail.width()) {
			List<FormattedCharSequence> wrapped = new ArrayList<>();
			for (Component value : detailLines(selected))
				wrapped.addAll(font.split(value, Math.max(1, detail.width() - 8)));
			wrappedDetails = List.copyOf(wrapped);
			detailFont = font;
			detailWidth = detail.width();
		}
		List<FormattedCharSequence> lines = wrappedDetails;
		// Example: 12 wrapped lines with 8 visible gives a maximum of 4. A detailScroll left over
		// from longer content is pulled back within that bound.
		maximumDetailScroll = Math.max(0, lines.size() - layout.visibleVehicleDetailLines(font.lineHeight));
		detailScroll = Math.min(detailScroll, maximumDetailScroll);
		// The scissor clips text to the pane, and finally turns it off even if a draw throws.
		graphics.enableScissor(detail.x(), detail.y(), detail.right(), detail.bottom());
		try {
			for (int index = detailScroll; index < lines.size(); index++) {
				int y = detail.y() + 4 + (index - detailScroll) * font.lineHeight;
				// Drawing stops at the first line whose bottom would come within 2 pixels of the
				// pane bottom.
				if (y + font.lineHeight > detail.bottom() - 2)
					break;
				graphics.drawString(font, lines.get(index), detail.x() + 4, y,
						DnvUiColors.TEXT);
			}
		} finally {
			graphics.disableScissor();
		}
	}

	/**
	 * The name, position and scope lines always come first. A waiting line follows when the gate
	 * has expired or no detail matches the selection. CORE_CHANGED and NOT_AVAILABLE stop after
	 * their status line, and any other status adds core and route lines plus three lines per
	 * weapon.
	 */
	private List<Component> detailLines(DnvManagedVehicleDirectory.Vehicle selected) {
		List<Component> lines = new ArrayList<>();
		lines.add(vehicleName(selected.vehicleTypeId()));
		lines.add(Component.translatable(
				"screen.doggiesnewvehicle.vehicle_operations.vehicle.position",
				selected.dimension(), selected.x(), selected.y(), selected.z()));
		lines.add(message("core_scope"));
		if (requestGate.expired()) {
			lines.add(message("detail.waiting"));
			return lines;
		}
		DnvManagedVehicleDirectory.Detail detail = selectedDetail().orElse(null);
		if (detail == null) {
			lines.add(message("detail.waiting"));
			return lines;
		}
		lines.add(message("detail." + detail.status().name().toLowerCase(Locale.ROOT)));
		if (detail.status() == DnvManagedVehicleDirectory.DetailStatus.CORE_CHANGED
				|| detail.status() == DnvManagedVehicleDirectory.DetailStatus.NOT_AVAILABLE)
			return lines;
		lines.add(message("detail.core_active"));
		lines.add(message(detail.routeSupported() ? "detail.route_supported" : "detail.route_unsupported"));
		for (DnvManagedVehicleDirectory.Weapon weapon : detail.weapons()) {
			lines.add(Component.literal(weapon.stationId() + " / " + weapon.weaponName()));
			lines.add(Component.translatable(
					"screen.doggiesnewvehicle.vehicle_operations.vehicle.detail.weapon",
					detailCode("control", weapon.controlOwner()), weapon.ammoCount(),
					weapon.cooldownTicks(),
					message(weapon.canShoot() ? "detail.can_shoot" : "detail.cannot_shoot")));
			lines.add(detailCode("gate", weapon.gateReason()));
		}
		return lines;
	}

	/**
	 * Example: category "gate" with code "ABC" looks up key ...vehicle.detail.gate.abc, and the
	 * raw code is shown when no translation exists.
	 */
	private static Component detailCode(String category, String code) {
		String key = "screen.doggiesnewvehicle.vehicle_operations.vehicle.detail." + category
				+ "." + code.toLowerCase(Locale.ROOT);
		return Component.translatableWithFallback(key, code);
	}

	/**
	 * Math.signum makes each wheel event one step, whatever its delta. Over the pane, scrolling
	 * moves 3 lines against the wheel direction, bounded by the last rendered maximum. Over the
	 * list it moves one row within 0..maximumScroll, and rows refresh only if the offset changed.
	 * Returns true when the event is consumed.
	 */
	boolean mouseScrolled(double mouseX, double mouseY, double delta) {
		if (!visible || layout == null)
			return false;
		// The pointer becomes a 1x1 Rect so the layout's containment test can be reused.
		DnvVehicleOperationsLayout.Rect pointer = new DnvVehicleOperationsLayout.Rect(
				(int) mouseX, (int) mouseY, 1, 1);
		if (layout.vehicleDetailBounds().contains(pointer)) {
			detailScroll = DnvVehicleOperationsLayout.clampDetailScroll(
					detailScroll - (int) Math.signum(delta) * 3, maximumDetailScroll);
			return true;
		}
		if (!layout.vehicleListBounds().contains(pointer))
			return false;
		int next = Math.max(0, Math.min(maximumScroll(), scroll - (int) Math.signum(delta)));
		if (next != scroll) {
			scroll = next;
			refreshWidgets(true);
		}
		return true;
	}

	private void select(int slot) {
		int index = scroll + slot;
		// Clicks on slots beyond the end of the list do nothing.
		if (index >= 0 && index < directory.vehicles().size())
			selectVehicle(directory.vehicles().get(index).vehicleId());
	}

	void selectVehicle(UUID vehicleId) {
		// Ids absent from the current view are ignored. A new selection invalidates the gate
		// because the held detail belongs to the old vehicle. The rows then hide, the pane waits,
		// and tick reports a refresh as due right away.
		if (vehiclesById.containsKey(vehicleId)) {
			selectedVehicleId = Optional.of(vehicleId);
			requestGate.invalidate();
			detailScroll = 0;
			wrappedDetails = List.of();
			refreshWidgets(true);
		}
	}

	/**
	 * Empty while the gate is expired, so callers cannot act on stale entries.
	 */
	Optional<DnvManagedVehicleDirectory.Vehicle> selected() {
		return requestGate.expired() ? Optional.empty()
				: selectedVehicleId.map(vehiclesById::get);
	}

	Optional<DnvManagedVehicleDirectory.Detail> selectedDetail() {
		// Detail counts only when its identity equals the selected vehicle's selection.
		return selected().flatMap(vehicle -> directory.detail().filter(detail ->
				detail.identity().equals(vehicle.selection())));
	}

	boolean administrator() {
		return !requestGate.expired() && directory.administrator();
	}
	boolean waiting() {
		return requestGate.waiting();
	}

	private void clampScroll() {
		scroll = Math.max(0, Math.min(scroll, maximumScroll()));
	}

	private int maximumScroll() {
		// Example: 5 vehicles and 3 rows give 2; fewer vehicles than rows give 0.
		return Math.max(0, directory.vehicles().size() - rows.length);
	}

	private static Component vehicleName(String vehicleTypeId) {
		// An unparsable type id shows the unknown message; otherwise the text comes from the
		// entity.namespace.path translation.
		ResourceLocation id = ResourceLocation.tryParse(vehicleTypeId);
		return id == null ? message("unknown")
				: Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
	}

	private static Component message(String suffix) {
		return Component.translatable("screen.doggiesnewvehicle.vehicle_operations.vehicle." + suffix);
	}

	private static void draw(GuiGraphics graphics, Font font, Component value, int x, int y,
			int width, int color) {
		// Draws a single line cut to the width; getString flattens any styling in the component.
		graphics.drawString(font, font.plainSubstrByWidth(value.getString(), Math.max(1, width)), x,
				y, color);
	}
}
