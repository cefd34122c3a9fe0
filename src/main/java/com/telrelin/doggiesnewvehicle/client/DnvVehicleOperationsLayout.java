/*
 * Computes pixel rectangles for a vehicle operations screen from the screen size and GUI scale.
 * calculate picks a wide or compact mode at 640 width, centers a panel inside margins, and splits
 * it into header, content and footer. It returns a Geometry record whose constructor rejects
 * layouts that fall outside the screen or panel. Geometry then derives each child rectangle on
 * demand, including a status card above a vehicle list and detail pane. Rect supplies the edges
 * and the containment and overlap tests.
 */
package com.telrelin.doggiesnewvehicle.client;

public final class DnvVehicleOperationsLayout {
    /**
     * Screen width at or above which the wide layout applies.
     */
    private static final int WIDE_THRESHOLD = 640;
    private static final int WIDE_HEADER_HEIGHT = 56;
    private static final int COMPACT_HEADER_HEIGHT = 38;
    private static final int WIDE_FOOTER_HEIGHT = 34;
    private static final int COMPACT_FOOTER_HEIGHT = 44;
    /**
     * Limits both the header action and the combat action indexes.
     */
    private static final int COMBAT_ACTION_COUNT = 4;

    private DnvVehicleOperationsLayout() { }

    /**
     * Rejects screens under 240x160 and scales below 1 or not finite. Example: 800x600 is wide,
     * with margin 12, panel 776x520 at (12, 40), and content height 520-56-34 = 430.
     */
    public static Geometry calculate(int width, int height, double guiScale) {
        if (width < 240 || height < 160 || !Double.isFinite(guiScale) || guiScale < 1.0D) {
            throw new IllegalArgumentException("vehicle layout source geometry is invalid");
        }
        boolean wide = width >= WIDE_THRESHOLD;
        int margin = wide ? 12 : 6;
        // Compact mode fills the screen minus its margins; wide mode is capped at 920x520.
        int panelWidth = Math.min(wide ? 920 : width - margin * 2, width - margin * 2);
        int panelHeight = Math.min(wide ? 520 : height - margin * 2, height - margin * 2);
        int panelX = (width - panelWidth) / 2;
        int panelY = (height - panelHeight) / 2;
        int contentX = panelX + 8;
        int contentWidth = panelWidth - 16;
        int headerHeight = wide ? WIDE_HEADER_HEIGHT : COMPACT_HEADER_HEIGHT;
        int footerHeight = wide ? WIDE_FOOTER_HEIGHT : COMPACT_FOOTER_HEIGHT;
        int contentY = panelY + headerHeight;
        // The floor of 1 keeps content height positive for the Geometry check.
        int contentHeight = Math.max(1, panelHeight - headerHeight - footerHeight);
        // Physical pixel size, e.g. 800 at scale 2.0 gives 1600; rounding keeps fractional scales
        // whole.
        long sourceWidth = Math.round((double) width * guiScale);
        long sourceHeight = Math.round((double) height * guiScale);
        return new Geometry(wide, panelX, panelY, panelWidth, panelHeight, contentX,
                contentY, contentWidth, contentHeight, footerHeight, sourceWidth, sourceHeight);
    }

    /**
     * Result is within 0..maximum, with a negative maximum treated as 0; e.g. 50 with maximum 30
     * gives 30, and -5 gives 0.
     */
    public static int clampDetailScroll(int requested, int maximum) {
        return Math.max(0, Math.min(requested, Math.max(0, maximum)));
    }

