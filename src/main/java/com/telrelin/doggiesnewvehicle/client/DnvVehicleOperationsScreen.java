/*
 * Client-only screen for managed vehicles, with a vehicle page and a target page that share one
 * status card. `init` builds the layout and header buttons and hands widget registration to the
 * vehicle and combat panels. It then asks the server for the vehicle directory. Directory and
 * combat replies arrive through the `DnvCombatIntentView` callbacks and go straight to the panels.
 * After every page switch, reply, request or tick, `refreshButtons` recomputes which header
 * buttons are active from the current page and the vehicle panel's state.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.compat.DnvManagedVehicleNetwork;
import com.telrelin.doggiesnewvehicle.mission.DnvCombatIntentView;
import com.telrelin.doggiesnewvehicle.mission.DnvCombatUi;
import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DnvVehicleOperationsScreen extends Screen implements DnvCombatIntentView {
    private static final int PANEL_COLOR = 0xFFD2D0C7;
    private static final int CARD_COLOR = 0xFFB8BCB0;
    private static final int CARD_BORDER = 0xFF727B66;
    private static final int TEXT = 0xFF222820;
    private static final int MUTED = 0xFF41483A;
    private DnvVehicleOperationsLayout.Geometry layout;
    private final DnvManagedVehiclePanel vehiclePanel = new DnvManagedVehiclePanel();
    private final DnvCombatOrderPanel combatPanel = new DnvCombatOrderPanel();
    private Page page = Page.TARGETS;
    private Button vehiclesButton;
    private Button targetsButton;
    private Button refreshButton;
    private Button teleportButton;
    private Component localStatus = Component.empty();
    private boolean showDirectoryStatus;

    public DnvVehicleOperationsScreen() {
        super(Component.translatable("screen.doggiesnewvehicle.vehicle_operations.title"));
    }

    @Override
    protected void init() {
        // The layout depends on the current width, height and GUI scale, so it is recomputed on
        // every `init`; the scale falls back to 1 when `minecraft` is still null.
        double scale = minecraft == null ? 1D : minecraft.getWindow().getGuiScale();
        layout = DnvVehicleOperationsLayout.calculate(width, height, scale);
        var close = layout.closeButton();
        addRenderableWidget(DnvButton.builder(
                Component.translatable("screen.doggiesnewvehicle.vehicle_operations.close"),
                button -> onClose()
        ).bounds(close.x(), close.y(), close.width(), close.height()).build());
        var vehicles = layout.headerActionButton(0);
        vehiclesButton = addRenderableWidget(DnvButton.builder(
                Component.translatable("screen.doggiesnewvehicle.vehicle_operations.vehicles"),
                button -> switchPage(Page.VEHICLES)
        ).bounds(vehicles.x(), vehicles.y(), vehicles.width(), vehicles.height()).build());
        var targets = layout.headerActionButton(1);
        targetsButton = addRenderableWidget(DnvButton.builder(
                Component.translatable("screen.doggiesnewvehicle.vehicle_operations.targets"),
                button -> switchPage(Page.TARGETS)
        ).bounds(targets.x(), targets.y(), targets.width(), targets.height()).build());
        var refresh = layout.headerActionButton(2);
        refreshButton = addRenderableWidget(DnvButton.builder(
                Component.translatable("screen.doggiesnewvehicle.vehicle_operations.refresh"),
                button -> requestDirectory()
        ).bounds(refresh.x(), refresh.y(), refresh.width(), refresh.height()).build());
        var teleport = layout.headerActionButton(3);
        teleportButton = addRenderableWidget(DnvButton.builder(
                Component.translatable("screen.doggiesnewvehicle.vehicle_operations.teleport"),
                button -> teleport()
        ).bounds(teleport.x(), teleport.y(), teleport.width(), teleport.height()).build());
        // The panels must be initialized before `refreshWidgets` and `setVisible` run, and the
        // button fields must be assigned before `refreshButtons`, or the null checks there would
        // leave them in their default state.
        vehiclePanel.initialize(layout, button -> addRenderableWidget(button));
        combatPanel.initialize(layout, font, widget -> addRenderableWidget(widget));
        vehiclePanel.refreshWidgets(true);
        combatPanel.setVisible(page == Page.TARGETS, vehiclePanel.selected());
        refreshButtons();
        requestDirectory();
    }

    /**
     * A status from the vehicle panel replaces `localStatus`, and it stays on the status card on
     * the targets page unless the reply's issue is exactly "NONE".
     */
    @Override
    public void dnv$acceptVehicleDirectory(DnvManagedVehicleDirectory.View view) {
        vehiclePanel.accept(view, Optional.empty()).ifPresent(status -> {
            localStatus = status;
            showDirectoryStatus = !"NONE".equals(view.issue());
        });
        combatPanel.setVisible(page == Page.TARGETS, vehiclePanel.selected());
        refreshButtons();
    }

    private void switchPage(Page next) {
        page = next;
        combatPanel.setVisible(page == Page.TARGETS, vehiclePanel.selected());
        refreshButtons();
    }

    @Override
    public void dnv$acceptCombat(DnvCombatUi.View view) {
        combatPanel.accept(view);
    }

    /**
     * Does nothing while the vehicle panel reports waiting, the same condition that disables the
     * refresh button. Otherwise it shows the loading text and forces the directory status onto the
     * card until a reply decides whether to keep it.
     */
    private void requestDirectory() {
        if (vehiclePanel.waiting()) {
            return;
        }
        localStatus = Component.translatable("screen.doggiesnewvehicle.vehicle_operations.vehicle.loading");
        showDirectoryStatus = true;
        DnvManagedVehicleNetwork.requestDirectory(vehiclePanel.requestStarted());
        refreshButtons();
    }

    private void teleport() {
        // Rechecks the same rule that sets the teleport button's active flag.
        if (!canTeleport()) {
            return;
        }
        DnvManagedVehicleNetwork.teleport(vehiclePanel.requestStarted());
        refreshButtons();
    }

    /**
     * True only for an administrator with a selected vehicle whose `teleportAllowed` is set; an
     * empty selection gives false.
     */
    private boolean canTeleport() {
        return vehiclePanel.administrator()
                && vehiclePanel.selected().map(DnvManagedVehicleDirectory.Vehicle::teleportAllowed)
                .orElse(false);
    }

    /**
     * The null checks cover calls made before `init` has created the buttons. Each page button is
     * disabled while its own page is shown.
     */
    private void refreshButtons() {
        if (vehiclesButton != null) vehiclesButton.active = page != Page.VEHICLES;
        if (targetsButton != null) targetsButton.active = page != Page.TARGETS;
        if (refreshButton != null) refreshButton.active = !vehiclePanel.waiting();
        if (teleportButton != null) teleportButton.active = !vehiclePanel.waiting() && canTeleport();
    }

    @Override
    public void tick() {
        super.tick();
        // A true result from the vehicle panel's tick triggers a directory request, which is still
        // skipped while a request is waiting.
        if (vehiclePanel.tick()) requestDirectory();
        combatPanel.tick(vehiclePanel.selected());
        refreshButtons();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Empty: Screen.render would draw the background again over the panels. render draws it
        // once, first.
    }

    /**
     * Draw order sets what overlaps: background, panel, title, status card, the two cards, panel
     * content, and finally `super.render` draws the widgets on top.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        var panel = layout.panelBounds();
        graphics.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), PANEL_COLOR);
        draw(graphics, title, panel.x() + 8, panel.y() + 8, panel.width() - 90, TEXT);
        var status = layout.statusCardBounds();
        graphics.fill(status.x(), status.y(), status.right(), status.bottom(), CARD_COLOR);
        // Example: on the targets page with `showDirectoryStatus` false, the card shows
        // `combatPanel.status()`; on the vehicles page it always shows `localStatus`.
        Component primary = page == Page.VEHICLES || showDirectoryStatus ? localStatus : combatPanel.status();
        draw(graphics, primary, status.x() + 6, status.y() + 4, status.width() - 12, TEXT);
        Component guidance = page == Page.VEHICLES
                ? Component.translatable("screen.doggiesnewvehicle.vehicle_operations.vehicle.select")
                : combatPanel.hint();
        draw(graphics, guidance, status.x() + 6, status.y() + 15, status.width() - 12, MUTED);
        card(graphics, layout.vehicleListBounds());
        card(graphics, layout.vehicleDetailBounds());
        vehiclePanel.render(graphics, font, page == Page.VEHICLES);
        combatPanel.render(graphics, font);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void card(GuiGraphics graphics, DnvVehicleOperationsLayout.Rect bounds) {
        // Filling the border colour and then an area inset by one pixel leaves a one-pixel frame.
        graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), CARD_BORDER);
        graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1, CARD_COLOR);
    }

    private void draw(GuiGraphics graphics, Component value, int x, int y, int width, int color) {
        // Text is cut to fit the given width; `Math.max(1, width)` keeps the width positive when
        // bounds are narrower than the padding.
        graphics.drawString(font, font.plainSubstrByWidth(value.getString(), Math.max(1, width)), x, y, color);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // On the targets page the combat panel gets the vertical scroll first. The vehicle panel
        // gets it on either page after that, and any unclaimed scroll falls through to `Screen`.
        if (page == Page.TARGETS && combatPanel.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        if (vehiclePanel.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private enum Page {
        VEHICLES,
        TARGETS
    }
}
