/*
 * Computes, from the screen size alone, the pixel rectangles of the crew-core screen: a centred
 * panel, a detail area, two page tabs, save and cancel buttons, a status line and a column of
 * station buttons. calculate picks compact or wide variants and builds a Geometry. The Geometry
 * constructor rejects any piece lying outside its parent, so a returned layout always nests.
 * Geometry then derives row and text rectangles on demand.
 */
package com.telrelin.doggiesnewvehicle.client;

public final class DnvVehicleCrewCoreLayout {
  private static final int OUTER_MARGIN = 12;
  private static final int HEADER_HEIGHT = 34;
  private static final int FOOTER_HEIGHT = 34;
  private static final int ROW_HEIGHT = 24;
  private static final int WIDE_BREAKPOINT = 560;
  private static final int NAV_WIDTH = 180;
  private static final int COLUMN_GAP = 12;

  private DnvVehicleCrewCoreLayout() {}

  /**
   * Example for 800x400: not compact, the panel is 760x376 at (20,12), wide holds, and detail is
   * 568x308 at (212,46). That gives (308-38)/24 = 11 station rows with 272-wide buttons at x 500.
   * Throws IllegalArgumentException when the Geometry checks fail.
   */
  public static Geometry calculate(int width, int height) {
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException("crew-core viewport is invalid");
    }
    // Viewports shorter than 190 pixels shrink the margin, header and footer to leave more room
    // for content.
    boolean compactHeight = height < 190;
    int margin = compactHeight ? 4 : OUTER_MARGIN;
    int header = compactHeight ? 26 : HEADER_HEIGHT;
    int footer = compactHeight ? 28 : FOOTER_HEIGHT;
    // The panel is capped at 760 wide and centred; Math.max keeps both extents at least 1 even
    // when the margins exceed the viewport.
    int panelWidth = Math.max(1, Math.min(760, width - margin * 2));
    int panelHeight = Math.max(1, height - margin * 2);
    Rect panel = new Rect((width - panelWidth) / 2, (height - panelHeight) / 2,
        panelWidth, panelHeight);
    // The wide form puts the tabs in a 180-pixel left column beside detail; otherwise the tabs sit
    // side by side above detail, which starts 30 pixels lower.
    boolean wide = width >= WIDE_BREAKPOINT && panelWidth >= 520;
    int contentTop = panel.y() + Math.min(header, panel.height());
    int contentBottom = Math.max(contentTop, panel.bottom() - footer);
    Rect detail;
    Rect coreTab;
    Rect stationTab;
    if (wide) {
      detail = new Rect(panel.x() + NAV_WIDTH + COLUMN_GAP, contentTop,
          Math.max(1, panel.width() - NAV_WIDTH - COLUMN_GAP),
          Math.max(1, contentBottom - contentTop));
      coreTab = new Rect(panel.x() + 8, contentTop + 8, NAV_WIDTH - 16, 20);
      stationTab = new Rect(panel.x() + 8, contentTop + 34, NAV_WIDTH - 16, 20);
    } else {
      int navY = contentTop + 4;
      detail = new Rect(panel.x() + 8, contentTop + 30, Math.max(1, panel.width() - 16),
          Math.max(1, contentBottom - contentTop - 30));
      int buttonWidth = Math.max(40, (panel.width() - 22) / 2);
      coreTab = new Rect(panel.x() + 8, navY, buttonWidth, 20);
      stationTab = new Rect(panel.x() + 14 + buttonWidth, navY, buttonWidth, 20);
    }
    // Rows start 28 pixels into detail and are 24 apart; subtracting 38 keeps the last button's
    // bottom at least 14 pixels above detail's bottom.
    int visibleRows = Math.max(0, (detail.height() - 38) / ROW_HEIGHT);
    int stationButtonWidth = Math.max(1,
        Math.min(Math.max(70, detail.width() / 2 - 12), Math.max(1, detail.width() - 16)));
    int stationButtonX = detail.right() - stationButtonWidth - 8;
    int actionY = Math.max(panel.y(), panel.bottom() - 27);
    int actionWidth = Math.max(1,
        Math.min(Math.max(54, Math.min(80, (panel.width() - 24) / 2)),
            Math.max(1, (panel.width() - 20) / 2)));
    Rect save = new Rect(panel.right() - actionWidth - 8, actionY, actionWidth,
        Math.min(20, panel.bottom() - actionY));
    // Cancel sits 6 pixels left of save; the status text runs from the left edge to 8 pixels
    // before cancel.
    Rect cancel = new Rect(panel.right() - actionWidth * 2 - 14, actionY, actionWidth,
        Math.min(20, panel.bottom() - actionY));
    Rect status = new Rect(panel.x() + 8, Math.max(panel.y(), panel.bottom() - 22),
        Math.max(1, cancel.x() - panel.x() - 16), 10);
    return new Geometry(width, height, wide, compactHeight, panel, detail, coreTab,
        stationTab, save, cancel, status, visibleRows, stationButtonX, stationButtonWidth);
  }

  public record Rect(int x, int y, int width, int height) {
    public Rect {
      if (width < 0 || height < 0) {
        throw new IllegalArgumentException("crew-core rectangle extent is negative");
      }
    }

    public int right() {
      return x + width;
    }

    public int bottom() {
      return y + height;
    }

    /**
     * Edges are inclusive, so a child equal to this rectangle or sharing an edge counts as
     * contained.
     */
    public boolean contains(Rect child) {
      return child.x >= x && child.y >= y
          && child.right() <= right() && child.bottom() <= bottom();
    }
  }

  public record Geometry(int screenWidth, int screenHeight, boolean wide, boolean compactHeight,
                         Rect panel, Rect detail, Rect coreTab, Rect stationsTab,
                         Rect saveButton, Rect cancelButton, Rect statusText,
                         int visibleStationRows, int stationButtonX, int stationButtonWidth) {
    /**
     * Checks that the panel is inside the viewport, each control is inside the panel, and every
     * station-row button is inside detail.
     */
    public Geometry {
      Rect viewport = new Rect(0, 0, screenWidth, screenHeight);
      if (!viewport.contains(panel) || !panel.contains(coreTab)
          || !panel.contains(stationsTab) || !panel.contains(detail)
          || !panel.contains(saveButton) || !panel.contains(cancelButton)
          || !panel.contains(statusText) || visibleStationRows < 0) {
        throw new IllegalArgumentException("crew-core layout exceeds its owner");
      }
      for (int row = 0; row < visibleStationRows; row++) {
        Rect button = new Rect(stationButtonX, detail.y() + 28 + row * ROW_HEIGHT,
            stationButtonWidth, 20);
        if (!detail.contains(button)) {
          throw new IllegalArgumentException("crew-core station row exceeds detail panel");
        }
      }
    }

    public Rect stationButton(int row) {
      if (row < 0 || row >= visibleStationRows) {
        throw new IllegalArgumentException("crew-core station row is invalid");
      }
      return new Rect(stationButtonX, detail.y() + 28 + row * ROW_HEIGHT,
          stationButtonWidth, 20);
    }

    /**
     * The label sits 6 pixels below its button's top and ends 6 pixels before the button; its
     * 19-pixel height leaves room for a second line.
     */
    public Rect stationLabel(int row) {
      Rect button = stationButton(row);
      return new Rect(detail.x() + 8, detail.y() + 34 + row * ROW_HEIGHT,
          Math.max(1, button.x() - detail.x() - 14), 19);
    }

    /**
     * With a scroll summary, 108 pixels on the right stay free for scrollText, which starts 92
     * pixels from detail's right edge.
     */
    public Rect headingText(boolean withScrollSummary) {
      return new Rect(detail.x() + 8, detail.y() + 10,
          Math.max(1, detail.width() - (withScrollSummary ? 108 : 16)), 10);
    }

    public Rect scrollText() {
      return new Rect(Math.max(detail.x() + 8, detail.right() - 92), detail.y() + 10,
          Math.min(84, Math.max(1, detail.width() - 16)), 10);
    }

    /**
     * Help text starts 48 pixels down, below the two heading lines, and ends 4 pixels above
     * detail's bottom.
     */
    public Rect coreHelpBounds() {
      return new Rect(detail.x() + 8, detail.y() + 48,
          Math.max(1, detail.width() - 16), Math.max(1, detail.height() - 52));
    }
  }
}
