/*
 * Computes the tactical-map screen layout: it clamps the map rectangle into the screen and decides
 * whether a block of route buttons fits beside the follow button. If the block fits, the buttons
 * are laid out as a full-width route button above two rows of paired buttons. If it does not fit,
 * every button collapses to one zero-size rectangle. Every rectangle is finally checked against
 * the screen, and the method throws rather than returning a layout that would spill off it.
 */
package com.telrelin.doggiesnewvehicle.compat;

/**
 * Pure tactical-map screen geometry: the map rectangle and the route control
 * buttons placed beside the follow button.
 */
public final class DnvTacticalMapLayout {

    private static final int MINIMUM_CONTROL_WIDTH = 100;

    private DnvTacticalMapLayout() {
    }

    public static Geometry calculate(int screenWidth, int screenHeight, int mapLeft, int mapTop,
            int mapWidth, int mapHeight, int followButtonX, int followButtonY) {
        // A zero-size map is allowed, but the screen itself must have a positive area.
        if (screenWidth <= 0 || screenHeight <= 0 || mapWidth < 0 || mapHeight < 0) {
            throw new IllegalArgumentException("tactical-map source geometry is invalid");
        }
        Rect screen = new Rect(0, 0, screenWidth, screenHeight);
        // The map's origin is clamped into the screen and its extent is trimmed to fit. For
        // example, a screen width of 400 with mapLeft 350 and mapWidth 100 gives x 350 and width
        // 50.
        Rect map = new Rect(clamp(mapLeft, 0, screenWidth), clamp(mapTop, 0, screenHeight),
                Math.max(0, Math.min(mapWidth, screenWidth - clamp(mapLeft, 0, screenWidth))),
                Math.max(0, Math.min(mapHeight, screenHeight - clamp(mapTop, 0, screenHeight))));
        // The controls begin 22 pixels right of followButtonX and run to the map's right edge, so
        // their width depends on the clamped map.
        int controlsLeft = followButtonX + 22;
        int controlsWidth = map.right() - controlsLeft;
        // The 64-pixel vertical budget covers three 20-pixel rows separated by 2-pixel gaps. Below
        // 100 pixels of width the controls are hidden.
        boolean drawControls = controlsLeft >= 0 && followButtonY >= 0
                && followButtonY + 64 <= screenHeight
                && controlsWidth >= MINIMUM_CONTROL_WIDTH;
        Rect routeButton;
        Rect apply;
        Rect undo;
        Rect cycle;
        Rect newDraft;
        if (drawControls) {
            routeButton = new Rect(controlsLeft, followButtonY, Math.min(controlsWidth, 146), 20);
            // The width minus the 2-pixel gap is split, with any odd pixel going right. A
            // controlsWidth of 101 gives a left width of 49 and a right width of 50.
            int leftWidth = (controlsWidth - 2) / 2;
            int rightWidth = controlsWidth - leftWidth - 2;
            apply = new Rect(controlsLeft, followButtonY + 22, leftWidth, 20);
            undo = new Rect(apply.right() + 2, followButtonY + 22, rightWidth, 20);
            cycle = new Rect(controlsLeft, followButtonY + 44, leftWidth, 20);
            newDraft = new Rect(cycle.right() + 2, followButtonY + 44, rightWidth, 20);
        } else {
            // The hidden placeholder is clamped into the screen, so the containment check below
            // passes even when the follow button sits off-screen.
            Rect zero = new Rect(clamp(controlsLeft, 0, screenWidth),
                    clamp(followButtonY, 0, screenHeight), 0, 0);
            routeButton = zero;
            apply = zero;
            undo = zero;
            cycle = zero;
            newDraft = zero;
        }
        if (!screen.contains(map) || !screen.contains(routeButton) || !screen.contains(apply)
                || !screen.contains(undo) || !screen.contains(cycle) || !screen.contains(newDraft)) {
            throw new IllegalArgumentException("tactical-map layout exceeds the screen");
        }
        return new Geometry(screen, map, routeButton, apply, undo, cycle, newDraft, drawControls);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Geometry(Rect screen, Rect map, Rect routeButton, Rect applyButton, Rect undoButton,
            Rect cycleDraftButton, Rect newDraftButton, boolean controlsVisible) {
    }

    public record Rect(int x, int y, int width, int height) {
        public Rect {
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("tactical-map rectangle extent is negative");
            }
        }

        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        /**
         * Edges are inclusive, so a zero-size rectangle lying on the border still counts as
         * contained.
         */
        public boolean contains(Rect other) {
            return other.x >= x && other.y >= y && other.right() <= right()
                    && other.bottom() <= bottom();
        }
    }
}
