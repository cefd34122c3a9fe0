/*
 * Shows a client-side editor for one vehicle's crew stations, opened from a session view. Each
 * station button cycles that station's mode through its allowed list, and a second page shows
 * scrollable help text. Edits live in stationModes and are compared with savedStationModes to
 * enable saving. submit sends them through the network commit and sets waiting, which
 * handleResponse or a 200-tick timeout clears. Closing or removing the screen before an accepted
 * save sends a single cancel for the session token.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewProfile;
import com.telrelin.doggiesnewvehicle.compat.DnvVehicleCrewConfigNetwork;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewConfigSessions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DnvVehicleCrewCoreScreen extends Screen {
  private enum Page {
    CORE,
    STATIONS
  }

  private final DnvVehicleCrewConfigSessions.View view;
  private final Component vehicleName;
  private final Component coreHelp;
  private final List<Component> stationLabels;
  private final List<Component> stationRoles;
  /**
   * Current, possibly unsaved mode per station id; it differing from savedStationModes, the last
   * confirmed modes, is what enables save.
   */
  private final Map<String, String> stationModes = new LinkedHashMap<>();
  private final Map<String, String> savedStationModes = new LinkedHashMap<>();
  private Page page = Page.STATIONS;
  private Button corePageButton;
  private Button stationsPageButton;
  private Button saveButton;
  private Button cancelButton;
  /**
   * Stays empty until init, so refreshStationButtons does nothing before then.
   */
  private Button[] stationButtons = new Button[0];
  private int panelX;
  private int panelY;
  private int panelWidth;
  private int panelHeight;
  private int detailX;
  private int detailY;
  private int detailWidth;
  private int detailHeight;
  /**
   * Index of the station shown in the first button slot, clamped to 0 through the station count
   * minus the visible rows.
   */
  private int stationScroll;
  private int coreHelpScroll;
  private int visibleRows;
  /**
   * waiting means a commit is in flight. resolved means the session ended by an accepted save or a
   * cancel; it locks editing and stops a further cancel. timedOut means no reply came in time,
   * which also locks editing.
   */
  private boolean waiting;
  private boolean resolved;
  private boolean timedOut;
  private int pendingTicks;
  private Component status = Component.empty();
  private DnvVehicleCrewCoreLayout.Geometry layout;

  /**
   * The label and role lists follow the view's station order and are read by the same index as
   * view.stations(). Seats are shown numbered from 1. Both mode maps start equal, so save starts
   * disabled.
   */
  public DnvVehicleCrewCoreScreen(DnvVehicleCrewConfigSessions.View view) {
    super(Component.translatable("screen.doggiesnewvehicle.vehicle_crew_core.title"));
    this.view = Objects.requireNonNull(view, "view");
    this.vehicleName = vehicleName(view.vehicleTypeId());
    this.coreHelp =
        Component.translatable("screen.doggiesnewvehicle.vehicle_crew_core.core.help");
    this.stationLabels = view.stations().stream()
        .<Component>map(station -> Component.translatable(
            "screen.doggiesnewvehicle.vehicle_crew_core.station",
            station.seatIndex() + 1))
        .toList();
    this.stationRoles = view.stations().stream()
        .<Component>map(station -> Component.translatable(station.aiCapable()
            ? "screen.doggiesnewvehicle.vehicle_crew_core.station.ai"
            : "screen.doggiesnewvehicle.vehicle_crew_core.station.manual"))
        .toList();
    view.stations().forEach(station -> {
      stationModes.put(station.stationId(), station.modeName());
      savedStationModes.put(station.stationId(), station.modeName());
    });
  }

  @Override
  protected void init() {
    // init runs again on each resize, so geometry, cached bounds and buttons are rebuilt from the
    // new size. page and stationScroll are kept and clamped by refreshWidgets.
    layout = DnvVehicleCrewCoreLayout.calculate(width, height);
    panelX = layout.panel().x();
    panelY = layout.panel().y();
    panelWidth = layout.panel().width();
    panelHeight = layout.panel().height();
    detailX = layout.detail().x();
    detailY = layout.detail().y();
    detailWidth = layout.detail().width();
    detailHeight = layout.detail().height();
    corePageButton = addRenderableWidget(DnvButton.builder(pageLabel(Page.CORE),
        button -> selectPage(Page.CORE)).bounds(layout.coreTab().x(), layout.coreTab().y(),
        layout.coreTab().width(), layout.coreTab().height()).build());
    stationsPageButton = addRenderableWidget(DnvButton.builder(pageLabel(Page.STATIONS),
        button -> selectPage(Page.STATIONS)).bounds(layout.stationsTab().x(),
        layout.stationsTab().y(), layout.stationsTab().width(),
        layout.stationsTab().height()).build());
    visibleRows = layout.visibleStationRows();
    stationButtons = new Button[visibleRows];
    // Only visibleRows buttons exist and they are reused as the list scrolls, so each slot's
    // handler maps through stationScroll.
    for (int slot = 0; slot < visibleRows; slot++) {
      int capturedSlot = slot;
      DnvVehicleCrewCoreLayout.Rect bounds = layout.stationButton(slot);
      stationButtons[slot] = addRenderableWidget(DnvButton.builder(Component.empty(),
              button -> cycleStation(capturedSlot)).bounds(bounds.x(), bounds.y(),
              bounds.width(), bounds.height()).build());
    }
    saveButton = addRenderableWidget(DnvButton.builder(
            Component.translatable("screen.doggiesnewvehicle.vehicle_crew_core.save"),
            button -> submit())
        .bounds(layout.saveButton().x(), layout.saveButton().y(),
            layout.saveButton().width(), layout.saveButton().height()).build());
    cancelButton = addRenderableWidget(DnvButton.builder(
            Component.translatable("screen.doggiesnewvehicle.vehicle_crew_core.cancel"),
            button -> onClose())
        .bounds(layout.cancelButton().x(), layout.cancelButton().y(),
            layout.cancelButton().width(), layout.cancelButton().height()).build());
    refreshWidgets();
  }

  private void selectPage(Page next) {
    page = next;
    refreshWidgets();
  }

  /**
   * Advances to the next allowed mode and wraps. With [A, B, C] and current C, index 2 gives 3 % 3
   * = 0, so A. A current mode missing from the list gives -1, clamped to 0, so the second entry is
   * chosen.
   */
  private void cycleStation(int slot) {
    int index = stationScroll + slot;
    if (index < 0 || index >= view.stations().size()) {
      return;
    }
    DnvVehicleCrewConfigSessions.StationView station = view.stations().get(index);
    String current = stationModes.get(station.stationId());
    int currentIndex = station.allowedModeNames().indexOf(current);
    String next = station.allowedModeNames().get(
        (Math.max(0, currentIndex) + 1) % station.allowedModeNames().size());
    stationModes.put(station.stationId(), next);
    refreshWidgets();
  }

  /**
   * The waiting guard stops double sends. Drafts are built from stationModes in view order and
   * sent with the view's token, hand and flight mode, none of which this screen edits.
   */
  private void submit() {
    if (waiting) {
      return;
    }
    waiting = true;
    timedOut = false;
    pendingTicks = 0;
    status = Component.translatable("screen.doggiesnewvehicle.vehicle_crew_core.status.saving");
    refreshWidgets();
    List<DnvVehicleCrewProfile.StationDraft> stations = view.stations().stream()
        .map(station -> DnvVehicleCrewProfile.StationDraft.fromModeName(
            station.stationId(), stationModes.get(station.stationId())))
        .toList();
    DnvVehicleCrewConfigNetwork.commit(view.token(), view.hand(), view.flightMode(), stations);
  }

  /**
   * Replies carrying another token are ignored. An accepted reply needs a valid flight-mode name,
   * or orElseThrow or valueOf throws before the maps change. The server's id and mode lists,
   * paired by index, then replace both maps, so the screen is no longer dirty.
   */
  public void handleResponse(UUID token, boolean accepted,
                             DnvVehicleCrewConfigSessions.Issue issue,
                             Optional<String> savedFlightModeName,
                             List<String> savedStationIds, List<String> savedStationModeNames) {
    if (!view.token().equals(token)) {
      return;
    }
    waiting = false;
    pendingTicks = 0;
    if (accepted) {
      DnvVehicleCrewProfile.FlightMode.valueOf(savedFlightModeName.orElseThrow());
      stationModes.clear();
      savedStationModes.clear();
      for (int index = 0; index < savedStationIds.size(); index++) {
        String savedMode = savedStationModeNames.get(index);
        stationModes.put(savedStationIds.get(index), savedMode);
        savedStationModes.put(savedStationIds.get(index), savedMode);
      }
      resolved = true;
      status = Component.translatable(
          "screen.doggiesnewvehicle.vehicle_crew_core.status.saved_verified");
      refreshWidgets();
      return;
    }
    // A rejected reply only clears waiting and shows the issue name, so the user can edit and save
    // again unless the request had timed out.
    status = Component.translatable(
        "screen.doggiesnewvehicle.vehicle_crew_core.status.rejected", issue.name());
    refreshWidgets();
  }

  private void refreshWidgets() {
    // A reply may arrive before init creates the widgets; the flags still change and are applied
    // by the refresh at the end of init.
    if (corePageButton == null) {
      return;
    }
    // Each tab is disabled while its own page is shown, so it marks the current page.
    corePageButton.active = page != Page.CORE && !waiting;
    stationsPageButton.active = page != Page.STATIONS && !waiting;
    saveButton.active = !waiting && !resolved && !timedOut && dirty();
    cancelButton.active = !waiting;
    refreshStationButtons();
  }

  private void refreshStationButtons() {
    if (stationButtons.length == 0) {
      return;
    }
    // Re-clamps the scroll because a resize can shrink the visible row count; slots past the last
    // station are hidden.
    int maximumScroll = Math.max(0, view.stations().size() - visibleRows);
    stationScroll = Math.max(0, Math.min(stationScroll, maximumScroll));
    for (int slot = 0; slot < stationButtons.length; slot++) {
      int index = stationScroll + slot;
      Button button = stationButtons[slot];
      button.visible = page == Page.STATIONS && index < view.stations().size();
      button.active = button.visible && !waiting && !resolved && !timedOut;
      if (button.visible) {
        DnvVehicleCrewConfigSessions.StationView station = view.stations().get(index);
        button.setMessage(modeLabel(stationModes.get(station.stationId())));
      }
    }
  }

  /**
   * Counts ticks only while waiting; 200 ticks is ten seconds at the normal 20 ticks per second. A
   * timeout sends nothing. resolved stays false, so closing still cancels the session.
   */
  @Override
  public void tick() {
    super.tick();
    if (!waiting) {
      pendingTicks = 0;
      return;
    }
    pendingTicks++;
    if (pendingTicks < 200) {
      return;
    }
    waiting = false;
    timedOut = true;
    pendingTicks = 0;
    status = Component.translatable("screen.doggiesnewvehicle.vehicle_crew_core.status.timeout");
    refreshWidgets();
  }

  private boolean dirty() {
    return !stationModes.equals(savedStationModes);
  }

  /**
   * The event is consumed only over the active page's area. Help moves one font line per notch, up
   * to its wrapped height minus the view: 30 lines of 9 pixels in a 256-pixel area allow 14.
   * Stations move one per notch. A positive delta scrolls toward the start.
   */
  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double horizontal,
                               double delta) {
    if (page == Page.CORE) {
      DnvVehicleCrewCoreLayout.Rect help = layout.coreHelpBounds();
      if (mouseX >= help.x() && mouseX < help.right()
          && mouseY >= help.y() && mouseY < help.bottom()) {
        int contentHeight = font.split(coreHelp, help.width()).size()
            * font.lineHeight;
        int maximumScroll = Math.max(0, contentHeight - help.height());
        coreHelpScroll = Math.max(0, Math.min(maximumScroll,
            coreHelpScroll - (int) Math.signum(delta) * font.lineHeight));
        return true;
      }
    }
    if (page == Page.STATIONS && mouseX >= detailX && mouseX < detailX + detailWidth
        && mouseY >= detailY && mouseY < detailY + detailHeight) {
      int maximumScroll = Math.max(0, view.stations().size() - visibleRows);
      int next = Math.max(0, Math.min(maximumScroll, stationScroll - (int) Math.signum(delta)));
      if (next != stationScroll) {
        stationScroll = next;
        refreshStationButtons();
      }
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, horizontal, delta);
  }

  @Override
  public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // Empty: Screen.render would draw the background again over the panels. render draws it
    // once, first.
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // Order matters: background, then panel fills, page text and status, and last super.render
    // draws the widgets on top.
    super.renderBackground(graphics, mouseX, mouseY, partialTick);
    graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xFFD2D0C7);
    graphics.fill(detailX, detailY, detailX + detailWidth, detailY + detailHeight,
        0xFFB8BCB0);
    graphics.drawCenteredString(font, title, panelX + panelWidth / 2, panelY + 12,
        0xFF222820);
    if (page == Page.CORE) {
      renderCorePage(graphics);
    } else {
      renderStationsPage(graphics);
    }
    if (!status.getString().isEmpty()) {
      drawBounded(graphics, status, layout.statusText(), 0xFF624506);
    }
    super.render(graphics, mouseX, mouseY, partialTick);
  }

  private void renderCorePage(GuiGraphics graphics) {
    drawBounded(graphics, Component.translatable(
            "screen.doggiesnewvehicle.vehicle_crew_core.vehicle", vehicleName),
        layout.headingText(false), 0xFF222820);
    drawBounded(graphics, Component.translatable(
        "screen.doggiesnewvehicle.vehicle_crew_core.core.heading"),
        new DnvVehicleCrewCoreLayout.Rect(detailX + 8, detailY + 30,
            Math.max(1, detailWidth - 16), 10), 0xFF526739);
    DnvVehicleCrewCoreLayout.Rect help = layout.coreHelpBounds();
    // The help is re-wrapped each frame and the offset re-clamped, because a resize can change the
    // wrap width and leave an old offset past the end.
    List<FormattedCharSequence> lines = font.split(coreHelp, help.width());
    coreHelpScroll = Math.min(coreHelpScroll,
        Math.max(0, lines.size() * font.lineHeight - help.height()));
    // The scissor clips partly visible lines, and lines wholly outside are skipped. finally turns
    // the scissor off even if drawing throws.
    graphics.enableScissor(help.x(), help.y(), help.right(), help.bottom());
    try {
      for (int index = 0; index < lines.size(); index++) {
        int lineY = help.y() + index * font.lineHeight - coreHelpScroll;
        if (lineY + font.lineHeight <= help.y() || lineY >= help.bottom()) {
          continue;
        }
        graphics.drawString(font, lines.get(index), help.x(), lineY, 0xFF41483A);
      }
    } finally {
      graphics.disableScissor();
    }
  }

  private void renderStationsPage(GuiGraphics graphics) {
    // The summary appears only when there are more stations than rows. It shows the top position
    // out of all possible offsets: 15 stations and 11 rows give positions 1 to 5.
    boolean withScrollSummary = view.stations().size() > visibleRows;
    drawBounded(graphics, Component.translatable(
            "screen.doggiesnewvehicle.vehicle_crew_core.stations",
            view.stations().size()), layout.headingText(withScrollSummary),
        0xFF526739);
    for (int slot = 0; slot < visibleRows; slot++) {
      int index = stationScroll + slot;
      if (index >= view.stations().size()) {
        break;
      }
      DnvVehicleCrewConfigSessions.StationView station = view.stations().get(index);
      DnvVehicleCrewCoreLayout.Rect labelBounds = layout.stationLabel(slot);
      Component label = stationLabels.get(index);
      drawBounded(graphics, label, labelBounds, 0xFF222820);
      // The role line goes 10 pixels under the label, inside the label's 19-pixel height.
      DnvVehicleCrewCoreLayout.Rect role = new DnvVehicleCrewCoreLayout.Rect(
          labelBounds.x(), labelBounds.y() + 10, labelBounds.width(), 9);
      drawBounded(graphics, stationRoles.get(index), role,
          station.aiCapable() ? 0xFF235024 : 0xFF41483A);
    }
    if (withScrollSummary) {
      drawBounded(graphics, Component.translatable(
              "screen.doggiesnewvehicle.vehicle_crew_core.scroll",
              stationScroll + 1, Math.max(1, view.stations().size() - visibleRows + 1)),
          layout.scrollText(), 0xFF41483A);
    }
  }

  /**
   * Cuts the text to what fits the width, with no ellipsis or wrapping, and draws one line; the
   * height of bounds is ignored.
   */
  private void drawBounded(GuiGraphics graphics, Component text,
                           DnvVehicleCrewCoreLayout.Rect bounds, int color) {
    graphics.drawString(font,
        font.plainSubstrByWidth(text.getString(), Math.max(1, bounds.width())),
        bounds.x(), bounds.y(), color);
  }

  private static Component modeLabel(String mode) {
    return Component.translatable(
        "screen.doggiesnewvehicle.vehicle_crew_core.weapon."
            + mode.toLowerCase(Locale.ROOT));
  }

  private static Component pageLabel(Page page) {
    return Component.translatable(
        "screen.doggiesnewvehicle.vehicle_crew_core.page."
            + page.name().toLowerCase(Locale.ROOT));
  }

  /**
   * tryParse yields null for a malformed id, which shows the unknown-vehicle text; otherwise the
   * id becomes an entity translation key.
   */
  private static Component vehicleName(String vehicleTypeId) {
    ResourceLocation id = ResourceLocation.tryParse(vehicleTypeId);
    if (id == null) {
      return Component.translatable(
          "screen.doggiesnewvehicle.vehicle_crew_core.unknown_vehicle");
    }
    return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
  }

  @Override
  public void onClose() {
    // onClose and removed can both run for one close. The resolved flag sends the cancel at most
    // once, and never after an accepted save.
    if (!resolved) {
      resolved = true;
      DnvVehicleCrewConfigNetwork.cancel(view.token());
    }
    super.onClose();
  }

  @Override
  public void removed() {
    if (!resolved) {
      resolved = true;
      DnvVehicleCrewConfigNetwork.cancel(view.token());
    }
    super.removed();
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }
}
