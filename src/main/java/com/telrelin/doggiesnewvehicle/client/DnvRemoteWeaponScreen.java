/*
 * Client screen for a remote weapon station menu, with two modes: a management panel (eight
 * buttons plus scrollable detail text) and a camera mode (two buttons, a crosshair and right-click
 * mouse aiming). Button clicks become requests from the UI state and are sent to the server.
 * Responses come back through the receiver installed in setup and pass through accept, which can
 * enter the camera, close the screen or rebuild the text. Tick, render and camera input all
 * revalidate the camera and close the screen when that fails. onClose and removed both release
 * aim, leave the camera, restore the seated view and send the session close at most once.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponMenu;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Subscribed on the mod bus for the client only, so setup runs when menu screens are registered.
 */
@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DnvRemoteWeaponScreen extends Screen implements MenuAccess<DnvRemoteWeaponMenu> {
    private final DnvRemoteWeaponMenu menu;
    /**
     * Built from the menu's container id and identity. begin, retry, heartbeat and the aim input
     * all produce requests from it, and accept filters responses through it.
     */
    private final DnvRemoteWeaponUiState state;
    /**
     * Computed in init from the screen size and null before the first init, which rebuildText
     * checks for.
     */
    private DnvRemoteWeaponLayout layout;
    /**
     * Detail text already wrapped to the detail width, rebuilt by rebuildText and drawn 12 pixels
     * per line.
     */
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    /**
     * Indices 0 to 7 are management buttons and 8 and 9 are camera buttons; updateButtons, render
     * and renderCamera all rely on the order init adds them in.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Pixel offset of the detail text, kept in range by layout.clampScroll after every change.
     */
    private int scroll;
    private final DnvRemoteWeaponCameraState<Entity, CameraType> camera = new DnvRemoteWeaponCameraState<>(
            new DnvRemoteWeaponCamera(Minecraft.getInstance()));
    private final DnvRemoteWeaponAimInput aim = new DnvRemoteWeaponAimInput(
            new DnvRemoteWeaponMouse(Minecraft.getInstance(), this));
    private final DnvRemoteWeaponSeatedView seatedView;
    /**
     * Reason key returned by camera.enter, shown as an extra text line; empty means nothing to
     * show.
     */
    private String cameraReason = "";
    /**
     * Set once the session close has been sent, so onClose followed by removed sends it only once.
     */
    private boolean closeSent;
    /**
     * Buttons from this index on are camera buttons, visible only while the camera is active.
     */
    private static final int MANAGEMENT_BUTTONS = 8;

    public DnvRemoteWeaponScreen(DnvRemoteWeaponMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        this.state = new DnvRemoteWeaponUiState(menu.containerId, menu.identity);
        this.seatedView = new DnvRemoteWeaponSeatedView(Minecraft.getInstance(), menu.identity);
    }

    @Override
    public DnvRemoteWeaponMenu getMenu() {
        return menu;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Registers the screen factory and installs the response receiver; a response that arrives
     * while some other screen is open is dropped.
     */
    @SubscribeEvent
    public static void setup(RegisterMenuScreensEvent event) {
        event.register(DnvRemoteWeaponMenu.TYPE, DnvRemoteWeaponScreen::new);
        DnvRemoteWeaponUi.installReceiver(response -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof DnvRemoteWeaponScreen screen) {
                screen.accept(response);
            }
        });
    }

    private static long now() {
        return Util.getMillis();
    }

    /**
     * claiming is read before state.accept can change it, so a claim answered with an accepted
     * response enters the camera. A response that state.accept refuses changes nothing. An
     * accepted SELECTED issue closes the screen. Otherwise the camera is revalidated, and
     * cameraReason is cleared once the view no longer shows a control key.
     */
    private void accept(DnvRemoteWeaponUi.Response response) {
        boolean claimed = state.claiming();
        if (!state.accept(response, now())) {
            return;
        }
        if (response.view().accepted() && response.view().issue().equals("SELECTED")) {
            onClose();
            return;
        }
        if (claimed && response.view().accepted()) {
            enterCamera();
        }
        if (!validateCamera()) {
            return;
        }
        if (!response.view().control().key().present()) {
            cameraReason = "";
        }
        rebuildText();
    }

    /**
     * Runs on open and on every resize: drops aim capture, recalculates the layout and recreates
     * every button in fixed index order. It asks for a REFRESH only when there is no view and no
     * request is pending.
     */
    @Override
    protected void init() {
        aim.release();
        layout = DnvRemoteWeaponLayout.calculate(width, height);
        super.init();
        buttons.clear();
        // Once the view shows a control key this button enters the camera instead of claiming;
        // render changes its label to match.
        addButton(0, "claim", () -> {
            if (state.view() != null && state.view().control().key().present()) {
                enterCamera();
            } else {
                send(DnvRemoteWeaponUi.Action.CLAIM);
            }
        });
        // Leaves the camera locally before asking the server to release control.
        addButton(1, "release", () -> {
            leaveCamera();
            send(DnvRemoteWeaponUi.Action.RELEASE);
        });
        addButton(2, "select", () -> send(DnvRemoteWeaponUi.Action.SELECT_TARGET));
        addButton(3, "unlink", () -> send(DnvRemoteWeaponUi.Action.PREPARE_UNLINK));
        addButton(4, "confirm", () -> send(DnvRemoteWeaponUi.Action.CONFIRM));
        addButton(5, "cancel", () -> send(DnvRemoteWeaponUi.Action.CANCEL));
        addButton(6, "refresh", () -> {
            // While a request is pending this retries it instead of starting a new one; when retry
            // or begin returns null, nothing is sent.
            DnvRemoteWeaponUi.Request request = state.waiting() ? state.retry(now()) : state.begin(DnvRemoteWeaponUi.Action.REFRESH, now());
            if (request != null) {
                DnvRemoteWeaponUi.send(request);
            }
        });
        addButton(7, "close", this::onClose);
        // Added after the eight management buttons, so they take indices 8 and 9.
        addCameraButton(0, "camera.management", this::management);
        addCameraButton(1, "release", this::onClose);
        updateButtons();
        rebuildText();
        if (state.view() == null && !state.waiting()) {
            send(DnvRemoteWeaponUi.Action.REFRESH);
        }
    }

    private void addButton(int index, String key, Runnable action) {
        var r = layout.button(index);
        buttons.add(addRenderableWidget(Button.builder(tr(key), button -> action.run())
                .bounds(r.x(), r.y(), r.width(), r.height()).build()));
    }

    private void addCameraButton(int index, String key, Runnable action) {
        var r = DnvRemoteWeaponLayout.cameraButton(width, height, index);
        buttons.add(addRenderableWidget(Button.builder(tr(key), button -> action.run())
                .bounds(r.x(), r.y(), r.width(), r.height()).build()));
    }

    private void enterCamera() {
        // update(false) faces the player toward the station before camera.enter runs; the reason
        // it returns is shown in the text.
        seatedView.update(false);
        cameraReason = camera.enter(state, now());
        updateButtons();
        rebuildText();
    }

    boolean opticsActive() {
        return camera.active();
    }

    /**
     * Aim is released before the camera leaves. update(false) then lets the seated view reapply
     * first person once the camera entity is the player again.
     */
    private void leaveCamera() {
        aim.release();
        camera.leave();
        seatedView.update(false);
    }

    private void management() {
        leaveCamera();
        cameraReason = "";
        updateButtons();
        rebuildText();
    }

    /**
     * Returns true when the screen may carry on; callers must return at once on false, because the
     * screen is closing. An active camera closes the screen when the window loses focus or
     * aim.validate fails. Any other non-empty reason from camera.validate is sent to the player's
     * chat as a reason text, then the screen closes.
     */
    private boolean validateCamera() {
        if (camera.active() && (!minecraft.isWindowActive() || !aim.validate())) {
            onClose();
            return false;
        }
        String reason = camera.validate(state, now());
        if (reason.isEmpty()) {
            return true;
        }
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(reason(reason), false);
        }
        onClose();
        return false;
    }

    /**
     * Shows buttons below index 8 when the camera is off and the rest when it is on. For example,
     * with the camera active, index 3 gives (false == true), so it is hidden. Focus is cleared so
     * a hidden button cannot keep keyboard focus.
     */
    private void updateButtons() {
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            button.visible = (i >= MANAGEMENT_BUTTONS) == camera.active();
            if (!button.visible) {
                button.setFocused(false);
            }
        }
        setFocused(null);
    }

    private void send(DnvRemoteWeaponUi.Action action) {
        // When state.begin returns null, nothing is sent.
        DnvRemoteWeaponUi.Request request = state.begin(action, now());
        if (request != null) {
            DnvRemoteWeaponUi.send(request);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Closes when the player is missing, dead, removed or no longer holds this menu.
        if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.isRemoved()
                || minecraft.player.containerMenu != menu) {
            onClose();
            return;
        }
        if (!validateCamera()) {
            return;
        }
        seatedView.update(camera.active());
        // An aim request takes priority while the camera is active. Only when there is none is a
        // heartbeat tried, so at most one request goes out per tick.
        DnvRemoteWeaponUi.Request request = camera.active() ? aim.request(state, now()) : null;
        if (request == null) {
            request = state.heartbeat(now());
        }
        if (request != null) {
            DnvRemoteWeaponUi.send(request);
        }
    }

    /**
     * closeSession must run before clientSideCloseContainer, because it only sends while
     * containerMenu is still this menu. When the menu is no longer open, only the screen is
     * cleared.
     */
    @Override
    public void onClose() {
        leaveCamera();
        seatedView.close();
        state.close();
        closeSession();
        if (minecraft.player != null && minecraft.player.containerMenu == menu) {
            minecraft.player.clientSideCloseContainer();
        } else {
            minecraft.setScreen(null);
        }
    }

    /**
     * Repeats the onClose teardown so the camera and view are restored however the screen is
     * removed; closeSent keeps the close message to one.
     */
    @Override
    public void removed() {
        leaveCamera();
        seatedView.close();
        state.close();
        closeSession();
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
        super.removed();
    }

    private void closeSession() {
        if (!closeSent && minecraft.player != null
                && minecraft.player.containerMenu == menu && minecraft.getConnection() != null) {
            closeSent = true;
            DnvRemoteWeaponUi.close(new DnvRemoteWeaponUi.Close(menu.containerId, menu.identity));
        }
    }

    /**
     * Returns before init because line() needs the layout to wrap text. Stage and draft action
     * names are lowercased with Locale.ROOT to form keys. Scroll is clamped at the end because the
     * line count may have shrunk.
     */
    private void rebuildText() {
        if (layout == null) {
            return;
        }
        lines.clear();
        DnvRemoteWeaponUi.View v = state.view();
        if (v == null) {
            line(tr("loading"));
            return;
        }
        line(tr("station", BlockPos.of(v.position()).toShortString(), v.revision()));
        line(tr("status", reason(v.status())));
        line(tr("current", target(v.currentTarget())));
        line(Component.empty());
        line(tr("stage." + v.stage().name().toLowerCase(Locale.ROOT)));
        // Draft details appear only for a non-empty stage, and the new target only once the stage
        // is PREPARED.
        if (v.stage() != DnvRemoteWeaponUi.Stage.EMPTY) {
            if (!v.draftAction().isEmpty()) {
                line(tr("action", tr("action." + v.draftAction().toLowerCase(Locale.ROOT))));
            }
            line(tr("old", target(v.oldTarget())));
            if (v.stage() == DnvRemoteWeaponUi.Stage.PREPARED) {
                line(tr("new", target(v.newTarget())));
            }
        }
        if (!v.issue().isEmpty()) {
            line(Component.empty());
            line(tr(v.accepted() ? "accepted" : "feedback", reason(v.issue())));
            if (v.replayed()) {
                line(tr("replayed"));
            }
        }
        line(Component.empty());
        line(tr("control.help"));
        if (!cameraReason.isEmpty()) {
            line(reason(cameraReason));
        }
        line(tr("instructions"));
        line(tr("recovery"));
        line(tr("scope"));
        scroll = layout.clampScroll(scroll, lines.size());
    }

    private void line(Component text) {
        // Wraps at the detail width minus 4, floored at 1 so a tiny layout never passes zero or a
        // negative width to split.
        lines.addAll(font.split(text, Math.max(1, layout.detail().width() - 4)));
    }

    private static Component tr(String key, Object... values) {
        return Component.translatable("screen.doggiesnewvehicle.rws." + key, values);
    }

    private static Component target(String value) {
        // An empty string means no target and shows the none text.
        return value.isEmpty() ? tr("none") : Component.literal(value);
    }

    private static Component reason(String value) {
        return tr("reason." + value);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Empty: Screen.render would draw the background again over the panels. render draws it
        // once, first, and none over the camera view.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The seated view is updated and the camera validated every frame; then either the camera
        // overlay or the panel is drawn.
        seatedView.update(camera.active());
        if (!validateCamera()) {
            return;
        }
        if (camera.active()) {
            renderCamera(graphics, mouseX, mouseY, partialTick);
            return;
        }
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        DnvRemoteWeaponUi.View v = state.view();
        // available means a view exists and no request is pending. For example, confirm also needs
        // a PREPARED stage with ticks remaining, and cancel needs any stage other than EMPTY.
        boolean available = v != null && !state.waiting();
        buttons.get(0).active = available && v.status().equals("NONE");
        buttons.get(0).setMessage(tr(v != null && v.control().key().present() ? "camera.enter" : "claim"));
        buttons.get(1).active = available && v.control().key().present();
        buttons.get(2).active = available;
        buttons.get(3).active = available && !v.currentTarget().isEmpty();
        buttons.get(4).active = available && v.stage() == DnvRemoteWeaponUi.Stage.PREPARED && state.remainingTicks(now()) > 0;
        buttons.get(5).active = available && v.stage() != DnvRemoteWeaponUi.Stage.EMPTY;
        // Refresh stays usable while waiting if a retry is allowed, and its label switches to
        // retry.
        buttons.get(6).active = available || state.canRetry(now());
        buttons.get(6).setMessage(tr(state.waiting() ? "retry" : "refresh"));
        // The panel is filled before super.render so the buttons draw over it; the title and text
        // come after.
        renderPanel(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, layout.panel().x() + 8, layout.panel().y() + 9, 0xFFFFFF, false);
        var detail = layout.detail();
        graphics.enableScissor(detail.x(), detail.y(), detail.right(), detail.bottom());
        for (int i = 0; i < lines.size(); i++) {
            int y = detail.y() + i * 12 - scroll;
            if (y + 10 >= detail.y() && y < detail.bottom()) {
                graphics.drawString(font, lines.get(i), detail.x(), y, 0xDCE4EF, false);
            }
        }
        graphics.disableScissor();
        Component hint;
        // Hint priority: control status when a key is held or there is a control reason other than
        // NOT_CONTROLLING, then waiting or timeout, then time to expiry, then scroll help.
        if (v != null && (v.control().key().present()
                || !v.control().reason().equals("NOT_CONTROLLING"))) {
            hint = tr("control.status", reason(state.controlStatus(now())));
        } else if (state.waiting()) {
            hint = tr(state.canRetry(now()) ? "timeout" : "waiting");
        } else if (v != null && v.stage() != DnvRemoteWeaponUi.Stage.EMPTY) {
            // Turns ticks into whole seconds, rounding up: 21 ticks give (21 + 19) / 20 = 2.
            hint = tr("expires", (state.remainingTicks(now()) + 19) / 20);
        } else {
            hint = tr("scroll");
        }
        graphics.drawString(font, font.plainSubstrByWidth(hint.getString(), detail.width()),
                detail.x(), layout.panel().bottom() - 85, 0xFFD479, false);
    }

    private void renderPanel(GuiGraphics graphics) {
        var p = layout.panel();
        graphics.fill(p.x(), p.y(), p.right(), p.bottom(), 0xF018202D);
        var d = layout.detail();
        graphics.fill(d.x() - 2, d.y() - 2, d.right() + 2, d.bottom() + 2, 0xFF101723);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double delta) {
        // Scrolling is swallowed in camera mode. Otherwise a wheel step of 1.0 subtracts 24
        // pixels, moving toward the top.
        if (camera.active()) {
            return true;
        }
        scroll = layout.clampScroll(scroll - (int) (delta * 24.0), lines.size());
        return true;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // In camera mode, clicks are swallowed while aiming. A right click starts aim capture only
        // when the state has a camera target and no request is pending; other buttons reach the
        // camera buttons through super.
        if (!camera.active()) {
            return super.mouseClicked(x, y, button);
        }
        if (!validateCamera()) {
            return true;
        }
        if (aim.captured()) {
            return true;
        }
        if (button == 1) {
            if (state.cameraTarget(now()).present() && !state.waiting()) {
                aim.capture();
            }
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Releasing the right button ends aim capture.
        if (button == 1 && aim.captured()) {
            aim.release();
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return camera.active() || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public void mouseMoved(double x, double y) {
        // While aim is captured, GUI coordinates become window pixels: x 100 on a 480-wide GUI in
        // a 1920-pixel window gives 400. Sensitivity 0.5 becomes 0.5 * 0.6 + 0.2 = 0.5, which
        // cubed is 0.125, times 8 * 0.15 gives a scale of 0.15.
        if (!aim.captured()) {
            super.mouseMoved(x, y);
            return;
        }
        if (!validateCamera()) {
            return;
        }
        Window window = minecraft.getWindow();
        double sensitivity = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        aim.move(
                x * window.getScreenWidth() / width,
                y * window.getScreenHeight() / height,
                sensitivity * sensitivity * sensitivity * 8.0 * 0.15,
                minecraft.options.invertYMouse().get(),
                state.waiting());
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The inventory key closes the screen in both modes. In camera mode Escape closes, Tab
        // returns to management, Enter and Space reach a focused camera button only when not
        // aiming, and every other key is consumed.
        if (minecraft.options.keyInventory.matches(key, scan)) {
            onClose();
            return true;
        }
        if (camera.active()) {
            if (key == GLFW.GLFW_KEY_ESCAPE || minecraft.options.keyInventory.matches(key, scan)) {
                onClose();
                return true;
            }
            if (key == GLFW.GLFW_KEY_TAB) {
                management();
                return true;
            }
            if (!aim.captured() && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE)) {
                return super.keyPressed(key, scan, modifiers);
            }
            return true;
        }
        // Page Up and Page Down move the text by one page. End uses MAX_VALUE and relies on
        // clampScroll to bring it down to the bottom.
        if (key != GLFW.GLFW_KEY_PAGE_DOWN && key != GLFW.GLFW_KEY_PAGE_UP && key != GLFW.GLFW_KEY_HOME && key != GLFW.GLFW_KEY_END) {
            return super.keyPressed(key, scan, modifiers);
        }
        int direction = key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1;
        // For example, Page Up from scroll 30 with a 100-pixel detail gives -70 before clamping.
        int next = key == GLFW.GLFW_KEY_HOME ? 0 : key == GLFW.GLFW_KEY_END ? Integer.MAX_VALUE : scroll + direction * layout.detail().height();
        scroll = layout.clampScroll(next, lines.size());
        return true;
    }

    private void renderCamera(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Camera buttons are disabled while aiming, so a click during capture cannot trigger them.
        for (int i = MANAGEMENT_BUTTONS; i < buttons.size(); i++) {
            buttons.get(i).active = !aim.captured();
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        var r = DnvRemoteWeaponLayout.cameraStatus(width, height);
        graphics.fill(r.x(), r.y(), r.right(), r.bottom(), 0xCF101723);
        int centerX = width / 2;
        int centerY = height / 2;
        // Four arms around the screen centre with a gap in the middle; the right and bottom arms
        // start one pixel further out to offset the one-pixel-wide arms.
        graphics.fill(centerX - 18, centerY, centerX - 4, centerY + 1, 0xD8FFD56A);
        graphics.fill(centerX + 5, centerY, centerX + 19, centerY + 1, 0xD8FFD56A);
        graphics.fill(centerX, centerY - 18, centerX + 1, centerY - 4, 0xD8FFD56A);
        graphics.fill(centerX, centerY + 5, centerX + 1, centerY + 19, 0xD8FFD56A);
        Entity target = minecraft.getCameraEntity();
        // Below 210 pixels of height, four compact rows are drawn 10 pixels apart. Otherwise six
        // rows, including the camera entity's yaw and negated pitch to one decimal, are drawn 12
        // pixels apart.
        Component[] rows = height < 210
                ? new Component[]{tr("camera.title"), tr("camera.body"),
                tr("camera.compact_aim"), tr("camera.compact_exit")}
                : new Component[]{tr("camera.title"), tr("camera.pose",
                String.format(Locale.ROOT, "%.1f", target.getViewYRot(partialTick)),
                String.format(Locale.ROOT, "%.1f", -target.getViewXRot(partialTick))),
                tr("camera.body"), tr("camera.scope"), tr("camera.controls"), tr("camera.keys")};
        for (int i = 0; i < rows.length; i++) {
            graphics.drawString(font, font.plainSubstrByWidth(rows[i].getString(), r.width() - 8),
                    r.x() + 4, r.y() + 4 + i * (height < 210 ? 10 : 12), 0xFFFFFF, false);
        }
    }
}