    public record Geometry(boolean wide, int panelX, int panelY, int panelWidth,
                           int panelHeight, int contentX, int contentY,
                           int contentWidth, int contentHeight, int footerHeight,
                           long sourcePixelWidth, long sourcePixelHeight) {
        public Geometry {
            if (panelX < 0 || panelY < 0 || panelWidth <= 0 || panelHeight <= 0
                    || contentX < panelX || contentY < panelY
                    || contentWidth <= 0 || contentHeight <= 0 || footerHeight <= 0
                    || sourcePixelWidth <= 0L || sourcePixelHeight <= 0L) {
                throw new IllegalArgumentException("vehicle layout exceeds screen bounds");
            }
            if (contentX + contentWidth > panelX + panelWidth
                    || contentY + contentHeight > panelY + panelHeight
                    || panelWidth < 96 || panelHeight < 32) {
                throw new IllegalArgumentException("vehicle child layout exceeds panel bounds");
            }
        }

        public Rect panelBounds() {
            return new Rect(panelX, panelY, panelWidth, panelHeight);
        }

        public Rect headerActionButton(int index) {
            if (index < 0 || index >= COMBAT_ACTION_COUNT) {
                throw new IllegalArgumentException("vehicle header action index is out of range");
            }
            int gap = 4;
            // Width is (panelWidth - 28) / 4 bounded to 48..136; e.g. panelWidth 776 gives 187,
            // capped to 136.
            int width = Math.min(136, Math.max(48, (panelWidth - 28) / COMBAT_ACTION_COUNT));
            return new Rect(panelX + 8 + index * (width + gap), panelY + (wide ? 29 : 20),
                    width, wide ? 20 : 16);
        }

        public Rect closeButton() {
            return new Rect(panelX + panelWidth - 72, panelY + (wide ? 6 : 2), 64, wide ? 20 : 16);
        }

        public Rect contentBounds() {
            return new Rect(contentX, contentY, contentWidth, contentHeight);
        }

        public Rect statusCardBounds() {
            return new Rect(contentX + 4, contentY + 3, Math.max(1, contentWidth - 8), 26);
        }

        public Rect combatActionButton(int index) {
            if (index < 0 || index >= COMBAT_ACTION_COUNT) {
                throw new IllegalArgumentException("combat action index is out of range");
            }
            int left = panelX + 8;
            int usable = panelWidth - 16;
            int gap = 4;
            if (wide) {
                // Wide mode puts one row of four equal cells along the panel bottom; e.g. usable
                // 760 gives cells of (760-12)/4 = 187.
                int cell = Math.max(1, (usable - gap * (COMBAT_ACTION_COUNT - 1)) / COMBAT_ACTION_COUNT);
                return new Rect(left + index * (cell + gap), panelY + panelHeight - 28, cell, 20);
            }
            // Compact layout places the actions in a two-by-two grid.
            int column = index % 2;
            int row = index / 2;
            int cell = Math.max(1, (usable - gap) / 2);
            // Rows are 20 apart and 18 tall, starting 3 below the footer top, so two rows fill 41
            // of the compact footer's 44 pixels.
            return new Rect(left + column * (cell + gap), panelY + panelHeight - footerHeight + 3 + row * 20, cell, 18);
        }

        public Rect vehicleListBounds() {
            Rect page = vehicleViewportBounds();
            if (wide) {
                // The wide list takes 45% of the viewport width but never less than 120.
                int listWidth = Math.max(120, page.width() * 45 / 100);
                return new Rect(page.x(), page.y(), listWidth, page.height());
            }
            return new Rect(page.x(), page.y(), Math.max(1, page.width() * 42 / 100), page.height());
        }

        public Rect vehicleDetailBounds() {
            Rect page = vehicleViewportBounds();
            Rect list = vehicleListBounds();
            // The detail pane starts 8 pixels right of the list and runs to the viewport's right
            // edge, matching the list height.
            int x = list.right() + 8;
            return new Rect(x, page.y(), Math.max(1, page.right() - x), list.height());
        }

        public Rect vehicleViewportBounds() {
            Rect status = statusCardBounds();
            // The viewport starts 4 pixels below the status card and ends 4 pixels above the
            // content bottom.
            return new Rect(contentX + 4, status.bottom() + 4, Math.max(1, contentWidth - 8),
                    Math.max(1, contentY + contentHeight - status.bottom() - 8));
        }

        public int visibleVehicleRows() {
            // Row pitch is 22 wide or 20 compact after 8 pixels of padding; e.g. a wide list 360
            // tall gives 352/22 = 16 rows.
            return Math.max(0, (vehicleListBounds().height() - 8) / (wide ? 22 : 20));
        }

        public int visibleVehicleDetailLines(int lineHeight) {
            if (lineHeight <= 0) {
                throw new IllegalArgumentException("line height must be positive");
            }
            return Math.max(0, (vehicleDetailBounds().height() - 8) / lineHeight);
        }

        public Rect vehicleRow(int index) {
            // Valid indexes follow the current visible row count, so callers pass a screen row,
            // not a list position.
            if (index < 0 || index >= visibleVehicleRows()) {
                throw new IllegalArgumentException("managed vehicle row is out of range");
            }
            Rect list = vehicleListBounds();
            return new Rect(list.x() + 4, list.y() + 4 + index * (wide ? 22 : 20),
                    Math.max(1, list.width() - 8), wide ? 20 : 18);
        }
    }

    public record Rect(int x, int y, int width, int height) {
        public Rect {
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("vehicle rectangle extent is negative");
            }
        }

        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        /**
         * Edges are inclusive, so a rectangle equal to this one counts as contained.
         */
        public boolean contains(Rect other) {
            return other.x >= x && other.y >= y
                    && other.right() <= right() && other.bottom() <= bottom();
        }

        /**
         * Comparisons are strict, so rectangles that only share an edge do not intersect.
         */
        public boolean intersects(Rect other) {
            return x < other.right() && right() > other.x
                    && y < other.bottom() && bottom() > other.y;
        }
    }
}
