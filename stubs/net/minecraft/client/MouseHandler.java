// Stand-in for Minecraft's MouseHandler: cursor position and grab state.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
