// Stand-in for Minecraft's MouseHandler: cursor position and grab state, cursor moves and the turn they make.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private double accumulatedDX;
    private double accumulatedDY;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Grabbed while no screen is open and the window is active, as setScreen does. */
    public void grabMouse() {
        mouseGrabbed = Minecraft.getInstance().isWindowActive();
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    /** The cursor moved to x, y (window pixels): an open screen hears it in its own scale; a grabbed mouse gathers the move for the next turn. */
    public void onMove(double x, double y) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null && minecraft.getOverlay() == null && minecraft.isWindowActive()) {
            minecraft.screen.mouseMoved(x * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth(),
                    y * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight());
        }
        if (mouseGrabbed && minecraft.isWindowActive()) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    /** Each frame the gathered move turns the player: sensitivity s gives (0.6s + 0.2)³ × 8 per pixel (1 at the default 0.5), y inverted by the option. */
    public void handleAccumulatedMovement() {
        Minecraft minecraft = Minecraft.getInstance();
        if (mouseGrabbed && minecraft.isWindowActive() && minecraft.player != null) {
            double base = minecraft.options.sensitivity().get() * 0.6D + 0.2D;
            double scale = base * base * base * 8.0D;
            minecraft.player.turn(accumulatedDX * scale, accumulatedDY * scale * (minecraft.options.invertYMouse().get() ? -1 : 1));
        }
        accumulatedDX = 0.0D;
        accumulatedDY = 0.0D;
    }
}
