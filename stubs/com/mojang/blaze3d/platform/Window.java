// Stand-in for Minecraft's Window: a window handle and sizes the host may set.
package com.mojang.blaze3d.platform;

public class Window {
    // A created window's handle is non-zero; GLFW, never initialised here, answers calls on it as it does without a window.
    private long window = 1L;
    private int screenWidth = 854;
    private int screenHeight = 480;
    private double guiScale = 1.0D;

    public long getWindow() {
        return window;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(screenWidth / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(screenHeight / guiScale);
    }
}
