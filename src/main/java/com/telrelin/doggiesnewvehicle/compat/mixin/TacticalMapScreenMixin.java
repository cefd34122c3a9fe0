/*
 * Adds route planning to the tactical map screen by injecting extra controls, a waypoint overlay
 * and click handling into its init, render and mouse handling. In edit mode, clicks inside the map
 * become world waypoints in a local list. The apply, undo and draft buttons send requests through
 * the network helper, and a client gate stamps each request. Server answers arrive in
 * dnv$acceptRouteResponse, which either replaces or keeps the local list and stores the validation
 * that colours segments and enables start and loop. While a request is outstanding, the waiting
 * flag blocks edits and most buttons, and state changes are followed by dnv$refreshControls so
 * visibility and active flags stay in step.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.client.screens.TacticalMapScreen;
import com.telrelin.doggiesnewvehicle.compat.DnvTacticalMapLayout;
import com.telrelin.doggiesnewvehicle.compat.DnvTacticalRouteClientGate;
import com.telrelin.doggiesnewvehicle.compat.DnvTacticalRouteNetwork;
import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteProtocol;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteView;
import com.telrelin.doggiesnewvehicle.route.DnvRouteWaypoint;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Implements DnvTacticalRouteView, whose dnv$acceptRouteResponse is the only place in this class
 * where server route answers are applied.
 */
@Mixin(value = TacticalMapScreen.class, remap = false)
public abstract class TacticalMapScreenMixin extends Screen implements DnvTacticalRouteView {
    @Shadow(remap = false)
    private int mapLeft;
    @Shadow(remap = false)
    private int mapTop;
    @Shadow(remap = false)
    private int mapAreaW;
    @Shadow(remap = false)
    private int mapAreaH;
    /**
     * Screen pixel at the map centre. Together with viewBlockX/Z and zoom it fixes the mapping
     * screen = mapCenter + (world - viewBlock) * zoom / 5, which is used in both directions below.
     */
    @Shadow(remap = false)
    private float mapCenterX;
    @Shadow(remap = false)
    private float mapCenterY;
    @Shadow(remap = false)
    private double viewBlockX;
    @Shadow(remap = false)
    private double viewBlockZ;
    @Shadow(remap = false)
    private double zoom;
    /**
     * Used only as an anchor point passed to the layout calculation.
     */
    @Shadow(remap = false)
    @Final
    private Button followBtn;

    /**
     * Local, editable copy of the draft's waypoints, capped at 32 by dnv$addWaypoint and replaced
     * wholesale when a response is accepted with REPLACE_LOCAL.
     */
    @Unique
    private final List<DnvRouteWaypoint> dnv$route = new ArrayList<>();
    @Unique
    private Button dnv$routeButton;
    @Unique
    private Button dnv$applyButton;
    @Unique
    private Button dnv$undoButton;
    @Unique
    private Button dnv$cycleDraftButton;
    @Unique
    private Button dnv$newDraftButton;
    @Unique
    private Button dnv$startButton;
    @Unique
    private Button dnv$loopButton;
    @Unique
    private Button dnv$stopButton;
    @Unique
    private Button dnv$landButton;
    @Unique
    private DnvTacticalRouteClientGate dnv$routeGate;
    /**
     * Null until the server sends a projection, and cleared again on NO_PROJECTION. Its reference
     * names the draft in each request, and its binding supplies the vehicle id for platform
     * commands.
     */
    @Unique
    private DnvTacticalRouteDrafts.DraftProjection dnv$draft;
    /**
     * Null whenever the local list has changed since the last server result; segment colours and
     * the start and loop buttons depend on it.
     */
    @Unique
    private DnvAirRouteValidation.Result dnv$routeValidation;
    /**
     * Revision of the last accepted snapshot, sent back with commit, snapshot and draft-change
     * requests.
     */
    @Unique
    private long dnv$routeRevision;
    /**
     * Incremented on every local add or undo and handed to the gate both when a request begins and
     * when a response is accepted.
     */
    @Unique
    private long dnv$editVersion;
    @Unique
    private boolean dnv$routeLoaded;
    @Unique
    private boolean dnv$routeMode;
    @Unique
    private boolean dnv$routeDirty;
    /**
     * True from sending a request until the gate reports nothing pending. It starts true because
     * init requests a snapshot straight away.
     */
    @Unique
    private boolean dnv$routeWaiting;
    /**
     * Recomputed from the layout on every frame before the buttons are refreshed.
     */
    @Unique
    private boolean dnv$controlsVisible;
    @Unique
    private Component dnv$routeStatus = Component.empty();

