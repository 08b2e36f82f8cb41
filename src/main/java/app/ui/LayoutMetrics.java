package app.ui;

/**
 * Icon geometry in a fixed 960-wide preview coordinate space.
 */
public final class LayoutMetrics {

    /** Left edge of the content area in preview coordinates. */
    public final float left;

    /** Top edge of the content area in preview coordinates. */
    public final float top;

    /** Total content width including focus expansion and spacing. */
    public final float width;

    /** Total content height including focus expansion. */
    public final float height;

    /** Reference label size. */
    public final float textSize;

    /** Gap between an icon and its label. */
    public final float spacing;

    /** Reference corner radius. */
    public final float cornerRadius;

    /** Destination left edge for each icon. */
    public final float[] xs;

    /** Destination top edge for each icon. */
    public final float[] ys;

    /** Destination width for each icon. */
    public final float[] widths;

    /** Destination height for each icon. */
    public final float[] heights;

    /**
     * Creates arrays sized for the icons before calculation fills them.
     * @param count Number of visible icons.
     * @param left Content left edge in preview coordinates.
     * @param top Content top edge in preview coordinates.
     * @param width Content width in preview coordinates.
     * @param height Content height in preview coordinates.
     * @param textSize Reference label size.
     * @param spacing Gap between an icon and its label.
     * @param cornerRadius Reference corner radius.
     */
    public LayoutMetrics(int count, float left, float top, float width, float height, float textSize, float spacing, float cornerRadius) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.textSize = textSize;
        this.spacing = spacing;
        this.cornerRadius = cornerRadius;
        xs = new float[count];
        ys = new float[count];
        widths = new float[count];
        heights = new float[count];
    }

    /**
     * Resolves the base icon width for a size value, shrunk so that the icons fit the row.
     * @param size Size value.
     * @param count Number of visible icons in the row.
     * @return Icon edge length in preview coordinates.
     */
    public static float baseWidth(String size, int count) {
        // Example: 7 icons give (830.5 − 48) / 7 / 144 ≈ 0.776 of the requested size. With 5 icons
        // or fewer the factor is capped at 1. A count of 0 is treated as 1.
        float requested = "small".equals(size) ? 112f : ("large".equals(size) ? 168f : 144f);
        return Math.min(1f, (830.5f - Math.max(0, count - 1) * 8f) / Math.max(1, count) / 144f) * requested;
    }

    /**
     * Calculates desktop carousel destinations for the supplied scale and focus state.
     * @param count Number of visible icons.
     * @param activeIndex Selected visible item.
     * @param size Size value.
     * @param figure Icon figure.
     * @param reserveWidth Icon scale percentage.
     * @param activeScale Whether the selected icon is enlarged.
     * @param reserveScale Scale percentage of the selected icon.
     * @param mode Label mode value.
     * @return Geometry containing every icon destination.
     */
    public static LayoutMetrics layoutCarousel(int count, int activeIndex, String size, String figure, int reserveWidth, boolean activeScale, int reserveScale, String mode) {
        // A negative count is treated as an empty row.
        int total = Math.max(0, count);
        float aspectRatio = "rectangle".equals(figure) ? (16f / 9f) : 1f;
        boolean labelUnderIcon = "below".equals(mode);
        // The requested percentage is capped at the largest one that still fits.
        float edgeLimit = Math.min(reserveWidth, maxVisibleCount(total, size, figure, mode));
        float defaultWidth = baseWidth(size, total) * edgeLimit / 100f;
        float[] widths = new float[total];
        boolean enlargeSelected = activeScale && activeIndex >= 0 && activeIndex < total;
        // Also capped so the selected icon is never taller than sheetTop. A reserveScale below 100
        // shrinks it instead.
        float scale = enlargeSelected ? Math.min(reserveScale / 100f, sheetTop(mode) * aspectRatio / defaultWidth) : 1f;
        float contentWidth = 0f;
        for (int index = 0; index < total; index++) {
            // When activeIndex is out of range, enlargeSelected is false and every factor is 1.
            int distance = Math.abs(index - activeIndex);
            // The selected icon grows fully, its direct neighbours partly.
            float factor = enlargeSelected
                    ? (1f + (scale - 1f) * (distance == 0 ? 1f : distance == 1 ? 0.35f : 0f)) : 1f;
            widths[index] = defaultWidth * factor;
            contentWidth += widths[index];
        }
        // The leftover width is spread as gaps clamped to 8–14. One icon or none has no gap.
        final float rowSpacing = total < 2 ? 0f : Math.max(8f, Math.min(14f, (830.5f - contentWidth) / (total - 1)));
        float availableWidth = 830.5f - rowSpacing * Math.max(0, total - 1);
        // When enlarging overflows the row, the selected icon keeps its size and the others shrink
        // by the same factor.
        if (enlargeSelected && contentWidth > availableWidth) {
            float usable = availableWidth - widths[activeIndex];
            float remaining = contentWidth - widths[activeIndex];
            float factor = usable / remaining;
            for (int index = 0; index < total; index++) {
                if (index != activeIndex) {
                    widths[index] *= factor;
                }
            }
        }
        contentWidth = 0f;
        float largest = 0f;
        for (float element : widths) {
            contentWidth += element;
            largest = Math.max(largest, element);
        }
        // The 33.5 margin is split evenly, so the first icon starts at areaLeft + 16.75.
        contentWidth = total == 0 ? 0f : contentWidth + rowSpacing * Math.max(0, total - 1) + 33.5f;
        float labelSpacing = labelUnderIcon ? 6f : 0f;
        float textBlock = labelUnderIcon ? 19.6f : 0f;
        float contentHeight = total == 0 ? 0f : ((largest / aspectRatio) + labelSpacing + textBlock + 33.5f);
        float areaLeft = (960f - contentWidth) / 2f;
        // The content is bottom-anchored at 507.6 and grows upward.
        float areaTop = 507.6f - contentHeight;
        LayoutMetrics result = new LayoutMetrics(total, areaLeft, areaTop, contentWidth, contentHeight, 14f, labelSpacing, 20f);
        float cursor = areaLeft + 16f + 0.75f;
        for (int index = 0; index < total; index++) {
            result.xs[index] = cursor;
            float height = widths[index] / aspectRatio;
            result.widths[index] = widths[index];
            result.heights[index] = height;
            // Icons are bottom-aligned above the label block, so taller icons extend upward.
            result.ys[index] = areaTop + contentHeight - 16f - 0.75f - textBlock - labelSpacing - height;
            cursor += widths[index] + rowSpacing;
        }
        return result;
    }

    /**
     * Calculates the geometry of a single centered icon.
     * @param selectedIndex Currently selected icon.
     * @param size Size value.
     * @param reserveWidth Icon scale percentage.
     * @param activeScale Whether the selected icon is enlarged.
     * @param reserveScale Scale percentage of the selected icon.
     * @return Centered geometry for the icon.
     */
    public static LayoutMetrics layoutSingle(int selectedIndex, String size, int reserveWidth, boolean activeScale, int reserveScale) {
        float factor = "small".equals(size) ? 0.68292683f : "large".equals(size) ? 1.2682927f : 1f;
        float width = factor * 151.2f * reserveWidth / 100f * ((selectedIndex >= 0 && activeScale) ? reserveScale / 100f : 1f);
        // For example, a width of 151.2 gives a height of 85.26 and a top of 489.26 − 85.26 = 404.
        float height = 203f * width / 360f;
        float contentWidth = width;
        float contentHeight = height;
        float left = (960f - contentWidth) / 2f;
        float top = 489.26f - height;
        LayoutMetrics result = new LayoutMetrics(1, left, top, contentWidth, contentHeight, 0f, 0f, contentHeight * 0.22f);
        result.xs[0] = left;
        result.ys[0] = top;
        result.widths[0] = width;
        result.heights[0] = height;
        return result;
    }

    /**
     * Finds the largest multiple of five, at most 130, whose scaled carousel still fits the area.
     * @param count Number of visible icons.
     * @param size Size value.
     * @param figure Current icon figure.
     * @param mode Label mode value.
     * @return Maximum scale percentage.
     */
    public static int maxVisibleCount(int count, String size, String figure, String mode) {
        if (count == 0) {
            return 130;
        }
        float aspectRatio = "rectangle".equals(figure) ? (16f / 9f) : 1f;
        float availableWidth = 830.5f - 8f * Math.max(0, count - 1);
        float widthBudget = Math.min(availableWidth / Math.max(1, count), sheetTop(mode) * aspectRatio);
        float maximum = widthBudget / baseWidth(size, count) * 100f;
        // The 0.001 keeps a result just under a multiple, like 109.9999, from dropping a step.
        // Example: 5 medium square icons with no label give min(159.7, 194.1) / 144 → 110.
        return Math.min(130, (int) Math.floor((maximum + 0.001f) / 5f) * 5);
    }

    /**
     * Measures the height available for an icon between the upper sheet and the baseline.
     * @param mode Label mode value.
     * @return Maximum available icon height.
     */
    public static float sheetTop(String mode) {
        // This gives 194.1 by default, 168.5 for "below" and 130.1 for "top-left".
        return 507.6f - ("top-left".equals(mode) ? 344f : 280f) - 33.5f - ("below".equals(mode) ? 25.6f : 0f);
    }
}
