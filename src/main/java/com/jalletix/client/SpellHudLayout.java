/*
 * Places the HUD spell bar's cells and formats cooldown times. cells wraps up to ten cells into as
 * many rows as the screen width needs and spreads them evenly over columns. It then starts 72 px
 * above the bottom of the screen and moves the bar up one pixel at a time until it clears every
 * occupied rectangle by 8 px.
 */
package com.jalletix.client;

import com.jalletix.spell.SpellMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SpellHudLayout {
    static final int ICON = 24;
    static final int BOX = ICON + 4;
    static final int HEIGHT = BOX + 11;
    private static final int STRIDE_X = BOX + 2;
    private static final int STRIDE_Y = BOX + 14;

    record Bounds(int x, int y, int width, int height) {
        /**
         * Rectangles closer than clearance on both axes count as overlapping; a gap of exactly
         * clearance does not.
         */
        boolean overlaps(Bounds other, int clearance) {
            return x < other.x + other.width + clearance && x + width + clearance > other.x
                    && y < other.y + other.height + clearance && y + height + clearance > other.y;
        }
    }

    private SpellHudLayout() { }

    static List<Cell> cells(int screenWidth, int screenHeight, int count) {
        return cells(screenWidth, screenHeight, count, List.of());
    }

    static List<Cell> cells(int screenWidth, int screenHeight, int count, List<Bounds> occupied) {
        if (count < 0 || count > 10) {
            throw new IllegalArgumentException("Invalid spell bar size.");
        }
        if (count == 0) {
            return List.of();
        }
        // Cells per row fit the width less 16 px of margin, and the +2 covers the last cell
        // needing no gap. Width 320 gives (304+2)/30 = 10 per row. Width 100 gives 2 per row, so 5
        // spells make 3 rows and then 2 columns.
        int perRow = Math.max(1, (Math.max(0, screenWidth - 16) + 2) / STRIDE_X);
        int rows = (count + perRow - 1) / perRow;
        int columns = (count + rows - 1) / rows;
        int totalHeight = (rows - 1) * STRIDE_Y + HEIGHT;
        int width = (columns - 1) * STRIDE_X + BOX;
        // The top is never above y 8. If no height between here and 8 is clear, y stays at the
        // preferred value.
        int preferredY = Math.max(8, screenHeight - 72 - totalHeight);
        int y = preferredY;
        for (int candidate = preferredY; candidate >= 8; candidate--) {
            Bounds bar = new Bounds(8, candidate, width, totalHeight);
            if (occupied.stream().noneMatch(area -> bar.overlaps(area, 8))) {
                y = candidate;
                break;
            }
        }
        List<Cell> cells = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Row-major from x 8: with 2 columns, index 3 lands in column 1 of row 1.
            cells.add(new Cell(8 + index % columns * STRIDE_X, y + index / columns * STRIDE_Y));
        }
        return List.copyOf(cells);
    }

    /**
     * Zero or negative gives an empty string. Under one second, tenths are rounded up with a floor
     * of 0.1 (0.23 s shows 0.3); otherwise, whole seconds are rounded up (2.1 s shows 3).
     */
    static String seconds(double remainingTicks) {
        if (remainingTicks <= 0.0) {
            return "";
        }
        double seconds = remainingTicks / SpellMath.TICKS_PER_SECOND;
        return seconds < 1.0
                ? String.format(Locale.ROOT, "%.1f", Math.max(0.1, Math.ceil(seconds * 10.0) / 10.0))
                : Long.toString((long) Math.ceil(seconds));
    }

    record Cell(int x, int y) { }
}