    protected TacticalMapScreenMixin() {
        super(Component.empty());
    }

    /**
     * Buttons are built at 0,0 with only a width; their real positions come from the layout step
     * each frame. Screen init can run again for the same screen, for example after a resize, so
     * all route state is reset here and a fresh snapshot is requested.
     */
    @Inject(method = {"init", "init"}, at = @At("TAIL"), remap = false)
    private void dnv$addRouteControls(CallbackInfo callback) {
        dnv$routeButton = addRenderableWidget(Button.builder(
            Component.translatable("screen.doggiesnewvehicle.tactical_route.open"),
            button -> dnv$toggleRouteMode()).bounds(0, 0, 72, 20).build());
        dnv$applyButton = addRenderableWidget(Button.builder(
            Component.translatable("screen.doggiesnewvehicle.tactical_route.apply"),
            button -> dnv$applyRoute()).bounds(0, 0, 56, 20).build());
        dnv$undoButton = addRenderableWidget(Button.builder(
            Component.translatable("screen.doggiesnewvehicle.tactical_route.undo"),
            button -> dnv$undoWaypoint()).bounds(0, 0, 52, 20).build());
        dnv$cycleDraftButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.doggiesnewvehicle.tactical_route.cycle"),
                button -> dnv$changeDraft(DnvTacticalRouteProtocol.Action.CYCLE))
            .bounds(0, 0, 72, 20).build());
        dnv$newDraftButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.doggiesnewvehicle.tactical_route.new"),
                button -> dnv$changeDraft(DnvTacticalRouteProtocol.Action.CREATE))
            .bounds(0, 0, 56, 20).build());
        dnv$startButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.doggiesnewvehicle.tactical_route.start"),
                button -> dnv$sendPlatformCommand("start")).bounds(0, 0, 56, 20).build());
        dnv$loopButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.doggiesnewvehicle.tactical_route.loop"),
                button -> dnv$sendPlatformCommand("loop")).bounds(0, 0, 56, 20).build());
        dnv$stopButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.doggiesnewvehicle.tactical_route.stop"),
                button -> dnv$sendPlatformCommand("stop")).bounds(0, 0, 56, 20).build());
        dnv$landButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.doggiesnewvehicle.tactical_route.land"),
                button -> dnv$sendPlatformCommand("land")).bounds(0, 0, 56, 20).build());
        // A new gate means request stamps from an earlier init are not carried over.
        dnv$routeGate = new DnvTacticalRouteClientGate();
        dnv$draft = null;
        dnv$routeValidation = null;
        dnv$routeRevision = 0L;
        dnv$editVersion = 0L;
        dnv$routeLoaded = false;
        dnv$routeMode = false;
        dnv$routeDirty = false;
        // Set before the request goes out so clicks and route buttons stay inert until the answer
        // arrives.
        dnv$routeWaiting = true;
        dnv$route.clear();
        dnv$routeStatus = Component.empty();
        dnv$refreshControls();
        // The opening request carries no draft reference and revision 0, so the server picks which
        // draft to project.
        DnvTacticalRouteProtocol.RequestContext context = dnv$routeGate.begin(
            DnvTacticalRouteProtocol.Action.SNAPSHOT, Optional.empty(), dnv$editVersion);
        DnvTacticalRouteNetwork.requestSnapshot(context, Optional.empty(), 0L);
    }

    /**
     * Runs right after the screen recomputes its own layout, so the button rectangles are based on
     * the current map size.
     */
    @Inject(method = {"render", "render"}, at = @At(value = "INVOKE",
        target = "Lcom/atsuishio/superbwarfare/client/screens/TacticalMapScreen;recomputeLayout()V",
        shift = At.Shift.AFTER), remap = false)
    private void dnv$layoutRouteControls(
            GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        DnvTacticalMapLayout.Geometry layout = dnv$layout();
        dnv$controlsVisible = layout.controlsVisible();
        dnv$place(dnv$routeButton, layout.routeButton());
        dnv$place(dnv$applyButton, layout.applyButton());
        dnv$place(dnv$undoButton, layout.undoButton());
        dnv$place(dnv$cycleDraftButton, layout.cycleDraftButton());
        dnv$place(dnv$newDraftButton, layout.newDraftButton());
        // The four execution buttons share rectangles with the four edit buttons.
        // dnv$refreshControls shows the edit set only in route mode and the execution set only
        // outside it, so each pair never appears together.
        dnv$place(dnv$startButton, layout.applyButton());
        dnv$place(dnv$loopButton, layout.undoButton());
        dnv$place(dnv$stopButton, layout.cycleDraftButton());
        dnv$place(dnv$landButton, layout.newDraftButton());
        dnv$refreshControls();
    }

    /**
     * Drawn after the position markers so the route sits above them on the map.
     */
    @Inject(method = {"render", "render"}, at = @At(value = "INVOKE",
        target = "Lcom/atsuishio/superbwarfare/client/screens/TacticalMapScreen;"
            + "renderPositionMarkers(Lnet/minecraft/client/gui/GuiGraphics;)V",
        shift = At.Shift.AFTER), remap = false)
    private void dnv$renderRouteOverlay(
            GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        dnv$renderRoute(graphics);
    }

    @Inject(method = {"mouseClicked", "mouseClicked"}, at = @At("HEAD"), cancellable = true,
        remap = false)
    private void dnv$routeMapClick(
            double mouseX, double mouseY, int button,
            CallbackInfoReturnable<Boolean> callback) {
        // Outside route mode, or outside the map area, the click falls through to the screen's own
        // handling.
        if (!dnv$routeMode || !dnv$isInsideMap(mouseX, mouseY)) {
            return;
        }
        // While a request is pending the click is consumed, so neither the map nor the route
        // reacts to it.
        if (dnv$routeWaiting) {
            callback.setReturnValue(true);
        } else if (button == 0) {
            dnv$addWaypoint(mouseX, mouseY);
            callback.setReturnValue(true);
        } else if (button == 1) {
            dnv$undoWaypoint();
            callback.setReturnValue(true);
        }
    }

    @Unique
    private void dnv$toggleRouteMode() {
        // Toggling needs a loaded route and no outstanding request.
        if (!dnv$routeLoaded || dnv$routeWaiting) {
            return;
        }
        dnv$routeMode = !dnv$routeMode;
        dnv$routeStatus = Component.translatable(dnv$routeMode
            ? "screen.doggiesnewvehicle.tactical_route.status.editing"
            : "screen.doggiesnewvehicle.tactical_route.status.closed");
        dnv$refreshControls();
    }

    @Unique
    private void dnv$addWaypoint(double mouseX, double mouseY) {
        // At most 32 waypoints; the limit message is also set when there is no client or player.
        if (minecraft == null || minecraft.player == null || dnv$route.size() >= 32) {
            dnv$routeStatus = Component.translatable("screen.doggiesnewvehicle.tactical_route.status.limit");
            return;
        }
        // Inverse of the draw mapping. For example, zoom 10 gives 2 pixels per block, so a click
        // 20 px right of centre with viewBlockX 100.0 yields worldX 110.0. The guard prevents
        // dividing by zero or by a non-finite value.
        double pixelsPerBlock = zoom / 5.0D;
        if (!Double.isFinite(pixelsPerBlock) || pixelsPerBlock == 0.0D) {
            return;
        }
        // Map the clicked screen position back to world coordinates
        double worldX = viewBlockX + ((mouseX - mapCenterX) / pixelsPerBlock);
        double worldZ = viewBlockZ + ((mouseY - mapCenterY) / pixelsPerBlock);
        // Math.floor rather than a cast, so worldX -0.5 lands in block -1 instead of 0.
        int blockX = (int) Math.floor(worldX);
        int blockZ = (int) Math.floor(worldZ);
        // Falls back to the player's own height when the target chunk is not loaded on the client.
        int blockY = minecraft.player.getBlockY();
        // The arithmetic shift gives chunk coordinates with flooring, so block 110 is in chunk 6
        // and block -1 is in chunk -1.
        if (minecraft.player.level().hasChunk(blockX >> 4, blockZ >> 4)) {
            blockY = minecraft.player.level().getHeight(Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
        }
        // X and Z keep the fractional click position, while Y is the surface or player height.
        DnvRouteWaypoint waypoint = new DnvRouteWaypoint(worldX, blockY, worldZ);
        // Only the previous waypoint is checked: a point less than 4 blocks from it in 3D is
        // refused. Revisiting an earlier point is still allowed.
        if (!dnv$route.isEmpty() && dnv$distance(dnv$route.get(dnv$route.size() - 1), waypoint) < 4.0D) {
            dnv$routeStatus = Component.translatable(
                "screen.doggiesnewvehicle.tactical_route.status.too_close");
            return;
        }
        dnv$route.add(waypoint);
        // Every edit drops the old validation, bumps the edit version and marks the route dirty,
        // which disables start, loop and draft switching.
        dnv$routeValidation = null;
        dnv$editVersion++;
        dnv$routeDirty = true;
        dnv$routeStatus = Component.translatable(
            "screen.doggiesnewvehicle.tactical_route.status.added", dnv$route.size());
        dnv$refreshControls();
    }

    @Unique
    private void dnv$undoWaypoint() {
        if (!dnv$routeLoaded || dnv$routeWaiting || dnv$route.isEmpty()) {
            return;
        }
        dnv$route.remove(dnv$route.size() - 1);
        dnv$routeValidation = null;
        dnv$editVersion++;
        dnv$routeDirty = true;
        dnv$routeStatus = Component.translatable(
            "screen.doggiesnewvehicle.tactical_route.status.removed", dnv$route.size());
        dnv$refreshControls();
    }

    @Unique
    private void dnv$applyRoute() {
        // Apply needs a loaded draft and no request in flight.
        if (!dnv$routeLoaded || dnv$routeWaiting || dnv$draft == null) {
            return;
        }
        // A dirty route is committed. A clean route re-requests its snapshot, which the button
        // labels as revalidate.
        DnvTacticalRouteProtocol.Action action = dnv$routeDirty
            ? DnvTacticalRouteProtocol.Action.COMMIT
            : DnvTacticalRouteProtocol.Action.SNAPSHOT;
        DnvTacticalRouteProtocol.RequestContext context = dnv$routeGate.begin(
            action, Optional.of(dnv$draft.reference()), dnv$editVersion);
        dnv$routeWaiting = true;
        dnv$routeStatus = Component.translatable(dnv$routeDirty
            ? "screen.doggiesnewvehicle.tactical_route.status.saving"
            : "screen.doggiesnewvehicle.tactical_route.status.validating");
        dnv$refreshControls();
        if (dnv$routeDirty) {
            // List.copyOf hands over an unmodifiable copy, so later edits do not change what was
            // sent.
            DnvTacticalRouteNetwork.commit(context, dnv$draft.reference(), dnv$routeRevision,
                List.copyOf(dnv$route));
        } else {
            DnvTacticalRouteNetwork.requestSnapshot(context, Optional.of(dnv$draft.reference()), dnv$routeRevision);
        }
    }

    @Unique
    private void dnv$changeDraft(DnvTacticalRouteProtocol.Action action) {
        // Draft switching is refused while there are unsaved edits, so they cannot be replaced by
        // another draft's waypoints.
        if (!dnv$routeLoaded || dnv$routeWaiting || dnv$routeDirty || dnv$draft == null) {
            return;
        }
        // Only CREATE and CYCLE are accepted here; any other action is ignored.
        if (action != DnvTacticalRouteProtocol.Action.CREATE
            && action != DnvTacticalRouteProtocol.Action.CYCLE) {
            return;
        }
        DnvTacticalRouteProtocol.RequestContext context = dnv$routeGate.begin(
            action, Optional.of(dnv$draft.reference()), dnv$editVersion);
        dnv$routeWaiting = true;
        dnv$routeStatus = Component.translatable(
            "screen.doggiesnewvehicle.tactical_route.status.switching");
        dnv$refreshControls();
        DnvTacticalRouteNetwork.action(context, action, dnv$draft.reference(), dnv$routeRevision);
    }

    @Unique
    private void dnv$refreshControls() {
        // Returns early if init has not yet created the buttons.
        if (dnv$routeButton == null) {
            return;
        }
        dnv$routeButton.visible = dnv$controlsVisible;
        dnv$routeButton.active = dnv$controlsVisible && dnv$routeLoaded && !dnv$routeWaiting;
        dnv$routeButton.setMessage(Component.translatable(dnv$routeMode
            ? "screen.doggiesnewvehicle.tactical_route.close"
            : "screen.doggiesnewvehicle.tactical_route.open"));
        dnv$applyButton.visible = dnv$controlsVisible && dnv$routeMode;
        dnv$applyButton.active = dnv$applyButton.visible && dnv$routeLoaded && !dnv$routeWaiting;
        dnv$applyButton.setMessage(Component.translatable(dnv$routeDirty
            ? "screen.doggiesnewvehicle.tactical_route.apply"
            : "screen.doggiesnewvehicle.tactical_route.revalidate"));
        dnv$undoButton.visible = dnv$controlsVisible && dnv$routeMode;
        dnv$undoButton.active = dnv$undoButton.visible && dnv$routeLoaded && !dnv$routeWaiting
            && !dnv$route.isEmpty();
        dnv$cycleDraftButton.visible = dnv$controlsVisible && dnv$routeMode;
        // Cycling only makes sense when there is more than one draft.
        dnv$cycleDraftButton.active = dnv$cycleDraftButton.visible
            && !dnv$routeDirty && !dnv$routeWaiting && dnv$draft != null && dnv$draft.totalDrafts() > 1;
        dnv$newDraftButton.visible = dnv$controlsVisible && dnv$routeMode;
        dnv$newDraftButton.active = dnv$newDraftButton.visible
            && !dnv$routeDirty && !dnv$routeWaiting && dnv$draft != null;
        // Execution buttons appear only outside edit mode once a draft is loaded.
        boolean actionVisible = dnv$controlsVisible && !dnv$routeMode && dnv$routeLoaded && dnv$draft != null;
        // Start and loop need a clean route whose last validation is EXECUTABLE. Stop and land
        // only need no outstanding request.
        boolean routeExecutable = actionVisible && !dnv$routeDirty && !dnv$routeWaiting
            && dnv$routeValidation != null
            && dnv$routeValidation.status() == DnvAirRouteValidation.Status.EXECUTABLE;
        dnv$startButton.visible = actionVisible;
        dnv$startButton.active = routeExecutable;
        dnv$loopButton.visible = actionVisible;
        dnv$loopButton.active = routeExecutable;
        dnv$stopButton.visible = actionVisible;
        dnv$stopButton.active = actionVisible && !dnv$routeWaiting;
        dnv$landButton.visible = actionVisible;
        dnv$landButton.active = actionVisible && !dnv$routeWaiting;
    }

    @Unique
    private void dnv$sendPlatformCommand(String action) {
        if (dnv$routeMode || !dnv$routeLoaded || dnv$routeWaiting || dnv$draft == null
            || minecraft == null || minecraft.player == null) {
            return;
        }
        // Stop and land are always allowed; start and loop repeat the executable-route check from
        // dnv$refreshControls.
        if (!action.equals("stop") && !action.equals("land")
            && (dnv$routeDirty
            || dnv$routeValidation == null
            || dnv$routeValidation.status() != DnvAirRouteValidation.Status.EXECUTABLE)) {
            return;
        }
        // Sent as a chat command such as "dnv hover_platform stop <vehicleId>". It does not go
        // through the gate, so the waiting flag is left unchanged.
        minecraft.player.connection.sendCommand(
            "dnv hover_platform " + action + " " + dnv$draft.binding().vehicleId());
        dnv$routeStatus = Component.translatable(
            "screen.doggiesnewvehicle.tactical_route.status.command_requested",
            Component.translatable("screen.doggiesnewvehicle.tactical_route." + action));
    }

    @Unique
    private void dnv$renderRoute(GuiGraphics graphics) {
        if (dnv$routeLoaded && !dnv$route.isEmpty() && mapAreaW > 0 && mapAreaH > 0) {
            double pixelsPerBlock = zoom / 5.0D;
            if (Double.isFinite(pixelsPerBlock) && pixelsPerBlock > 0.0D) {
                // The scissor keeps lines within the map rectangle, and the finally block keeps
                // enable and disable paired even if drawing throws.
                graphics.enableScissor(mapLeft, mapTop, mapLeft + mapAreaW, mapTop + mapAreaH);
                try {
                    // Segments are drawn first so waypoint markers sit on top. Segment index-1
                    // joins waypoint index-1 to waypoint index.
                    for (int index = 1; index < dnv$route.size(); index++) {
                        DnvRouteWaypoint first = dnv$route.get(index - 1);
                        DnvRouteWaypoint second = dnv$route.get(index);
                        double firstX = mapCenterX + (first.x() - viewBlockX) * pixelsPerBlock;
                        double firstZ = mapCenterY + (first.z() - viewBlockZ) * pixelsPerBlock;
                        double secondX = mapCenterX + (second.x() - viewBlockX) * pixelsPerBlock;
                        double secondZ = mapCenterY + (second.z() - viewBlockZ) * pixelsPerBlock;
                        dnv$drawLine(graphics, firstX, firstZ, secondX, secondZ,
                            dnv$segmentColor(index - 1));
                    }
                    for (int index = 0; index < dnv$route.size(); index++) {
                        DnvRouteWaypoint waypoint = dnv$route.get(index);
                        int screenX = (int) Math.round(mapCenterX
                            + (waypoint.x() - viewBlockX) * pixelsPerBlock);
                        int screenZ = (int) Math.round(mapCenterY
                            + (waypoint.z() - viewBlockZ) * pixelsPerBlock);
                        // Markers whose centre lies outside the map are skipped rather than drawn
                        // half clipped.
                        if (!dnv$isInsideMap(screenX, screenZ)) {
                            continue;
                        }
                        int color = dnv$waypointColor(index);
                        // A dark 7x7 square under a coloured 5x5 square gives a one-pixel border.
                        // The label is numbered from 1.
                        graphics.fill(screenX - 3, screenZ - 3, screenX + 4, screenZ + 4, 0xFF101820);
                        graphics.fill(screenX - 2, screenZ - 2, screenX + 3, screenZ + 3, color);
                        graphics.drawString(font, Integer.toString(index + 1),
                            screenX + 5, screenZ - 4, color, true);
                    }
                } finally {
                    graphics.disableScissor();
                }
            }
        }
        // The status line sits at the bottom-left of the map and is drawn even when there is no
        // route.
        if (!dnv$routeStatus.getString().isEmpty() && mapAreaW > 12 && mapAreaH > 16) {
            // Width is capped by both the map and the screen. For example, mapAreaW 200, width 400
            // and mapLeft 100 give min(188, 288) = 188, and it never drops below 1.
            int maxWidth = Math.max(1, Math.min(mapAreaW - 12,
                width - Math.max(0, mapLeft) - 12));
            String line = font.plainSubstrByWidth(dnv$routeStatus.getString(), maxWidth);
            graphics.drawString(font, line, mapLeft + 6, mapTop + mapAreaH - 14, 0xFFFFFFFF, true);
        }
    }

    /**
     * Draws a segment as a filled rectangle rotated about its midpoint. For (0,0) to (30,40):
     * length 50, centre (15,20), angle about 53.13 degrees, filled from -25 to 25 along the
     * rotated x axis.
     */
    @Unique
    private static void dnv$drawLine(GuiGraphics graphics, double firstX, double firstZ,
            double secondX, double secondZ, int color) {
        double deltaX = secondX - firstX;
        double deltaZ = secondZ - firstZ;
        float length = (float) Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        // Segments shorter than one pixel, or with a non-finite length, are skipped.
        if (!Float.isFinite(length) || length < 1.0F) {
            return;
        }
        float centerX = (float) ((firstX + secondX) * 0.5D);
        float centerZ = (float) ((firstZ + secondZ) * 0.5D);
        float angle = (float) Math.toDegrees(Math.atan2(deltaZ, deltaX));
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerZ, 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(angle));
        // The 2 px thickness runs from 0 to 2 on one side of the centre line rather than
        // straddling it.
        graphics.fill((int) (-length * 0.5F), 0, (int) (length * 0.5F), 2, color);
        graphics.pose().popPose();
    }

    @Unique
    private int dnv$segmentColor(int segmentIndex) {
        // Unsaved edits show orange; a clean route with no validation shows cyan.
        if (dnv$routeDirty || dnv$routeValidation == null) {
            return dnv$routeDirty ? 0xFFFFB347 : 0xFF6FE7FF;
        }
        // Looks up the validation entry whose segmentIndex matches. A segment with no entry falls
        // back to cyan.
        return dnv$routeValidation.segments().stream()
            .filter(segment -> segment.segmentIndex() == segmentIndex)
            .findFirst()
            .map(segment -> switch (segment.status()) {
                case EXECUTABLE -> 0xFF62E68A;
                case BLOCKED -> 0xFFFF5A5F;
                case UNVERIFIED -> 0xFFFFD166;
            })
            .orElse(0xFF6FE7FF);
    }

    @Unique
    private int dnv$waypointColor(int waypointIndex) {
        // Each waypoint after the first takes the colour of the segment that arrives at it.
        if (waypointIndex > 0) {
            return dnv$segmentColor(waypointIndex - 1);
        }
        // The first waypoint borrows segment 0's colour, or cyan when it is the only point.
        return dnv$route.size() > 1 ? dnv$segmentColor(0) : 0xFF6FE7FF;
    }

    @Unique
    private static double dnv$distance(DnvRouteWaypoint first, DnvRouteWaypoint second) {
        // Straight-line distance in three dimensions, including the height difference.
        double deltaX = second.x() - first.x();
        double deltaY = second.y() - first.y();
        double deltaZ = second.z() - first.z();
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
    }

    @Unique
    private DnvTacticalMapLayout.Geometry dnv$layout() {
        return DnvTacticalMapLayout.calculate(width, height, mapLeft, mapTop, mapAreaW, mapAreaH,
            followBtn.getX(), followBtn.getY());
    }

    /**
     * Only position and width change; the 20 px height set at build time is kept.
     */
    @Unique
    private static void dnv$place(Button button, DnvTacticalMapLayout.Rect bounds) {
        button.setX(bounds.x());
        button.setY(bounds.y());
        button.setWidth(bounds.width());
    }

    @Unique
    private boolean dnv$isInsideMap(double mouseX, double mouseY) {
        // Edges are inclusive on all four sides.
        return mouseX >= mapLeft && mouseX <= mapLeft + mapAreaW
            && mouseY >= mapTop && mouseY <= mapTop + mapAreaH;
    }

    @Override
    public void dnv$acceptRouteResponse(DnvTacticalRouteProtocol.RouteResponse response) {
        // Null before init has run, in which case the response is dropped.
        if (dnv$routeGate == null) {
            return;
        }
        DnvTacticalRouteClientGate.Decision decision = dnv$routeGate.accept(
            response,
            Optional.ofNullable(dnv$draft).map(DnvTacticalRouteDrafts.DraftProjection::reference),
            dnv$editVersion);
        // An ignored response leaves the route untouched. Waiting is cleared only if the gate
        // reports nothing still pending.
        if (decision.disposition() == DnvTacticalRouteClientGate.Disposition.IGNORED) {
            if (!dnv$routeGate.waiting()) {
                dnv$routeWaiting = false;
                dnv$refreshControls();
            }
            return;
        }
        dnv$routeWaiting = false;
        // Without a projection all route state is reset and the buttons fall back to the unloaded
        // state.
        if (decision.disposition() == DnvTacticalRouteClientGate.Disposition.NO_PROJECTION) {
            dnv$draft = null;
            dnv$route.clear();
            dnv$routeRevision = 0L;
            dnv$routeValidation = null;
            dnv$routeLoaded = false;
            dnv$routeMode = false;
            dnv$routeDirty = false;
            dnv$routeStatus = response.issue() == DnvTacticalRouteDrafts.Issue.BINDING_REQUIRED
                ? Component.translatable(
                    "screen.doggiesnewvehicle.tactical_route.status.binding_required")
                : Component.translatable(
                    "screen.doggiesnewvehicle.tactical_route.status.rejected",
                    response.issue().name());
            dnv$refreshControls();
            return;
        }
        // Every other disposition is expected to carry a projection; orElseThrow throws
        // NoSuchElementException if it does not.
        DnvTacticalRouteDrafts.DraftProjection projection =
            response.projection().orElseThrow();
        dnv$draft = projection;
        dnv$routeRevision = projection.snapshot().revision();
        // REPLACE_LOCAL takes the server's waypoints and validation. Otherwise the local list is
        // kept and marked dirty, so unsaved edits survive while the draft and revision update.
        if (decision.disposition() == DnvTacticalRouteClientGate.Disposition.REPLACE_LOCAL) {
            dnv$route.clear();
            dnv$route.addAll(projection.snapshot().waypoints());
            dnv$routeDirty = false;
            dnv$routeValidation = response.validation().orElse(null);
        } else {
            dnv$routeDirty = true;
            dnv$routeValidation = null;
        }
        dnv$routeLoaded = true;
        // Status priority: rejection first, then validation, then the create or select message,
        // and finally a plain loaded count.
        if (!response.accepted()) {
            dnv$routeStatus = Component.translatable(
                "screen.doggiesnewvehicle.tactical_route.status.rejected", response.issue().name());
        } else if (dnv$routeValidation != null) {
            dnv$routeStatus = dnv$validationStatus(dnv$routeValidation);
        } else if (response.action() == DnvTacticalRouteProtocol.Action.CREATE) {
            dnv$routeStatus = Component.translatable(
                "screen.doggiesnewvehicle.tactical_route.status.created",
                projection.ordinal(), projection.totalDrafts());
        } else if (response.action() == DnvTacticalRouteProtocol.Action.CYCLE
            || response.action() == DnvTacticalRouteProtocol.Action.SELECT) {
            dnv$routeStatus = Component.translatable(
                "screen.doggiesnewvehicle.tactical_route.status.selected",
                projection.ordinal(), projection.totalDrafts());
        } else {
            dnv$routeStatus = Component.translatable(
                "screen.doggiesnewvehicle.tactical_route.status.loaded", dnv$route.size());
        }
        dnv$refreshControls();
    }

    @Unique
    private Component dnv$validationStatus(DnvAirRouteValidation.Result validation) {
        if (validation.status() == DnvAirRouteValidation.Status.EXECUTABLE) {
            return Component.translatable(
                "screen.doggiesnewvehicle.tactical_route.validation.executable",
                validation.segments().size());
        }
        // A negative index means the problem is not tied to one segment, so the route-wide message
        // is used.
        int segment = validation.firstProblemSegmentIndex();
        // Locale.ROOT keeps the lower-casing independent of the user's locale, so the translation
        // key is stable.
        String reasonKey = "screen.doggiesnewvehicle.tactical_route.reason."
            + validation.reason().name().toLowerCase(Locale.ROOT);
        // The segment number is shown 1-based, so index 0 is reported as segment 1.
        if (segment >= 0) {
            return Component.translatable(validation.status() == DnvAirRouteValidation.Status.BLOCKED
                    ? "screen.doggiesnewvehicle.tactical_route.validation.blocked_segment"
                    : "screen.doggiesnewvehicle.tactical_route.validation.unverified_segment",
                segment + 1, Component.translatable(reasonKey));
        }
        return Component.translatable(validation.status() == DnvAirRouteValidation.Status.BLOCKED
                ? "screen.doggiesnewvehicle.tactical_route.validation.blocked_route"
                : "screen.doggiesnewvehicle.tactical_route.validation.unverified_route",
            Component.translatable(reasonKey));
    }
}
