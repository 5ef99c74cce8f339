package app.compass.widget2;

import android.util.Log;

import java.util.Locale;

/**
 * Keeps a target size and the most recent measurements. The measured, text and font fields stay 0
 * until callers assign them.
 */
public final class ResizableWidgetHelper {
    public int extraMeasure;

    public int measuredWidth;
    public int measuredHeight;

    public int textWidth;
    public int textHeight;

    public final int targetWidth;
    public final int targetHeight;
    public final int targetPadding;

    public int primaryTextSize;

    public ResizableWidgetHelper(int targetWidth, int targetHeight, int targetPadding) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.targetPadding = targetPadding;
    }

    /**
     * Stores the same three values as the other constructor. The marker is never read, so null is
     * accepted.
     */
    public ResizableWidgetHelper(int targetWidth, int targetHeight, int targetPadding,
                                  ConstructorMarker constructorMarker) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.targetPadding = targetPadding;
    }

    /**
     * Only a strict excess counts. With a target of 300, a measured 300 passes and 301 fails.
     * Padding plays no part in the check.
     */
    public static   boolean hasViolations(ResizableWidgetHelper resizableWidgetHelper) {

        Log.d("ResizableWidgetHelper", "low hasViolations... mMeasuredWidthPx: " + resizableWidgetHelper.measuredWidth + ", mTargetWidthPx: " + resizableWidgetHelper.targetWidth + ", mMeasuredHeightPx: " + resizableWidgetHelper.measuredHeight + ", mTargetHeightPx: " + resizableWidgetHelper.targetHeight);
        return resizableWidgetHelper.measuredWidth > resizableWidgetHelper.targetWidth || resizableWidgetHelper.measuredHeight > resizableWidgetHelper.targetHeight;
    }

    public static void appendFormatted(StringBuilder sb, String fmt, Object... args) {
        // Locale.ENGLISH keeps digits as ASCII whatever the device locale is.
        sb.append(String.format(Locale.ENGLISH, fmt, args));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1000);

        sb.append("\n");

        appendFormatted(sb, "Target dimensions: %dpx x %dpx\n", targetWidth, targetHeight);
        appendFormatted(sb, "Last valid widget container measurement: %dpx x %dpx\n", measuredWidth, measuredHeight);
        appendFormatted(sb, "Last text primaryText measurement: %dpx x %dpx\n", textWidth, textHeight);

        // An exceeded line is added only for a dimension that is actually over its target.
        if (measuredWidth > targetWidth)
            appendFormatted(sb, "Measured width %dpx exceeded widget width %dpx\n", measuredWidth, targetWidth);
        if (measuredHeight > targetHeight)
            appendFormatted(sb, "Measured height %dpx exceeded widget height %dpx\n", measuredHeight, targetHeight);

        appendFormatted(sb, "PrimaryText font: %dpx\n", primaryTextSize);
        return sb.toString();
    }
}
