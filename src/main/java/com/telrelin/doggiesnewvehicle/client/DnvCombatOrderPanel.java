/*
 * A client-side panel that lets the player pick a target for the selected managed vehicle, preview
 * a designation, and submit, retry or cancel it through the combat gateway. Button clicks lead to
 * send, which records one outstanding request and a correlation cursor, and accept applies a
 * server View only when that cursor matches it. tick polls for fresh views while nothing is
 * pending and flags a pending request as unconfirmed after the timeout. refreshWidgets recomputes
 * every button's label, visibility and enabled state from this shared state. render reads the
 * layout, so initialize must run before it.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.mission.DnvCombatUi;
import com.telrelin.doggiesnewvehicle.mission.DnvCombatUiClientGateway;
import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class DnvCombatOrderPanel {
    /**
     * Idle ticks between automatic refresh requests once a view is held; updateSelection also
     * seeds sinceViewTicks with it.
     */
    private static final int POLL_TICKS = 20;
    private static final int ACCENT = 0xFF526739, GOOD = 0xFF235024, WARN = 0xFF624506;
    private static final int BAD = 0xFF882020, MUTED = 0xFF41483A, TEXT = 0xFF222820;
    private DnvVehicleOperationsLayout.Geometry layout;
    private Optional<DnvManagedVehicleDirectory.Selection> selection = Optional.empty();
    private DnvCombatUi.View view;
    private Optional<DnvCombatUi.TargetIdentity> selectedTarget = Optional.empty();
    /**
     * Selection, order revision and target captured by preview(); submit proceeds only while the
     * selection and revision still match the current ones.
     */
    private Preview preview;
    /**
     * The single request in flight; while it is non-null no other request is sent and the target
     * and most action buttons are disabled.
     */
    private DnvCombatUi.Request pending;
    private DnvCombatUiCorrelation.Cursor cursor;
    private boolean timedOut, visible;
    /**
     * Grows by one per sent request and is never reset, even when the selection changes.
     */
    private long sequence;
    /**
     * sinceViewTicks counts ticks since the last accepted view; it drives polling and also ages
     * the order expiry countdown.
     */
    private int pendingTicks, sinceViewTicks, targetScroll;
    private Button[] targetButtons = new Button[0];
    private final Button[] actions = new Button[4];
    private Component localStatus = Component.empty();

    void initialize(DnvVehicleOperationsLayout.Geometry geometry, Font font, Consumer<AbstractWidget> registrar) {
        layout = Objects.requireNonNull(geometry, "geometry"); Objects.requireNonNull(font, "font"); Objects.requireNonNull(registrar, "registrar");
        // Wide layouts start the list 76 pixels down, below the status lines render draws at
        // offsets 4 to 43; narrow layouts draw no status lines, so rows start at 4.
        DnvVehicleOperationsLayout.Rect d = layout.vehicleDetailBounds(); int top = layout.wide() ? d.y() + 76 : d.y() + 4;
        // Each row takes 20 pixels (an 18-pixel button plus a gap), capped at 8 rows wide or 2
        // narrow, never negative; e.g. a wide area with top 76 and bottom 326 gives (326-76-2)/20
        // = 12, capped to 8.
        int rows = Math.max(0, Math.min(layout.wide() ? 8 : 2, (d.bottom() - top - 2) / 20));
        targetButtons = new Button[rows];
        for (int index = 0; index < targetButtons.length; index++) {
            // The row index is relative to targetScroll; selectTarget adds the scroll offset when
            // clicked.
            int captured = index;
            targetButtons[index] = DnvButton.builder(Component.empty(), b -> selectTarget(captured))
                    .bounds(d.x() + 4, top + index * 20, Math.max(1, d.width() - 8), 18).build();
            registrar.accept(targetButtons[index]);
        }
        for (int index = 0; index < actions.length; index++) {
            int captured = index; DnvVehicleOperationsLayout.Rect b = layout.combatActionButton(index);
            actions[index] = DnvButton.builder(Component.empty(), button -> act(captured)).bounds(b.x(), b.y(), b.width(), b.height()).build();
            registrar.accept(actions[index]);
        }
        refreshWidgets();
    }

    void setVisible(boolean show, Optional<DnvManagedVehicleDirectory.Vehicle> current) {visible = show; updateSelection(current); refreshWidgets();}

    void accept(DnvCombatUi.View updated) {
        // Drops views arriving with no outstanding cursor or failing correlation; since the cursor
        // is cleared on accept, a repeated copy of the same reply is ignored.
        if (cursor == null || DnvCombatUiCorrelation.evaluate(cursor, updated) != DnvCombatUiCorrelation.Decision.ACCEPT) return;
        long previousRevision = view == null ? -1L : view.orderRevision();
        view = updated; pending = null; cursor = null; pendingTicks = 0; sinceViewTicks = 0; timedOut = false;
        // A revision change invalidates the preview, because submit sends the preview's expected
        // revision.
        if (previousRevision >= 0L && previousRevision != updated.orderRevision()) preview = null;
        // Keeps the selected target only if it still appears in the new target list.
        selectedTarget = selectedTarget.filter(id -> updated.targets().stream().anyMatch(value -> value.identity().equals(id)));
        localStatus = code(updated.result()); clampTargetScroll(); refreshWidgets();
    }

    void tick(Optional<DnvManagedVehicleDirectory.Vehicle> current) {
        updateSelection(current);
        if (!visible || selection.isEmpty()) return;
        sinceViewTicks++;
        if (pending != null) {
            pendingTicks++;
            // Only flags the request; pending stays set, so the submit slot becomes a retry that
            // resends it.
            if (DnvCombatUiCorrelation.timedOut(pendingTicks)) {timedOut = true; localStatus = message("result_unconfirmed"); refreshWidgets();}
        } else if (view == null || sinceViewTicks >= POLL_TICKS) sendRefresh();
    }

    void render(GuiGraphics graphics, Font font) {
        if (!visible) return;
        DnvVehicleOperationsLayout.Rect d = layout.vehicleDetailBounds();
        // Narrow layouts draw only this warning; the status lines appear in wide layouts alone.
        if (selection.isEmpty()) {draw(graphics, font, message("select_platform"), d.x() + 4, d.y() + 4, d.width() - 8, WARN); return;}
        if (layout.wide()) {
            DnvManagedVehicleDirectory.Selection value = selection.orElseThrow();
            draw(graphics, font, message("identity", shortId(value.vehicleId()), shortId(value.coreId()), value.coreRevision()),
                    d.x() + 4, d.y() + 4, d.width() - 8, ACCENT);
            draw(graphics, font, capabilityLine(), d.x() + 4, d.y() + 17, d.width() - 8,
                    capabilityReady() ? GOOD : WARN);
            draw(graphics, font, orderLine(), d.x() + 4, d.y() + 30, d.width() - 8, orderColor());
            draw(graphics, font, previewLine(), d.x() + 4, d.y() + 43, d.width() - 8,
                    preview == null ? MUTED : TEXT);
        }
    }

    /**
     * localStatus wins whenever non-empty, so the order line shows only while it is still the
     * initial empty component.
     */
    Component status() {if (!localStatus.getString().isEmpty()) return localStatus; return view == null ? message("waiting") : orderLine();}
    Component hint() {return preview == null ? message("preview_required") : previewLine();}

    boolean mouseScrolled(double x, double y, double delta) {
        if (!visible || view == null || !layout.vehicleDetailBounds().contains(new DnvVehicleOperationsLayout.Rect((int) x, (int) y, 1, 1)))
            return false;
        // Positive delta scrolls up one row; the offset stays within 0 and targets minus rows,
        // e.g. 12 targets and 8 rows give 0 to 4.
        int next = Math.max(0, Math.min(Math.max(0, view.targets().size() - targetButtons.length), targetScroll - (int) Math.signum(delta)));
        if (next != targetScroll) {targetScroll = next; refreshWidgets();} return true;
    }

    private void updateSelection(Optional<DnvManagedVehicleDirectory.Vehicle> current) {
        Optional<DnvManagedVehicleDirectory.Selection> next = current.map(DnvManagedVehicleDirectory.Vehicle::selection);
        if (selection.equals(next)) return;
        // A different vehicle drops all per-vehicle state, including the pending request and its
        // cursor, so late replies for the old vehicle fail the cursor check in accept.
        selection = next; view = null; preview = null; pending = null; cursor = null; timedOut = false;
        selectedTarget = Optional.empty(); targetScroll = 0; sinceViewTicks = POLL_TICKS;
        localStatus = next.isPresent() ? message("platform_changed") : message("select_platform");
    }

    private void act(int action) {
        // Slot order matches the labels in refreshWidgets and the index passed to
        // layout.combatActionButton.
        switch (action) {case 0 -> sendRefresh(); case 1 -> preview(); case 2 -> submitOrRetry(); case 3 -> cancel();
            default -> throw new IllegalArgumentException("combat action slot is out of range");}
    }

    /**
     * Only records a local snapshot; nothing is sent until submit.
     */
    private void preview() {
        if (selection.isEmpty() || view == null) return;
        if (selectedTarget.isEmpty()) {localStatus = message("select_target"); return;}
        preview = new Preview(selection.orElseThrow(), view.orderRevision(), selectedTarget.orElseThrow());
        localStatus = message("preview_ready"); refreshWidgets();
    }

    private void submitOrRetry() {
        // Resends the identical Request, so its request id and sequence still match the stored
        // cursor.
        if (timedOut && pending != null) {
            pendingTicks = 0; timedOut = false; DnvCombatUiClientGateway.send(pending);
            localStatus = message("retrying"); refreshWidgets(); return;
        }
        // The preview is stale if the vehicle changed or the server's order revision moved since
        // it was taken.
        if (preview == null || view == null || !preview.selection().equals(selection.orElse(null))
                || preview.expectedRevision() != view.orderRevision()) {
            localStatus = message("preview_required"); return;
        }
        send(DnvCombatUi.Action.DESIGNATE_ENTITY, Optional.of(preview.target()), preview.expectedRevision());
    }

    private void cancel() {
        if (view == null || view.order().filter(DnvCombatUi.Order::cancellable).isEmpty()) return;
        send(DnvCombatUi.Action.CANCEL, Optional.empty(), view.orderRevision());
    }

    private void sendRefresh() {
        if (selection.isEmpty() || pending != null) return;
        // Without a view the expected revision is sent as 0.
        send(DnvCombatUi.Action.REFRESH, Optional.empty(), view == null ? 0L : view.orderRevision());
    }

    private void send(DnvCombatUi.Action action, Optional<DnvCombatUi.TargetIdentity> target, long expectedRevision) {
        if (selection.isEmpty()) return;
        // Stops before the counter wraps negative, which the Cursor constructor would reject.
        if (sequence == Long.MAX_VALUE) {localStatus = code("SEQUENCE_EXHAUSTED"); return;}
        UUID requestId = UUID.randomUUID(); sequence++;
        pending = new DnvCombatUi.Request(requestId, sequence, selection.orElseThrow(), expectedRevision,
                UUID.randomUUID(), action, target);
        cursor = new DnvCombatUiCorrelation.Cursor(requestId, sequence, selection.orElseThrow());
        pendingTicks = 0; timedOut = false; DnvCombatUiClientGateway.send(pending);
        localStatus = message(action == DnvCombatUi.Action.REFRESH ? "refreshing" : "submitting");
        refreshWidgets();
    }

    private void selectTarget(int row) {
        // The clicked row is offset by the scroll; the bound check covers a list that shrank under
        // the buttons.
        if (view == null) return; int absolute = targetScroll + row;
        if (absolute < 0 || absolute >= view.targets().size()) return;
        selectedTarget = Optional.of(view.targets().get(absolute).identity()); preview = null;
        localStatus = code(view.targets().get(absolute).issue()); refreshWidgets();
    }

    private void refreshWidgets() {
        for (int row = 0; row < targetButtons.length; row++) {
            int absolute = targetScroll + row; Button button = targetButtons[row];
            button.visible = visible && view != null && absolute < view.targets().size();
            button.active = button.visible && pending == null;
            if (button.visible) {
                DnvCombatUi.Target target = view.targets().get(absolute);
                // A marker flags the selected target, and ineligible targets append their
                // translated issue code.
                button.setMessage(Component.literal((selectedTarget.filter(target.identity()::equals).isPresent() ? "▶ " : "")
                        + target.label() + (target.eligible() ? "" : " · " + code(target.issue()).getString())));
            }
        }
        // refreshWidgets can run before initialize has created the action buttons.
        if (actions[0] == null) return;
        String[] labels = {"refresh", "preview", timedOut ? "retry" : "submit", "cancel"};
        for (int index = 0; index < actions.length; index++) {
            actions[index].visible = visible; actions[index].setMessage(message("action." + labels[index]));
            actions[index].active = visible && switch (index) {case 0 -> selection.isPresent() && pending == null;
                case 1 -> view != null && pending == null && selectedTarget.isPresent();
                // Enabled for a retry of a timed-out request, or when idle with a preview; &&
                // binds tighter than ||.
                case 2 -> timedOut && pending != null || pending == null && preview != null;
                case 3 -> pending == null && view != null && view.order().filter(DnvCombatUi.Order::cancellable).isPresent();
                default -> false;};
        }
    }

    private void clampTargetScroll() {
        int limit = view == null ? 0 : Math.max(0, view.targets().size() - targetButtons.length);
        targetScroll = Math.max(0, Math.min(targetScroll, limit));
    }

    private DnvCombatUi.Capability capability() {
        if (view == null) return null;
        // Uses the first capability marked for entity designation; null means the view offers
        // none.
        return view.capabilities().stream().filter(DnvCombatUi.Capability::entityDesignation).findFirst().orElse(null);
    }
    private boolean capabilityReady() {DnvCombatUi.Capability value = capability(); return value != null && value.ready();}
    private Component capabilityLine() {
        DnvCombatUi.Capability value = capability();
        return value == null ? message("capability_missing") : message("designation_capability", code(value.issue()));
    }

    private Component orderLine() {
        if (view == null || view.order().isEmpty()) return message("no_order");
        DnvCombatUi.Order order = view.order().orElseThrow();
        // Ticks left = expiry minus the server time at the view minus ticks elapsed locally,
        // floored at 0; e.g. 1200 - 1000 - 30 = 170.
        long remaining = Math.max(0L, order.expiresGameTime() - view.serverGameTime() - sinceViewTicks);
        return message("order", phase(order.phase()), remaining, code(order.reason()));
    }

    private int orderColor() {
        if (view == null || view.order().isEmpty()) return MUTED;
        return switch (view.order().orElseThrow().phase()) {case REJECTED, EXPIRED -> BAD;
            case CANCELLED -> MUTED; default -> WARN;};
    }

    private Component previewLine() {
        return preview == null ? message("preview_none")
                : message("preview_entity", shortId(preview.target().entityId()));
    }

    private static Component phase(DnvCombatUi.Phase phase) {return message("phase." + phase.name().toLowerCase(Locale.ROOT));}
    /**
     * Looks up a lowercased translation key and falls back to the raw code, e.g.
     * SEQUENCE_EXHAUSTED becomes ...combat.code.sequence_exhausted.
     */
    private static Component code(String code) {return Component.translatableWithFallback("message.doggiesnewvehicle.combat.code." + code.toLowerCase(Locale.ROOT), code);}
    /**
     * First eight characters of the UUID string, its leading hex group.
     */
    private static String shortId(UUID id) {return id.toString().substring(0, 8);}
    private static Component message(String suffix, Object... arguments) {
        return Component.translatable("screen.doggiesnewvehicle.vehicle_operations.combat." + suffix, arguments);
    }
    private static void draw(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color) {
        // Cuts the text to the pixel width, at least 1, before drawing.
        graphics.drawString(font, font.plainSubstrByWidth(text.getString(), Math.max(1, width)), x, y, color);
    }

    private record Preview(DnvManagedVehicleDirectory.Selection selection, long expectedRevision, DnvCombatUi.TargetIdentity target) {}
}
